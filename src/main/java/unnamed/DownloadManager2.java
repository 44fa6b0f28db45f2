/*
 * Static entry points that forward listener, reset, removal, start, enqueue and pause requests to
 * the DownloadManager singleton. Calls that may create the manager use getInstance, while
 * setPaused, startAll, pauseAll and resumeAll only act on an existing one through peekInstance.
 * The reset methods first load the stored record through DownloadDao, or build a fresh bean from
 * the file type and uid. They then mark it STATE_INIT with a child flag chosen by deleteFile.
 */
package unnamed;

import android.content.Context;

import com.talsatra.download.ChildState;
import com.talsatra.download.DownloadState;
import com.talsatra.download.MulitDownloadBean;

public class DownloadManager2 {

    public static void addListener(Context context, DownloadListener listener, int type) {
        DownloadManager.addListener(context, listener, type);
    }

    public static void removeListener(DownloadListener listener) {
        DownloadManager.removeListener(listener);
    }

    /**
     * Loads the stored record by uid and type; when none exists, a new bean carrying only the file
     * type and uid is reset instead.
     */
    public static void resetDownload(Context context, int fileType, String fileUid, boolean deleteFile) {
        DownloadManager manager = DownloadManager.getInstance(context);
        MulitDownloadBean bean = DownloadDao.takeDownload(context, fileUid, fileType);
        if(bean != null) {
            // deleteFile selects CHILD_INIT_DELETE_FILE, otherwise CHILD_EMPTY, as the child flag
            // set with STATE_INIT.
            bean.setStateWithFlags(DownloadState.STATE_INIT, deleteFile? ChildState.CHILD_INIT_DELETE_FILE.id: ChildState.CHILD_EMPTY.id);
        } else {
            bean = new MulitDownloadBean();
            bean.setFileType(fileType);
            bean.setFileUid(fileUid);
            bean.setStateWithFlags(DownloadState.STATE_INIT, deleteFile?ChildState.CHILD_INIT_DELETE_FILE.id: ChildState.CHILD_EMPTY.id);
        }

        manager.resetBean(context, bean);
    }

    public static void resetBeans(Context context, MulitDownloadBean[] beans, boolean deleteFile) {
        // A null or empty array does nothing.
        if(beans != null && beans.length > 0) {
            // Dereferences the context, so a null context fails here with a NullPointerException
            // before any work is done.
            context.hashCode();
            DownloadManager manager = DownloadManager.getInstance(context);

            for(int index = 0; index < beans.length; ++index) {
                if(beans[index] != null) {
                    // Null entries are skipped and stay null in the array passed on.
                    MulitDownloadBean bean = DownloadDao.takeDownload(context, beans[index].getFileUid(), beans[index].getFileType());
                    if(bean == null) {
                        bean = new MulitDownloadBean();
                        bean.setFileType(beans[index].getFileType());
                        bean.setFileUid(beans[index].getFileUid());
                    }

                    bean.setStateWithFlags(DownloadState.STATE_INIT, deleteFile? ChildState.CHILD_INIT_DELETE_FILE.id: ChildState.CHILD_EMPTY.id);
                    // Each non-null entry of the caller's array is replaced by the reset bean, so
                    // the array is changed in place.
                    beans[index] = bean;
                }
            }

            manager.resetBeans(context, beans);
        }
    }

    public static void removeBeans(Context context, MulitDownloadBean[] beans) {
        // Fails fast on a null context, as in resetBeans.
        context.hashCode();
        DownloadManager.getInstance(context).removeBeans(beans);
    }

    public static void removeBean(Context context, String key) {
        // Same null-context check as removeBeans.
        context.hashCode();
        DownloadManager.getInstance(context).removeBean(key);
    }

    /**
     * Uses peekInstance, so nothing happens when it returns null; startAll, pauseAll and resumeAll
     * behave the same way.
     */
    public static void setPaused(boolean paused) {
        DownloadManager manager = DownloadManager.peekInstance();
        if(manager != null) {
            manager.setPaused(paused);
        }
    }

    /**
     * Returns true whenever the array is non-empty, whether or not any bean was actually started.
     */
    public static boolean startBeans(Context context, MulitDownloadBean[] beans) {
        boolean started = false;
        if(beans != null && beans.length > 0) {
            // The singleton is obtained with the application context, while the caller's own
            // context is forwarded to startBeans.
            DownloadManager.getInstance(context.getApplicationContext()).startBeans(context, beans);
            started = true;
        }

        return started;
    }

    /**
     * Returns whatever enqueueBean returns, which is always true.
     */
    public static boolean startBean(Context context, MulitDownloadBean bean, boolean priority) {
        return enqueueBean(context, bean, priority, true);
    }

    public static boolean enqueueBean(Context context, MulitDownloadBean bean, boolean priority, boolean autoStart) {
        // As in startBeans, the instance comes from the application context and the caller's
        // context is forwarded; priority is passed on as given.
        DownloadManager.getInstance(context.getApplicationContext()).enqueueBean(context, bean, priority, false);
        return true;
    }

    public static void startAll() {
        DownloadManager manager = DownloadManager.peekInstance();
        if(manager != null) {
            manager.startAll();
        }

    }

    public static void pauseAll() {
        DownloadManager manager = DownloadManager.peekInstance();
        if(manager != null) {
            manager.pauseAll();
        }

    }

    public static void resumeAll() {
        DownloadManager manager = DownloadManager.peekInstance();
        if(manager != null) {
            manager.resumeAll();
        }

    }
}
