/*
 * Drives the Hot tab of MainActivity against a local stub that serves the list page, a watch page
 * and a video file. showHotTab finds the HotFragment and its RecyclerView, selects tab 2, and
 * waits until the first page has been requested. waitForRows waits for real rows, then forces a
 * layout so they exist as children. One test follows a row's download through the formats dialog
 * to a request for the chosen file; the other takes the stub down, checks the error footer, then
 * reloads.
 */
package com.talsatra.mytube.activity;

import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.happy.vision.AppTestRunner;
import com.happy.vision.R;
import com.talsatra.view.LoadingFooter;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import java.util.Arrays;

import unnamed.HotTestServer;
import unnamed.WrapperAdapter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** The Hot page in MainActivity: the list, a row's download through the formats dialog, the error footer. */
@RunWith(AppTestRunner.class)
public class HotFragmentTest {
    private static final String FIRST_PAGE = "http://api.videoapp.example/hot/1.json";
    private static final String WATCH = "http://www.videoapp.example/watch/1.html";

    private HotTestServer server;
    private HotFragment hot;
    private RecyclerView list;

    @Before
    public void setUp() throws Exception {
        server = new HotTestServer();
        // The watch page offers two formats: 720 from og:video with its height tag, and 360 from a
        // source tag whose relative src resolves against the page's host, which the stub serves
        // next.
        server.put(WATCH, 200, "text/html", "<html><head><meta property=\"og:title\" content=\"Funny cat\">"
                + "<meta property=\"og:video\" content=\"http://media.videoapp.example/cat-720.mp4\">"
                + "<meta property=\"og:video:height\" content=\"720\"></head>"
                + "<body><video><source src=\"/cat-360.mp4\" res=\"360\"></video></body></html>");
        server.put("http://www.videoapp.example/cat-360.mp4", 200, "video/mp4", "0123456789");
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /** Starts MainActivity and selects its Hot tab, which loads the first page. */
    private void showHotTab() throws Exception {
        final MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The fragment and its view already exist before the tab is selected, so the list is
        // grabbed first.
        for (Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
            if (fragment instanceof HotFragment) {
                hot = (HotFragment) fragment;
            }
        }
        list = (RecyclerView) hot.getView().findViewById(R.id.content_rv);
        ((TabLayout) activity.findViewById(R.id.indicator_tl)).getTabAt(2).select();
        // Only the request is awaited here; rows may still be pending, which waitForRows covers.
        HotTestServer.idleUntil(new HotTestServer.Condition() {
            public boolean holds() { return server.count(FIRST_PAGE) > 0; }
        });
    }

    private void waitForRows() throws InterruptedException {
        HotTestServer.idleUntil(new HotTestServer.Condition() {
            // More than one item, because the wrapping adapter also counts its footer; a count of
            // one would be the footer alone.
            public boolean holds() { return list.getAdapter().getItemCount() > 1; }
        });
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 4000);
    }

    @Test
    public void aRowDownloadsTheChosenFormatOfItsPage() throws Exception {
        server.put(FIRST_PAGE, 200, "application/json", "[{\"title\":\"Funny cat\",\"subtitle\":\"3:10\","
                + "\"videoUrl\":\"" + WATCH + "\",\"thumbnailUrl\":\"http://media.videoapp.example/cat.jpg\"}]");
        showHotTab();
        waitForRows();
        View row = list.getChildAt(0);
        assertEquals("Funny cat", ((TextView) row.findViewById(R.id.video_title)).getText().toString());
        assertEquals("3:10", ((TextView) row.findViewById(R.id.video_info)).getText().toString());

        row.findViewById(R.id.video_download_text).performClick();
        HotTestServer.idleUntil(new HotTestServer.Condition() {
            public boolean holds() { return ShadowDialog.getLatestDialog() instanceof AlertDialog; }
        });
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(Arrays.asList("720p", "360p"), Arrays.asList(dialog.getListView().getAdapter().getItem(0),
                dialog.getListView().getAdapter().getItem(1)));
        // Position 1 is the 360p entry, so the positive button must fetch the 360 file and not the
        // 720 one.
        dialog.getListView().performItemClick(null, 1, 1);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();

        HotTestServer.idleUntil(new HotTestServer.Condition() {
            public boolean holds() { return server.count("http://www.videoapp.example/cat-360.mp4") > 0; }
        });
        // The request list is the failure message, so a miss shows what was fetched instead.
        assertTrue(server.requests.toString(), server.count("http://www.videoapp.example/cat-360.mp4") > 0);
    }

    @Test
    public void aNetworkErrorShowsTheFooterWhoseReloadLoadsThePage() throws Exception {
        // With the stub down, the first page fails and the footer moves to NetWorkError with its
        // reload button shown.
        server.down = true;
        showHotTab();
        final LoadingFooter footer = (LoadingFooter) ((WrapperAdapter) list.getAdapter()).getFooterViews().get(0);
        HotTestServer.idleUntil(new HotTestServer.Condition() {
            public boolean holds() { return footer.getState() == LoadingFooter.State.NetWorkError; }
        });
        assertEquals(LoadingFooter.State.NetWorkError, footer.getState());
        assertEquals(View.VISIBLE, footer.findViewById(R.id.reload_btn).getVisibility());

        server.down = false;
        server.put(FIRST_PAGE, 200, "application/json", "[{\"title\":\"Back again\",\"videoUrl\":\"" + WATCH
                + "\",\"thumbnailUrl\":\"\"}]");
        footer.findViewById(R.id.reload_btn).performClick();
        // Reload switches the footer to Loading at once, before any reply arrives; the rows then
        // come from the reply registered just above.
        assertEquals(LoadingFooter.State.Loading, footer.getState());
        waitForRows();
        assertEquals("Back again", ((TextView) list.getChildAt(0).findViewById(R.id.video_title)).getText().toString());
    }
}
