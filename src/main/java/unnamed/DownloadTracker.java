/*
 * Keeps a set of unique keys of downloads that are neither finished nor in their initial state,
 * and reports the set's size to registered listeners. The first addListener call for a given
 * DownloadManager seeds the set from the database and subscribes the tracker. After that, list
 * updates add or drop keys and notify listeners only when the size moves. The set is guarded by
 * the instance lock, while listeners are notified outside it.
 */
package unnamed;

import android.content.Context;

import com.talsatra.download.DownloadState;
import com.talsatra.download.MulitDownloadBean;

import java.util.HashSet;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Counts the unfinished downloads for the action bar's badge. It listens to DownloadManager and
 * tells its listeners the new count whenever it changes.
 */
public class DownloadTracker implements DownloadListener {

    public interface DownloadCountListener {
        void onDownloadCountChanged(int count);
    }

    private static DownloadTracker instance;

    /**
     * A copy-on-write list lets the loop in onListChanged run without the lock while listeners are
     * added or removed.
     */
    private final List<DownloadCountListener> listeners = new CopyOnWriteArrayList<DownloadCountListener>();
    /** Unique keys of the unfinished downloads. */
    private final HashSet<String> unfinished = new HashSet<String>();
    private DownloadManager manager;

    public static synchronized DownloadTracker getInstance() {
        if (instance == null) {
            instance = new DownloadTracker();
        }
        return instance;
    }

    /** The listener hears the current count at once, then each change. */
    public void addListener(Context context, DownloadCountListener listener) {
        int count;
        synchronized (this) {
            DownloadManager current = DownloadManager.getInstance(context);
            // Seeding runs only when DownloadManager.getInstance returns a different object than
            // before. The set is cleared first so that keys from the previous manager do not
            // linger.
            if (manager != current) {
                manager = current;
                unfinished.clear();
                // Only the waiting, prepare, downloading, paused and failed states count as
                // unfinished; a null result leaves the set empty.
                List<MulitDownloadBean> beans = DownloadDao.queryDownloadsByStates(context, 0, -1,
                        DownloadState.STATE_WAITING, DownloadState.STATE_PREPARE, DownloadState.STATE_DOWNING,
                        DownloadState.STATE_PAUSE, DownloadState.STATE_FAILED);
                if (beans != null) {
                    for (MulitDownloadBean bean : beans) {
                        unfinished.add(bean.getUniqueKey());
                    }
                }
                DownloadManager2.addListener(context, this, 3);
            }
            // Adding the same listener twice still registers it once, so it hears each change
            // once.
            if (!listeners.contains(listener)) {
                listeners.add(listener);
            }
            count = unfinished.size();
        }
        listener.onDownloadCountChanged(count);
    }

    public void removeListener(DownloadCountListener listener) {
        listeners.remove(listener);
    }

    @Override
    public void onListChanged(List<MulitDownloadBean> beans) {
        int count;
        synchronized (this) {
            int old = unfinished.size();
            // FINISH or INIT removes a key and every other state adds it; repeats are harmless in
            // a set. Example: with {a, b}, the beans a FINISH and c DOWNING give {b, c}.
            for (MulitDownloadBean bean : beans) {
                DownloadState state = bean.getState();
                if (state == DownloadState.STATE_FINISH || state == DownloadState.STATE_INIT) {
                    unfinished.remove(bean.getUniqueKey());
                } else {
                    unfinished.add(bean.getUniqueKey());
                }
            }
            count = unfinished.size();
            // Listeners hear only size changes, so the {a, b} to {b, c} swap notifies no one.
            if (count == old) {
                return;
            }
        }
        for (DownloadCountListener listener : listeners) {
            listener.onDownloadCountChanged(count);
        }
    }

    @Override
    public boolean onBeanChanged(MulitDownloadBean bean) {
        // Single-bean updates leave the count alone; only whole-list updates change it.
        return false;
    }
}
