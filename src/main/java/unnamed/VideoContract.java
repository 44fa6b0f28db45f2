package unnamed;

import com.talsatra.entity.VideoModel;

import java.util.List;

/**
 * The paged video list: the presenter loads pages into its list, the view hears how each load ended.
 */
public interface VideoContract {
    interface View {
        void onDataRefresh();

        void onNetworkError();

        void onLoadFailed();

        void onReachEnd();
    }

    interface Presenter extends unnamed.Presenter {
        void attachView(View view);

        List<VideoModel> getVideos();

        void loadNextPage();
    }
}
