/*
 * Robolectric tests for the settings screen: each test builds a fresh SettingsActivity through
 * open(), clicks its views, then checks the label text, what PreferenceStore holds under
 * "SETTING_PRE", the files in the cache directory, and the toasts or dialogs shown. A
 * HotTestServer is made before every test and stopped after it. It answers the update check, whose
 * answer checkUpdate puts in before opening the screen and then waits for on the main looper. The
 * first test reads values only after finish() and a second open(), so it sees what was saved
 * rather than what the first screen held in memory.
 */
package com.talsatra.mytube.activity;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.widget.TextView;

import com.happy.vision.AppTestRunner;
import com.happy.vision.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;

import unnamed.HotTestServer;

import unnamed.PreferenceStore;
import unnamed.WifiOnlyPreference;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Settings: task count and wifi switch kept, the count's bounds, the update check's answers. */
@RunWith(AppTestRunner.class)
public class SettingsActivityTest {
    /**
     * The exact URL, query included, that the update check must request; the server matches
     * answers against the full request URL, so any other URL falls through to its 404 answer.
     */
    private static final String UPGRADE = "http://update-server.example/upgrade?version=1.0";

    private HotTestServer server;

    @Before
    public void setUp() throws Exception {
        // Creating the server also points the http proxy properties at its port, so the app's HTTP
        // calls reach it whatever host they name.
        server = new HotTestServer();
    }

    @After
    public void tearDown() {
        // Clears the proxy properties and shuts the server, so one test's answers never reach the
        // next.
        server.stop();
    }

    private static SettingsActivity open() {
        // setup() takes the activity through create, start and resume, so its views exist and take
        // clicks.
        return Robolectric.buildActivity(SettingsActivity.class).setup().get();
    }

    private static String taskCount(SettingsActivity settings) {
        // Reads the count as the label shows it, as a string such as "3".
        return ((TextView) settings.findViewById(R.id.setting_task_tv)).getText().toString();
    }

    @Test
    public void taskCountAndWifiSwitchSurviveReopening() {
        SettingsActivity settings = open();
        // 3 is what a first opening shows with nothing saved yet.
        assertEquals("3", taskCount(settings));
        // Read before the click, so the check after reopening holds whichever value the switch
        // started from.
        boolean wifiOnly = WifiOnlyPreference.getInstance().isWifiOnly();
        settings.findViewById(R.id.setting_add_btn).performClick();
        settings.findViewById(R.id.setting_wifi_switch).performClick();
        settings.finish();

        SettingsActivity again = open();
        assertEquals("4", taskCount(again));
        // One click on the switch flips the saved flag.
        assertEquals(!wifiOnly, WifiOnlyPreference.getInstance().isWifiOnly());
        assertEquals(4, PreferenceStore.getInt(again, "SETTING_PRE", PreferenceStore.Key.TASK_COUNT.key, 0));
        // Read with a default of 0, so a key that was never written shows as 0 and fails.
        assertEquals(2, PreferenceStore.getInt(again, "SETTING_PRE", PreferenceStore.Key.WIFI_MODE.key, 0));
    }

    @Test
    public void taskCountStaysWithinOneToFour() {
        SettingsActivity settings = open();
        // From 3, two clicks reach 1 and the last three must be refused.
        for (int i = 0; i < 5; i++) {
            settings.findViewById(R.id.setting_del_btn).performClick();
        }
        assertEquals("1", taskCount(settings));
        // At the lower bound the button is disabled, not merely ignored.
        assertFalse(settings.findViewById(R.id.setting_del_btn).isEnabled());
        for (int i = 0; i < 5; i++) {
            settings.findViewById(R.id.setting_add_btn).performClick();
        }
        // From 1, three clicks reach 4; the other two meet the upper bound.
        assertEquals("4", taskCount(settings));
        assertFalse(settings.findViewById(R.id.setting_add_btn).isEnabled());
        // The bound is saved as well, so a reopened screen would show 4.
        assertEquals(4, PreferenceStore.getInt(settings, "SETTING_PRE", PreferenceStore.Key.TASK_COUNT.key, 0));
    }

    @Test
    public void clearCacheDeletesTheCacheFilesAndShowsTheTick() throws Exception {
        SettingsActivity settings = open();
        // A file in a subdirectory shows that clearing also removes directories below the cache
        // dir.
        File page = new File(settings.getCacheDir(), "web/page.bin");
        page.getParentFile().mkdirs();
        new FileOutputStream(page).close();
        // Drops toasts from earlier, so the count below holds only the tick.
        ShadowToast.reset();
        settings.findViewById(R.id.settings_clean_cache_ll).performClick();
        assertFalse(page.exists());
        assertFalse(page.getParentFile().exists());
        assertEquals(1, ShadowToast.shownToastCount());
    }

    /** Clicks "check update" against the server's answer and waits for what the screen shows. */
    private SettingsActivity checkUpdate(int code, String answer, final String toast) throws Exception {
        // The answer is in place before the screen exists, so whatever request the click sends
        // finds it.
        server.put(UPGRADE, code, "application/json", answer);
        final SettingsActivity settings = open();
        // checkUpdate runs several times in one test; without the reset, a "latest" toast from the
        // previous call would satisfy the wait at once.
        ShadowToast.reset();
        settings.findViewById(R.id.settings_check_update_ll).performClick();
        // The answer arrives on another thread and is posted back, so the main looper must keep
        // running; a null toast means a dialog is expected instead.
        HotTestServer.idleUntil(new HotTestServer.Condition() {
            @Override
            public boolean holds() {
                return toast == null ? ShadowDialog.getLatestDialog() != null
                        : settings.getString(toastId(toast)).equals(ShadowToast.getTextOfLatestToast());
            }
        });
        return settings;
    }

    private static int toastId(String name) {
        // Any name other than "latest" maps to the failure message, which is how "failed" works.
        return "latest".equals(name) ? R.string.misc_update_latest : R.string.misc_update_failed;
    }

    @Test
    public void updateIsOfferedOnlyWhenTheAnswerIsNewer() throws Exception {
        SettingsActivity settings = checkUpdate(200, "{\"version\":\"1.10\",\"url\":\"http://update-server.example/app.apk\"}", null);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(((TextView) dialog.findViewById(android.R.id.message)).getText().toString().contains("1.10"));
        ((AlertDialog) dialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Runs whatever the click left queued on the main looper before the started activity is
        // looked for.
        shadowOf(Looper.getMainLooper()).idle();
        Intent download = shadowOf(settings).getNextStartedActivity();
        // The download is handed off as an intent whose data is the url from the answer.
        assertEquals("http://update-server.example/app.apk", download.getDataString());

        // An answer with no version counts as up to date, not as a failure.
        checkUpdate(200, "{}", "latest");
        // An answer with the app's own version offers nothing.
        checkUpdate(200, "{\"version\":\"1.0\",\"url\":\"http://update-server.example/app.apk\"}", "latest");
        // A 500 answer shows the failure toast.
        checkUpdate(500, "", "failed");
        // received holds "METHOD url body", so the first entry shows the check is a GET of exactly
        // UPGRADE.
        assertTrue(server.received.get(0).startsWith("GET " + UPGRADE));
    }
}
