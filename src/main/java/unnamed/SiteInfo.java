package unnamed;

import android.text.TextUtils;

import com.quavavo.vg.interfaces.IVideoGetter;
import com.quavavo.vg.model.GLVideoModel;
import com.talsatra.mytube.activity.MyTubeApplication;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.List;

/**
 * A site added by a plugin (see PluginStore for the plugin format).
 */
public class SiteInfo {
    public String name;
    /** The site's home page. */
    public String url;
    /** The site's search address, with %s where the keyword goes; empty when it has none. */
    public String searchUrl;
    /** The folder the plugin was extracted to. */
    public String path;

    public SiteInfo(String name, String url, String searchUrl, String path) {
        this.name = name;
        this.url = url;
        this.searchUrl = searchUrl;
        this.path = path;
    }

    /**
     * The site's search address comes from its searchUrl pattern; the formats of a page come from
     * the app's own video getter.
     */
    public IVideoGetter getVideoGetter() {
        return new IVideoGetter() {
            @Override
            public String getSearchUrl(String keyword) {
                if (TextUtils.isEmpty(searchUrl)) {
                    return "";
                }
                try {
                    return searchUrl.replace("%s", URLEncoder.encode(keyword, "UTF-8"));
                } catch (UnsupportedEncodingException e) {
                    return "";
                }
            }

            @Override
            public List<GLVideoModel> getVideoList(String pageUrl) throws IOException {
                IVideoGetter getter = VideoGetterFactory.createVideoGetter(MyTubeApplication.getInstance(), name, "");
                if (getter == null) {
                    throw new IOException("no video getter for " + name);
                }
                return getter.getVideoList(pageUrl);
            }
        };
    }
}
