/*
 * Lists downloadable plugins and moves each one through the available, downloading, downloaded and
 * loaded states from a single action button. Clicking an available plugin starts a download and
 * marks the plugin as downloading. The adapter also registers with DownloadManager2 as a listener;
 * when a downloading plugin's download finishes, it extracts and loads the zip and marks the
 * plugin as loaded. Clicking a downloaded plugin loads it, and clicking a loaded one opens the
 * matching site. Every state change refreshes just that row by posting a message to a main-looper
 * handler.
 */
package unnamed;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.happy.vision.R;
import com.talsatra.download.DownloadState;
import com.talsatra.download.MulitDownloadBean;
import com.talsatra.mytube.activity.BrowserActivity;
import com.talsatra.mytube.activity.MyTubeApplication;
import com.umeng.analytics.MobclickAgent;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class PluginAdapter extends RecyclerView.Adapter implements DownloadListener {
    private List<PluginInfo> plugins;
    private Context context;

    /**
     * Message code by which the handler recognises row-refresh requests; arg1 carries the row
     * position.
     */
    private final int updateWhat = 0x10002;

    public class PluginViewHolder extends RecyclerView.ViewHolder {
        public ImageView icon;
        public TextView name;
        public TextView description;
        public TextView publisher;
        public Button action;

        public PluginViewHolder(View itemView) {
            super(itemView);
            icon = (ImageView) itemView.findViewById(R.id.icon_iv);
            name = (TextView) itemView.findViewById(R.id.name_tv);
            description = (TextView) itemView.findViewById(R.id.desc_tv);
            publisher = (TextView) itemView.findViewById(R.id.publiser_tv);
            action = (Button) itemView.findViewById(R.id.action_btn);
        }
    }

    /**
     * Bound to the main looper, so notifyItemChanged runs on the UI thread whichever thread sends
     * the message, including the download callback.
     */
    private Handler handler = new Handler(Looper.getMainLooper()) {

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case updateWhat:
                    notifyItemChanged(msg.arg1);
                    break;
            }
        }

    };

    public PluginAdapter(Context context, List<PluginInfo> plugins) {
        this.plugins = plugins;
        this.context = context;

        // Registration happens in the constructor, so each new adapter adds itself as a listener
        // for download list changes.
        DownloadManager2.addListener(MyTubeApplication.getInstance(), this, 3);
    }
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Inflated with a null parent, so the card is not attached here; RecyclerView attaches it
        // later.
        final View card = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_pluginnet, null);

        return new PluginViewHolder(card);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
        PluginViewHolder pvh = (PluginViewHolder)holder;
        final PluginInfo plugin = plugins.get(position);

        pvh.description.setText(plugin.description);
        pvh.name.setText(plugin.name);
        pvh.publisher.setText(plugin.publisher);

        ImageLoader.with(MyTubeApplication.getInstance())
                .load(plugin.iconUrl)
                .centerCrop()
                .diskCacheStrategy(DiskCacheStrategy.ALL)
                .into(pvh.icon);

        // plugin state: 1 available, 2 downloading, 3 downloaded, 4 loaded
        switch (plugin.state) {
            case 1:
                pvh.action.setText(R.string.install_now);
                pvh.action.setClickable(true);
                pvh.action.setBackgroundResource(R.drawable.plugin_btn);
                break;

            case 2:
                pvh.action.setText(R.string.downloading);
                pvh.action.setClickable(false);
                pvh.action.setBackgroundResource(R.drawable.plugin_btn_pressed);
                break;

            case 3:
                pvh.action.setText(R.string.plugin_downloaded);
                pvh.action.setClickable(false);
                break;
            case 4:
                pvh.action.setClickable(true);
                pvh.action.setBackgroundResource(R.drawable.plugin_btn);
                pvh.action.setText(R.string.open);
                break;
        }

        // The listener reads plugin.state at click time rather than at bind time, and it sends the
        // position captured at bind as the row to refresh.
        pvh.action.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                switch (plugin.state) {
                    // The state becomes downloading right after the download is queued, and the
                    // refresh message makes the row show the downloading label.
                    case 1: {
                        startDownload(plugin);
                        plugin.state = 2;
                        Message message = new Message();
                        message.what = updateWhat;
                        message.arg1 = position;
                        handler.sendMessage(message);
                        break;
                    }
                    case 3: {
                        // The zip path is PLUGIN_DIR plus the name plus .zip, matching the
                        // directory and file name that startDownload gives the download.
                        final String pluginPath = PluginStore.extractPlugin(AppPaths.PLUGIN_DIR + plugin.name + ".zip");

                        PluginStore.loadPlugin(MyTubeApplication.getInstance(), pluginPath);
                        plugin.state = 4;

                        // Uses the same file type, 117, and the same uid that startDownload gave
                        // this download.
                        DownloadManager2.resetDownload(MyTubeApplication.getInstance(), 117, plugin.uid, false);
                        Message message = new Message();
                        message.what = updateWhat;
                        message.arg1 = position;
                        handler.sendMessage(message);

                        Map<String, String> map = new HashMap<>();
                        map.put("name", plugin.name);
                        MobclickAgent.onEvent(context, "LOAD_PLUGIN_FROM_DOWNLOADED", map);
                        break;
                    }
                    case 4: {
                        // Site names are matched to the plugin name ignoring case. The inner break
                        // stops at the first match and the outer break leaves the switch; if no
                        // site matches, the click does nothing.
                        for(SiteInfo site : PluginStore.sites) {
                            if (site.name.equalsIgnoreCase(plugin.name)) {
                                BrowserActivity.start(context, site.url);

                                Map<String, String> map = new HashMap<>();
                                map.put("name", plugin.name);
                                MobclickAgent.onEvent(context, "OPEN_SITE_FROM_PLA", map);
                                break;
                            }
                        }
                        break;
                    }
                }
            }
        });
    }

    /**
     * The file type 117, the uid and PLUGIN_DIR tie the download back to this plugin in
     * onListChanged and on reset; the icon URL is carried along in str1.
     */
    private void startDownload(PluginInfo plugin) {
        MulitDownloadBean bean = new MulitDownloadBean();
        bean.setDownloadUrl(plugin.downloadUrl);
        bean.setFilename(plugin.name + ".zip");
        bean.setFileType(117);
        bean.setState(DownloadState.STATE_INIT);
        bean.setName(plugin.name);
        bean.setStr1(plugin.iconUrl);
        bean.setFileUid(plugin.uid);
        bean.setPath(AppPaths.PLUGIN_DIR);
        DownloadManager2.startBean(MyTubeApplication.getInstance(), bean, false);

        Map<String, String> map = new HashMap<>();
        map.put("name", plugin.name);
        MobclickAgent.onEvent(context, "DOWNLOAD_PLUGIN", map);
    }

    @Override
    public int getItemCount() {
        return plugins.size();
    }

    @Override
    public void onListChanged(List<MulitDownloadBean> list) {
        // Every bean is checked against every plugin. Only a downloading plugin whose uid matches
        // a bean in STATE_FINISH is extracted from the bean's own path and file name, loaded and
        // refreshed. Plugins that are already loaded fail the state check, so they are not handled
        // twice.
        for (MulitDownloadBean bean : list) {
            for (int i = 0; i < plugins.size(); i++) {
                PluginInfo plugin = plugins.get(i);

                if (TextUtils.equals(bean.getFileUid(), plugin.uid) && plugin.state == 2 && DownloadState.STATE_FINISH == bean.getState()) {
                    final String pluginPath = PluginStore.extractPlugin(bean.getPath() + bean.getFilename());
                    PluginStore.loadPlugin(MyTubeApplication.getInstance(), pluginPath);
                    plugin.state = 4;

                    DownloadManager2.resetDownload(MyTubeApplication.getInstance(), 117, plugin.uid, false);
                    Message message = new Message();
                    message.what = updateWhat;
                    message.arg1 = i;
                    handler.sendMessage(message);
                }
            }
        }
    }

    @Override
    public boolean onBeanChanged(MulitDownloadBean bean) {
        // Returns false for every single-bean change; this adapter reacts only to whole-list
        // updates.
        return false;
    }
}
