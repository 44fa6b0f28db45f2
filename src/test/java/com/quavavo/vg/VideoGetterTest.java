/*
 * Checks the built-in video getter against a local test server: each test puts canned responses
 * with a status and content type, asks VideoGetter for a search address or a format list, and
 * compares the GLVideoModel fields. A new server is made in setUp and stopped in tearDown, so
 * responses put in one test never reach another.
 */
package com.quavavo.vg;

import com.quavavo.vg.model.GLVideoModel;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import java.io.IOException;
import java.util.List;

import unnamed.HotTestServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

/** The built-in getter: search addresses and the format listing of a page or a file. */
public class VideoGetterTest {
    /**
     * The page served in these tests; its address names no built-in site.
     */
    private static final String PAGE = "http://www.videoapp.example/watch/cats.html";
    private HotTestServer server;

    @Before
    public void setUp() throws IOException {
        server = new HotTestServer();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void searchUrlsOfTheBuiltInSitesEncodeTheKeyword() {
        String[] expected = {"youtube", "https://www.youtube.com/results?search_query=",
                "dailymotion", "https://www.dailymotion.com/search/", "viki", "https://www.viki.com/search?q=",
                "vid", "https://vid.me/search?q=", "vimeo", "https://vimeo.com/search?q=",
                "liveleak", "https://www.liveleak.com/browse?q=", "imdb", "https://www.imdb.com/find?q=",
                "goplay", "http://www.goplay.com/search?q=", "metart", "https://www.metart.com/search/"};
        for (int i = 0; i < expected.length; i += 2) {
            // The keyword is percent-encoded as UTF-8 with a space as %20, not +: "&" becomes %26,
            // "/" becomes %2F and "é" its two bytes %C3%A9.
            assertEquals(expected[i + 1] + "cats%20%26%20dogs%2F%C3%A9t%C3%A9",
                    VideoGetter.getVideoGetter(expected[i], "").getSearchUrl("cats & dogs/été"));
        }
        // A getter for an address of no built-in site has no search page, so its search address is
        // empty.
        assertEquals("", VideoGetter.getVideoGetter(PAGE, "").getSearchUrl("cats"));
    }

    @Test
    public void aPageGivesOneFormatPerLinkedVideoWithItsResolution() throws IOException {
        server.put(PAGE, 200, "text/html; charset=utf-8", "<html><head><title>ignored</title>"
                + "<meta property=\"og:title\" content=\"Cats &amp; Dogs: best\">"
                + "<meta property=\"og:image\" content=\"/img/cats.jpg\">"
                + "<meta property=\"og:video\" content=\"http://media.videoapp.example/v/cats-720.mp4\">"
                + "<meta property=\"og:video:height\" content=\"720\"></head><body>"
                + "<video controls><source src='../v/cats-360.webm' res='360'>"
                + "<source src=\"http://media.videoapp.example/v/cats-720.mp4\" label=\"HD\">"
                + "<source src=\"/stream?id=7&amp;q=low\" type=\"video/mp4\"></video></body></html>");
        List<GLVideoModel> videos = VideoGetter.getVideoGetter(PAGE, "").getVideoList(PAGE);

        // The page links four videos, but the 720 mp4 appears twice, as og:video and as a source,
        // and yields only one format.
        assertEquals(3, videos.size());
        // The og:video link comes first, with its resolution taken from og:video:height.
        assertFormat(videos.get(0), "720p", "mp4", "http://media.videoapp.example/v/cats-720.mp4");
        // The relative "../v/" source resolves against /watch/ to /v/, and res="360" gives 360p.
        assertFormat(videos.get(1), "360p", "webm", "http://www.videoapp.example/v/cats-360.webm");
        // With no resolution attribute, the resolution falls back to the extension, here from
        // type="video/mp4", since /stream has none; the &amp; in the address is decoded.
        assertFormat(videos.get(2), "mp4", "mp4", "http://www.videoapp.example/stream?id=7&q=low");
        for (GLVideoModel video : videos) {
            // og:title wins over the title element; its entity is decoded and the colon dropped.
            assertEquals("Cats & Dogs best", video.name);
            assertEquals("http://www.videoapp.example/img/cats.jpg", video.picUrl);
            assertEquals(PAGE, video.rawUrl);
        }
        server.put(PAGE, 200, "text/html", "<html><body>no video</body></html>");
        // The getter made for an empty address still reads the page, and a page with no video
        // gives an empty list.
        assertEquals(0, VideoGetter.getVideoGetter("", "").getVideoList(PAGE).size());
    }

    @Test
    public void aDirectFileIsOneFormatByExtensionOrContentType() throws IOException {
        String byExtension = "http://media.videoapp.example/v/clip.mp4";
        String byType = "http://media.videoapp.example/get?id=3";
        server.put(byExtension, 200, "application/octet-stream", "0123456789");
        server.put(byType, 200, "video/webm", "0123456789");

        List<GLVideoModel> videos = VideoGetter.getVideoGetter("", "").getVideoList(byExtension);
        assertEquals(1, videos.size());
        // The .mp4 extension wins over the octet-stream content type, and the name is the file
        // name without its extension.
        assertFormat(videos.get(0), "mp4", "mp4", byExtension);
        assertEquals("clip", videos.get(0).name);
        videos = VideoGetter.getVideoGetter("", "").getVideoList(byType);
        assertEquals(1, videos.size());
        // With no extension in the address, the video/webm content type gives both the extension
        // and the resolution.
        assertFormat(videos.get(0), "webm", "webm", byType);
        try {
            VideoGetter.getVideoGetter("", "").getVideoList("http://media.videoapp.example/missing.mp4");
            fail("a missing page is an IOException");
        } catch (IOException expected) {
        }
    }

    private static void assertFormat(GLVideoModel video, String resolution, String extension, String realUrl) {
        assertEquals(resolution, video.resolution);
        assertEquals(extension, video.extension);
        assertEquals(realUrl, video.realUrl);
    }
}
