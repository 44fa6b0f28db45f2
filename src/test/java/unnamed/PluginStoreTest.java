package unnamed;

import com.happy.vision.AppTestRunner;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(AppTestRunner.class)
public class PluginStoreTest {

    /** A plugin zip holding one file under entryName. */
    public static byte[] zip(String entryName, String text) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        ZipOutputStream zip = new ZipOutputStream(bytes);
        zip.putNextEntry(new ZipEntry(entryName));
        zip.write(text.getBytes("UTF-8"));
        zip.close();
        return bytes.toByteArray();
    }

    public static String site(String name, String url, String searchUrl) {
        return "name=" + name + "\nurl=" + url + (searchUrl == null ? "" : "\nsearchUrl=" + searchUrl) + "\n";
    }

    /** Forgets the loaded sites and the installed plugins (the store is static). */
    public static void resetPlugins() {
        PluginStore.sites.clear();
        deleteTree(new File(AppPaths.PLUGIN_DIR));
        new File(AppPaths.PLUGIN_DIR).mkdirs();
    }

    private static void deleteTree(File file) {
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                deleteTree(child);
            }
        }
        file.delete();
    }

    private File pickedZip(String fileName, byte[] content) throws IOException {
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), fileName);
        FileOutputStream out = new FileOutputStream(file);
        out.write(content);
        out.close();
        return file;
    }

    private final List<SiteInfo> told = new ArrayList<>();
    private final PluginStore.Listener listener = new PluginStore.Listener() {
        @Override
        public void onSiteAdded(SiteInfo site) {
            told.add(site);
        }
    };

    @Before
    public void setUp() {
        resetPlugins();
    }

    @Test
    public void zipWithoutSiteFileAddsNothing() throws IOException {
        PluginStore.addListener(listener);
        try {
            File zip = pickedZip("bad.zip", zip("readme.txt", site("Bad", "http://bad.example/", null)));
            assertNull(PluginStore.install(RuntimeEnvironment.getApplication(), PluginStore.fromPath(zip.getPath())));
            File notAZip = pickedZip("text.zip", "name=Bad".getBytes("UTF-8"));
            assertNull(PluginStore.install(RuntimeEnvironment.getApplication(), PluginStore.fromPath(notAZip.getPath())));
            assertNull(PluginStore.loadPlugin(RuntimeEnvironment.getApplication(), PluginStore.extractPlugin("/no/such.zip")));
        } finally {
            PluginStore.removeListener(listener);
        }
        assertTrue(PluginStore.sites.isEmpty());
        assertTrue(told.isEmpty());
    }

    @Test
    public void installedPluginsLoadAtStartAndRemovalLasts() throws IOException {
        PluginStore.addListener(listener);
        try {
            PluginStore.install(RuntimeEnvironment.getApplication(),
                    pickedZip("one.zip", zip("site.properties", site("One", "http://one.example/", null))));
            PluginStore.install(RuntimeEnvironment.getApplication(),
                    pickedZip("two.zip", zip("site.properties", site("Two", "http://two.example/", null))));
        } finally {
            PluginStore.removeListener(listener);
        }
        assertEquals(2, told.size());

        PluginStore.removeSite("One");
        assertEquals(1, PluginStore.sites.size());

        // a new start: nothing loaded yet, init loads what is installed
        PluginStore.sites.clear();
        PluginStore.init(RuntimeEnvironment.getApplication());
        PluginStore.init(RuntimeEnvironment.getApplication());
        assertEquals(1, PluginStore.sites.size());
        SiteInfo two = PluginStore.sites.get(0);
        assertEquals("Two", two.name);
        assertEquals("http://two.example/", two.url);
    }

    @Test
    public void searchUrlFillsThePatternWithTheEncodedKeyword() {
        SiteInfo site = new SiteInfo("S", "http://s.example/", "http://s.example/find?q=%s&page=1", "");
        assertEquals("http://s.example/find?q=cats+%26+dogs&page=1", site.getVideoGetter().getSearchUrl("cats & dogs"));
        // without a pattern the site has no search (SearchActivity then shows no tab for it)
        assertEquals("", new SiteInfo("S", "http://s.example/", "", "").getVideoGetter().getSearchUrl("cats"));
    }
}
