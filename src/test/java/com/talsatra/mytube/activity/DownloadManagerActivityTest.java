/*
 * Exercises the download manager screen and its list model, with rows saved through DownloadDao
 * before each screen is built. Helpers build one bean per state with a shared directory and type,
 * and open the screen and drain the main looper. They also force a layout so list children exist,
 * and confirm the delete dialog with or without removing the file. The tests cover the two
 * sections and their headers, deleting one item or a whole section, the header button text,
 * detaching the screen's listener on destroy, and the empty state.
 */
package com.talsatra.mytube.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.DialogInterface;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import com.happy.vision.AppTestRunner;
import com.happy.vision.R;
import com.talsatra.download.DownloadState;
import com.talsatra.download.MulitDownloadBean;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.Collection;

import unnamed.DownloadDao;
import unnamed.DownloadListModel;
import unnamed.DownloadManager;
import unnamed.HotTestServer;

@RunWith(AppTestRunner.class)
public class DownloadManagerActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Every bean's path points here, so a file a test creates in this folder matches that bean's
     * path plus filename.
     */
    private final File dir = new File(app.getFilesDir(), "dl");

    private MulitDownloadBean bean(String uid, DownloadState state) {
        MulitDownloadBean b = new MulitDownloadBean();
        // Every bean uses type 115, and findDownload lookups by uid must pass the same type.
        b.setFileType(115);
        b.setFileUid(uid);
        b.setName(uid);
        b.setFilename(uid + ".mp4");
        b.setPath(dir.getAbsolutePath() + "/");
        b.setDownloadUrl("http://media.videoapp.example/" + uid + ".mp4");
        b.setContentLength(4096);
        b.setState(state);
        return b;
    }

    private DownloadManagerActivity open(MulitDownloadBean... beans) {
        for (MulitDownloadBean b : beans) {
            DownloadDao.saveDownload(app, b, false);
        }
        DownloadManagerActivity activity = Robolectric.buildActivity(DownloadManagerActivity.class).setup().get();
        // Drains work posted during setup so the list is filled before the caller reads it.
        idle();
        return activity;
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static ListView list(DownloadManagerActivity a) {
        ListView lv = (ListView) a.findViewById(R.id.download_list);
        // ListView creates child views only during layout, so a fixed 480 by 2000 pass is forced;
        // getChildAt then indexes the rows from the top.
        lv.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        lv.layout(0, 0, 480, 2000);
        return lv;
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    private static void confirm(boolean deleteFile) {
        // Relies on the delete dialog being the latest one shown; its checkbox decides whether the
        // file on disk goes along with the record.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((CheckBox) dialog.findViewById(R.id.screens_confirm_delete_file)).setChecked(deleteFile);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    @Test
    public void listsBothSectionsAndDeletesAFinishedDownloadWithItsFile() throws Exception {
        dir.mkdirs();
        File done = new File(dir, "done.mp4");
        done.createNewFile();
        DownloadManagerActivity a = open(bean("paused", DownloadState.STATE_PAUSE), bean("done", DownloadState.STATE_FINISH));
        ListView lv = list(a);
        // Four children: Downloading header, paused row, Downloaded header, finished row, with
        // each header showing its section count in brackets.
        assertEquals(4, lv.getChildCount());
        assertEquals("Downloading(1)", text(lv.getChildAt(0), R.id.downmanager_mtitle_txt));
        assertEquals("Paused", text(lv.getChildAt(1), R.id.downmanager_minfo_content_single));
        assertEquals("Downloaded(1)", text(lv.getChildAt(2), R.id.downmanager_mtitle_txt));
        assertEquals("done", text(lv.getChildAt(3), R.id.downmanager_minfo_name));

        lv.getChildAt(3).findViewById(R.id.downmanager_more).performClick();
        // The more button opens a popup, found through the application's shadow, and its delete
        // button brings up the confirm dialog.
        shadowOf(app).getLatestPopupWindow().getContentView()
                .findViewById(R.id.download_btn_delete).performClick();
        confirm(true);

        lv = list(a);
        // Only the Downloading header and the paused row remain, and confirming with true removed
        // both done.mp4 and its stored row.
        assertEquals(2, lv.getChildCount());
        assertEquals("paused", text(lv.getChildAt(1), R.id.downmanager_minfo_name));
        assertFalse(done.exists());
        assertNull(DownloadDao.findDownload(app, "done", 115));
    }

    @Test
    public void modelPutsHeadersBeforeEachNonEmptySection() {
        MulitDownloadBean p1 = bean("p1", DownloadState.STATE_PAUSE), p2 = bean("p2", DownloadState.STATE_FAILED);
        MulitDownloadBean f1 = bean("f1", DownloadState.STATE_FINISH);
        DownloadListModel m = DownloadListModel.create(app, Arrays.asList(p1, p2, f1));
        // Five items are two headers plus three beans; getItem(5), one past the end, gives null.
        assertEquals(5, m.getItemCount());
        assertEquals(Arrays.asList(m.DOWNLOADING, p1, p2, m.DOWNLOADED, f1, null),
                Arrays.asList(m.getItem(0), m.getItem(1), m.getItem(2), m.getItem(3), m.getItem(4), m.getItem(5)));

        MulitDownloadBean restarted = bean("f1", DownloadState.STATE_DOWNING);
        // updateBean matches f1 by uid and moves it out of the finished section, so with that
        // section empty only one header remains and the restarted bean sits first, at index 1.
        m.updateBean(restarted);
        assertEquals(0, m.getFinishedCount());
        assertEquals(m.DOWNLOADING, m.getItem(0));
        assertEquals(DownloadState.STATE_DOWNING, ((MulitDownloadBean) m.getItem(1)).getState());

        MulitDownloadBean f2 = bean("f2", DownloadState.STATE_FINISH);
        // With no downloading beans the Downloaded header comes first, because a header appears
        // only before a non-empty section.
        DownloadListModel onlyFinished = DownloadListModel.create(app, Arrays.asList(f2));
        assertEquals(Arrays.asList(onlyFinished.DOWNLOADED, f2), Arrays.asList(onlyFinished.getItem(0), onlyFinished.getItem(1)));
    }

    @Test
    public void selectAllChecksOneSectionAndTheDeleteBarRemovesIt() throws Exception {
        final DownloadManagerActivity a = open(bean("p1", DownloadState.STATE_PAUSE), bean("p2", DownloadState.STATE_PAUSE),
                bean("f1", DownloadState.STATE_FINISH));
        shadowOf(a).clickMenuItem(1);
        idle();
        a.findViewById(R.id.download_delete_layout).performClick();
        // With nothing checked, the delete bar yields a toast.
        assertEquals("Nothing selected", ShadowToast.getTextOfLatestToast());

        // Child 0 is the Downloading header; its check-all box selects the two paused rows but not
        // the finished one.
        list(a).getChildAt(0).findViewById(R.id.downmanager_mtitle_check_all).performClick();
        idle();
        assertEquals(2, a.getSelectedCount());
        a.findViewById(R.id.download_delete_layout).performClick();
        assertEquals("Delete the 2 selected items?", text(ShadowDialog.getLatestDialog().getWindow().getDecorView(),
                android.support.v7.appcompat.R.id.alertTitle));
        confirm(false);

        // The deletion completes asynchronously, so the test waits until only the Downloaded
        // header and its row are left.
        HotTestServer.idleUntil(() -> list(a).getChildCount() == 2);
        ListView lv = list(a);
        assertEquals(2, lv.getChildCount());
        assertEquals("Downloaded(1)", text(lv.getChildAt(0), R.id.downmanager_mtitle_txt));
        assertNull(DownloadDao.findDownload(app, "p1", 115));
    }

    @Test
    public void headerButtonSaysPauseAllOnlyWhileSomethingDownloads() {
        MulitDownloadBean paused = bean("p1", DownloadState.STATE_PAUSE);
        DownloadManagerActivity a = open(paused, bean("f1", DownloadState.STATE_FINISH));
        // With only a paused download the first header offers Start all, while the finished header
        // at child 2 offers Delete all.
        assertEquals("Start all", text(list(a).getChildAt(0), R.id.downmanager_mtitle_delbtn));
        assertEquals("Delete all", text(list(a).getChildAt(2), R.id.downmanager_mtitle_delbtn));

        // A running copy passed through the manager singleton reaches the open screen, which flips
        // the header to Pause all after idling.
        MulitDownloadBean running = paused.copy();
        running.setState(DownloadState.STATE_DOWNING);
        DownloadManager.getInstance(app).updateBean(running);
        idle();
        assertEquals("Pause all", text(list(a).getChildAt(0), R.id.downmanager_mtitle_delbtn));
    }

    @Test
    public void closingTheScreenUnhooksItsListFromTheManager() throws Exception {
        ActivityController<DownloadManagerActivity> screen = Robolectric.buildActivity(DownloadManagerActivity.class).setup();
        // The manager's private listener collection is read by reflection; destroying the screen
        // must shrink it by exactly one, whatever other listeners are present.
        Field field = DownloadManager.class.getDeclaredField("listeners");
        field.setAccessible(true);
        Collection<?> listeners = (Collection<?>) field.get(DownloadManager.getInstance(app));
        int hooked = listeners.size();
        screen.pause().stop().destroy();
        assertEquals(hooked - 1, listeners.size());
    }

    @Test
    public void noDownloadsShowsTheEmptyViewWhoseButtonOpensTheBrowser() {
        DownloadManagerActivity a = open();
        assertEquals(View.VISIBLE, a.findViewById(R.id.download_empty_view).getVisibility());
        assertEquals(View.GONE, a.findViewById(R.id.download_list).getVisibility());
        assertEquals(0, shadowOf(a).getOptionsMenu().size());

        // The discover button starts BrowserActivity and finishes this screen.
        a.findViewById(R.id.download_discover_btn).performClick();
        assertEquals(BrowserActivity.class.getName(),
                shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        assertTrue(a.isFinishing());
    }
}
