package unnamed;

import android.content.Context;
import android.text.TextUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * The plugin sites this app has loaded. An installed plugin is a folder of AppPaths.PLUGIN_DIR
 * (extracted from its zip); each start loads them again (init), and removing a site deletes its
 * folder.
 */
public class PluginStore {

    public interface Listener {
        void onSiteAdded(SiteInfo site);
    }

    /** The loaded plugin sites; `plugins` is the same list. */
    public static final List<SiteInfo> sites = new CopyOnWriteArrayList<>();
    public static final List<SiteInfo> plugins = sites;

    private static final List<Listener> listeners = new CopyOnWriteArrayList<>();

    /** Loads the installed plugins that are not loaded yet. */
    public static void init(Context context) {
        File[] folders = new File(AppPaths.PLUGIN_DIR).listFiles();
        if (folders == null) {
            return;
        }
        Arrays.sort(folders);
        for (File folder : folders) {
            if (folder.isDirectory() && !isLoaded(folder.getPath())) {
                loadPlugin(context, folder.getPath());
            }
        }
    }

    private static boolean isLoaded(String folder) {
        for (SiteInfo site : sites) {
            if (site.path.equals(folder)) {
                return true;
            }
        }
        return false;
    }

    public static void addListener(Listener listener) {
        listeners.add(listener);
    }

    public static void removeListener(Listener listener) {
        listeners.remove(listener);
    }

    /**
     * Unzips a plugin into the folder of PLUGIN_DIR named after the zip (without ".zip") and
     * returns that folder, or null when the zip can't be read.
     */
    public static String extractPlugin(String zipPath) {
        File zip = new File(zipPath);
        String name = zip.getName();
        if (name.toLowerCase().endsWith(".zip")) {
            name = name.substring(0, name.length() - 4);
        }
        File folder = new File(AppPaths.PLUGIN_DIR, name);
        try (ZipInputStream in = new ZipInputStream(new FileInputStream(zip))) {
            folder.mkdirs();
            byte[] buf = new byte[4096];
            ZipEntry entry;
            while ((entry = in.getNextEntry()) != null) {
                if (entry.isDirectory()) {
                    continue;
                }
                // a plugin holds plain files: each lands in the folder under its own file name
                FileOutputStream out = new FileOutputStream(new File(folder, new File(entry.getName()).getName()));
                try {
                    int len;
                    while ((len = in.read(buf)) != -1) {
                        out.write(buf, 0, len);
                    }
                } finally {
                    out.close();
                }
            }
            return folder.getPath();
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Reads the plugin in folder, adds its site and tells the listeners. Returns the site, or null
     * when the folder holds no plugin.
     *
     * The plugin format: a zip holding one plain file, site.properties (java.util.Properties,
     * UTF-8), with the keys
     *   name      the site's name (its tile and search tab),
     *   url       the site's home page,
     *   searchUrl the site's search address, with %s where the URL-encoded keyword goes
     *             (optional: without it the site has no search tab).
     */
    public static SiteInfo loadPlugin(Context context, String folder) {
        if (folder == null) {
            return null;
        }
        File file = new File(folder, "site.properties");
        if (!file.isFile()) {
            return null;
        }
        Properties properties = new Properties();
        try (InputStream in = new FileInputStream(file)) {
            properties.load(new InputStreamReader(in, "UTF-8"));
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
        String name = properties.getProperty("name", "").trim();
        String url = properties.getProperty("url", "").trim();
        if (TextUtils.isEmpty(name) || TextUtils.isEmpty(url)) {
            return null;
        }
        SiteInfo site = new SiteInfo(name, url, properties.getProperty("searchUrl", "").trim(), folder);
        sites.add(site);
        for (Listener listener : listeners) {
            listener.onSiteAdded(site);
        }
        return site;
    }

    /** Removes the sites of that name and deletes their folders, so they stay gone. */
    public static void removeSite(String name) {
        for (SiteInfo site : sites) {
            if (site.name.equalsIgnoreCase(name)) {
                sites.remove(site);
                File folder = new File(site.path);
                File[] files = folder.listFiles();
                if (files != null) {
                    for (File file : files) {
                        file.delete();
                    }
                }
                folder.delete();
            }
        }
    }

    /** The plugin zip at a picked file's path. */
    public static File fromPath(String path) {
        return new File(path);
    }

    /** Extracts and loads a plugin zip; returns its site, or null when it holds no plugin. */
    public static SiteInfo install(Context context, File zip) {
        return loadPlugin(context, extractPlugin(zip.getPath()));
    }
}
