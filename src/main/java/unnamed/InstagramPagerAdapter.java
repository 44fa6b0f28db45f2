/*
 * Backs a pager whose page count and tab titles come from the given titles list; position 0 shows
 * an InstagramFragment and position 1 an InstagramGuideFragment.
 */
package unnamed;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import com.talsatra.mytube.activity.InstagramFragment;
import com.talsatra.mytube.activity.InstagramGuideFragment;

import java.util.ArrayList;

public class InstagramPagerAdapter extends FragmentPagerAdapter{
	private ArrayList<String> titles = null;

	public InstagramPagerAdapter(FragmentManager fm,ArrayList<String> titles){
		super(fm);
        this.titles = titles;
	}

	@Override
	public int getCount() {
		return titles.size();
	}

	@Override
	public Fragment getItem(int position) {
		Fragment fragment = null;
        // A new fragment is made on every call. Any position other than 0 or 1 gets null, so a
        // titles list longer than two entries produces null pages.
        switch (position) {
        case 0:
        	fragment =new InstagramFragment();
            break;

        case 1:
        	fragment = new InstagramGuideFragment();
            break;
        default:
            break;
        }
        return fragment;
	}
	
	@Override
    public CharSequence getPageTitle(int position) {
    	return this.titles.get(position);
    }
	
}
