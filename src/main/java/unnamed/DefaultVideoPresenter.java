package unnamed;

import android.os.Handler;
import android.os.Looper;

import com.talsatra.entity.VideoModel;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.List;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Loads the hot list page by page from the hot-list server.
 * <p>
 * GET http://api.videoapp.example/hot/&lt;page&gt;.json, page = 1, 2, ... Body: a JSON array of
 * {"title", "subtitle", "videoUrl", "thumbnailUrl", "imageWidth", "imageHeight"}; videoUrl is the video's page.
 * A 404 or an empty array is the end of the list; an IOException is a network error; any other answer
 * is a failed load. A page that did not load is asked for again by the next loadNextPage.
 */
public class DefaultVideoPresenter implements VideoContract.Presenter {
    private static final String HOT_URL = "http://api.videoapp.example/hot/%d.json";

    private final List<VideoModel> videos = new ArrayList<>();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private VideoContract.View view;
    private int nextPage = 1;
    private boolean loading;
    private boolean reachedEnd;
    private Call call;

    @Override
    public void attachView(VideoContract.View view) {
        this.view = view;
    }

    @Override
    public List<VideoModel> getVideos() {
        return videos;
    }

    @Override
    public void loadNextPage() {
        if (loading || reachedEnd) {
            return;
        }
        loading = true;
        final int page = nextPage;
        Request request = new Request.Builder().url(String.format(HOT_URL, page)).build();
        call = AppUtils.httpClient.newCall(request);
        call.enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                finish(call, page, null, Result.NETWORK_ERROR);
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                try {
                    if (response.code() == HttpURLConnection.HTTP_NOT_FOUND) {
                        finish(call, page, null, Result.END);
                    } else if (!response.isSuccessful()) {
                        finish(call, page, null, Result.FAILED);
                    } else {
                        List<VideoModel> items = parse(response.body().string());
                        finish(call, page, items, items.isEmpty() ? Result.END : Result.LOADED);
                    }
                } catch (JSONException e) {
                    finish(call, page, null, Result.FAILED);
                } catch (IOException e) {
                    finish(call, page, null, Result.NETWORK_ERROR);
                } finally {
                    response.close();
                }
            }
        });
    }

    private enum Result {LOADED, END, NETWORK_ERROR, FAILED}

    static List<VideoModel> parse(String body) throws JSONException {
        JSONArray array = new JSONArray(body);
        List<VideoModel> items = new ArrayList<>();
        for (int i = 0; i < array.length(); i++) {
            JSONObject object = array.getJSONObject(i);
            VideoModel model = new VideoModel();
            model.title = object.optString("title");
            model.subtitle = object.optString("subtitle");
            model.videoUrl = object.optString("videoUrl");
            model.thumbnailUrl = object.optString("thumbnailUrl");
            model.imageWidth = object.optInt("imageWidth");
            model.imageHeight = object.optInt("imageHeight");
            items.add(model);
        }
        return items;
    }

    /**
     * The list is changed and the view told on the main thread, where the adapter reads the list.
     */
    private void finish(final Call finished, final int page, final List<VideoModel> items, final Result result) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (finished != call) {
                    return;
                }
                call = null;
                loading = false;
                if (result == Result.LOADED) {
                    videos.addAll(items);
                    nextPage = page + 1;
                } else if (result == Result.END) {
                    reachedEnd = true;
                }
                if (view == null) {
                    return;
                }
                switch (result) {
                    case LOADED:
                        view.onDataRefresh();
                        break;
                    case END:
                        view.onReachEnd();
                        break;
                    case NETWORK_ERROR:
                        view.onNetworkError();
                        break;
                    default:
                        view.onLoadFailed();
                        break;
                }
            }
        });
    }

    @Override
    public void onCreate() {
    }

    /**
     * Drops the view and the page on its way: a later loadNextPage asks for that page again.
     */
    @Override
    public void onDestroy() {
        view = null;
        if (call != null) {
            call.cancel();
            call = null;
        }
        loading = false;
    }
}
