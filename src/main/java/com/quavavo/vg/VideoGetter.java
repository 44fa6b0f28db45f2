/*
 * Finds the downloadable media behind a page address and builds a site's search address.
 * getSearchUrl fills the referer's pattern from SEARCH_URLS with the encoded keyword. getVideoList
 * fetches the address once. A response that is media, judged by content type or extension, becomes
 * a single GLVideoModel. An HTML response is read as text and handed to listPage, which collects
 * og:video meta tags and video/source src attributes in document order and then merges entries
 * with the same URL. The referer and user agent are fixed at construction and sent as request
 * headers; the referer is sent only when it starts with "http".
 */
package com.quavavo.vg;

import com.quavavo.vg.interfaces.IVideoGetter;
import com.quavavo.vg.model.GLVideoModel;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The built-in video getter. The referer names the source: a built-in site name (as SearchActivity
 * passes it) gives that site's search address; any referer lists the formats of a page or media file.
 */
public class VideoGetter implements IVideoGetter {
    /** The built-in sites' search addresses; %s is the URL-encoded keyword. */
    private static final Map<String, String> SEARCH_URLS = new HashMap<String, String>();

    static {
        // Keys are matched exactly against the referer, so a referer that differs from a key only
        // in case finds no pattern, and getSearchUrl returns "".
        SEARCH_URLS.put("youtube", "https://www.youtube.com/results?search_query=%s");
        SEARCH_URLS.put("dailymotion", "https://www.dailymotion.com/search/%s");
        SEARCH_URLS.put("viki", "https://www.viki.com/search?q=%s");
        SEARCH_URLS.put("vid", "https://vid.me/search?q=%s");
        SEARCH_URLS.put("vimeo", "https://vimeo.com/search?q=%s");
        SEARCH_URLS.put("liveleak", "https://www.liveleak.com/browse?q=%s");
        SEARCH_URLS.put("imdb", "https://www.imdb.com/find?q=%s");
        SEARCH_URLS.put("goplay", "http://www.goplay.com/search?q=%s");
        SEARCH_URLS.put("metart", "https://www.metart.com/search/%s");
    }

    /**
     * All entries are lower case. extensionOf lower-cases a path's extension before checking, so
     * "CLIP.MP4" counts; a content-type subtype is checked as written.
     */
    private static final String[] MEDIA_EXTENSIONS = {"mp4", "webm", "3gp", "flv", "mkv", "m4v", "mov", "avi", "m3u8", "mp3", "m4a"};
    /**
     * Matches only the opening tag, with group 2 holding the raw attribute text. A ">" inside a
     * quoted attribute value ends the match at that point.
     */
    private static final Pattern TAG = Pattern.compile("<(meta|video|source|title)\\b([^>]*)>", Pattern.CASE_INSENSITIVE);
    /**
     * A value may be double-quoted, single-quoted or bare, and exactly one of groups 2 to 4 is set
     * per match. For example, src='a.mp4' sets group 3 to a.mp4.
     */
    private static final Pattern ATTR = Pattern.compile("([\\w:-]+)\\s*=\\s*(?:\"([^\"]*)\"|'([^']*)'|([^\\s>]+))");
    /**
     * \G anchors the match where find starts, so find(tag.end()) reads only the text directly
     * after <title ...> up to </title>. A tag nested inside the title makes the match fail.
     */
    private static final Pattern TITLE_TEXT = Pattern.compile("\\G([^<]*)</title>", Pattern.CASE_INSENSITIVE);

    private final String referer;
    private final String userAgent;

    private VideoGetter(String referer, String userAgent) {
        this.referer = referer;
        this.userAgent = userAgent;
    }

    public static IVideoGetter getVideoGetter(String referer, String userAgent) {
        return new VideoGetter(referer, userAgent);
    }

    @Override
    public String getSearchUrl(String keyword) {
        // HashMap accepts a null key, so a null referer also yields null here and the result is
        // "".
        String pattern = SEARCH_URLS.get(referer);
        if (pattern == null) {
            return "";
        }
        // Tracing the keyword "a b&c": it encodes to "a+b%26c", then becomes "a%20b%26c". A
        // literal "+" in the keyword is encoded as %2B, so the replace never touches it.
        try {
            // URLEncoder writes a space as "+", which a path segment reads as a plus: use %20 throughout.
            return String.format(pattern, URLEncoder.encode(keyword, "UTF-8").replace("+", "%20"));
        } catch (UnsupportedEncodingException e) {
            // Every Java platform must support UTF-8, so this branch only rewraps the checked
            // exception.
            throw new IllegalStateException(e);
        }
    }

    /**
     * A media file (by its content type or its extension) is one format. An HTML page gives one format
     * per video it links (og:video, &lt;video&gt; and &lt;source&gt; src), named after the page's title, with
     * its resolution when the page gives one (og:video:height, a res, label or size attribute);
     * otherwise the format is labelled by its extension.
     */
    @Override
    public List<GLVideoModel> getVideoList(String pageUrl) throws IOException {
        // The list stays empty when the response is neither media nor HTML, for example
        // text/plain.
        List<GLVideoModel> videos = new ArrayList<GLVideoModel>();
        HttpURLConnection connection = (HttpURLConnection) new URL(pageUrl).openConnection();
        // Timeouts are in milliseconds: 20 s to connect and 60 s for each read.
        connection.setConnectTimeout(20000);
        connection.setReadTimeout(60000);
        if (userAgent != null && userAgent.length() > 0) {
            connection.setRequestProperty("User-Agent", userAgent);
        }
        // A bare site name, such as a SEARCH_URLS key, is not sent as a Referer header.
        if (referer != null && referer.startsWith("http")) {
            connection.setRequestProperty("Referer", referer);
        }
        try {
            // getResponseCode sends the request, with redirects followed. Any status of 400 or
            // above ends the call with an IOException.
            int code = connection.getResponseCode();
            if (code >= HttpURLConnection.HTTP_BAD_REQUEST) {
                throw new IOException("HTTP " + code + " for " + pageUrl);
            }
            // After the response, getURL() is the final address after redirects. File names and
            // relative links resolve against it, while pageUrl is kept as each model's rawUrl.
            String url = connection.getURL().toString();
            String contentType = connection.getContentType() == null ? "" : connection.getContentType().toLowerCase(Locale.US);
            String extension = extensionOf(url);
            if (contentType.startsWith("video/") || contentType.startsWith("audio/")
                    || (!contentType.contains("html") && isMedia(extension))) {
                // This case arises only for a video or audio type with no media extension in the
                // path. The extension then comes from the type, e.g. "video/webm" gives "webm".
                if (extension == null) {
                    extension = extensionOfType(contentType);
                }
                String name = fileName(url);
                // The name loses its ".ext" only when it ends with the chosen extension:
                // "clip.mp4" with mp4 gives "clip". A null resolution makes model label the format
                // by its extension.
                videos.add(model(name.endsWith("." + extension) ? name.substring(0, name.length() - extension.length() - 1) : name,
                        extension, null, url, "", pageUrl));
            } else if (contentType.contains("html")) {
                // The body is decoded with the charset named in the content type.
                listPage(readText(connection, contentType), url, pageUrl, videos);
            }
        } finally {
            // Running in finally, this also disconnects when a status of 400 or above threw.
            connection.disconnect();
        }
        return videos;
    }

    /**
     * One pass over the TAG matches collects {url, type, resolution} triples in document order. A
     * second pass turns them into models, one per distinct URL, all sharing the page's title and
     * image.
     */
    private void listPage(String html, String baseUrl, String pageUrl, List<GLVideoModel> videos) throws IOException {
        // An og:title always replaces the title, and <title> text is used only while none is set.
        // So og:title wins wherever it appears, and among several og:title tags the last one wins.
        String title = null;
        // The last og:image wins; pages without one give "".
        String picUrl = "";
        List<String[]> found = new ArrayList<String[]>(); // {url, type, resolution}
        // The triple that later og:video:type and og:video:height tags fill, which is always the
        // most recent og:video entry.
        String[] lastOgVideo = null;
        Matcher tag = TAG.matcher(html);
        while (tag.find()) {
            String name = tag.group(1).toLowerCase(Locale.US);
            Map<String, String> attrs = attributes(tag.group(2));
            if (name.equals("title")) {
                Matcher text = TITLE_TEXT.matcher(html);
                if (title == null && text.find(tag.end())) {
                    title = decode(text.group(1)).trim();
                }
            } else if (name.equals("meta")) {
                // A meta tag's property attribute is preferred over its name attribute.
                String property = attrs.containsKey("property") ? attrs.get("property") : attrs.get("name");
                String content = attrs.get("content");
                if (property == null || content == null) {
                    continue;
                }
                property = property.toLowerCase(Locale.US);
                if (property.equals("og:title")) {
                    title = content.trim();
                } else if (property.equals("og:image")) {
                    picUrl = resolve(baseUrl, content);
                } else if (property.equals("og:video") || property.equals("og:video:url")) {
                    // A repeat with the same resolved URL as the previous entry starts no new
                    // entry. For example, og:video followed by og:video:url of the same file keeps
                    // one entry, and the tags after it still fill that entry.
                    if (lastOgVideo == null || !lastOgVideo[0].equals(resolve(baseUrl, content))) {
                        lastOgVideo = new String[]{resolve(baseUrl, content), null, null};
                        found.add(lastOgVideo);
                    }
                } else if (property.equals("og:video:secure_url") && lastOgVideo == null) {
                    lastOgVideo = new String[]{resolve(baseUrl, content), null, null};
                    found.add(lastOgVideo);
                } else if (property.equals("og:video:type") && lastOgVideo != null) {
                    lastOgVideo[1] = content;
                } else if (property.equals("og:video:height") && lastOgVideo != null) {
                    lastOgVideo[2] = resolution(content);
                }
            } else if (attrs.get("src") != null && attrs.get("src").length() > 0) {
                // For resolution, res is preferred over label, and label over size.
                String resolution = attrs.get("res");
                if (resolution == null) {
                    resolution = attrs.get("label");
                }
                if (resolution == null) {
                    resolution = attrs.get("size");
                }
                // resolve throws MalformedURLException, an IOException, for a src it can't
                // resolve, which ends the whole getVideoList call.
                found.add(new String[]{resolve(baseUrl, attrs.get("src")), attrs.get("type"),
                        resolution == null ? null : resolution(resolution)});
            }
        }

        // Without any title, the final URL's file name is used, and "video" when that is empty.
        if (title == null || title.length() == 0) {
            title = fileName(baseUrl);
        }
        // Characters that file names reject, plus whitespace runs, collapse to single spaces:
        // "A/B: C" becomes "A B C".
        title = title.replaceAll("[\\\\/:*?\"<>|\\s]+", " ").trim();
        Map<String, GLVideoModel> byUrl = new HashMap<String, GLVideoModel>();
        for (String[] video : found) {
            // The first entry for a URL keeps its place. A later duplicate only supplies a
            // resolution when the first one was labelled by its extension, which is how model
            // marks a missing resolution.
            GLVideoModel known = byUrl.get(video[0]);
            if (known != null) {
                if (video[2] != null && known.resolution.equals(known.extension)) {
                    known.resolution = video[2];
                }
                continue;
            }
            // The extension comes from the URL path, then from the type; with neither,
            // extensionOfType("") gives mp4.
            String extension = extensionOf(video[0]);
            if (extension == null) {
                extension = extensionOfType(video[1] == null ? "" : video[1].toLowerCase(Locale.US));
            }
            GLVideoModel model = model(title, extension, video[2], video[0], picUrl, pageUrl);
            byUrl.put(video[0], model);
            videos.add(model);
        }
    }

    private static GLVideoModel model(String name, String extension, String resolution, String realUrl, String picUrl, String rawUrl) {
        GLVideoModel model = new GLVideoModel();
        model.name = name;
        model.extension = extension;
        // Falling back to the extension labels a format such as "mp4". listPage relies on
        // resolution equalling extension to spot a missing one.
        model.resolution = resolution == null ? extension : resolution;
        model.realUrl = realUrl;
        model.picUrl = picUrl;
        model.rawUrl = rawUrl;
        return model;
    }

    private static Map<String, String> attributes(String text) {
        Map<String, String> attrs = new HashMap<String, String>();
        Matcher m = ATTR.matcher(text);
        while (m.find()) {
            // Names are lower-cased, so SRC and src match alike; a repeated attribute overwrites
            // the earlier value.
            String value = m.group(2) != null ? m.group(2) : m.group(3) != null ? m.group(3) : m.group(4);
            attrs.put(m.group(1).toLowerCase(Locale.US), decode(value));
        }
        return attrs;
    }

    private static String decode(String text) {
        // &amp; is replaced last, so "&amp;lt;" becomes "&lt;" and not "<".
        return text.replace("&quot;", "\"").replace("&#39;", "'").replace("&lt;", "<").replace("&gt;", ">").replace("&amp;", "&");
    }

    /** "720" -> "720p"; a label such as "720p" or "HD" stays as written. */
    private static String resolution(String value) {
        value = value.trim();
        // " 1080 " trims to "1080p"; "HD" stays "HD".
        return value.matches("\\d+") ? value + "p" : value;
    }

    private static String resolve(String base, String url) throws IOException {
        return new URL(new URL(base), url.trim()).toString();
    }

    private static String fileName(String url) throws UnsupportedEncodingException {
        String path = url.replaceFirst("[?#].*$", "").replaceFirst("^[a-zA-Z]+://[^/]*", "");
        String name = path.substring(path.lastIndexOf('/') + 1);
        name = URLDecoder.decode(name, "UTF-8");
        return name.length() > 0 ? name : "video";
    }

    /** The url path's extension when it is a media one, else null. */
    private static String extensionOf(String url) throws UnsupportedEncodingException {
        String name = fileName(url);
        int dot = name.lastIndexOf('.');
        // A name without a dot gives null, and isMedia(null) is false.
        String extension = dot < 0 ? null : name.substring(dot + 1).toLowerCase(Locale.US);
        return isMedia(extension) ? extension : null;
    }

    private static boolean isMedia(String extension) {
        for (String media : MEDIA_EXTENSIONS) {
            if (media.equals(extension)) {
                return true;
            }
        }
        return false;
    }

    /** "video/mp4" -> "mp4", "video/x-flv" -> "flv", "application/x-mpegurl" -> "m3u8"; mp4 when unknown. */
    private static String extensionOfType(String type) {
        // Parameters are dropped: "video/mp4; codecs=x" becomes "video/mp4".
        type = type.split(";")[0].trim();
        if (type.contains("mpegurl")) {
            return "m3u8";
        }
        if (type.equals("video/quicktime")) {
            return "mov";
        }
        if (type.equals("video/3gpp")) {
            return "3gp";
        }
        if (type.equals("audio/mpeg")) {
            return "mp3";
        }
        // "video/x-flv" gives "x-flv", then "flv". With no "/", indexOf gives -1, so the whole
        // type is checked. "text/html" gives "html", which isn't media, so the result is mp4.
        String sub = type.substring(type.indexOf('/') + 1).replaceFirst("^x-", "");
        return isMedia(sub) ? sub : "mp4";
    }

    private static String readText(HttpURLConnection connection, String contentType) throws IOException {
        String charset = "UTF-8";
        // The content type was lower-cased by the caller. A charset name Java doesn't support
        // makes toString throw UnsupportedEncodingException.
        Matcher m = Pattern.compile("charset=([\\w-]+)").matcher(contentType);
        if (m.find()) {
            charset = m.group(1);
        }
        InputStream in = connection.getInputStream();
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int count;
            // The whole body is read into memory before decoding.
            while ((count = in.read(buffer)) != -1) {
                out.write(buffer, 0, count);
            }
            return out.toString(charset);
        } finally {
            in.close();
        }
    }
}
