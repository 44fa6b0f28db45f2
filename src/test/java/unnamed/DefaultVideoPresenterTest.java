/*
 * Tests DefaultVideoPresenter's paging against HotTestServer: the presenter requests PAGE with
 * numbers 1, 2 and 3 in turn and reports to the attached View, whose four callbacks only append a
 * word to events. load() starts one request and runs the main looper until one more event arrives,
 * so each call covers exactly one page's answer. The tests then compare the order of the events,
 * the URLs the server saw and the videos the presenter kept.
 */
package unnamed;

import com.happy.vision.AppTestRunner;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;

/** The hot list's paging: pages in order, the end, and a failed page asked for again. */
@RunWith(AppTestRunner.class)
public class DefaultVideoPresenterTest {
    /**
     * %d is the page number, starting at 1.
     */
    private static final String PAGE = "http://api.videoapp.example/hot/%d.json";
    private static final String JSON = "application/json";

    private HotTestServer server;
    /**
     * Shared by both presenters in the first test and cleared between them.
     */
    private final List<String> events = new ArrayList<>();
    private final DefaultVideoPresenter presenter = new DefaultVideoPresenter();
    private final VideoContract.View view = new VideoContract.View() {
        public void onDataRefresh() { events.add("refresh"); }
        public void onNetworkError() { events.add("network"); }
        public void onLoadFailed() { events.add("failed"); }
        public void onReachEnd() { events.add("end"); }
    };

    @Before
    public void setUp() throws Exception {
        server = new HotTestServer();
        presenter.attachView(view);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /**
     * Counting from the size before the call keeps an event already in the list from satisfying
     * the wait.
     */
    private void load() throws InterruptedException {
        final int before = events.size();
        presenter.loadNextPage();
        HotTestServer.idleUntil(new HotTestServer.Condition() {
            public boolean holds() { return events.size() > before; }
        });
    }

    @Test
    public void pagesLoadInOrderUntilA404OrAnEmptyPage() throws Exception {
        server.put(String.format(PAGE, 1), 200, JSON, "[{\"title\":\"a\",\"subtitle\":\"sa\",\"videoUrl\":\"http://v/a\","
                + "\"thumbnailUrl\":\"http://t/a\",\"imageWidth\":640,\"imageHeight\":360},{\"title\":\"b\"}]");
        server.put(String.format(PAGE, 2), 200, JSON, "[{\"title\":\"c\"}]");
        presenter.loadNextPage(); // a second call while a page is on its way asks for nothing more
        // This call meets the request still in flight; the requests assertion shows page 1 was
        // asked for only once.
        load();
        load();
        // Page 3 has no answer put in, so the server's 404 ends the list with "end".
        load();
        presenter.loadNextPage(); // after the end nothing is asked for
        // The sleep and the idle give a wrongly sent request time to reach the server and its
        // result time to be posted, so the assertions below would catch it.
        Thread.sleep(200);
        ShadowLooper.idleMainLooper();

        assertEquals(Arrays.asList("refresh", "refresh", "end"), events);
        assertEquals(Arrays.asList(String.format(PAGE, 1), String.format(PAGE, 2), String.format(PAGE, 3)), server.requests);
        // Two items from page 1 plus one from page 2 make 3.
        assertEquals(3, presenter.getVideos().size());
        // The first item's keys map onto fields of the same name; items such as "b" that lack keys
        // are still kept.
        assertEquals("sa", presenter.getVideos().get(0).subtitle);
        assertEquals("http://v/a", presenter.getVideos().get(0).videoUrl);
        assertEquals(360, presenter.getVideos().get(0).imageHeight);
        assertEquals("c", presenter.getVideos().get(2).title);

        DefaultVideoPresenter empty = new DefaultVideoPresenter();
        // Replaces page 1's answer; a new presenter starts again from page 1.
        server.put(String.format(PAGE, 1), 200, JSON, "[]");
        events.clear();
        empty.attachView(view);
        empty.loadNextPage();
        HotTestServer.idleUntil(new HotTestServer.Condition() {
            public boolean holds() { return !events.isEmpty(); }
        });
        // An empty array ends the list with no refresh.
        assertEquals(Arrays.asList("end"), events);
    }

    @Test
    public void aPageThatFailsIsAskedForAgain() throws Exception {
        String first = String.format(PAGE, 1);
        // While down, the server closes connections without answering, and the presenter reports
        // that as a network error.
        server.down = true;
        load();
        server.down = false;
        // A 500 counts as failed, not as a network error.
        server.put(first, 500, JSON, "oops");
        load();
        // Malformed JSON also counts as failed.
        server.put(first, 200, JSON, "{not json");
        load();
        server.put(first, 200, JSON, "[{\"title\":\"a\"}]");
        load();

        // No failure moves the page forward, so the fourth load asks for page 1 again.
        assertEquals(Arrays.asList("network", "failed", "failed", "refresh"), events);
        assertEquals(1, presenter.getVideos().size());
        assertEquals(0, server.count(String.format(PAGE, 2)));
    }
}
