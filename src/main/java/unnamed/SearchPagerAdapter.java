/*
 * Builds one search-results page per source name, each a MainTubeFragment loading that source's
 * search URL for the keyword. The adapter keeps the live fragment of each position so the activity
 * can reach it through getFragment.
 */
package unnamed;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.util.SparseArray;
import android.view.ViewGroup;

import com.talsatra.mytube.activity.MainTubeFragment;
import com.talsatra.mytube.activity.SearchActivity;

import java.util.ArrayList;

public class SearchPagerAdapter extends FragmentPagerAdapter {

    private ArrayList<String> sourceNames;
    private String keyword;
    private SearchActivity activity;
    // each page under its position: the pager may create them in any order
    private SparseArray<MainTubeFragment> fragments = new SparseArray<MainTubeFragment>();

    public SearchPagerAdapter(FragmentManager fm, ArrayList<String> sourceNames, String keyword, SearchActivity activity) {
        super(fm);
        this.sourceNames = sourceNames;
        this.keyword = keyword;
        this.activity = activity;
    }

    @Override
    public int getCount() {
        // The page count and the titles both come from sourceNames, so each title lines up with
        // its page.
        return sourceNames.size();
    }

    @Override
    public Fragment getItem(int position) {
        // The source name selects a getter from the activity's map, and that getter turns the
        // keyword into the page's URL.
        String url = activity.getVideoGetters().get(sourceNames.get(position)).getSearchUrl(keyword);
        DebugLog.log(url);
        return MainTubeFragment.newInstanceWithUrl(MainTubeFragment.newInstance(), url);
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        // every page passes here, also one restored with the activity (which skips getItem)
        MainTubeFragment fragment = (MainTubeFragment) super.instantiateItem(container, position);
        fragments.put(position, fragment);
        return fragment;
    }

    /**
     * Returns null for a position whose page has not been instantiated yet.
     */
    public MainTubeFragment getFragment(int position) {
        return fragments.get(position);
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return sourceNames.get(position);
    }
}
