package unnamed;

import android.graphics.Color;

/** One tile of the sites grid (HomeFragment): a built-in site, a plugin site, an action tile or a blank. */
public class SiteEntry {
    public String title;
    public int iconRes;
    public int backgroundColor;
    public String url;
    public int textColor;

    public SiteEntry(String title, int iconRes, int backgroundColor, String url, int textColor) {
        this.title = title;
        this.iconRes = iconRes;
        this.backgroundColor = backgroundColor;
        this.url = url;
        this.textColor = textColor;
    }

    /** A plugin site's tile: its name and home page come from the plugin. */
    public static class Site extends SiteEntry {
        public SiteInfo site;

        public Site(SiteInfo site) {
            super(site.name, 0, Color.DKGRAY, site.url, Color.WHITE);
            this.site = site;
        }
    }

    /** An action tile: type 1 adds a plugin, type 2 toggles the delete (edit) mode. */
    public static class Action extends SiteEntry {
        public int type;

        public Action(int type) {
            super(null, 0, Color.TRANSPARENT, null, Color.BLACK);
            this.type = type;
        }
    }

    /** A blank tile. */
    public static class Divider extends SiteEntry {
        public Divider() {
            super(null, 0, Color.TRANSPARENT, null, Color.BLACK);
        }
    }
}
