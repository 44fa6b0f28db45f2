/*
 * Drives the ad screen end to end against a local HTTP stub that setUp fills with one JSON reply
 * and tearDown stops after each test. The test clicks the ad icon in MainActivity and replays the
 * captured intent into ADMarketActivity. It then pumps the main looper until the tabs exist, reads
 * the first page's rows through its adapter, and checks that clicking a row starts a view intent
 * for that row's target URL.
 */
package com.talsatra.mytube.activity;

import android.content.Intent;
import android.os.Looper;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.happy.vision.AppTestRunner;
import com.happy.vision.R;
import com.lzz.adlib.ADMarketActivity;
import com.lzz.adlib.PageFragment;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;

import unnamed.HotTestServer;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** MainActivity's ad_market icon: the ad screen with a tab per served list and its rows. */
@RunWith(AppTestRunner.class)
public class AdMarketTest {
    private HotTestServer server;

    @Before
    public void setUp() throws Exception {
        server = new HotTestServer();
        // Array order sets tab order, so Games is tab 0 and Tools is tab 1; the four entries give
        // the four tabs the wait below counts, even though three lists have no rows.
        server.put("http://api.videoapp.example/ads.json", 200, "application/json", "["
                + "{\"name\":\"Games\",\"ads\":["
                + "{\"icon\":\"http://api.videoapp.example/chess.png\",\"title\":\"Chess\",\"description\":\"Play chess\",\"tgurl\":\"http://apps.videoapp.example/chess\"},"
                + "{\"icon\":\"\",\"title\":\"Cards\",\"description\":\"Card games\",\"tgurl\":\"http://apps.videoapp.example/cards\"}]},"
                + "{\"name\":\"Tools\",\"ads\":[]},{\"name\":\"Music\",\"ads\":[]},{\"name\":\"News\",\"ads\":[]}]");
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void adMarketIconShowsTheServedListsAndRows() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.ad_market).performClick();
        // Robolectric records started intents instead of launching them, so this one is replayed
        // into ADMarketActivity to give it the same extras.
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(ADMarketActivity.class.getName(), intent.getComponent().getClassName());

        final ADMarketActivity ads = Robolectric.buildActivity(ADMarketActivity.class, intent).setup().get();
        final TabLayout tabs = (TabLayout) ads.findViewById(R.id.ad_tabs);
        // The lists arrive asynchronously, so checking the tabs right after setup would race the
        // fetch.
        HotTestServer.idleUntil(new HotTestServer.Condition() {
            @Override
            public boolean holds() {
                return tabs.getTabCount() == 4;
            }
        });
        assertEquals("Games", tabs.getTabAt(0).getText());
        assertEquals("Tools", tabs.getTabAt(1).getText());
        tabs.getTabAt(3).select();
        shadowOf(Looper.getMainLooper()).idle();

        ListView games = null;
        for (Fragment page : ads.getSupportFragmentManager().getFragments()) {
            // The Games page is matched by its position argument, not by the selected tab; if no
            // such fragment exists, games stays null and getAdapter throws.
            if (page instanceof PageFragment && page.getArguments().getInt("position") == 0) {
                games = (ListView) page.getView();
            }
        }
        ListAdapter rows = games.getAdapter();
        assertEquals(2, rows.getCount());
        // Rows are inflated straight from the adapter, so their text can be read without laying
        // out the list.
        View chess = rows.getView(0, null, games);
        assertEquals("Chess", ((TextView) chess.findViewById(R.id.ad_title)).getText().toString());
        assertEquals("Play chess", ((TextView) chess.findViewById(R.id.ad_description)).getText().toString());
        assertEquals("Cards", ((TextView) rows.getView(1, null, games).findViewById(R.id.ad_title)).getText().toString());

        chess.performClick();
        Intent open = shadowOf(ads).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, open.getAction());
        assertEquals("http://apps.videoapp.example/chess", open.getDataString());
    }
}
