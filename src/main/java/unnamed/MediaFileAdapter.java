/*
 * Shows local media files, one row per MediaFileInfo, and acts as the click listener for the row
 * buttons itself. getView fills a recycled row through a cached holder and shows either the
 * checkbox or the more button, depending on selection mode. It also stores the row's MediaFileInfo
 * as the tag of both clickable views. onClick reads that tag back and either opens a VideoMoreMenu
 * for the file or flips its selected flag. Selection lives on the model objects, so it survives
 * row recycling.
 */
package unnamed;

import android.content.Context;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.happy.vision.R;
import com.talsatra.entity.MediaFileInfo;
import com.talsatra.view.CheckableLinearLayout;

import java.io.File;
import java.util.List;

public class MediaFileAdapter extends ArrayAdapter<MediaFileInfo> implements
        android.view.View.OnClickListener {
    private Context context;
    private List<MediaFileInfo> items;
    private LayoutInflater inflater;

    /**
     * Cached child views of one row, kept in the row's tag so that recycled rows skip
     * findViewById.
     */
    static class MediaViewHolder {
        TextView title, length, size;

        ImageView more;

        ImageView image;

        View checkboxLayout;

        CheckableLinearLayout selectBox;
    }

    /**
     * Returns the list reference that was passed to the constructor.
     */
    public List<MediaFileInfo> getItems() {
        return items;
    }

    private boolean selectionMode = false;

    public MediaFileAdapter(Context context, List<MediaFileInfo> items) {
        // getView is overridden and inflates item_myvideos_layout, so it does not use this layout.
        super(context, android.R.layout.simple_list_item_1, items);
        this.context = context;
        inflater = LayoutInflater.from(context);
        this.items = items;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        MediaViewHolder holder;

        if (convertView == null) {
            holder = new MediaViewHolder();
            convertView = inflater.inflate(R.layout.item_myvideos_layout, null);
            holder.title = (TextView) convertView.findViewById(R.id.myvideo_title);
            holder.length = (TextView) convertView.findViewById(R.id.myvideo_length);
            holder.size = (TextView) convertView.findViewById(R.id.myvideo_size);
            holder.more = (ImageView) convertView.findViewById(R.id.myvideo_more);
            holder.image = (ImageView) convertView.findViewById(R.id.myvideo_image);
            holder.checkboxLayout = convertView.findViewById(R.id.myvideo_checkbox_layout);
            holder.selectBox = (CheckableLinearLayout) convertView
                    .findViewById(R.id.myvideo_select_box);
            convertView.setTag(holder);
        } else {
            holder = (MediaViewHolder) convertView.getTag();
        }

        // Both branches set both views, because a recycled row may still show the other mode's
        // state.
        if (selectionMode) {
            holder.checkboxLayout.setVisibility(View.VISIBLE);
            holder.more.setVisibility(View.INVISIBLE);
        } else {
            holder.checkboxLayout.setVisibility(View.GONE);
            holder.more.setVisibility(View.VISIBLE);
        }

        MediaFileInfo info = getItem(position);

        holder.title.setText(info.fileName);
        holder.size.setText(AppUtils.formatBytes(info.fileSize));
        // The duration is divided by 1000 before formatting, so 90500 becomes 90.
        holder.length.setText(AppUtils.formatDuration(info.duration / 1000L));

        // The tag lets onClick find which file was toggled. The checked state is restored from
        // info.selected because the row may previously have shown another item.
        holder.checkboxLayout.setTag(info);
        holder.selectBox.setChecked(info.selected);
        holder.checkboxLayout.setOnClickListener(this);

        ImageLoader.with(getContext())
                .loadUri(Uri.fromFile(new File(info.filePath)))
                .into(holder.image);

        holder.more.setOnClickListener(this);
        holder.more.setTag(info);

        return convertView;
    }

    /**
     * Entering or leaving selection mode clears every item's selected flag, then redraws all rows
     * so the checkbox column appears or disappears.
     */
    public void setSelectionMode(boolean mode) {
        this.selectionMode = mode;
        final int count = getCount();
        for (int i = 0; i < count; i++) {
            getItem(i).selected = false;
        }
        notifyDataSetChanged();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.myvideo_more:
                MediaFileInfo info = (MediaFileInfo) v.getTag();
                VideoMoreMenu menu = new VideoMoreMenu(context, v, info, this);
                menu.show();
                break;
            case R.id.myvideo_checkbox_layout:
                Object tag = v.getTag();
                CheckableLinearLayout selectBox = (CheckableLinearLayout) v
                        .findViewById(R.id.myvideo_select_box);
                // The checkbox is updated in place instead of through notifyDataSetChanged, so
                // only this row changes. A tag that is not a MediaFileInfo leaves the state as it
                // is.
                if (tag instanceof MediaFileInfo) {
                    MediaFileInfo clicked = (MediaFileInfo) tag;
                    clicked.selected = !clicked.selected;
                    selectBox.setChecked(clicked.selected);
                }
                break;
            default:
                break;
        }
    }
}
