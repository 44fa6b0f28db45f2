package unnamed;

import android.support.v7.widget.RecyclerView;
import android.view.View;

/**
 * Adds a footer view below the items of a RecyclerView whose adapter is a WrapperAdapter.
 */
public class FooterHelper {
    public static void addFooter(RecyclerView recyclerView, View view) {
        ((WrapperAdapter) recyclerView.getAdapter()).addFooterView(view);
    }
}
