/*
 * Tests SearchActivity. A query from MainActivity's action bar opens it with one page per built-in
 * source in SOURCES, plus one for each plugin site that has a search URL, and each page's WebView
 * loads that source's search URL. A new query reloads every page and is added to SearchHistory,
 * recreating the screen keeps this working without adding DownloadTracker listeners, and an empty
 * keyword finishes the screen. The expected URLs are built through VideoGetterFactory, and
 * clearPlugins empties the static PluginStore.sites after each test.
 */
package com.talsatra.mytube.activity;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.support.v7.widget.SearchView;
import android.view.View;
import android.webkit.WebView;

import com.happy.vision.AppTestRunner;
import com.happy.vision.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import unnamed.DownloadTracker;
import unnamed.PluginStore;
import unnamed.SearchHistory;
import unnamed.SearchPagerAdapter;
import unnamed.SiteInfo;
import unnamed.VideoGetterFactory;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Search from the action bar, one tab per source, the history. */
@RunWith(AppTestRunner.class)
public class SearchActivityTest {

    /**
     * Order matters: page titles and loaded URLs are compared by index, so for example index 4 is
     * vimeo.
     */
    private static final String[] SOURCES = {"youtube", "dailymotion", "viki", "vid", "vimeo", "liveleak", "imdb", "goplay", "metart"};

    @After
    public void clearPlugins() {
        // PluginStore.sites is static, so the sites that
        // pluginTabOnlyWithSearchUrlAndEmptyKeywordCloses adds would otherwise leak into other
        // tests.
        PluginStore.sites.clear();
    }

    private static SearchView openSearch(Activity activity, int itemId) {
        activity.findViewById(itemId).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The search text field's id comes from com.quavavo.vg.R; the loop climbs its parents
        // until it reaches the enclosing SearchView.
        View view = activity.findViewById(com.quavavo.vg.R.id.search_src_text);
        while (!(view instanceof SearchView)) {
            view = (View) view.getParent();
        }
        return (SearchView) view;
    }

    private static List<String> loadedUrls(SearchActivity activity) {
        // Reads viewPager directly and takes each page's WebView, so every page fragment must
        // already have its view.
        SearchPagerAdapter adapter = (SearchPagerAdapter) activity.viewPager.getAdapter();
        List<String> urls = new ArrayList<String>();
        for (int i = 0; i < adapter.getCount(); i++) {
            WebView webView = (WebView) adapter.getFragment(i).getView().findViewById(R.id.web_view);
            urls.add(shadowOf(webView).getLastLoadedUrl());
        }
        return urls;
    }

    private static List<String> builtinUrls(String keyword) {
        List<String> urls = new ArrayList<String>();
        for (String source : SOURCES) {
            // Each built URL must contain the keyword, or comparing the lists would not show that
            // the query reached the pages.
            String url = VideoGetterFactory.createVideoGetter(RuntimeEnvironment.getApplication(), source, "").getSearchUrl(keyword);
            assertTrue(url, url.contains(keyword));
            urls.add(url);
        }
        return urls;
    }

    private static SearchActivity startSearch(Intent intent) {
        SearchActivity activity = Robolectric.buildActivity(SearchActivity.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    @Test
    public void searchFromMainActivityLoadsEverySourceAndRequeries() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        openSearch(main, R.id.action_search).setQuery("cats", true);
        shadowOf(Looper.getMainLooper()).idle();

        // Submitting in MainActivity only records an intent, so the test builds SearchActivity
        // from that intent itself.
        SearchActivity search = startSearch(shadowOf(main).getNextStartedActivity());
        assertEquals("cats", search.getSupportActionBar().getTitle());
        assertEquals(SOURCES.length, search.viewPager.getAdapter().getCount());
        assertEquals("vimeo", search.viewPager.getAdapter().getPageTitle(4));
        assertEquals(builtinUrls("cats"), loadedUrls(search));

        // The search screen's own menu item has a different id from MainActivity's.
        openSearch(search, R.id.action_search_).setQuery("dogs", true);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("dogs", search.getSupportActionBar().getTitle());
        assertEquals(builtinUrls("dogs"), loadedUrls(search));
        // The newest query comes first.
        assertEquals(Arrays.asList("dogs", "cats"), SearchHistory.getInstance().getHistory());
    }

    /** Rotation: the restored pages still take a new query, and the tracker lets the old screen go. */
    @Test
    public void aRecreatedScreenRequeriesItsRestoredPages() throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), SearchActivity.class).putExtra("keyword", "cats");
        ActivityController<SearchActivity> controller = Robolectric.buildActivity(SearchActivity.class, intent).setup();
        shadowOf(Looper.getMainLooper()).idle();
        // Counts the listeners before recreate; the same count afterwards shows that the old
        // instance's listener left as the new one's arrived.
        int listeners = trackerListeners();
        controller.recreate();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(listeners, trackerListeners());

        // After recreate, get returns the new instance.
        SearchActivity search = controller.get();
        openSearch(search, R.id.action_search_).setQuery("dogs", true);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(builtinUrls("dogs"), loadedUrls(search));
    }

    private static int trackerListeners() throws Exception {
        Field field = DownloadTracker.class.getDeclaredField("listeners");
        field.setAccessible(true);
        return ((List<?>) field.get(DownloadTracker.getInstance())).size();
    }

    @Test
    public void historyIsNewestFirstOnceEachAndShownAsSuggestions() {
        SearchHistory.getInstance().add("cats");
        SearchHistory.getInstance().add("dogs");
        SearchHistory.getInstance().add("cats");
        // cats was added twice but appears once, moved to the front: cats, dogs.
        assertEquals(Arrays.asList("cats", "dogs"), SearchHistory.getInstance().getHistory());

        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        Cursor cursor = openSearch(main, R.id.action_search).getSuggestionsAdapter().getCursor();
        List<String> rows = new ArrayList<String>();
        while (cursor.moveToNext()) {
            // Column 1 of the suggestion cursor holds the query text, which must follow the
            // history order.
            rows.add(cursor.getString(1));
        }
        assertEquals(Arrays.asList("cats", "dogs"), rows);
    }

    @Test
    public void pluginTabOnlyWithSearchUrlAndEmptyKeywordCloses() {
        PluginStore.sites.add(new SiteInfo("Finder", "http://127.0.0.1:1/", "http://127.0.0.1:1/find?q=%s", null));
        // Plain has an empty search URL, so only Finder gets a page, placed after all the built-in
        // sources.
        PluginStore.sites.add(new SiteInfo("Plain", "http://127.0.0.1:1/", "", null));
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), SearchActivity.class);
        SearchActivity search = startSearch(new Intent(intent).putExtra("keyword", "cats & dogs"));
        assertEquals(SOURCES.length + 1, search.viewPager.getAdapter().getCount());
        assertEquals("Finder", search.viewPager.getAdapter().getPageTitle(SOURCES.length));
        // The keyword is form-encoded into %s: the spaces become + and the & becomes %26.
        assertEquals("http://127.0.0.1:1/find?q=cats+%26+dogs", loadedUrls(search).get(SOURCES.length));

        // An empty keyword must leave the activity finishing right after setup.
        assertTrue(startSearch(new Intent(intent).putExtra("keyword", "")).isFinishing());
    }
}
