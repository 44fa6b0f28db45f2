/*
 * Tests the download code against a local server whose single handler, set up in setUp, serves the
 * same 300 KB of random bytes for every URL, honours a Range header and records each request.
 * Downloads are started through DownloadManager2 and run on other threads. They save their
 * progress as rows that DownloadDao finds by file uid and type 115, and the tests poll those rows
 * until a state appears. The fields gate and drip let a test hold answers back or slow them, and
 * network() swaps the shadow connectivity and broadcasts the change so the download code reacts.
 */
package unnamed;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;

import com.happy.vision.AppTestRunner;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.talsatra.download.ChildState;
import com.talsatra.download.DownloadState;
import com.talsatra.download.MulitDownloadBean;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.attribute.PosixFilePermission;
import java.util.Arrays;
import java.util.List;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(AppTestRunner.class)
public class DownloadManagerTest {
    /**
     * Seeded with 7, so the bytes are the same in every run and the saved file can be compared
     * byte for byte.
     */
    private static final byte[] DATA = new byte[300 * 1024];
    static {
        new Random(7).nextBytes(DATA);
    }

    /**
     * Copy-on-write, since handler threads add entries while the test thread reads them.
     */
    private final List<String> requests = new CopyOnWriteArrayList<>(); // "<path> <Range header>"
    private volatile CountDownLatch gate; // requests wait for it before answering
    private volatile boolean drip; // a whole-file answer comes 8 KB each 100 ms
    private HotTestServer server;
    private Context app;

    @Before
    public void setUp() throws IOException {
        app = RuntimeEnvironment.getApplication();
        server = new HotTestServer();
        server.handle("http://", new HttpHandler() {
            @Override
            public void handle(HttpExchange ex) throws IOException {
                // The range arrives as "bytes=N-": substring(6, length-1) cuts off "bytes=" and
                // the trailing "-", so "bytes=8192-" gives 8192; with no header the answer starts
                // at 0.
                String range = ex.getRequestHeaders().getFirst("Range");
                requests.add(ex.getRequestURI().getPath() + " " + range);
                try {
                    // The timeout lets a held request end after 10 s even if the test never counts
                    // the gate down.
                    if (gate != null) gate.await(10, TimeUnit.SECONDS);
                    int from = range == null ? 0 : Integer.parseInt(range.substring(6, range.length() - 1));
                    ex.getResponseHeaders().add("Content-Range", "bytes " + from + "-" + (DATA.length - 1) + "/" + DATA.length);
                    // 206 for a partial answer, 200 for the whole file; the declared length is
                    // what is left, e.g. 307200 - 8192 = 299008.
                    ex.sendResponseHeaders(from > 0 ? 206 : 200, DATA.length - from);
                    OutputStream out = ex.getResponseBody();
                    // Only a whole-file answer drips, so a resumed request gets its rest in one
                    // write.
                    int step = drip && from == 0 ? 8192 : DATA.length;
                    for (int i = from; i < DATA.length; i += step) {
                        out.write(DATA, i, Math.min(step, DATA.length - i));
                        out.flush();
                        if (step < DATA.length) Thread.sleep(100);
                    }
                } catch (Exception e) {
                    // the client went away
                }
                ex.close();
            }
        });
    }

    @After
    public void tearDown() {
        if (gate != null) gate.countDown();
        server.stop();
    }

    /**
     * Builds a download of "<uid>.mp4" in VIDEO_DIR; the uid also serves as name and file uid, and
     * with type 115 it is the key row() looks up.
     */
    private MulitDownloadBean bean(String uid) {
        MulitDownloadBean bean = new MulitDownloadBean();
        bean.setDownloadUrl("http://media.videoapp.example/" + uid + ".mp4");
        bean.setFilename(uid + ".mp4");
        bean.setName(uid);
        bean.setFileType(115);
        bean.setFileUid(uid);
        bean.setPath(AppPaths.VIDEO_DIR);
        return bean;
    }

    private MulitDownloadBean row(String uid) {
        return DownloadDao.findDownload(app, uid, 115);
    }

    /**
     * Polls up to 300 times 50 ms, about 15 s; the whole int is compared, so flags ORed into the
     * state must match too, and the error prints the state in hex.
     */
    private MulitDownloadBean waitForRow(String uid, int downloadState) throws InterruptedException {
        for (int i = 0; i < 300; i++) {
            MulitDownloadBean row = row(uid);
            if (row != null && row.getDownloadState() == downloadState) return row;
            Thread.sleep(50);
        }
        throw new AssertionError(uid + " never saved as " + Integer.toHexString(downloadState) + ": " + row(uid));
    }

    private void waitForRequests(int count) throws InterruptedException {
        // Waits up to 10 s for count requests, then asserts the exact number, so extra requests
        // fail as well.
        for (int i = 0; i < 200 && requests.size() < count; i++) Thread.sleep(50);
        assertEquals(count, requests.size());
    }

    /**
     * A negative type means no active network at all.
     */
    private void network(int type) {
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(type < 0 ? null : ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, type, 0, true, NetworkInfo.State.CONNECTED));
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        // Idling lets receivers on the main looper handle the broadcast before the method returns.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void startBeanDownloadsTheFileSavesItsRowAndCountsIt() throws Exception {
        final List<Integer> counts = new CopyOnWriteArrayList<>();
        DownloadTracker.getInstance().addListener(app, new DownloadTracker.DownloadCountListener() {
            @Override
            public void onDownloadCountChanged(int count) {
                counts.add(count);
            }
        });
        DownloadManager2.startBean(app, bean("first"), false);

        MulitDownloadBean row = waitForRow("first", DownloadState.STATE_FINISH.id);
        assertEquals(DATA.length, row.getCurrentLength());
        assertArrayEquals(DATA, Files.readAllBytes(new File(AppPaths.VIDEO_DIR, "first.mp4").toPath()));
        // The working ".tmp" file, named from type and uid, is not left behind once the download
        // finishes.
        assertFalse(new File(AppPaths.VIDEO_DIR, "115_first.tmp").exists());
        // Waits for three reports: 0 before, 1 while running, 0 after.
        for (int i = 0; i < 50 && counts.size() < 3; i++) Thread.sleep(50);
        assertEquals(Arrays.asList(0, 1, 0), counts);
    }

    @Test
    public void pausedDownloadKeepsItsLengthAndResumesWithRange() throws Exception {
        drip = true;
        DownloadManager2.startBean(app, bean("resume"), false);
        MulitDownloadBean row = null;
        // Waits until some bytes are saved, so the pause lands mid-file; with drip the whole
        // answer takes about 38 chunks of 100 ms.
        for (int i = 0; i < 100 && (row == null || row.getCurrentLength() == 0); i++) {
            Thread.sleep(50);
            row = row("resume");
        }
        // The key joins type and uid the same way the tmp file name does.
        DownloadManager2.removeBean(app, "115_resume");
        MulitDownloadBean paused = waitForRow("resume", DownloadState.STATE_PAUSE.id);
        assertTrue(paused.getCurrentLength() > 0 && paused.getCurrentLength() < DATA.length);

        // Restarting from the paused row rather than a new bean keeps its current length.
        DownloadManager2.startBean(app, paused, false);
        waitForRow("resume", DownloadState.STATE_FINISH.id);
        String last = requests.get(requests.size() - 1);
        // The last request must ask for a nonzero start, so the resume did not begin again from
        // byte 0.
        assertTrue(last, last.matches("/resume.mp4 bytes=[1-9][0-9]*-"));
        assertArrayEquals(DATA, Files.readAllBytes(new File(AppPaths.VIDEO_DIR, "resume.mp4").toPath()));
    }

    @Test
    public void withoutNetworkTheDownloadFailsWithTheNetErrorFlagAndListenersHearIt() throws Exception {
        final List<Integer> heard = new CopyOnWriteArrayList<>();
        DownloadManager2.addListener(app, new DownloadListener() {
            @Override
            public void onListChanged(List<MulitDownloadBean> beans) {
                // Records every bean's state on each list change.
                for (MulitDownloadBean bean : beans) heard.add(bean.getDownloadState());
            }

            @Override
            public boolean onBeanChanged(MulitDownloadBean bean) {
                return false;
            }
        }, 3);
        network(-1);
        DownloadManager2.startBean(app, bean("fail"), false);

        // One int carries both the failed state and the net-error child flag.
        int failed = DownloadState.STATE_FAILED.id | ChildState.CHILD_FAILED_NET_ERR.id;
        waitForRow("fail", failed);
        // Nothing reached the server.
        assertTrue(requests.isEmpty());
        for (int i = 0; i < 50 && !heard.contains(failed); i++) Thread.sleep(50);
        // The first change heard shows the bean waiting, before the failure.
        assertEquals(DownloadState.STATE_WAITING.id, (int) heard.get(0));
        assertTrue(heard.contains(failed));
    }

    @Test
    public void taskCountLimitsRunningDownloadsAndStartAllAppliesAChange() throws Exception {
        // One running download at a time.
        PreferenceStore.putInt(app, "SETTING_PRE", PreferenceStore.Key.TASK_COUNT.key, 1);
        DownloadManager.getInstance(app).startAll();
        // The gate holds every answer, so the first download keeps running while the second
        // queues.
        gate = new CountDownLatch(1);
        DownloadManager2.startBean(app, bean("one"), false);
        DownloadManager2.startBean(app, bean("two"), false);
        waitForRequests(1);
        // The extra wait shows the second download does not start on its own.
        Thread.sleep(500);
        assertEquals(1, requests.size());

        PreferenceStore.putInt(app, "SETTING_PRE", PreferenceStore.Key.TASK_COUNT.key, 2);
        // After the limit is raised, startAll starts the waiting download without the first
        // finishing.
        DownloadManager2.startAll();
        waitForRequests(2);
        // Releasing the gate lets both answers go out, so both downloads finish.
        gate.countDown();
        waitForRow("one", DownloadState.STATE_FINISH.id);
        waitForRow("two", DownloadState.STATE_FINISH.id);
    }

    @Test
    public void wifiOnlyDownloadWaitsForWifiThenRuns() throws Exception {
        // With this value and a mobile network, startBean saves the row paused with the
        // wait-for-wifi flag, as checked below.
        PreferenceStore.putInt(app, "SETTING_PRE", PreferenceStore.Key.WIFI_MODE.key, 2);
        network(ConnectivityManager.TYPE_MOBILE);
        DownloadManager2.startBean(app, bean("wifi"), false);
        // Checked without waiting, so the row is written before startBean returns.
        assertEquals(DownloadState.STATE_PAUSE.id | ChildState.CHILD_PAUSE_WAIT_WIFI.id, row("wifi").getDownloadState());
        Thread.sleep(300);
        assertTrue(requests.isEmpty());

        // The wifi broadcast alone starts the download, and exactly one request follows.
        network(ConnectivityManager.TYPE_WIFI);
        waitForRow("wifi", DownloadState.STATE_FINISH.id);
        assertEquals(1, requests.size());
    }

    @Test
    public void lengthsPastTwoGigabytesComeBackFromTheTable() {
        MulitDownloadBean big = bean("big");
        // Both lengths exceed Integer.MAX_VALUE (2147483647), so they come back intact only if
        // they are stored and read as long, both by the single lookup and by the state query.
        big.setContentLength(3_000_000_000L);
        big.setCurrentLength(2_500_000_000L);
        big.setState(DownloadState.STATE_PAUSE);
        DownloadDao.saveDownload(app, big, false);
        MulitDownloadBean found = row("big");
        MulitDownloadBean listed = DownloadDao.queryDownloadsByStates(app, 0, -1, DownloadState.STATE_PAUSE).get(0);
        for (MulitDownloadBean back : new MulitDownloadBean[]{found, listed}) {
            assertEquals(3_000_000_000L, back.getContentLength());
            assertEquals(2_500_000_000L, back.getCurrentLength());
        }
    }

    @Test
    public void aSharedDownloadIsReadableButNotWritableByOthers() throws Exception {
        MulitDownloadBean shared = bean("shared");
        shared.setPath(AppPaths.sharedDir);
        DownloadManager2.startBean(app, shared, false);
        waitForRow("shared", DownloadState.STATE_FINISH.id);
        // Needs a file system with POSIX permissions; on any other, this call throws.
        Set<PosixFilePermission> rights = Files.getPosixFilePermissions(new File(AppPaths.sharedDir, "shared.mp4").toPath());
        assertTrue(rights.toString(), rights.contains(PosixFilePermission.OTHERS_READ));
        assertFalse(rights.toString(), rights.contains(PosixFilePermission.OTHERS_WRITE));
    }

    @Test
    public void resetDeletesTheFileOnlyWhenAsked() throws Exception {
        File keep = new File(AppPaths.VIDEO_DIR, "keep.mp4");
        File drop = new File(AppPaths.VIDEO_DIR, "drop.mp4");
        keep.getParentFile().mkdirs();
        for (File file : new File[]{keep, drop}) {
            // Both files have full content and a finished row, so only the flag passed to reset
            // differs.
            Files.write(file.toPath(), DATA);
            MulitDownloadBean bean = bean(file.getName().replace(".mp4", ""));
            bean.setState(DownloadState.STATE_FINISH);
            DownloadDao.saveDownload(app, bean, false);
        }
        // true deletes the file as well; both calls remove the row.
        DownloadManager2.resetDownload(app, 115, "drop", true);
        DownloadManager2.resetDownload(app, 115, "keep", false);
        assertFalse(drop.exists());
        assertTrue(keep.exists());
        assertNull(row("drop"));
        assertNull(row("keep"));
    }
}
