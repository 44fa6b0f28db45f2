/*
 * Pages ad lists in a view pager: each page is a PageFragment built from its position and the
 * shared ADList. The page count and the tab titles both come from the list's mADListName entries.
 */
package unnamed;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import com.lzz.adlib.ADList;
import com.lzz.adlib.PageFragment;

public class AdPagerAdapter extends FragmentPagerAdapter {
	private ADList ads;
	private Context context;

    public AdPagerAdapter(FragmentManager fm, Context context, ADList ads) {
        super(fm);
        this.context = context;
        this.ads = ads;
    }

    @Override
    public Fragment getItem(int position) {
        Fragment fragment = null;
        DebugLog.logWithTag("adlib", "pos = " + position);
        // Every branch, default included, makes the same call, so position 5 yields
        // PageFragment.newInstance(5, ads) just as position 0 does.
        switch (position) {
        case 0:
        	fragment = PageFragment.newInstance(position,ads);
            break;

        case 1:
        	fragment = PageFragment.newInstance(position,ads);
            break;

        case 2:
        	fragment = PageFragment.newInstance(position,ads);
            break;
        default:
            fragment = PageFragment.newInstance(position,ads);
            break;
        }
        return fragment;
    }

    @Override
    public int getCount() {
    	// A null list gives zero pages, so the pager never asks getPageTitle, which reads the list
    	// without a null check.
    	return this.ads == null ? 0 : this.ads.mADListName.size();
    }

    @Override
    public CharSequence getPageTitle(int position) {
    	return this.ads.mADListName.get(position);
    }
}
