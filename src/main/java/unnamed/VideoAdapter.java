/*
 * Binds VideoModel items to item_video rows in a RecyclerView and forwards row clicks, play
 * requests and download requests to a presenter. FbVideoModel items get a separate view type, and
 * only the plain video type is filled in by onBindViewHolder. The presenter and view are held
 * through weak references, which do not keep them from being garbage collected.
 */
package unnamed;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.happy.vision.R;
import com.talsatra.entity.FbVideoModel;
import com.talsatra.entity.VideoModel;
import com.talsatra.mytube.activity.MyTubeApplication;

import java.lang.ref.WeakReference;
import java.util.List;

public class VideoAdapter<P extends VideoPresenter, V extends VideoContract.View> extends RecyclerView.Adapter {
    private final int videoViewType = 1;
    private final int fbViewType = 2;

    private WeakReference<P> presenterRef;
    private WeakReference<V> viewRef;
    private List<VideoModel> videos;
    private ViewGroup parent;

    public VideoAdapter(P presenter, V view, List<VideoModel> videos, ViewGroup parent) {
        this.viewRef = new WeakReference<V>(view);
        this.videos = videos;
        this.presenterRef = new WeakReference<P>(presenter);
        this.parent = parent;
    }

    @Override
    public int getItemViewType(int position) {
        return videos.get(position) instanceof FbVideoModel ? fbViewType : videoViewType;
    }

    @Override
    public int getItemCount() {
        return videos.size();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Both view types inflate the same layout, so every holder is a VideoViewHolder. Passing
        // the stored parent with attachToRoot false gives the row layout params without attaching
        // it.
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_video, this.parent, false);
        return new VideoViewHolder(view);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // Only type 1 rows are bound here; type 2 rows get no text, listeners or image from this
        // method.
        if (videoViewType == getItemViewType(position)) {
            final VideoModel model = videos.get(position);
            final VideoViewHolder viewHolder = (VideoViewHolder) holder;
            viewHolder.titleView.setText(model.title);
            viewHolder.infoView.setText(model.subtitle);

            // touch transfer
            viewHolder.touchLayer.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (viewRef.get() == null) {
                        return;
                    }
                }
            });

            // click event
            viewHolder.itemLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The whole holder is passed, so the presenter can read the row's views or
                    // position from it.
                    presenterRef.get().onItemClick(viewHolder);
                }
            });
            // The play button and the play label trigger the same action, and so do the download
            // pair below; each passes the model's video URL.
            viewHolder.playButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    presenterRef.get().onPlay(model.videoUrl);
                }
            });
            viewHolder.playText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    presenterRef.get().onPlay(model.videoUrl);
                }
            });

            viewHolder.downloadButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    presenterRef.get().onDownload(model.videoUrl);
                }
            });
            viewHolder.downloadText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    presenterRef.get().onDownload(model.videoUrl);
                }
            });

            // imageview
            double ratio = model.thumbnailUrl.contains("max") ? 720d / (1280d / AppUtils.getScreenWidthOfApp()) : 0d;
            // The ratio above is screenWidth × 720 / 1280 when the thumbnail URL contains "max".
            // For a width of 1080 that is 720 / 0.84375 = 853.3, stored as 853; other thumbnails
            // get height 0.
            model.imageWidth = AppUtils.getScreenWidthOfApp();
            model.imageHeight = (int)ratio;
            ImageLoader.with(MyTubeApplication.getInstance())
                    .load(model.thumbnailUrl)
                    .centerCrop()
                    .placeholder(R.drawable.homevideo_default)
                    .into(viewHolder.thumbnailView);
        }
    }
}
