/*
 * Puts footer views after the wrapped adapter's items in one RecyclerView list. The wrapped items
 * keep their own positions, since footers only follow them, so its change notices are passed on
 * unchanged. Footers get view types of their own and are bound by nothing; each holder wraps the
 * footer view itself.
 */
package unnamed;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

/**
 * Shows the wrapped adapter's items followed by footer views (FooterHelper.addFooter), and passes on the
 * wrapped adapter's change notifications.
 */
public class WrapperAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    /**
     * Footer i gets type MIN_VALUE + i, which onCreateViewHolder turns back into i.
     */
    private static final int FOOTER_VIEW_TYPE = Integer.MIN_VALUE;

    private final RecyclerView.Adapter adapter;
    private final List<View> footers = new ArrayList<>();

    public WrapperAdapter(RecyclerView.Adapter adapter) {
        this.adapter = adapter;
        // Relaying each notice keeps the RecyclerView in step when the wrapped data changes;
        // without it the list would show stale rows.
        adapter.registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
            @Override
            public void onChanged() {
                notifyDataSetChanged();
            }

            @Override
            public void onItemRangeChanged(int positionStart, int itemCount) {
                notifyItemRangeChanged(positionStart, itemCount);
            }

            @Override
            public void onItemRangeInserted(int positionStart, int itemCount) {
                notifyItemRangeInserted(positionStart, itemCount);
            }

            @Override
            public void onItemRangeRemoved(int positionStart, int itemCount) {
                notifyItemRangeRemoved(positionStart, itemCount);
            }

            @Override
            public void onItemRangeMoved(int fromPosition, int toPosition, int itemCount) {
                // A move is sent as a full refresh, not as a move.
                notifyDataSetChanged();
            }
        });
    }

    public void addFooterView(View view) {
        footers.add(view);
        // The new footer is the last position: with 5 items and no footers, the count becomes 6
        // and position 5 is inserted.
        notifyItemInserted(getItemCount() - 1);
    }

    public List<View> getFooterViews() {
        return footers;
    }

    @Override
    public int getItemCount() {
        return adapter.getItemCount() + footers.size();
    }

    @Override
    public int getItemViewType(int position) {
        int count = adapter.getItemCount();
        if (position >= count) {
            // With 5 wrapped items, position 6 gives MIN_VALUE + 1, the second footer.
            return FOOTER_VIEW_TYPE + position - count;
        }
        return adapter.getItemViewType(position);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // A type outside the footer range belongs to the wrapped adapter, which builds that
        // holder.
        int footer = viewType - FOOTER_VIEW_TYPE;
        if (footer >= 0 && footer < footers.size()) {
            return new RecyclerView.ViewHolder(footers.get(footer)) {
            };
        }
        return adapter.onCreateViewHolder(parent, viewType);
    }

    @SuppressWarnings("unchecked")
    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // Footer positions need no binding, since the holder's view is the footer view as given.
        if (position < adapter.getItemCount()) {
            adapter.onBindViewHolder(holder, position);
        }
    }
}
