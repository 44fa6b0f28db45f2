/*
 * Tests how MyVideoActivity lists the files in AppPaths.VIDEO_DIR: newest-first order, the sort
 * menu, skipping empty and download work files, deleting selected rows, files the metadata
 * retriever cannot read, and the empty view. setUp marks external storage removed and empties the
 * folder, so there is no MediaStore unless a test mounts storage and registers FakeMediaStore.
 * video writes a file of a given size and modification time and registers a 61000 ms duration with
 * the shadow retriever. open builds the activity and waits for its background load, and list lays
 * out the ListView so row views exist before they are read.
 */
package com.talsatra.mytube.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Environment;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.Checkable;
import android.widget.ListView;
import android.widget.TextView;

import com.happy.vision.AppTestRunner;
import com.happy.vision.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import unnamed.AppPaths;
import unnamed.HotTestServer;
import unnamed.MediaFileAdapter;

/** The host's part: no MediaStore (storage unmounted) unless a test registers one, and the retriever's metadata. */
@RunWith(AppTestRunner.class)
public class MyVideoActivityTest {
    /**
     * The same folder the app lists; the tests create and delete files in it directly.
     */
    private final File dir = new File(AppPaths.VIDEO_DIR);

    /** The MediaStore as the host stands it in: one row per path given, the path in column 1. */
    public static class FakeMediaStore extends ContentProvider {
        /**
         * Static so a test can set the rows before setupContentProvider creates the provider; the
         * empty default yields no rows.
         */
        static String[] paths = {};
        @Override public boolean onCreate() { return true; }
        @Override public Cursor query(Uri uri, String[] projection, String s, String[] a, String o) {
            MatrixCursor c = new MatrixCursor(projection);
            // MatrixCursor.addRow throws unless the array length equals the column count, so the
            // caller's projection must have exactly two columns: the row index, then the path.
            for (int i = 0; i < paths.length; i++) c.addRow(new Object[]{i, paths[i]});
            return c;
        }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues v) { return null; }
        @Override public int delete(Uri uri, String s, String[] a) { return 0; }
        @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
    }

    @Before
    public void setUp() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        dir.mkdirs();
        // The folder outlives each test, so files left by earlier tests are removed.
        for (File f : dir.listFiles()) f.delete();
    }

    private File video(String name, int size, long modified) throws Exception {
        File f = new File(dir, name);
        FileOutputStream out = new FileOutputStream(f);
        // Writes size zero bytes; a size of 0 leaves the file empty.
        out.write(new byte[size]);
        out.close();
        // Set after close, so the write cannot move the modification time afterwards.
        f.setLastModified(modified);
        // 61000 ms is 1 minute 1 second, which the row shows as 01:01.
        ShadowMediaMetadataRetriever.addMetadata(f.getAbsolutePath(), MediaMetadataRetriever.METADATA_KEY_DURATION, "61000");
        return f;
    }

    private static MyVideoActivity open() throws InterruptedException {
        MyVideoActivity a = Robolectric.buildActivity(MyVideoActivity.class).setup().get();
        // -1 accepts either outcome: a list adapter or the empty view.
        waitFor(a, -1);
        return a;
    }

    /** Waits for the background load or delete: until the list holds count rows (-1: any outcome). */
    private static void waitFor(final MyVideoActivity a, final int count) throws InterruptedException {
        HotTestServer.idleUntil(() -> {
            ListView lv = (ListView) a.findViewById(R.id.my_videos_list);
            // The load counts as done once the list has an adapter or the empty view is shown;
            // with count -1 the row count is never checked.
            boolean done = lv.getAdapter() != null || a.findViewById(R.id.myvideo_empty_view).getVisibility() == View.VISIBLE;
            return done && (count < 0 || lv.getAdapter().getCount() == count);
        });
    }

    private static ListView list(MyVideoActivity a) {
        ListView lv = (ListView) a.findViewById(R.id.my_videos_list);
        // ListView creates its row views only during layout, so it is measured and laid out at a
        // fixed 480 by 2000 size before getChildAt is used.
        lv.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        lv.layout(0, 0, 480, 2000);
        return lv;
    }

    private static List<String> names(MyVideoActivity a) {
        MediaFileAdapter adapter = (MediaFileAdapter) list(a).getAdapter();
        List<String> names = new ArrayList<>();
        // Reads from the adapter's items rather than the row views, so the full order is checked
        // even for rows off screen.
        for (int i = 0; i < adapter.getCount(); i++) names.add(adapter.getItem(i).fileName);
        return names;
    }

    @Test
    public void listsVideosNewestFirstAndDeletesTheSelectedOnes() throws Exception {
        // The modification times 1, 2 and 3 million ms make b newest, then c, then a, while the
        // sizes are 3000, 1000 and 2000.
        File a = video("a.mp4", 3000, 1_000_000L), b = video("b.mp4", 1000, 3_000_000L), c = video("c.mkv", 2000, 2_000_000L);
        MyVideoActivity activity = open();
        assertEquals(Arrays.asList("b.mp4", "c.mkv", "a.mp4"), names(activity));
        View first = list(activity).getChildAt(0);
        assertEquals("b.mp4", ((TextView) first.findViewById(R.id.myvideo_title)).getText().toString());
        assertEquals("01:01", ((TextView) first.findViewById(R.id.myvideo_length)).getText().toString());

        shadowOf(activity).clickMenuItem(11);
        // In newest-first order rows 0 and 2 are b.mp4 and a.mp4; after the positive button is
        // clicked both files must be gone, and waitFor expects c.mkv as the single row left.
        list(activity).getChildAt(0).findViewById(R.id.myvideo_checkbox_layout).performClick();
        list(activity).getChildAt(2).findViewById(R.id.myvideo_checkbox_layout).performClick();
        activity.findViewById(R.id.myvideo_delete_layout).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(activity, 1);

        assertEquals(Arrays.asList("c.mkv"), names(activity));
        assertFalse(a.exists() || b.exists());
        assertTrue(c.exists());
    }

    @Test
    public void sortMenuOrdersByNameSizeAndDate() throws Exception {
        video("a.mp4", 3000, 1_000_000L);
        video("b.mp4", 1000, 3_000_000L);
        video("c.mkv", 2000, 2_000_000L);
        MyVideoActivity activity = open();
        shadowOf(activity).clickMenuItem(21);
        assertEquals(Arrays.asList("a.mp4", "b.mp4", "c.mkv"), names(activity));
        shadowOf(activity).clickMenuItem(23);
        // a, c, b follows the sizes 3000, 2000, 1000 from largest to smallest; the next click
        // returns to the newest-first order b, c, a.
        assertEquals(Arrays.asList("a.mp4", "c.mkv", "b.mp4"), names(activity));
        shadowOf(activity).clickMenuItem(22);
        assertEquals(Arrays.asList("b.mp4", "c.mkv", "a.mp4"), names(activity));
    }

    @Test
    public void skipsEmptyAndDownloadWorkFilesAndMissingStoreRows() throws Exception {
        video("clip.mp4", 10, 1_000_000L);
        video("empty.mp4", 0, 1_000_000L);
        video("clip.mp4.tmp", 10, 1_000_000L);
        video("clip.json", 10, 1_000_000L);
        video("clip.uuid", 10, 1_000_000L);
        // Only clip.mp4 counts: empty.mp4 has zero bytes, and the .tmp, .json and .uuid files are
        // skipped.
        assertEquals(Arrays.asList("clip.mp4"), names(open()));

        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // With storage mounted, rows come from the provider registered under the authority
        // "media"; gone.mp4 does not exist and empty.mp4 is empty, so again only clip.mp4 is
        // listed.
        FakeMediaStore.paths = new String[]{dir + "/clip.mp4", dir + "/gone.mp4", dir + "/empty.mp4"};
        Robolectric.setupContentProvider(FakeMediaStore.class, "media");
        assertEquals(Arrays.asList("clip.mp4"), names(open()));
    }

    @Test
    public void aVideoTheRetrieverCantReadIsStillListed() throws Exception {
        video("clip.mp4", 10, 2_000_000L);
        // Written without video(), so the shadow retriever has no metadata for it; it must still
        // appear, after clip.mp4 because its time is older.
        File raw = new File(dir, "raw.mp4");
        FileOutputStream out = new FileOutputStream(raw);
        out.write(new byte[10]);
        out.close();
        raw.setLastModified(1_000_000L);
        assertEquals(Arrays.asList("clip.mp4", "raw.mp4"), names(open()));
    }

    @Test
    public void aRowsCheckBoxShowsWhetherItsVideoIsSelected() throws Exception {
        video("a.mp4", 10, 1_000_000L);
        MyVideoActivity activity = open();
        shadowOf(activity).clickMenuItem(11);
        list(activity).getChildAt(0).findViewById(R.id.myvideo_checkbox_layout).performClick();
        ((MediaFileAdapter) list(activity).getAdapter()).setSelectionMode(true);
        // The test expects the row's box to be unchecked after setSelectionMode(true), even though
        // the row was tapped before.
        assertFalse(((Checkable) list(activity).getChildAt(0).findViewById(R.id.myvideo_select_box)).isChecked());
    }

    @Test
    public void withNoVideosTheEmptyViewLeadsToTheMainScreen() throws Exception {
        // setUp emptied the folder, so the load ends with the empty view shown and the list
        // hidden.
        MyVideoActivity activity = open();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.myvideo_empty_view).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.my_videos_list).getVisibility());
        activity.findViewById(R.id.myvideo_discover_btn).performClick();
        assertEquals(MainActivity.class.getName(),
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getComponent().getClassName());
    }
}
