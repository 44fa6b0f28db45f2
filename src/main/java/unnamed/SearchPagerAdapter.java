package unnamed;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.util.SparseArray;
import android.view.ViewGroup;

import com.quavavo.vg.interfaces.IVideoGetter;
import com.talsatra.mytube.activity.MainTubeFragment;
import com.talsatra.mytube.activity.SearchActivity;

import java.util.ArrayList;

public class SearchPagerAdapter extends FragmentPagerAdapter {

    private ArrayList<String> engineNames;
    private String query;
    private SearchActivity activity;
    // each page under its position: the pager may create them in any order
    private SparseArray<MainTubeFragment> fragments = new SparseArray<MainTubeFragment>();

    public SearchPagerAdapter(FragmentManager fm, ArrayList<String> engineNames, String query, SearchActivity activity) {
        super(fm);
        this.engineNames = engineNames;
        this.query = query;
        this.activity = activity;
    }

    @Override
    public int getCount() {
        return engineNames.size();
    }

    @Override
    public Fragment getItem(int i) {
        String url = ((IVideoGetter) activity.getVideoGetters().get(engineNames.get(i))).getSearchUrl(query);
        DebugLog.log(url);
        MainTubeFragment fragment = MainTubeFragment.newInstanceWithUrl(MainTubeFragment.newInstance(), url);
        return fragment;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        // every page passes here, also one restored with the activity (which skips getItem)
        MainTubeFragment fragment = (MainTubeFragment) super.instantiateItem(container, position);
        fragments.put(position, fragment);
        return fragment;
    }

    public MainTubeFragment getFragment(int i) {
        return fragments.get(i);
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return engineNames.get(position);
    }
}
