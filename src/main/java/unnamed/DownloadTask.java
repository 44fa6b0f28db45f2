package unnamed;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.os.Build;
import android.text.TextUtils;

import com.talsatra.download.ChildState;
import com.talsatra.download.DownloadState;
import com.talsatra.download.DownloadType;
import com.talsatra.download.MulitDownloadBean;
import com.talsatra.download.NetErrException;
import com.talsatra.download.NoSpaceException;
import com.talsatra.download.WriteFileException;
import com.talsatra.reciver.ConnectChangeReceiver;

import java.io.File;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Random;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;

class DownloadTask extends Thread implements ConnectChangeReceiver.NetListener {

    static class Buffer {
        public byte[] data = new byte[32768];// 32KB

        public int length = 0;

        private Buffer() {
        }
    }

    public static class TaskPool {
        private static WeakReference<TaskPool> instance;
        private LinkedList<Buffer> pool = new LinkedList<Buffer>();

        private TaskPool() {
        }

        public static synchronized TaskPool getInstance() {
            if (instance == null) {
                instance = new WeakReference<TaskPool>(new TaskPool());
            }
            TaskPool pool = instance.get();
            if (pool == null) {
                pool = new TaskPool();
                instance = new WeakReference<TaskPool>(pool);
            }
            return pool;
        }

        public void recycle(Buffer buffer) {
            synchronized (this) {
                if (pool.size() < 4) {
                    buffer.length = 0;
                    pool.add(buffer);
                }
            }
        }

        public Buffer obtain() {
            Buffer buffer;
            synchronized (this) {
                buffer = pool.poll();
            }
            if (buffer == null) {
                buffer = new Buffer();
            }
            return buffer;
        }
    }

    class StreamReader extends Thread {
        private InputStream stream;
        private ArrayList<Buffer> readyBuffers = new ArrayList<Buffer>(6);
        private ArrayList<Buffer> pendingBuffers = new ArrayList<Buffer>(6);
        private TaskPool pool;
        private volatile boolean running = true;

        public StreamReader(TaskPool pool) {
            this.pool = pool;
        }

        public void stop(int code) {
            running = false;
            synchronized (this) {
                clearBuffers();
                notifyAll();
            }
        }

        public void clearBuffers() {
            synchronized (this) {
                synchronized (this) {
                    stream = null;
                    synchronized (readyBuffers) {
                        readyBuffers.clear();
                        readyBuffers.notifyAll();
                    }
                }
            }
        }

        public void setStream(InputStream in) {
            synchronized (this) {
                stream = in;
                synchronized (readyBuffers) {
                    readyBuffers.clear();
                    readyBuffers.notifyAll();
                }
                if (stream != null) {
                    notifyAll();
                }
            }
        }

        public int[] writeTo(SeekableFile file) throws Exception {
            pendingBuffers.clear();
            synchronized (readyBuffers) {
                // take over everything read so far
                pendingBuffers.addAll(readyBuffers);
                readyBuffers.clear();
                readyBuffers.notifyAll();
            }
            int[] r = new int[]{1, 0};
            if (pendingBuffers.size() > 0) {
                for (int i = 0; i < pendingBuffers.size(); i++) {
                    if (pendingBuffers.get(i).length > 0) {
                        file.write(pendingBuffers.get(i).data, pendingBuffers.get(i).length);
                        r[1] += pendingBuffers.get(i).length;
                    } else if (pendingBuffers.get(i).length < 0) {// EOF or read error
                        r[0] = pendingBuffers.get(i).length;
                    }
                    pool.recycle(pendingBuffers.get(i));
                }
                pendingBuffers.clear();
            }
            synchronized (this) {
                if (r[0] == 1 && r[1] == 0 && stream == null) {// stream gone and nothing was read
                    synchronized (readyBuffers) {
                        if (readyBuffers.size() > 0) {
                            return r;
                        } else {
                            r[0] = -2;
                            return r;
                        }
                    }
                }
            }
            return r;
        }

        @Override
        public void run() {
            Buffer buffer;
            long tc = 0;
            TryRunAll:
            while (running) {
                synchronized (this) {
                    if (stream == null) {
                        try {
                            this.wait(500);
                        } catch (Exception e) {
                        }
                        if (stream == null) {
                            continue TryRunAll;
                        }
                    }
                }
                tc = System.nanoTime();
                while (true) {
                    long tr = 0;
                    tc = System.nanoTime();
                    buffer = pool.obtain();
                    try {
                        synchronized (this) {
                            // fill the buffer for at most 100 ms
                            while (tr < 100000000 && buffer.length < buffer.data.length) {
                                int len = stream.read(buffer.data, buffer.length, buffer.data.length - buffer.length);
                                if (len >= 0) {
                                    buffer.length += len;

                                    DownloadManager dms = DownloadManager.getService(taskId);
                                    if (dms != null && dms.pauseLock.paused) {
                                        synchronized (dms.pauseLock) {
                                            dms.pauseLock.wait();
                                        }
                                    }
                                    tr += (System.nanoTime() - tc);
                                    tc = System.nanoTime();
                                } else {// EOF detected
                                    if (buffer.length == 0) {
                                        buffer.length = len;
                                    }
                                    break;
                                }
                            }
                        }
                    } catch (NullPointerException e) {
                        DebugLog.log(e);
                        if (buffer.length == 0) {
                            pool.recycle(buffer);
                            break;
                        }
                    } catch (Exception e) {
                        DebugLog.log(e);
                        buffer.length = -2;
                    }

                    if (buffer.length == 0) {
                        pool.recycle(buffer);
                        continue;
                    }
                    synchronized (readyBuffers) {
                        if (readyBuffers.isEmpty() || !(buffer.length > 0 && readyBuffers.get(readyBuffers.size() - 1).length > 0 && (readyBuffers.get(readyBuffers.size() - 1).length + buffer.length) <= readyBuffers.get(readyBuffers.size() - 1).data.length)) {
                            if (readyBuffers.isEmpty() || !(buffer.length > 0 && readyBuffers.get(readyBuffers.size() - 1).length > 0 && readyBuffers.get(readyBuffers.size() - 1).length < readyBuffers.get(readyBuffers.size() - 1).data.length)) {
                                readyBuffers.add(buffer);
                            } else {
                                // top up the last buffer, keep the rest in this one
                                int t1 = readyBuffers.get(readyBuffers.size() - 1).data.length - readyBuffers.get(readyBuffers.size() - 1).length;
                                System.arraycopy(buffer.data, 0, readyBuffers.get(readyBuffers.size() - 1).data, readyBuffers.get(readyBuffers.size() - 1).length, t1);
                                readyBuffers.get(readyBuffers.size() - 1).length += t1;
                                buffer.length -= t1;
                                System.arraycopy(buffer.data, t1, buffer.data, 0, buffer.length);
                                readyBuffers.add(buffer);
                            }
                        } else {
                            // fits completely into the last buffer
                            System.arraycopy(buffer.data, 0, readyBuffers.get(readyBuffers.size() - 1).data, readyBuffers.get(readyBuffers.size() - 1).length, (int) buffer.length);
                            readyBuffers.get(readyBuffers.size() - 1).length += buffer.length;
                            pool.recycle(buffer);
                            buffer = null;
                        }
                        if (readyBuffers.size() >= 6) {
                            try {
                                readyBuffers.wait(200);
                            } catch (InterruptedException e) {
                            }
                        }
                    }
                    if (buffer != null && buffer.length < 0) {
                        synchronized (this) {
                            stream = null;
                        }
                        break;
                    }
                }
            }
        }
    }

    private final int taskId;
    private final SpeedMeter speedMeter = new SpeedMeter();

    private volatile int netState = Integer.MIN_VALUE;
    private final int retryLimit = 9;
    private StreamReader reader;
    private DownloadManager manager;
    private Context context;

    public DownloadTask(int taskId, Context context) {
        this.taskId = taskId;
        this.context = context;
    }

    @Override
    public synchronized void start() {
        manager = DownloadManager.getService(taskId);
        if (manager != null) {
            reader = new StreamReader(manager.taskPool);
            reader.start();
            super.start();
        }
    }

    @SuppressLint("NewApi")
    @Override
    public void run() {
        netState = ConnectChangeReceiver.getNetType();
        ConnectChangeReceiver.addListener(this);
        while (true) {
            manager = DownloadManager.getService(taskId);
            if (manager == null) {
                ConnectChangeReceiver.removeListener(this);
                reader.stop(1);
                return;
            }
            MulitDownloadBean bean = manager.getQueue().nextBean(DownloadType.nomal);
            if (bean != null) {
                manager.markActive(bean);
                manager.updateBean(bean);
            } else {
                break;
            }
            MulitDownloadBean cBean = DownloadDao.findDownload(context, bean.getFileUid(), bean.getFileType());
            if (cBean != null && TextUtils.equals(cBean.getPath(), bean.getPath())) {
                bean.setContentLength(cBean.getContentLength());
                bean.setCurrentLength(cBean.getCurrentLength());
                bean.setFilename(cBean.getFilename());
            }
            if (bean.getCurrentLength() > 0) {
                // resume only if the temp file still holds the downloaded part
                File tmp = new File(bean.getPath(), bean.getUniqueKey() + ".tmp");
                if (!tmp.exists() || tmp.length() < bean.getCurrentLength()) {
                    tmp.delete();
                    bean.setCurrentLength(0);
                }
            }
            manager = null;

            long all = System.nanoTime();
            long first = 0;
            long init = bean.getCurrentLength();
            TryRetry:
            for (int s = 0; s <= retryLimit; s++) {
                speedMeter.reset();
                if (bean.getState() == DownloadState.STATE_INIT
                        || bean.getState() == DownloadState.STATE_PAUSE) {
                    break TryRetry;
                }
                HttpEntity entity = null;
                SeekableFile out = null;
                try {
                    int netType = ConnectChangeReceiver.getNetType();
                    if ((netState == 1 && netType == 0) || netType == -1) {
                        s = retryLimit;
                        throw new NetErrException("netType" + netType);
                    }
                    if (s != 0) {
                        try {
                            sleep(2000);
                        } catch (Exception e) {
                        }
                    }
                    try {
                        // up to three requests until a usable content length is returned
                        for (int attempt = 0; attempt < 3; attempt++) {
                            int netType1 = ConnectChangeReceiver.getNetType();
                            int netPolicy = PreferenceStore.getInt(context, "SETTING_PRE", PreferenceStore.Key.WIFI_MODE.key, PreferenceStore.Key.WIFI_MODE.defaultValue.intValue());
                            if ((netState == 1 && netType1 == 0) || (ConnectChangeReceiver.getNetType() == 0 && netPolicy == 2)) {
                                s = retryLimit;
                                throw new NetErrException("netType" + netType1);
                            }
                            if (bean.getContentLength() != 0 && bean.getCurrentLength() == bean.getContentLength()) {
                                bean.setCurrentLength(bean.getContentLength() - 1);
                            }
                            HttpClient client = HttpClientFactory.createClient(context);
                            HttpGet get = new HttpGet(bean.getDownloadUrl());
                            get.setHeader("Accept-Encoding", "");
                            get.setHeader(
                                    "User-Agent",
                                    "Mozilla/5.0 (Linux; Android 6.0; Nexus 5 Build/MRA58N) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/56.0.2924.87 Mobile Safari/537.36");
                            get.setHeader("Range", "bytes=" + bean.getCurrentLength() + "-");
                            long t = System.nanoTime();
                            HttpResponse response = client.execute(get);
                            long cost = (System.nanoTime() - t) / 1000000;
                            int statusCode = response.getStatusLine().getStatusCode();
                            if (statusCode >= 303) {
                                throw new NetErrException("statusCode" + response.getStatusLine().getStatusCode());
                            }
                            if (bean.getCurrentLength() > 0 && statusCode == 200) {
                                // server ignored the range, start over
                                bean.setCurrentLength(0);
                            }
                            entity = response.getEntity();
                            if (bean.getCurrentLength() > 0) {
                                if (entity.getContentLength() == -1) {
                                    continue;
                                }
                            } else {
                                bean.setContentLength(entity.getContentLength());
                                if (bean.getContentLength() <= 0) {
                                    continue;
                                }
                            }
                            break;
                        }
                        reader.setStream(entity.getContent());
                    } catch (NetErrException e) {
                        throw e;
                    } catch (Exception e) {
                        DebugLog.log(e);
                        throw new NetErrException(e.toString());
                    }
                    if (bean.getState() == DownloadState.STATE_INIT || bean.getState() == DownloadState.STATE_PAUSE) {
                        break TryRetry;
                    }
                    if (s == 0) {
                        manager = DownloadManager.getService(taskId);
                        if (manager == null) {
                            reader.stop(2);
                            ConnectChangeReceiver.removeListener(this);
                            return;
                        }
                        manager.getQueue().updateBean(DownloadType.nomal, bean.getUniqueKey(),
                                DownloadState.STATE_DOWNING, ChildState.CHILD_EMPTY.id);
                        manager.updateBean(bean);
                        manager = null;
                    }
                    File dir = new File(bean.getPath());
                    if (!dir.exists()) {
                        dir.mkdirs();
                    }
                    File tmp = new File(dir, bean.getUniqueKey() + ".tmp");
                    if (!tmp.exists()) {
                        tmp.createNewFile();
                    }

                    out = new SeekableFile(tmp, "rwd");
                    out.seek(bean.getCurrentLength());
                    long t = System.nanoTime();
                    long acctime = 0;
                    while (bean.getCurrentLength() < bean.getContentLength()
                            && bean.getState() == DownloadState.STATE_DOWNING) {
                        int netType2 = ConnectChangeReceiver.getNetType();
                        int netPolicy2 = PreferenceStore.getInt(context, "SETTING_PRE", PreferenceStore.Key.WIFI_MODE.key, PreferenceStore.Key.WIFI_MODE.defaultValue.intValue());
                        if ((netState == 1 && netType2 == 0) || (ConnectChangeReceiver.getNetType() == 0 && netPolicy2 == 2)) {
                            s = retryLimit;
                            throw new NetErrException("netType" + netType2);
                        }
                        int wr[] = null;
                        try {
                            wr = reader.writeTo(out);
                        } catch (Exception e2) {
                            DebugLog.log(e2);
                            if (e2.getMessage() != null && e2.getMessage().contains("No space")) {
                                throw new NoSpaceException(e2.toString());
                            }
                            throw new WriteFileException(e2.toString());
                        }
                        if (first == 0 && wr[0] > 0) {
                            first = (System.nanoTime() - t) / 1000000;
                        }
                        if (wr[0] > 0 && wr[1] <= 100) {
                            sleep(80);
                        }
                        bean.setCurrentLength(bean.getCurrentLength() + wr[1]);

                        long now = System.nanoTime();
                        long tl = now - t;
                        bean.setSpeed(speedMeter.addSample(tl, wr[1]));
                        acctime += tl;
                        // persist progress about every 0.9 s
                        if (acctime > 899999999) {
                            acctime = 0;
                            DownloadDao.saveDownload(context, bean, true);
                            manager = DownloadManager.getService(taskId);
                            if (manager == null) {
                                reader.stop(3);
                                ConnectChangeReceiver.removeListener(this);
                                return;
                            }
                            if (manager.pauseLock.paused) {
                                synchronized (manager.pauseLock) {
                                    manager.pauseLock.wait();
                                }
                            }
                            manager.updateBean(bean);
                            manager = null;
                        }

                        if (wr[0] == -1) {// EOF
                            break;
                        } else if (wr[0] == -2) {
                            throw new NetErrException("input io err");
                        }
                        t = now;
                    }
                    reader.clearBuffers();

                    if (bean.getCurrentLength() == bean.getContentLength()
                            && bean.getState() != DownloadState.STATE_PAUSE
                            && bean.getState() != DownloadState.STATE_INIT
                            && DownloadManager.getService(taskId) != null) {
                        bean.setCreateTime(System.currentTimeMillis());
                        String filename = bean.getFilename().replaceAll("[\\?\\\\/:|<>\\*]", " ")
                                .replaceAll("\\s+", " ");
                        File saveFile = new File(bean.getPath(), filename);
                        String newname = filename;
                        Random r = new Random();
                        int i = r.nextInt();
                        // pick a free name by inserting a random number
                        while (saveFile.exists()) {
                            newname = filename.replaceFirst("\\.", "(" + i + ").");
                            if (newname.equals(filename)) {
                                newname = filename + "(" + i + ")";
                            }
                            saveFile = new File(bean.getPath(), newname);
                            i = r.nextInt();
                        }
                        tmp.renameTo(saveFile);
                        AppUtils.scanMediaFile(context, saveFile.getAbsolutePath());
                        if (bean.getFileType() == 111
                                && TextUtils.isEmpty(bean.getStr1())) {
                            try {
                                PackageManager pm = context.getPackageManager();
                                PackageInfo pi = pm.getPackageArchiveInfo(saveFile.getAbsolutePath(),
                                        PackageManager.GET_ACTIVITIES);
                                bean.setStr1(pi.packageName);
                                bean.setInt1(pi.versionCode);
                                bean.setStr3(pi.versionName);
                            } catch (Exception e) {
                            }

                        }
                        if (tmp.getAbsolutePath().contains(AppPaths.sharedDir)) {
                            try {
                                if (Build.VERSION.SDK_INT >= 9) {
                                    saveFile.getParentFile().setReadable(true, false);
                                    saveFile.getParentFile().setExecutable(true, false);
                                    saveFile.setExecutable(true, false);
                                    saveFile.setReadable(true, false);
                                    saveFile.setWritable(true);
                                } else {
                                    AppUtils.execShell("chmod 705 " + saveFile.getParentFile().getAbsolutePath());
                                    AppUtils.execShell("chmod 755 " + saveFile.getAbsolutePath());
                                }
                            } catch (Throwable e) {
                                AppUtils.execShell("chmod 705 " + saveFile.getParentFile().getAbsolutePath());
                                AppUtils.execShell("chmod 755 " + saveFile.getAbsolutePath());
                            }
                        }
                        bean.setFilename(newname);
                        bean.setState(DownloadState.STATE_FINISH);
                        DownloadDao.saveDownload(context, bean, true);
                        manager = DownloadManager.getService(taskId);
                        if (manager == null) {
                            reader.stop(4);
                            ConnectChangeReceiver.removeListener(this);
                            return;
                        }
                        manager.getQueue().updateBean(DownloadType.nomal, bean.getUniqueKey(),
                                DownloadState.STATE_FINISH, ChildState.CHILD_EMPTY.id);
                        manager.updateBean(bean);
                        manager = null;

                        if (bean.getFileType() == 111) {
                            // remove older finished downloads of the same package
                            List<MulitDownloadBean> othos = DownloadDao.queryFinishedByStr(context,
                                    bean.getStr1());
                            if (othos != null) {
                                for (MulitDownloadBean mulitDownloadBean : othos) {
                                    if (!TextUtils.equals(mulitDownloadBean.getUniqueKey(),
                                            bean.getUniqueKey())
                                            && !(TextUtils.equals(mulitDownloadBean.getPath(),
                                            bean.getPath())
                                            && TextUtils.equals(mulitDownloadBean.getFilename(),
                                            bean.getFilename()))
                                            && mulitDownloadBean.getInt1() <= bean.getInt1()) {
                                        try {
                                            File file = new File(mulitDownloadBean.getPath(),
                                                    mulitDownloadBean.getFilename());
                                            if (file.exists()) {
                                                file.delete();
                                            }
                                        } catch (Exception e) {
                                        }

                                    }
                                }
                            }

                        }
                        break TryRetry;
                    }
                    if (bean.getState() != DownloadState.STATE_PAUSE
                            && bean.getState() != DownloadState.STATE_INIT
                            && DownloadManager.getService(taskId) != null) {
                        throw new RuntimeException(
                                "下载到" + bean.getCurrentLength() + "/" + bean.getContentLength() + "中断");
                    }
                    if (bean.getState() != DownloadState.STATE_PAUSE
                            && bean.getState() != DownloadState.STATE_INIT) {
                        DebugLog.logWithTag("app.MulitDownloadService", "不可能的逻辑,出现该状况重试下载");
                        continue TryRetry;
                    }
                    break TryRetry;
                } catch (Exception e) {
                    DebugLog.log(e);
                    reader.clearBuffers();
                    int id = DownloadState.STATE_FAILED.id;
                    if (e instanceof NoSpaceException) {
                        id = ChildState.CHILD_FAILED_NO_SPACE.id | id;
                    } else if (e instanceof NetErrException) {
                        if (s < retryLimit) {
                            continue TryRetry;
                        }
                        id = ChildState.CHILD_FAILED_NET_ERR.id | id;
                    } else if (e instanceof WriteFileException) {
                        id = ChildState.CHILD_FAILED_NO_SPACE.id | id;
                    } else if (s < retryLimit) {
                        continue TryRetry;
                    }
                    if (bean.getState() != DownloadState.STATE_INIT
                            && bean.getState() != DownloadState.STATE_PAUSE) {
                        bean.setDownloadState(id);
                        manager = DownloadManager.getService(taskId);
                        if (manager == null) {
                            reader.stop(5);
                            ConnectChangeReceiver.removeListener(this);
                            return;
                        }
                        manager.getQueue().updateBean(DownloadType.nomal, bean.getUniqueKey(), bean.getState(), bean.getChildState());
                        DownloadDao.saveDownload(context, bean, true);
                        manager.updateBean(bean);
                        manager = null;
                    }
                    break TryRetry;
                } finally {
                    try {
                        if (out != null) {
                            out.close();
                        }
                        if (entity != null) {
                            // release the connection off this thread
                            final HttpEntity entity2 = entity;
                            new Thread(new Runnable() {

                                @Override
                                public void run() {
                                    try {
                                        entity2.consumeContent();
                                    } catch (Exception e) {
                                        DebugLog.log(e);
                                    }

                                }
                            }).start();
                        }
                    } catch (Exception e) {
                        DebugLog.log(e);
                    }
                }
            }
            long downseconds = (System.nanoTime() - all) / 1000000000;
            long downbytes = (bean.getCurrentLength() - init);
        }
        ConnectChangeReceiver.removeListener(this);
        if ((manager = DownloadManager.getService(taskId)) == null) {
            reader.stop(6);
            return;
        }
        if (manager.getQueue().getWifiCount() == 0 && manager.getQueue().getWifiActiveCount() > 0 &&
                ConnectChangeReceiver.getNetType() == ConnectivityManager.TYPE_WIFI) {
            manager.resetQueue(null);
        }
        reader.stop(7);
    }

    @Override
    public void onNetChanged(int netType, String typeName, String subName) {
        if (netType == ConnectivityManager.TYPE_WIFI && netState != Integer.MIN_VALUE) {
            netState = ConnectivityManager.TYPE_WIFI;
        }
    }
}
