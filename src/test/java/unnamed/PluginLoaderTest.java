package unnamed;

import android.content.Context;
import android.preference.PreferenceManager;

import com.happy.vision.AppTestRunner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.lang.reflect.Field;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

/** The getter plugin's update check: only a served plugin file takes the place of the assets' one. */
@RunWith(AppTestRunner.class)
public class PluginLoaderTest {

    @Test
    public void anUpdateAnsweredWithAnErrorPageIsNotTakenAsThePlugin() throws Exception {
        final String plugin = "http://media.videoapp.example/videoGetterDex-2.jar";
        final HotTestServer server = new HotTestServer();
        server.handle("http://update-server.example/pupgrade", exchange -> HotTestServer.send(exchange, 200,
                "application/json", ("{\"url\":\"" + plugin + "\"}").getBytes()));
        try {
            Field instance = PluginLoader.class.getDeclaredField("instance");
            instance.setAccessible(true);
            instance.set(null, null);
            PluginLoader.getInstance();
            HotTestServer.idleUntil(() -> server.count(plugin) == 1
                    && AppUtils.httpClient.dispatcher().runningCallsCount() == 0);
        } finally {
            server.stop();
        }
        Context app = RuntimeEnvironment.getApplication();
        assertFalse(new File(app.getFilesDir(), "videogetter/2/videogetter.apk").exists());
        assertEquals(-1, PreferenceManager.getDefaultSharedPreferences(app).getInt("getvideo_code", -1));
    }
}
