package unnamed;

import com.quavavo.vg.model.GLVideoModel;

import java.util.List;

/**
 * What VideoDataSource tells its screen while it looks up the formats of a video.
 */
public interface VideoListCallback {
    void onShowLoading();

    void onDismissLoading();

    void onVideosLoaded(List<GLVideoModel> videos);
}
