package unnamed;

import android.os.Handler;
import android.os.Looper;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Loads the plugin list for PluginListActivity and marks what this device already has of each.
 */
public class PluginPresenter implements Presenter {

    /**
     * The plugin server's list: a JSON array of
     * {"uid", "name", "description", "publisher", "iconUrl", "downloadUrl"}; downloadUrl is the
     * plugin's zip (see PluginStore for its contents). A plugin's name is also the name of its site
     * and of its downloaded file (PLUGIN_DIR + name + ".zip").
     */
    private static final String PLUGIN_LIST_URL = "http://api.videoapp.example/plugins.json";

    private final List<PluginInfo> plugins = new ArrayList<>();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private PluginContract.PluginView view;
    private Call call;

    public void attachView(PluginContract.PluginView view) {
        this.view = view;
    }

    /** The list the view shows; loadPlugins fills this same list. */
    public List<PluginInfo> getPluginList() {
        return plugins;
    }

    @Override
    public void onCreate() {
    }

    @Override
    public void onDestroy() {
        if (call != null) {
            call.cancel();
        }
        view = null;
    }

    public void loadPlugins() {
        call = AppUtils.httpClient.newCall(new Request.Builder().url(PLUGIN_LIST_URL).build());
        call.enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                showList(null);
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                List<PluginInfo> list = new ArrayList<>();
                try {
                    if (response.isSuccessful()) {
                        JSONArray array = new JSONArray(response.body().string());
                        for (int i = 0; i < array.length(); i++) {
                            JSONObject item = array.getJSONObject(i);
                            PluginInfo plugin = new PluginInfo();
                            plugin.uid = item.optString("uid");
                            plugin.name = item.optString("name");
                            plugin.description = item.optString("description");
                            plugin.publisher = item.optString("publisher");
                            plugin.iconUrl = item.optString("iconUrl");
                            plugin.downloadUrl = item.optString("downloadUrl");
                            plugin.state = stateOf(plugin);
                            list.add(plugin);
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                } finally {
                    response.close();
                }
                showList(list);
            }
        });
    }

    /** 4 when its site is loaded, 3 when its zip is downloaded, else 1. */
    private static int stateOf(PluginInfo plugin) {
        for (SiteInfo site : PluginStore.sites) {
            if (site.name.equalsIgnoreCase(plugin.name)) {
                return 4;
            }
        }
        return new File(AppPaths.PLUGIN_DIR + plugin.name + ".zip").exists() ? 3 : 1;
    }

    /** On the main thread: replaces the list's contents (when loaded) and tells the view. */
    private void showList(final List<PluginInfo> list) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (view == null) {
                    return;
                }
                if (list != null) {
                    plugins.clear();
                    plugins.addAll(list);
                    view.refreshData();
                }
                view.onLoadComplete();
            }
        });
    }
}
