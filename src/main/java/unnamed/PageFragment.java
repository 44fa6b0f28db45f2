package unnamed;

import android.support.v4.app.Fragment;

/**
 * A page of MainActivity's pager, told when it is shown and when it is left.
 */
public class PageFragment extends Fragment {
    public void onPageShown() {
    }

    public void onPageHidden() {
    }
}
