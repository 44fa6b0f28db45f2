/*
 * Tests PluginListActivity against a plugin catalogue served by HotTestServer: installing a plugin
 * from the list must add its site to PluginStore and to MainActivity's sites grid, and each row's
 * button must show open, downloaded or install depending on the plugin's state. setUp resets
 * plugin state through PluginStoreTest.resetPlugins and creates the server, and tearDown stops it.
 * serveList publishes plugins.json and one site zip per name. texts and button lay out the
 * RecyclerView before reading its rows.
 */
package com.talsatra.mytube.activity;

import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.happy.vision.AppTestRunner;
import com.happy.vision.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import unnamed.AppPaths;
import unnamed.HotTestServer;
import unnamed.PluginStore;
import unnamed.PluginStoreTest;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(AppTestRunner.class)
public class PluginListActivityTest {
    /**
     * Base URL under which both plugins.json and every plugin zip are served.
     */
    private static final String SERVER = "http://api.videoapp.example/";

    private HotTestServer server;

    @Before
    public void setUp() throws IOException {
        PluginStoreTest.resetPlugins();
        server = new HotTestServer();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private void serveList(String... names) throws IOException {
        StringBuilder json = new StringBuilder("[");
        for (String name : names) {
            // A comma goes in only once the builder holds more than "[", so for ("A", "B") only
            // B's object gets a leading comma; each uid is "uid-" plus the name, and downloadUrl
            // points to the zip registered just below.
            json.append(json.length() > 1 ? "," : "").append("{\"uid\":\"uid-").append(name)
                    .append("\",\"name\":\"").append(name).append("\",\"description\":\"About ").append(name)
                    .append("\",\"publisher\":\"Pub\",\"iconUrl\":\"\",\"downloadUrl\":\"")
                    .append(SERVER).append("plugins/").append(name).append(".zip\"}");
            server.put(SERVER + "plugins/" + name + ".zip", 200, "application/zip", siteZip(name));
        }
        server.put(SERVER + "plugins.json", 200, "application/json", json.append("]").toString());
    }

    private static byte[] siteZip(String name) throws IOException {
        String home = "http://" + name.toLowerCase() + ".example/";
        return PluginStoreTest.zip("site.properties", PluginStoreTest.site(name, home, home + "search?q=%s"));
    }

    /** Lays the list out and returns the text of each row's view with that id. */
    private static List<String> texts(RecyclerView list, int id) {
        // RecyclerView binds rows only during layout, so the list is measured and laid out at a
        // fixed size tall enough for the rows these tests use.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(5000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 5000);
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            texts.add(((TextView) list.getChildAt(i).findViewById(id)).getText().toString());
        }
        return texts;
    }

    private static Button button(RecyclerView list, int row) {
        // Called for the layout it performs, so that getChildAt(row) finds a bound row.
        texts(list, R.id.action_btn);
        return (Button) list.getChildAt(row).findViewById(R.id.action_btn);
    }

    @Test
    public void installFromTheListPutsTheSiteInTheGrid() throws Exception {
        serveList("Alpha");
        // the main screen's sites grid, which listens to PluginStore
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(getMainLooper()).idle();
        HomeFragment home = null;
        for (Fragment fragment : main.getSupportFragmentManager().getFragments()) {
            // The last HomeFragment found wins; if there is none, home stays null.
            home = fragment instanceof HomeFragment ? (HomeFragment) fragment : home;
        }

        final PluginListActivity activity = Robolectric.buildActivity(PluginListActivity.class).setup().get();
        final RecyclerView list = (RecyclerView) activity.findViewById(R.id.content_rv);
        // Waits until the catalogue has been fetched and a single row is bound.
        HotTestServer.idleUntil(() -> texts(list, R.id.name_tv).size() == 1);
        assertEquals("About Alpha", texts(list, R.id.desc_tv).get(0));
        assertEquals(activity.getString(R.string.install_now), button(list, 0).getText().toString());

        button(list, 0).performClick();
        // The label switching to open marks the end of the install; the site must then be first in
        // PluginStore.sites and also appear in HomeFragment's grid, which this activity never
        // touches directly.
        HotTestServer.idleUntil(() -> activity.getString(R.string.open).equals(button(list, 0).getText().toString()));
        assertEquals("Alpha", PluginStore.sites.get(0).name);
        assertTrue(texts((RecyclerView) home.getView().findViewById(R.id.content_rv), R.id.name_tv).contains("Alpha"));

        button(list, 0).performClick();
        // A second tap on an installed row must start BrowserActivity with the site's home URL
        // among its extras.
        Intent browser = shadowOf(activity).getNextStartedActivity();
        assertEquals(BrowserActivity.class.getName(), browser.getComponent().getClassName());
        assertTrue(String.valueOf(browser.getExtras()).contains("http://alpha.example/"));
    }

    @Test
    public void listShowsWhatIsDownloadedAndLoaded() throws Exception {
        // Three states: Loaded is on disk and installed, Saved is only on disk, and Fresh exists
        // only on the server.
        serveList("Loaded", "Saved", "Fresh");
        for (String name : new String[]{"Saved", "Loaded"}) {
            FileOutputStream zip = new FileOutputStream(AppPaths.PLUGIN_DIR + name + ".zip");
            zip.write(siteZip(name));
            zip.close();
        }
        PluginStore.install(RuntimeEnvironment.getApplication(), PluginStore.fromPath(AppPaths.PLUGIN_DIR + "Loaded.zip"));

        final PluginListActivity activity = Robolectric.buildActivity(PluginListActivity.class).setup().get();
        final RecyclerView list = (RecyclerView) activity.findViewById(R.id.content_rv);
        HotTestServer.idleUntil(() -> texts(list, R.id.name_tv).size() == 3);
        // The labels are expected in list order: open, downloaded, install now.
        assertEquals(Arrays.asList(activity.getString(R.string.open), activity.getString(R.string.plugin_downloaded),
                activity.getString(R.string.install_now)), texts(list, R.id.action_btn));

        // a downloaded plugin loads on tap
        button(list, 1).performClick();
        // Only a main-looper idle is waited for here; Saved then joins Loaded, giving two sites
        // with Saved second.
        shadowOf(getMainLooper()).idle();
        assertEquals(activity.getString(R.string.open), button(list, 1).getText().toString());
        assertEquals(2, PluginStore.sites.size());
        assertEquals("Saved", PluginStore.sites.get(1).name);
    }
}
