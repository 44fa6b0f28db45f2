/*
 * Tests the sites tab of MainActivity: opening a site tile in BrowserActivity, and an edit mode
 * that removes plugin sites. Plugins are folders under the plugin directory, each holding a
 * site.properties file, and PluginStore keeps a static list of loaded sites. Each test therefore
 * starts with that list and folder emptied and ends by removing what it loaded. startOnSites
 * builds the activity, selects tab 1 and finds the HomeFragment and its grid; tile scrolls, lays
 * out and returns the view at one adapter position.
 */
package com.talsatra.mytube.activity;

import android.content.Intent;
import android.os.Looper;
import android.support.design.widget.TabLayout;
import android.support.v7.widget.RecyclerView;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import com.happy.vision.AppTestRunner;
import com.happy.vision.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;

import java.io.File;
import java.io.FileWriter;

import unnamed.AppPaths;
import unnamed.PluginStore;
import unnamed.SiteInfo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The sites grid and the browser. */
@RunWith(AppTestRunner.class)
public class HomeFragmentTest {

    private MainActivity activity;
    private HomeFragment home;
    private RecyclerView grid;

    @Before
    public void clearPlugins() {
        // The static list outlives each test, so it is cleared along with the folders; a folder's
        // files go first because File.delete fails on a non-empty directory.
        PluginStore.sites.clear();
        File[] installed = new File(AppPaths.PLUGIN_DIR).listFiles();
        // listFiles returns null for a missing folder, which both loop conditions treat as empty.
        for (int i = 0; installed != null && i < installed.length; i++) {
            File[] inside = installed[i].listFiles();
            for (int j = 0; inside != null && j < inside.length; j++) {
                inside[j].delete();
            }
            installed[i].delete();
        }
    }

    @After
    public void removePlugins() {
        for (SiteInfo site : PluginStore.sites) {
            PluginStore.removeSite(site.name);
        }
    }

    private void startOnSites() {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        ((TabLayout) activity.findViewById(R.id.indicator_tl)).getTabAt(1).select();
        shadowOf(Looper.getMainLooper()).idle();
        for (android.support.v4.app.Fragment f : activity.getSupportFragmentManager().getFragments()) {
            if (f instanceof HomeFragment) {
                home = (HomeFragment) f;
            }
        }
        grid = (RecyclerView) home.getView().findViewById(R.id.content_rv);
    }

    private int indexOf(String title) {
        for (int i = 0; i < home.sites.size(); i++) {
            if (title.equals(home.sites.get(i).title)) {
                return i;
            }
        }
        return -1;
    }

    private View tile(int position) {
        // RecyclerView binds only positions on screen, so the grid is scrolled to the wanted one
        // and given a fixed 1080 by 1920 layout before its holder is looked up.
        grid.scrollToPosition(position);
        shadowOf(Looper.getMainLooper()).idle();
        grid.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        grid.layout(0, 0, 1080, 1920);
        return grid.findViewHolderForAdapterPosition(position).itemView;
    }

    @Test
    public void siteTileOpensBrowserOnItsUrl() {
        startOnSites();
        tile(indexOf("Vimeo")).findViewById(R.id.root_rl).performClick();

        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(BrowserActivity.class.getName(), started.getComponent().getClassName());
        BrowserActivity browser = Robolectric.buildActivity(BrowserActivity.class, started).setup().get();
        WebView webView = (WebView) browser.findViewById(R.id.web_view);
        // The tile's URL travels in the intent, and the WebView's last loaded URL shows it
        // arrived.
        assertEquals("https://vimeo.com/", shadowOf(webView).getLastLoadedUrl());
    }

    private static File plugin(String name) throws Exception {
        File folder = new File(AppPaths.PLUGIN_DIR, name);
        folder.mkdirs();
        FileWriter writer = new FileWriter(new File(folder, "site.properties"));
        // Each plugin file needs a name line and a url line.
        writer.write("name=" + name + "\nurl=http://127.0.0.1:1/\n");
        writer.close();
        return folder;
    }

    @Test
    public void editModeDeletesOnlyPluginTilesAndBackLeavesIt() throws Exception {
        File folder = plugin("MySite");
        startOnSites();
        // One plugin exists before the screen starts and one is loaded afterwards, covering both
        // startup and live loading. MySite lands four from the end and Later three from the end.
        PluginStore.loadPlugin(activity, plugin("Later").getPath());
        int plugin = indexOf("MySite");
        assertEquals(home.sites.size() - 4, plugin);
        assertEquals(home.sites.size() - 3, indexOf("Later"));

        // The last tile toggles edit mode, and only plugin tiles then show a delete icon; the tile
        // just before the toggle shows none.
        tile(home.sites.size() - 1).findViewById(R.id.root_rl).performClick();
        assertEquals(View.VISIBLE, tile(plugin).findViewById(R.id.del_iv).getVisibility());
        assertEquals(View.GONE, tile(indexOf("Vimeo")).findViewById(R.id.del_iv).getVisibility());
        assertEquals(View.GONE, tile(home.sites.size() - 2).findViewById(R.id.del_iv).getVisibility());

        // Deleting MySite removes its tile, its store entry and its folder, leaves Later as the
        // one plugin, and keeps edit mode on.
        tile(plugin).findViewById(R.id.del_iv).performClick();
        assertEquals(-1, indexOf("MySite"));
        assertEquals(1, PluginStore.sites.size());
        assertFalse(folder.exists());
        TextView toggle = (TextView) tile(home.sites.size() - 1).findViewById(R.id.name_tv);
        assertEquals(activity.getString(R.string.edit_complete), toggle.getText().toString());

        // While editing, back is consumed and leaves edit mode; exitEditMode then returns false
        // because edit mode is already off.
        KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
        assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_BACK, back));
        toggle = (TextView) tile(home.sites.size() - 1).findViewById(R.id.name_tv);
        assertEquals(activity.getString(R.string.del_plugin), toggle.getText().toString());
        assertFalse(home.exitEditMode());
    }
}
