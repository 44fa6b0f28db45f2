/*
 * Supplies the home pager's pages and keeps one fragment per slot, built on the first request and
 * handed back on later ones. The page count is whatever the caller passed in.
 */
package unnamed;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;

import com.talsatra.mytube.activity.HomeFragment;
import com.talsatra.mytube.activity.HotFragment;
import com.talsatra.mytube.activity.MainTubeFragment;

public class HomePagerAdapter extends FragmentStatePagerAdapter{
	private int count;
	private HomeFragment homeFragment;
	private MainTubeFragment mainTubeFragment;
	private HotFragment hotFragment;
	
	public HomePagerAdapter(FragmentManager fm,int count) {
		super(fm);
		this.count = count;
	}
	
	@Override
	public Fragment getItem(int position) {
		Fragment fragment = null;
		// Positions past 2 match no case and return null.
		switch(position){
		// The first page is a MainTubeFragment pointed at the YouTube home page; the URL is set
		// only once, when the fragment is created.
		case 0: if(mainTubeFragment == null){
			mainTubeFragment = MainTubeFragment.newInstance();
			MainTubeFragment.newInstanceWithUrl(mainTubeFragment, "https://www.youtube.com/");
		}
			fragment = mainTubeFragment;			break;
		case 1: if(homeFragment == null)
			homeFragment = new HomeFragment();
			fragment = homeFragment;			break;
		case 2: if(hotFragment == null)
			hotFragment = new HotFragment();
			fragment = hotFragment;			break;
		}
		return fragment;
	}

	@Override
	public int getCount() {
		return this.count;
	}

}
