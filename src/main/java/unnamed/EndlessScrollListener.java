package unnamed;

import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;

/**
 * Calls onLoadMore when a scroll down brings the last item (the list's footer) into view.
 */
public abstract class EndlessScrollListener extends RecyclerView.OnScrollListener {
    private final LinearLayoutManager layoutManager;

    public EndlessScrollListener(LinearLayoutManager layoutManager) {
        this.layoutManager = layoutManager;
    }

    @Override
    public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
        if (dy > 0 && layoutManager.findLastVisibleItemPosition() >= layoutManager.getItemCount() - 1) {
            onLoadMore();
        }
    }

    public abstract void onLoadMore();
}
