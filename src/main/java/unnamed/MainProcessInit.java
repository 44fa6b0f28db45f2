package unnamed;

import com.talsatra.mytube.activity.MyTubeApplication;
import com.talsatra.reciver.ConnectChangeReceiver;

import java.io.File;

/**
 * What the main process sets up before any screen: the preference singletons, the app's folders on
 * external storage and the connectivity receiver. PluginStore is loaded by MainActivity.
 */
public class MainProcessInit {

    private static MainProcessInit instance;

    public static synchronized MainProcessInit getInstance() {
        if (instance == null) {
            instance = new MainProcessInit();
        }
        return instance;
    }

    public void init() {
        MyTubeApplication app = MyTubeApplication.getInstance();
        WifiOnlyPreference.getInstance();
        SearchHistory.getInstance();
        ActivityNavigator.getInstance();

        new File(AppPaths.VIDEO_DIR).mkdirs();
        new File(AppPaths.imageDir).mkdirs();
        new File(AppPaths.PLUGIN_DIR).mkdirs();
        new File(AppPaths.sharedDir).mkdirs();

        ConnectChangeReceiver.register(app);
    }
}
