/*
 * Tests the post downloader screen against a local stub reached over plain http. setUp serves a
 * video post page and an image post page built from og meta tags, and answers other http addresses
 * with one fixed body. type puts text into the fragment's input and fires the done action;
 * waitForDownload pumps the looper until the download row exists and the file holds the whole
 * body. The tests cover a video post, an image-only post, a clipboard holding a content URI, and
 * the guide shown only on the first visit.
 */
package com.talsatra.mytube.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

import com.happy.vision.AppTestRunner;
import com.happy.vision.R;
import com.talsatra.download.MulitDownloadBean;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.time.Duration;
import java.util.Collections;

import unnamed.AppPaths;
import unnamed.DownloadDao;
import unnamed.HotTestServer;

/** The post pages come from a local server reached through the proxy properties (plain http). */
@RunWith(AppTestRunner.class)
public class InstagramActivityTest {
    private static final String VIDEO_POST = "<meta property=\"og:title\" content=\"My clip\" />"
            + "<meta property=\"og:image\" content=\"http://media.videoapp.example/clip.jpg\" />"
            + "<meta property=\"og:video\" content=\"http://media.videoapp.example/clip.mp4\" />";
    private static final String IMAGE_POST = "<meta property=\"og:title\" content=\"My photo\" />"
            + "<meta property=\"og:image\" content=\"http://media.videoapp.example/photo.jpg?size=l\" />";
    /**
     * All media replies share this length, so a file of exactly this size is complete.
     */
    private static final byte[] MEDIA = new byte[5000];

    private final Application app = RuntimeEnvironment.getApplication();
    private HotTestServer server;

    @Before
    public void startServer() throws Exception {
        server = new HotTestServer();
        server.put("http://www.instagram.com/p/video/", 200, "text/html", VIDEO_POST);
        server.put("http://www.instagram.com/p/image/", 200, "text/html", IMAGE_POST);
        // Every media address gets the same 5000 zero bytes, whatever file it names.
        server.handle("http://", exchange -> HotTestServer.send(exchange, 200, "application/octet-stream", MEDIA));
    }

    @After
    public void stopServer() {
        server.stop();
    }

    private InstagramActivity open() {
        InstagramActivity activity = Robolectric.buildActivity(InstagramActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    private static void type(InstagramActivity activity, String text) {
        for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
            if (f instanceof InstagramFragment) {
                EditText input = (EditText) f.getView().findViewById(R.id.webobo);
                input.setText(text);
                input.onEditorAction(EditorInfo.IME_ACTION_DONE);
            }
        }
    }

    private MulitDownloadBean waitForDownload(String fileUid, int fileType, File file) throws InterruptedException {
        // The row can exist while the file is still growing, so the file's full length is awaited
        // too.
        HotTestServer.idleUntil(() -> DownloadDao.findDownload(app, fileUid, fileType) != null
                && file.length() == MEDIA.length);
        return DownloadDao.findDownload(app, fileUid, fileType);
    }

    @Test
    public void aTypedPostUrlStartsTheDownloadOfItsVideo() throws Exception {
        InstagramActivity activity = open();
        type(activity, "http://www.instagram.com/p/video/");
        // The file is named after og:title plus .mp4 and stored in the video folder; that name is
        // also the row's uid, with type 115.
        File file = new File(AppPaths.VIDEO_DIR, "My clip.mp4");
        MulitDownloadBean bean = waitForDownload("My clip.mp4", 115, file);

        assertEquals("Start downloading My clip", ShadowToast.getTextOfLatestToast());
        assertNotNull(bean);
        assertEquals("http://media.videoapp.example/clip.mp4", bean.getDownloadUrl());
        assertEquals(MEDIA.length, file.length());
        // The post page is the first request made; the media fetch follows it.
        assertEquals("http://www.instagram.com/p/video/", server.requests.get(0));
    }

    @Test
    public void aPostWithOnlyAnImageSavesTheImageSilently() throws Exception {
        InstagramActivity activity = open();
        type(activity, "http://www.instagram.com/p/image/");
        // An image post uses the title plus .jpg in the image folder with type 112, and the
        // download URL keeps its query string.
        File file = new File(AppPaths.imageDir, "My photo.jpg");
        MulitDownloadBean bean = waitForDownload("My photo.jpg", 112, file);

        assertNotNull(bean);
        assertEquals("http://media.videoapp.example/photo.jpg?size=l", bean.getDownloadUrl());
        assertEquals(MEDIA.length, file.length());
        // No video row is made for an image post, and no toast is shown.
        assertNull(DownloadDao.findDownload(app, "My photo.mp4", 115));
        assertNull(ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aClipboardHoldingAnImageUriIsNoUrl() {
        ClipboardManager clipboard = (ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE);
        clipboard.setPrimaryClip(ClipData.newRawUri("image", Uri.parse("content://media/external/images/media/7")));
        InstagramActivity activity = open();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1)); // taps within a second are ignored
        for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
            if (f instanceof InstagramFragment) {
                f.getView().findViewById(R.id.btndl).performClick();
            }
        }
        // A content URI on the clipboard is not taken as a URL, so the download button only toasts
        // and nothing is fetched.
        assertEquals("Please Check Url. if correct!", ShadowToast.getTextOfLatestToast());
        assertEquals(Collections.emptyList(), server.requests);
    }

    @Test
    public void theGuideOpensOnTheFirstVisitOnlyAndTextThatIsNoUrlIsRefused() {
        InstagramActivity first = open();
        // The first open lands on pager item 1, the guide; the second open at the end lands on
        // item 0, so the first visit is remembered across activity instances.
        assertEquals(1, ((ViewPager) first.findViewById(R.id.viewpager)).getCurrentItem());
        // Text with no URL in it is refused before any request is made.
        type(first, "not a url");
        assertEquals("Please Check Url. if correct!", ShadowToast.getTextOfLatestToast());
        assertEquals(Collections.emptyList(), server.requests);

        assertEquals(0, ((ViewPager) open().findViewById(R.id.viewpager)).getCurrentItem());
    }
}
