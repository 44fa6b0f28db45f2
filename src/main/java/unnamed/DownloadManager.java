package unnamed;

import android.content.Context;
import android.net.ConnectivityManager;

import com.talsatra.download.ChildState;
import com.talsatra.download.DownloadState;
import com.talsatra.download.DownloadType;
import com.talsatra.download.MulitDownloadBean;
import com.talsatra.reciver.ConnectChangeReceiver;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The download engine that DownloadManager2 forwards to. It saves and queues the beans
 * (DownloadQueue, normal side; the wifi side holds the downloads waiting for wifi), runs
 * DownloadTasks up to the TASK_COUNT setting, and tells the listeners of every change.
 */
public class DownloadManager implements ConnectChangeReceiver.NetListener {

    /** While paused is true the running tasks wait on this object (edit mode of the list). */
    static class PauseLock {
        volatile boolean paused;
    }

    private static class ListenerEntry {
        final DownloadListener listener;
        /** The DownloadType codes the listener hears, or-ed: 3 is both. */
        final int type;

        ListenerEntry(DownloadListener listener, int type) {
            this.listener = listener;
            this.type = type;
        }
    }

    private static volatile DownloadManager instance;

    final PauseLock pauseLock = new PauseLock();
    final DownloadTask.TaskPool taskPool = DownloadTask.TaskPool.getInstance();

    private final Context context;
    private final DownloadQueue queue = new DownloadQueue();
    private final List<ListenerEntry> listeners = new CopyOnWriteArrayList<ListenerEntry>();
    /** The tasks started by this manager; a task runs while its id is here. */
    private final Map<Integer, DownloadTask> tasks = new ConcurrentHashMap<Integer, DownloadTask>();
    private int nextTaskId = 0;

    private DownloadManager(Context context) {
        this.context = context;
        queue.setMaxConcurrent(getTaskCount());
        ConnectChangeReceiver.register(context);
        ConnectChangeReceiver.addListener(this);
    }

    public static DownloadManager getInstance(Context context) {
        Context app = context.getApplicationContext();
        synchronized (DownloadManager.class) {
            if (instance == null || instance.context != app) {
                if (instance != null) {
                    ConnectChangeReceiver.removeListener(instance);
                }
                instance = new DownloadManager(app);
                instance.restoreWifiBeans();
            }
            return instance;
        }
    }

    /** The manager if one exists, else null. */
    public static DownloadManager peekInstance() {
        return instance;
    }

    /** The manager while the task with this id is still wanted, else null (the task ends). */
    static DownloadManager getService(int taskId) {
        DownloadManager manager = instance;
        return manager != null && manager.tasks.containsKey(taskId) ? manager : null;
    }

    /**
     * type: the DownloadType codes to hear, or-ed (3 for both). The listener hears the current
     * state of the queued downloads at once (the table holds running ones as failed, and lists
     * no download waiting for wifi).
     */
    public static void addListener(Context context, DownloadListener listener, int type) {
        if (listener == null) {
            return;
        }
        DownloadManager manager = getInstance(context);
        removeListener(listener);
        manager.listeners.add(new ListenerEntry(listener, type));
        List<MulitDownloadBean> beans = new ArrayList<MulitDownloadBean>();
        if ((type & DownloadType.nomal.TYPE_CODE) != 0) {
            Collections.addAll(beans, manager.queue.getAllNormalBeans());
        }
        if ((type & DownloadType.wifi.TYPE_CODE) != 0) {
            Collections.addAll(beans, manager.queue.getAllWifiBeans());
        }
        if (!beans.isEmpty()) {
            listener.onListChanged(beans);
        }
    }

    public static void removeListener(DownloadListener listener) {
        DownloadManager manager = instance;
        if (manager != null) {
            for (ListenerEntry entry : manager.listeners) {
                if (entry.listener == listener) {
                    manager.listeners.remove(entry);
                }
            }
        }
    }

    DownloadQueue getQueue() {
        return queue;
    }

    /**
     * Saves the bean and queues it (priority: to the front). With wifi-only on and no wifi it
     * waits in the wifi queue (paused, waiting for wifi) until wifi comes. A bean already queued
     * is left as it is. The manager queues its own copy, so the caller's bean (a list's row)
     * changes only through the listeners. autoStart is not read: a queued bean starts as soon as
     * a task is free (DownloadManager2 always passes false).
     */
    public void enqueueBean(Context ctx, MulitDownloadBean bean, boolean priority, boolean autoStart) {
        String key = bean.getUniqueKey();
        if (queue.containsNormal(key) || queue.containsWifi(key)) {
            return;
        }
        bean = bean.copy();
        if (isWifiOnly() && ConnectChangeReceiver.getNetType() != ConnectivityManager.TYPE_WIFI) {
            queue.enqueueWifi(bean);
            bean.setStateWithFlags(DownloadState.STATE_PAUSE, ChildState.CHILD_PAUSE_WAIT_WIFI.id);
            DownloadDao.saveDownload(context, bean, false);
            updateBean(bean);
            return;
        }
        queue.enqueueNormal(bean, priority);
        DownloadDao.saveDownload(context, bean, false);
        updateBean(bean);
        startTasks();
    }

    /** Applies the TASK_COUNT setting, starts what waits for wifi when on wifi, and what may start. */
    public void startAll() {
        queue.setMaxConcurrent(getTaskCount());
        if (ConnectChangeReceiver.getNetType() == ConnectivityManager.TYPE_WIFI) {
            startWifiBeans();
        }
        startTasks();
    }

    public void pauseAll() {
        setPaused(true);
    }

    public void resumeAll() {
        setPaused(false);
    }

    /** Holds (true) or releases (false) every running task. */
    public void setPaused(boolean paused) {
        pauseLock.paused = paused;
        queue.setPaused(paused);
        if (!paused) {
            synchronized (pauseLock) {
                pauseLock.notifyAll();
            }
        }
    }

    /** A task took this bean: it starts with no speed from an earlier run. */
    void markActive(MulitDownloadBean bean) {
        bean.setSpeed(0);
    }

    /** Tells the listeners (DownloadListAdapter, PluginAdapter, DownloadTracker) of a change. */
    public void updateBean(MulitDownloadBean bean) {
        for (ListenerEntry entry : listeners) {
            if ((entry.type & bean.getDownloadTypeCode()) == 0) {
                continue;
            }
            if (!entry.listener.onBeanChanged(bean)) {
                List<MulitDownloadBean> beans = new ArrayList<MulitDownloadBean>(1);
                beans.add(bean);
                entry.listener.onListChanged(beans);
            }
        }
    }

    /** Stops this download (its task drops it) and keeps it as paused. */
    public void removeBean(String key) {
        MulitDownloadBean bean = queue.updateBean(DownloadType.nomal, key, DownloadState.STATE_PAUSE,
                ChildState.CHILD_EMPTY.id);
        if (bean == null) {
            bean = queue.updateBean(DownloadType.wifi, key, DownloadState.STATE_PAUSE, ChildState.CHILD_EMPTY.id);
            if (bean == null) {
                return;
            }
            // no longer waiting for wifi: a plain paused download of the list
            bean.setDownloadType(DownloadType.nomal);
        }
        bean.setSpeed(0);
        DownloadDao.saveDownload(context, bean, true);
        updateBean(bean);
    }

    public void removeBeans(MulitDownloadBean[] beans) {
        if (beans != null) {
            for (MulitDownloadBean bean : beans) {
                if (bean != null) {
                    removeBean(bean.getUniqueKey());
                }
            }
        }
    }

    /** Starts these beans again (the list's "Start all"). */
    public void startBeans(Context ctx, MulitDownloadBean[] beans) {
        for (MulitDownloadBean bean : beans) {
            if (bean != null) {
                enqueueBean(ctx, bean, false, true);
            }
        }
    }

    /**
     * The bean comes in STATE_INIT: it leaves the queue (its task drops it) and the listeners'
     * lists; with CHILD_INIT_DELETE_FILE its file (or the unfinished part) is deleted.
     */
    public void resetBean(Context ctx, MulitDownloadBean bean) {
        String key = bean.getUniqueKey();
        if (queue.updateBean(DownloadType.nomal, key, DownloadState.STATE_INIT, bean.getChildState()) == null) {
            queue.updateBean(DownloadType.wifi, key, DownloadState.STATE_INIT, bean.getChildState());
        }
        if (ChildState.isChildState(bean.getChildState(), ChildState.CHILD_INIT_DELETE_FILE)
                && bean.getPath() != null) {
            if (bean.getFilename() != null) {
                new File(bean.getPath(), bean.getFilename()).delete();
            }
            new File(bean.getPath(), key + ".tmp").delete();
        }
        updateBean(bean);
    }

    public void resetBeans(Context ctx, MulitDownloadBean[] beans) {
        for (MulitDownloadBean bean : beans) {
            if (bean != null) {
                resetBean(ctx, bean);
            }
        }
    }

    /**
     * Puts the wifi beans taken but not finished back in the wifi queue, drops the given one, and
     * on wifi starts them.
     */
    public void resetQueue(MulitDownloadBean bean) {
        queue.requeueWifi(bean);
        if (ConnectChangeReceiver.getNetType() == ConnectivityManager.TYPE_WIFI) {
            startWifiBeans();
            startTasks();
        }
    }

    @Override
    public void onNetChanged(int netType, String typeName, String subName) {
        if (netType == ConnectivityManager.TYPE_WIFI) {
            startWifiBeans();
            startTasks();
        }
    }

    /** Moves every download waiting for wifi into the normal queue. */
    private synchronized void startWifiBeans() {
        MulitDownloadBean bean;
        while ((bean = queue.nextBean(DownloadType.wifi)) != null) {
            queue.updateBean(DownloadType.wifi, bean.getUniqueKey(), DownloadState.STATE_INIT, ChildState.CHILD_EMPTY.id);
            queue.enqueueNormal(bean, false);
            DownloadDao.saveDownload(context, bean, true);
            updateBean(bean);
        }
    }

    /** The downloads that waited for wifi when the app last stopped wait again. */
    private void restoreWifiBeans() {
        List<MulitDownloadBean> beans = DownloadDao.queryUnfinishedWifiDownloads(context);
        if (beans != null) {
            queue.enqueueWifiBeans(new ArrayList<MulitDownloadBean>(), beans);
            for (MulitDownloadBean bean : beans) {
                bean.setStateWithFlags(DownloadState.STATE_PAUSE, ChildState.CHILD_PAUSE_WAIT_WIFI.id);
            }
            if (ConnectChangeReceiver.getNetType() == ConnectivityManager.TYPE_WIFI) {
                startWifiBeans();
                startTasks();
            }
        }
    }

    /** Starts a task for each queued bean that may run now; each task runs beans until none is left. */
    private synchronized void startTasks() {
        Iterator<DownloadTask> iterator = tasks.values().iterator();
        while (iterator.hasNext()) {
            if (!iterator.next().isAlive()) {
                iterator.remove();
            }
        }
        int count = queue.getStartableCount();
        for (int i = 0; i < count; i++) {
            int taskId = ++nextTaskId;
            DownloadTask task = new DownloadTask(taskId, context);
            tasks.put(taskId, task);
            task.start();
        }
    }

    private int getTaskCount() {
        return PreferenceStore.getInt(context, "SETTING_PRE", PreferenceStore.Key.TASK_COUNT.key,
                PreferenceStore.Key.TASK_COUNT.defaultValue.intValue());
    }

    private boolean isWifiOnly() {
        return PreferenceStore.getInt(context, "SETTING_PRE", PreferenceStore.Key.WIFI_MODE.key,
                PreferenceStore.Key.WIFI_MODE.defaultValue.intValue()) == 2;
    }
}
