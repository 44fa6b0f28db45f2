package unnamed;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import com.quavavo.vg.interfaces.IVideoGetter;
import com.talsatra.mytube.activity.MainTubeFragment;
import com.talsatra.mytube.activity.SearchActivity;

import java.util.ArrayList;
import java.util.List;

public class SearchPagerAdapter extends FragmentPagerAdapter {

    private ArrayList<String> engineNames;
    private String query;
    private SearchActivity activity;
    private List<MainTubeFragment> fragments = new ArrayList<MainTubeFragment>();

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
        fragments.add(fragment);
        return fragment;
    }

    public MainTubeFragment getFragment(int i) {
        return i < fragments.size() ? fragments.get(i) : null;
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return engineNames.get(position);
    }
}
