/*
 * Finds the views of one video row once, when the holder is made, so binding a row never searches
 * its view tree again.
 */
package unnamed;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.happy.vision.R;

/**
 * The views of one row of R.layout.item_video, which VideoAdapter binds.
 */
public class VideoViewHolder extends RecyclerView.ViewHolder {
    public TextView titleView;
    public TextView infoView;
    public View touchLayer;
    public View itemLayout;
    public View playButton;
    public TextView playText;
    public View downloadButton;
    public TextView downloadText;
    public ImageView thumbnailView;

    /**
     * Each lookup must match an id in the row layout; a missing id leaves that field null.
     */
    public VideoViewHolder(View itemView) {
        super(itemView);
        // The casts need these ids to be TextViews or an ImageView in the layout, or construction
        // throws ClassCastException.
        titleView = (TextView) itemView.findViewById(R.id.video_title);
        infoView = (TextView) itemView.findViewById(R.id.video_info);
        touchLayer = itemView.findViewById(R.id.video_touch_layer);
        itemLayout = itemView.findViewById(R.id.video_item_layout);
        playButton = itemView.findViewById(R.id.video_play_btn);
        playText = (TextView) itemView.findViewById(R.id.video_play_text);
        downloadButton = itemView.findViewById(R.id.video_download_btn);
        downloadText = (TextView) itemView.findViewById(R.id.video_download_text);
        thumbnailView = (ImageView) itemView.findViewById(R.id.video_thumbnail);
    }
}
