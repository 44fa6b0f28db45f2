package unnamed;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import com.quavavo.vg.interfaces.IVideoGetter;
import com.quavavo.vg.model.GLVideoModel;
import com.talsatra.entity.VideoModel;
import com.talsatra.mytube.activity.MyTubeApplication;

import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The rows' presenter over a list of videos: plays a video, or looks up the downloadable formats of its
 * page through the video getter and hands them to the callback.
 */
public class VideoDataSource implements VideoPresenter, Presenter {
    private final List<VideoModel> videos;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private VideoListCallback callback;
    private ExecutorService executor;

    public VideoDataSource(List<VideoModel> videos) {
        this.videos = videos;
    }

    public void setCallback(VideoListCallback callback) {
        this.callback = callback;
    }

    public boolean isEmpty() {
        return videos.isEmpty();
    }

    @Override
    public void onItemClick(VideoViewHolder holder) {
        int position = holder.getAdapterPosition();
        if (position >= 0 && position < videos.size()) {
            onPlay(videos.get(position).videoUrl);
        }
    }

    @Override
    public void onPlay(String url) {
        Context context = MyTubeApplication.getInstance();
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        IntentUtil.startActivity(context, intent);
    }

    /**
     * Shows loading, lists the formats of the page at url in the background, and hands them to
     * onVideosLoaded on the main thread; with none found (or the lookup failing) it only dismisses loading.
     */
    @Override
    public void onDownload(final String url) {
        if (executor == null) {
            return;
        }
        callback.onShowLoading();
        executor.execute(new Runnable() {
            @Override
            public void run() {
                List<GLVideoModel> formats = null;
                try {
                    IVideoGetter getter = VideoGetterFactory.createVideoGetter(MyTubeApplication.getInstance(), url, "");
                    formats = getter.getVideoList(url);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                final List<GLVideoModel> result = formats;
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (callback == null) {
                            return;
                        }
                        if (result == null || result.isEmpty()) {
                            callback.onDismissLoading();
                        } else {
                            callback.onVideosLoaded(result);
                        }
                    }
                });
            }
        });
    }

    @Override
    public void onCreate() {
        executor = Executors.newSingleThreadExecutor();
    }

    @Override
    public void onDestroy() {
        callback = null;
        if (executor != null) {
            executor.shutdownNow();
            executor = null;
        }
    }
}
