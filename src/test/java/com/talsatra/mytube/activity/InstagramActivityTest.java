package com.talsatra.mytube.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

import com.happy.vision.AppTestRunner;
import com.happy.vision.R;
import com.sun.net.httpserver.HttpServer;
import com.talsatra.download.MulitDownloadBean;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import unnamed.AppPaths;
import unnamed.DownloadDao;

/** The post pages come from a local server reached through the proxy properties (plain http). */
@RunWith(AppTestRunner.class)
public class InstagramActivityTest {
    private static final String VIDEO_POST = "<meta property=\"og:title\" content=\"My clip\" />"
            + "<meta property=\"og:image\" content=\"http://media.videoapp.example/clip.jpg\" />"
            + "<meta property=\"og:video\" content=\"http://media.videoapp.example/clip.mp4\" />";
    private static final String IMAGE_POST = "<meta property=\"og:title\" content=\"My photo\" />"
            + "<meta property=\"og:image\" content=\"http://media.videoapp.example/photo.jpg?size=l\" />";
    private static final byte[] MEDIA = new byte[5000];

    private final Application app = RuntimeEnvironment.getApplication();
    private final List<String> requests = new CopyOnWriteArrayList<>();
    private HttpServer server;

    @Before
    public void startServer() throws Exception {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String url = exchange.getRequestURI().toString();
            requests.add(url);
            byte[] body = url.endsWith("/p/video/") ? VIDEO_POST.getBytes("UTF-8")
                    : url.endsWith("/p/image/") ? IMAGE_POST.getBytes("UTF-8") : MEDIA;
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(server.getAddress().getPort()));
    }

    @After
    public void stopServer() {
        System.clearProperty("http.proxyHost");
        System.clearProperty("http.proxyPort");
        server.stop(0);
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
        MulitDownloadBean bean = null;
        for (int i = 0; i < 250 && (bean == null || file.length() != MEDIA.length); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
            bean = DownloadDao.findDownload(app, fileUid, fileType);
        }
        return bean;
    }

    @Test
    public void aTypedPostUrlStartsTheDownloadOfItsVideo() throws Exception {
        InstagramActivity activity = open();
        type(activity, "http://www.instagram.com/p/video/");
        File file = new File(AppPaths.VIDEO_DIR, "My clip.mp4");
        MulitDownloadBean bean = waitForDownload("My clip.mp4", 115, file);

        assertEquals("Start downloading My clip", ShadowToast.getTextOfLatestToast());
        assertNotNull(bean);
        assertEquals("http://media.videoapp.example/clip.mp4", bean.getDownloadUrl());
        assertEquals(MEDIA.length, file.length());
        assertEquals("http://www.instagram.com/p/video/", requests.get(0));
    }

    @Test
    public void aPostWithOnlyAnImageSavesTheImageSilently() throws Exception {
        InstagramActivity activity = open();
        type(activity, "http://www.instagram.com/p/image/");
        File file = new File(AppPaths.imageDir, "My photo.jpg");
        MulitDownloadBean bean = waitForDownload("My photo.jpg", 112, file);

        assertNotNull(bean);
        assertEquals("http://media.videoapp.example/photo.jpg?size=l", bean.getDownloadUrl());
        assertEquals(MEDIA.length, file.length());
        assertNull(DownloadDao.findDownload(app, "My photo.mp4", 115));
        assertNull(ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void theGuideOpensOnTheFirstVisitOnlyAndTextThatIsNoUrlIsRefused() {
        InstagramActivity first = open();
        assertEquals(1, ((ViewPager) first.findViewById(R.id.viewpager)).getCurrentItem());
        type(first, "not a url");
        assertEquals("Please Check Url. if correct!", ShadowToast.getTextOfLatestToast());
        assertEquals(Collections.emptyList(), requests);

        assertEquals(0, ((ViewPager) open().findViewById(R.id.viewpager)).getCurrentItem());
    }
}
