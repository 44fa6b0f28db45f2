package unnamed;

import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.talsatra.view.LoadingFooter;

/**
 * Sets the state of the LoadingFooter that FooterHelper added to a list.
 */
public class FooterStates {
    /**
     * Returns the footer view in its new state, or null when the list has no LoadingFooter.
     */
    public static View setState(RecyclerView recyclerView, LoadingFooter.State state) {
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter instanceof WrapperAdapter) {
            for (View footer : ((WrapperAdapter) adapter).getFooterViews()) {
                if (footer instanceof LoadingFooter) {
                    ((LoadingFooter) footer).setState(state);
                    return footer;
                }
            }
        }
        return null;
    }
}
