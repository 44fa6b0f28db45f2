/*
 * Robolectric tests that start MainActivity and check its three tabs, its drawer items, the
 * download-count badge, the pay-status report, the feedback mail, loading a plugin zip from a
 * content uri, and that only the main process creates the video folder. Each test gets a new
 * HotTestServer from startServer, which answers the payinfoCheck URL with a no_pay body, and
 * stopServer shuts it down afterwards. Tests that depend on background work poll with
 * HotTestServer.idleUntil instead of waiting a fixed time. The server's requests list holds
 * request URIs as strings, and reportSent scans it while holding the list's lock.
 */
package com.talsatra.mytube.activity;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.os.Process;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.TextView;

import com.happy.vision.AppTestRunner;
import com.happy.vision.R;
import com.talsatra.download.DownloadState;
import com.talsatra.download.MulitDownloadBean;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.lang.reflect.Field;
import java.util.Collections;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import unnamed.AppPaths;
import unnamed.DownloadManager2;
import unnamed.HotTestServer;
import unnamed.PluginStore;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The app's start and the main screen. */
@RunWith(AppTestRunner.class)
public class MainActivityTest {

    /**
     * Created anew for each test; reportSent reads the URIs it records.
     */
    private HotTestServer server;

    @Before
    public void startServer() throws Exception {
        server = new HotTestServer();
        // Only the payinfoCheck URL gets a canned reply, and its msg of no_pay is what
        // unpaidStaysUnpaid expects to leave the app unpaid.
        server.handle("http://ad.adserver.example/payinfoCheck", exchange ->
                HotTestServer.send(exchange, 200, "application/json", "{\"msg\":\"no_pay\"}".getBytes()));
    }

    @After
    public void stopServer() {
        // Stopped after every test so the next startServer starts from an empty request list.
        server.stop();
    }

    @Test
    public void startShowsTabsOpensDrawerItemAndCountsDownloads() throws Exception {
        final MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Runs the messages posted while the activity was set up, so the views read below are in
        // their settled state.
        shadowOf(Looper.getMainLooper()).idle();

        TabLayout tabs = (TabLayout) activity.findViewById(R.id.indicator_tl);
        assertEquals(3, tabs.getTabCount());
        assertEquals("Youtube", tabs.getTabAt(0).getText());
        assertEquals("Sites", tabs.getTabAt(1).getText());
        assertEquals("Hot", tabs.getTabAt(2).getText());
        tabs.getTabAt(2).select();
        // Selecting the third tab must move the ViewPager to page 2, which shows the tabs and
        // pager are linked.
        assertEquals(2, ((ViewPager) activity.findViewById(R.id.main_vp)).getCurrentItem());

        activity.findViewById(R.id.menu_item_myvideo).performClick();
        // getNextStartedActivity takes the intent the shadow recorded; the drawer's My Video item
        // must target MyVideoActivity.
        assertEquals(MyVideoActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

        final TextView badge = (TextView) activity.findViewById(R.id.menu_item_download_count);
        // With no download in progress the badge stays hidden.
        assertEquals(View.GONE, badge.getVisibility());
        MulitDownloadBean bean = new MulitDownloadBean();
        bean.setDownloadUrl("http://media.videoapp.example/clip.mp4");
        bean.setFilename("clip.mp4");
        bean.setFileType(115);
        bean.setState(DownloadState.STATE_INIT);
        bean.setName("clip");
        bean.setFileUid("clip.mp4");
        bean.setPath(AppPaths.VIDEO_DIR);
        DownloadManager2.startBean(activity, bean, false);
        // The badge is updated by background work, so the test idles until it turns visible; for
        // the single bean started above its text must then read 1.
        HotTestServer.idleUntil(() -> badge.getVisibility() == View.VISIBLE);
        assertEquals(View.VISIBLE, badge.getVisibility());
        assertEquals("1", badge.getText().toString());
    }

    @Test
    public void unpaidStaysUnpaid() throws Exception {
        Robolectric.buildActivity(MainActivity.class).setup();
        // Waits for the app to report to the payinfo endpoint; if it never does, the assertion
        // message prints every request the server saw.
        HotTestServer.idleUntil(() -> reportSent());
        assertTrue(server.requests.toString(), reportSent());
        // paidUnlocked is private, so it is read by reflection on the application singleton; after
        // a no_pay reply it must still be false.
        Field paid = MyTubeApplication.class.getDeclaredField("paidUnlocked");
        paid.setAccessible(true);
        assertFalse(paid.getBoolean(MyTubeApplication.getInstance()));
    }

    private boolean reportSent() {
        // Locks the list for the whole scan, so any writer that locks on the same object waits
        // until the loop ends.
        synchronized (server.requests) {
            for (String uri : server.requests) {
                // Both ampersands are required: "...payinfo?a=1&status=2&b=3" matches, while a
                // query that begins or ends with status=2 does not.
                if (uri.startsWith("http://ad.adserver.example/payinfo?") && uri.contains("&status=2&")) {
                    return true;
                }
            }
        }
        return false;
    }

    /** Feedback opens a mail to the app's address; Load plugin installs a zip a picker hands over as a content uri. */
    @Test
    public void drawerFeedbackMailsAndLoadPluginTakesAPickedContentZip() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        activity.findViewById(R.id.menu_item_feedback).performClick();
        Intent mail = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        // The feedback item must start an ACTION_SENDTO intent whose data is the app's mailto
        // address.
        assertEquals("mailto:feedback@videoapp.example", mail.getDataString());

        ByteArrayOutputStream zip = new ByteArrayOutputStream();
        // try-with-resources closes the ZipOutputStream, which writes the zip's central directory
        // before toByteArray reads the bytes.
        try (ZipOutputStream out = new ZipOutputStream(zip)) {
            out.putNextEntry(new ZipEntry("site.properties"));
            out.write("name=Picked Site\nurl=http://127.0.0.1:1/\n".getBytes("UTF-8"));
        }
        Uri picked = Uri.parse("content://com.android.providers.downloads.documents/document/42");
        // Registers the zip bytes with the shadow content resolver, so opening the picked uri
        // yields them without any real file.
        shadowOf(activity.getContentResolver()).registerInputStream(picked, new ByteArrayInputStream(zip.toByteArray()));
        activity.findViewById(R.id.menu_item_loadplugin).performClick();
        Intent pick = shadowOf(activity).getNextStartedActivityForResult().intent;
        // Answers the picker started for a result with RESULT_OK and the picked uri as data, in
        // the way a document picker would.
        shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(picked));
        // The loaded site must be appended last, carrying the name given in site.properties.
        assertEquals("Picked Site", PluginStore.sites.get(PluginStore.sites.size() - 1).name);
    }

    /** The main process sets up the app's folders; the ":permanent" process does not. */
    @Test
    public void onlyTheMainProcessRunsMainInit() {
        Context base = RuntimeEnvironment.getApplication().getBaseContext();
        String packageName = base.getPackageName();
        File videoDir = new File(AppPaths.VIDEO_DIR);

        // Removed first, so that its presence at the end can only come from the main-process
        // start.
        videoDir.delete();
        startApplicationAs(base, packageName + ":permanent");
        assertFalse(videoDir.exists());

        startApplicationAs(base, packageName);
        assertTrue(videoDir.isDirectory());
    }

    private static void startApplicationAs(Context base, String processName) {
        // Gives ActivityManager a single process entry for this pid, so a lookup of the current
        // process name returns processName.
        ActivityManager.RunningAppProcessInfo info = new ActivityManager.RunningAppProcessInfo();
        info.pid = Process.myPid();
        info.processName = processName;
        shadowOf((ActivityManager) base.getSystemService(Context.ACTIVITY_SERVICE))
                .setProcesses(Collections.singletonList(info));
        // A new application each time; attachBaseContext comes before onCreate, in the same order
        // the framework uses.
        MyTubeApplication app = new MyTubeApplication();
        app.attachBaseContext(base);
        app.onCreate();
    }
}
