/*
 * Downloads queued items one at a time on this thread, resuming partial files with HTTP Range
 * requests and writing into a ".tmp" file that is renamed when the full length has arrived. A
 * second thread, StreamReader, reads the response stream into pooled 32 KB buffers and queues them
 * in readyBuffers; this thread drains that queue through writeTo into a SeekableFile. The two
 * threads share the stream field and the buffer list under the reader's monitor and the list's own
 * monitor. Progress is saved about every 0.9 s and reported to the DownloadManager looked up by
 * taskId, and a null lookup makes the task stop both threads and return. start() must run first,
 * since it creates the reader that run() uses.
 */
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
import java.net.HttpURLConnection;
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

    /**
     * Fixed 32 KB chunk handed from the reader thread to the writer; length counts the filled
     * bytes, or holds a negative marker (-1 end of stream, -2 read error) set by StreamReader.run.
     */
    static class Buffer {
        public byte[] data = new byte[32768];// 32KB

        public int length = 0;

        /**
         * In the shown code buffers are created only by TaskPool.obtain.
         */
        private Buffer() {
        }
    }

    /**
     * Shared buffer recycler kept behind a WeakReference, so it can be garbage-collected when
     * nothing holds it; getInstance then builds a new one.
     */
    public static class TaskPool {
        private static WeakReference<TaskPool> instance;
        private LinkedList<Buffer> pool = new LinkedList<Buffer>();

        private TaskPool() {
        }

        /**
         * Synchronized so two callers cannot each create a pool; covers both the never-created
         * case and the collected case.
         */
        public static synchronized TaskPool getInstance() {
            if (instance == null) {
                instance = new WeakReference<TaskPool>(new TaskPool());
            }
            // The pool made above has no strong reference until here, so it may already be
            // collected; the null check covers that too.
            TaskPool pool = instance.get();
            if (pool == null) {
                pool = new TaskPool();
                instance = new WeakReference<TaskPool>(pool);
            }
            return pool;
        }

        /**
         * Keeps at most four idle buffers and drops the rest for garbage collection; length is
         * reset so a reused buffer starts empty.
         */
        public void recycle(Buffer buffer) {
            synchronized (this) {
                if (pool.size() < 4) {
                    buffer.length = 0;
                    pool.add(buffer);
                }
            }
        }

        /**
         * Only the poll happens under the lock; when the pool is empty a fresh empty buffer is
         * allocated outside it.
         */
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

    /**
     * Producer thread: reads the current stream into buffers and appends them to readyBuffers,
     * which writeTo consumes. When both monitors are taken, this object's is taken before
     * readyBuffers'.
     */
    class StreamReader extends Thread {
        private InputStream stream;
        /**
         * Guarded by its own monitor, which also serves as the wait/notify point that slows the
         * producer once six buffers are queued.
         */
        private ArrayList<Buffer> readyBuffers = new ArrayList<Buffer>(6);
        /**
         * Touched only inside writeTo, on the consuming thread.
         */
        private ArrayList<Buffer> pendingBuffers = new ArrayList<Buffer>(6);
        private TaskPool pool;
        /**
         * Volatile so that stop, called from the download thread, ends the outer loop of run.
         */
        private volatile boolean running = true;

        public StreamReader(TaskPool pool) {
            this.pool = pool;
        }

        /**
         * Clears the flag, drops the stream and queued data, and wakes run if it is in its timed
         * wait for a stream.
         */
        public void stop(int code) {
            running = false;
            synchronized (this) {
                clearBuffers();
                notifyAll();
            }
        }

        /**
         * Detaching the stream makes the producer stop reading it; discarding queued buffers and
         * notifying also releases a producer held at the six-buffer limit.
         */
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

        /**
         * Queued data from an earlier stream is discarded before the new one is used, so bytes
         * from two responses never mix in the file. The notify wakes run from its wait only when
         * there is something to read.
         */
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

        /**
         * Returns {status, bytes}: status 1 means more may follow, -1 end of stream, -2 read error
         * or stream gone. Example: queued lengths 32768, 1200 and -1 write 33968 bytes and return
         * {-1, 33968}.
         */
        public int[] writeTo(SeekableFile file) throws Exception {
            pendingBuffers.clear();
            synchronized (readyBuffers) {
                // take over everything read so far
                pendingBuffers.addAll(readyBuffers);
                readyBuffers.clear();
                // Wakes a producer waiting at the six-buffer limit.
                readyBuffers.notifyAll();
            }
            int[] result = new int[]{1, 0};
            if (pendingBuffers.size() > 0) {
                for (int i = 0; i < pendingBuffers.size(); i++) {
                    if (pendingBuffers.get(i).length > 0) {
                        file.write(pendingBuffers.get(i).data, pendingBuffers.get(i).length);
                        result[1] += pendingBuffers.get(i).length;
                    } else if (pendingBuffers.get(i).length < 0) {// EOF or read error
                        result[0] = pendingBuffers.get(i).length;
                    }
                    // Every taken buffer goes back to the pool, marker buffers included.
                    pool.recycle(pendingBuffers.get(i));
                }
                pendingBuffers.clear();
            }
            synchronized (this) {
                // With no bytes written and no stream, data queued in the meantime still counts as
                // status 1; otherwise -2 is returned, so the caller raises an input error instead
                // of polling an empty queue forever.
                if (result[0] == 1 && result[1] == 0 && stream == null) {// stream gone and nothing was read
                    synchronized (readyBuffers) {
                        if (readyBuffers.size() > 0) {
                            return result;
                        } else {
                            result[0] = -2;
                            return result;
                        }
                    }
                }
            }
            return result;
        }

        /**
         * Outer loop waits for a stream; the inner loop fills buffers until a marker buffer is
         * queued or the stream disappears.
         */
        @Override
        public void run() {
            Buffer buffer;
            long lastNanos = 0;
            TryRunAll:
            while (running) {
                synchronized (this) {
                    if (stream == null) {
                        try {
                            // Timed wait, so running is checked again at least twice a second even
                            // without a notify.
                            this.wait(500);
                        } catch (Exception e) {
                        }
                        if (stream == null) {
                            continue TryRunAll;
                        }
                    }
                }
                lastNanos = System.nanoTime();
                while (true) {
                    long readNanos = 0;
                    lastNanos = System.nanoTime();
                    buffer = pool.obtain();
                    try {
                        // Holding this monitor while filling means setStream, clearBuffers and
                        // stop wait until the current fill ends.
                        synchronized (this) {
                            // fill the buffer for at most 100 ms
                            while (readNanos < 100000000 && buffer.length < buffer.data.length) {
                                // A NullPointerException here means clearBuffers detached the
                                // stream between two fills; it is handled below.
                                int len = stream.read(buffer.data, buffer.length, buffer.data.length - buffer.length);
                                if (len >= 0) {
                                    buffer.length += len;

                                    // Pausing blocks inside the read loop until the service's
                                    // pauseLock is notified; this thread still holds its own
                                    // monitor meanwhile.
                                    DownloadManager service = DownloadManager.getService(taskId);
                                    if (service != null && service.pauseLock.paused) {
                                        synchronized (service.pauseLock) {
                                            service.pauseLock.wait();
                                        }
                                    }
                                    // readNanos adds up time spent in reads, so on a slow link a
                                    // partly filled buffer is still handed over once about 100 ms
                                    // (100000000 ns) of reading has passed.
                                    readNanos += (System.nanoTime() - lastNanos);
                                    lastNanos = System.nanoTime();
                                } else {// EOF detected
                                    // A buffer that already holds data keeps it and skips the
                                    // marker; the next fill reads -1 again into an empty buffer,
                                    // which then carries the marker.
                                    if (buffer.length == 0) {
                                        buffer.length = len;
                                    }
                                    break;
                                }
                            }
                        }
                    } catch (NullPointerException e) {
                        // Stream detached: an empty buffer is dropped and the outer loop waits for
                        // the next stream; partial data falls through and is queued.
                        DebugLog.log(e);
                        if (buffer.length == 0) {
                            pool.recycle(buffer);
                            break;
                        }
                    } catch (Exception e) {
                        DebugLog.log(e);
                        // Other read failures turn the buffer into a -2 marker, which writeTo
                        // reports as a read error.
                        buffer.length = -2;
                    }

                    // A fill that produced no bytes queues nothing.
                    if (buffer.length == 0) {
                        pool.recycle(buffer);
                        continue;
                    }
                    synchronized (readyBuffers) {
                        // Keeps queued buffers full. Example: the last buffer holds 30000 and a
                        // new one 2000, so the 2000 bytes are merged into it. With a new 5000,
                        // 2768 bytes top the last one up to 32768, and the remaining 2232 are
                        // shifted to the front of the new buffer, which is appended.
                        if (readyBuffers.isEmpty() || !(buffer.length > 0 && readyBuffers.get(readyBuffers.size() - 1).length > 0 && (readyBuffers.get(readyBuffers.size() - 1).length + buffer.length) <= readyBuffers.get(readyBuffers.size() - 1).data.length)) {
                            // Marker buffers, an empty list, and a last buffer that is full or a
                            // marker all lead to a plain append.
                            if (readyBuffers.isEmpty() || !(buffer.length > 0 && readyBuffers.get(readyBuffers.size() - 1).length > 0 && readyBuffers.get(readyBuffers.size() - 1).length < readyBuffers.get(readyBuffers.size() - 1).data.length)) {
                                readyBuffers.add(buffer);
                            } else {
                                // top up the last buffer, keep the rest in this one
                                int space = readyBuffers.get(readyBuffers.size() - 1).data.length - readyBuffers.get(readyBuffers.size() - 1).length;
                                System.arraycopy(buffer.data, 0, readyBuffers.get(readyBuffers.size() - 1).data, readyBuffers.get(readyBuffers.size() - 1).length, space);
                                readyBuffers.get(readyBuffers.size() - 1).length += space;
                                buffer.length -= space;
                                System.arraycopy(buffer.data, space, buffer.data, 0, buffer.length);
                                readyBuffers.add(buffer);
                            }
                        } else {
                            // fits completely into the last buffer
                            System.arraycopy(buffer.data, 0, readyBuffers.get(readyBuffers.size() - 1).data, readyBuffers.get(readyBuffers.size() - 1).length, buffer.length);
                            readyBuffers.get(readyBuffers.size() - 1).length += buffer.length;
                            pool.recycle(buffer);
                            buffer = null;
                        }
                        // Back-pressure: with six or more queued (about 192 KB) the producer waits
                        // up to 200 ms or until writeTo or a clear notifies, then reads on, so the
                        // limit slows the queue but does not cap it.
                        if (readyBuffers.size() >= 6) {
                            try {
                                readyBuffers.wait(200);
                            } catch (InterruptedException e) {
                            }
                        }
                    }
                    // After a marker is queued the stream is dropped, and the thread returns to
                    // waiting for setStream.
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

    /**
     * Key for DownloadManager.getService; each null result along the way ends run after stopping
     * the reader.
     */
    private final int taskId;
    private final SpeedMeter speedMeter = new SpeedMeter();

    /**
     * Network type seen when run began, and Integer.MIN_VALUE before that; onNetChanged can only
     * raise it to wifi, which lets the checks below notice a later switch to mobile.
     */
    private volatile int netState = Integer.MIN_VALUE;
    /**
     * Attempts use retry values 0 through 9, so each item gets at most ten.
     */
    private final int retryLimit = 9;
    private StreamReader reader;
    /**
     * Looked up again before each use and set back to null after it.
     */
    private DownloadManager manager;
    private Context context;

    public DownloadTask(int taskId, Context context) {
        this.taskId = taskId;
        this.context = context;
    }

    /**
     * The reader is created and both threads are started only when the service exists; otherwise
     * neither thread runs.
     */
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
        // The current type is recorded before registering, so onNetChanged is acting on an
        // initialized netState.
        netState = ConnectChangeReceiver.getNetType();
        ConnectChangeReceiver.addListener(this);
        // Takes the next normal-type item from the queue until the queue returns null.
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
            // Saved progress is taken over only when the stored record points to the same
            // directory.
            MulitDownloadBean savedBean = DownloadDao.findDownload(context, bean.getFileUid(), bean.getFileType());
            if (savedBean != null && TextUtils.equals(savedBean.getPath(), bean.getPath())) {
                bean.setContentLength(savedBean.getContentLength());
                bean.setCurrentLength(savedBean.getCurrentLength());
                bean.setFilename(savedBean.getFilename());
            }
            // Example: currentLength 500000 but the temp file holds only 300000 bytes, so the file
            // is deleted and the download restarts from 0.
            if (bean.getCurrentLength() > 0) {
                // resume only if the temp file still holds the downloaded part
                File tmp = new File(bean.getPath(), bean.getUniqueKey() + ".tmp");
                if (!tmp.exists() || tmp.length() < bean.getCurrentLength()) {
                    tmp.delete();
                    bean.setCurrentLength(0);
                }
            }
            manager = null;

            long startNanos = System.nanoTime();
            long firstDataMillis = 0;
            long startLength = bean.getCurrentLength();
            TryRetry:
            for (int retry = 0; retry <= retryLimit; retry++) {
                speedMeter.reset();
                // INIT or PAUSE means the item was stopped from outside, so the loop leaves
                // without changing its state.
                if (bean.getState() == DownloadState.STATE_INIT
                        || bean.getState() == DownloadState.STATE_PAUSE) {
                    break TryRetry;
                }
                HttpEntity entity = null;
                SeekableFile out = null;
                try {
                    int netType = ConnectChangeReceiver.getNetType();
                    // Started on wifi and now on mobile, or no network (-1): setting retry to
                    // retryLimit makes the catch treat the NetErrException as final.
                    if ((netState == ConnectivityManager.TYPE_WIFI && netType == ConnectivityManager.TYPE_MOBILE) || netType == -1) {
                        retry = retryLimit;
                        throw new NetErrException("netType" + netType);
                    }
                    // Waits 2 s before each attempt after the first.
                    if (retry != 0) {
                        try {
                            sleep(2000);
                        } catch (Exception e) {
                        }
                    }
                    try {
                        // up to three requests until a usable content length is returned
                        for (int attempt = 0; attempt < 3; attempt++) {
                            int currentNetType = ConnectChangeReceiver.getNetType();
                            int wifiMode = PreferenceStore.getInt(context, "SETTING_PRE", PreferenceStore.Key.WIFI_MODE.key, PreferenceStore.Key.WIFI_MODE.defaultValue.intValue());
                            // A wifiMode preference of 2 while on mobile ends the download the
                            // same way.
                            if ((netState == ConnectivityManager.TYPE_WIFI && currentNetType == ConnectivityManager.TYPE_MOBILE) || (ConnectChangeReceiver.getNetType() == ConnectivityManager.TYPE_MOBILE && wifiMode == 2)) {
                                retry = retryLimit;
                                throw new NetErrException("netType" + currentNetType);
                            }
                            // Fully downloaded but not finished: backing up one byte keeps the
                            // range inside the file. Example: length 1000 and current 1000 request
                            // bytes=999-, and the last byte is fetched again.
                            if (bean.getContentLength() != 0 && bean.getCurrentLength() == bean.getContentLength()) {
                                bean.setCurrentLength(bean.getContentLength() - 1);
                            }
                            HttpClient client = HttpClientFactory.createClient(context);
                            HttpGet get = new HttpGet(bean.getDownloadUrl());
                            // Asks for an uncompressed body, so Range offsets and the content
                            // length refer to the file bytes.
                            get.setHeader("Accept-Encoding", "");
                            get.setHeader(
                                    "User-Agent",
                                    "Mozilla/5.0 (Linux; Android 6.0; Nexus 5 Build/MRA58N) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/56.0.2924.87 Mobile Safari/537.36");
                            get.setHeader("Range", "bytes=" + bean.getCurrentLength() + "-");
                            long t = System.nanoTime();
                            HttpResponse response = client.execute(get);
                            long cost = (System.nanoTime() - t) / 1000000;
                            int statusCode = response.getStatusLine().getStatusCode();
                            // Any status of 303 or above counts as a network error and is retried.
                            if (statusCode >= 303) {
                                throw new NetErrException("statusCode" + response.getStatusLine().getStatusCode());
                            }
                            // A 200 answer to a ranged request carries the whole body, so the
                            // count restarts at 0; the file is then written from offset 0.
                            if (bean.getCurrentLength() > 0 && statusCode == HttpURLConnection.HTTP_OK) {
                                // server ignored the range, start over
                                bean.setCurrentLength(0);
                            }
                            entity = response.getEntity();
                            // On resume the stored total is kept and only an unknown length (-1)
                            // triggers another request; a fresh download takes the entity's length
                            // as the total and asks again when it is 0 or unknown. After three
                            // attempts the loop ends and the last entity is used.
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
                        // Giving the stream to the reader thread starts the data flow.
                        reader.setStream(entity.getContent());
                    } catch (NetErrException e) {
                        throw e;
                    } catch (Exception e) {
                        DebugLog.log(e);
                        throw new NetErrException(e.toString());
                    }
                    // The state may have changed while the request was in flight.
                    if (bean.getState() == DownloadState.STATE_INIT || bean.getState() == DownloadState.STATE_PAUSE) {
                        break TryRetry;
                    }
                    // Only the first attempt marks the item as downloading in the queue and the
                    // service.
                    if (retry == 0) {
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

                    // Positioned at the resume offset, so new bytes follow the ones already
                    // stored.
                    out = new SeekableFile(tmp, "rwd");
                    out.seek(bean.getCurrentLength());
                    long t = System.nanoTime();
                    long elapsedSinceSave = 0;
                    // Drains the reader until the total is reached or the state leaves DOWNING.
                    while (bean.getCurrentLength() < bean.getContentLength()
                            && bean.getState() == DownloadState.STATE_DOWNING) {
                        int currentNetType = ConnectChangeReceiver.getNetType();
                        int wifiMode = PreferenceStore.getInt(context, "SETTING_PRE", PreferenceStore.Key.WIFI_MODE.key, PreferenceStore.Key.WIFI_MODE.defaultValue.intValue());
                        if ((netState == ConnectivityManager.TYPE_WIFI && currentNetType == ConnectivityManager.TYPE_MOBILE) || (ConnectChangeReceiver.getNetType() == ConnectivityManager.TYPE_MOBILE && wifiMode == 2)) {
                            retry = retryLimit;
                            throw new NetErrException("netType" + currentNetType);
                        }
                        int[] writeResult = null;
                        try {
                            writeResult = reader.writeTo(out);
                        } catch (Exception e) {
                            DebugLog.log(e);
                            // A write error whose message contains "No space" is classed as
                            // NoSpaceException, and any other as WriteFileException.
                            if (e.getMessage() != null && e.getMessage().contains("No space")) {
                                throw new NoSpaceException(e.toString());
                            }
                            throw new WriteFileException(e.toString());
                        }
                        if (firstDataMillis == 0 && writeResult[0] > 0) {
                            firstDataMillis = (System.nanoTime() - t) / 1000000;
                        }
                        // Little or no new data: sleeping 80 ms keeps this loop from spinning
                        // while the reader fills buffers.
                        if (writeResult[0] > 0 && writeResult[1] <= 100) {
                            sleep(80);
                        }
                        bean.setCurrentLength(bean.getCurrentLength() + writeResult[1]);

                        long now = System.nanoTime();
                        long elapsed = now - t;
                        // The speed comes from the nanoseconds of this round and the bytes it
                        // wrote.
                        bean.setSpeed(speedMeter.addSample(elapsed, writeResult[1]));
                        elapsedSinceSave += elapsed;
                        // persist progress about every 0.9 s
                        if (elapsedSinceSave > 899999999) {
                            elapsedSinceSave = 0;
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

                        // End of stream leaves the loop even before the total is reached; the
                        // length check below decides the outcome. A -2 becomes a network error, so
                        // it is retried.
                        if (writeResult[0] == -1) {// EOF
                            break;
                        } else if (writeResult[0] == -2) {
                            throw new NetErrException("input io err");
                        }
                        t = now;
                    }
                    // Leftover buffers are dropped before any further request.
                    reader.clearBuffers();

                    if (bean.getCurrentLength() == bean.getContentLength()
                            && bean.getState() != DownloadState.STATE_PAUSE
                            && bean.getState() != DownloadState.STATE_INIT
                            && DownloadManager.getService(taskId) != null) {
                        bean.setCreateTime(System.currentTimeMillis());
                        // Each of ? \ / : | < > * becomes a space and runs of whitespace collapse
                        // to one. Example: "a:b?.apk" becomes "a b .apk".
                        String filename = bean.getFilename().replaceAll("[\\?\\\\/:|<>\\*]", " ")
                                .replaceAll("\\s+", " ");
                        File saveFile = new File(bean.getPath(), filename);
                        String newname = filename;
                        Random random = new Random();
                        int suffix = random.nextInt();
                        // pick a free name by inserting a random number
                        while (saveFile.exists()) {
                            newname = filename.replaceFirst("\\.", "(" + suffix + ").");
                            if (newname.equals(filename)) {
                                newname = filename + "(" + suffix + ")";
                            }
                            saveFile = new File(bean.getPath(), newname);
                            suffix = random.nextInt();
                        }
                        tmp.renameTo(saveFile);
                        AppUtils.scanMediaFile(context, saveFile.getAbsolutePath());
                        // For file type 111 with no str1 yet, the file is read as a package
                        // archive to fill the package name, version code and version name; any
                        // failure leaves those fields as they were.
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
                        // Files under the shared directory are made readable by others, through
                        // the File permission calls from Gingerbread on and chmod 705 on the
                        // folder and 755 on the file otherwise or when those calls throw.
                        if (tmp.getAbsolutePath().contains(AppPaths.sharedDir)) {
                            try {
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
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
                        // Records the name actually used on disk, which may carry the random
                        // suffix.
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

                        // Deletes the files of other finished records with the same package name
                        // and a version code no higher than this one, skipping this record and any
                        // record pointing at the file just written.
                        if (bean.getFileType() == 111) {
                            // remove older finished downloads of the same package
                            List<MulitDownloadBean> others = DownloadDao.queryFinishedByStr(context,
                                    bean.getStr1());
                            if (others != null) {
                                for (MulitDownloadBean other : others) {
                                    if (!TextUtils.equals(other.getUniqueKey(),
                                            bean.getUniqueKey())
                                            && !(TextUtils.equals(other.getPath(),
                                            bean.getPath())
                                            && TextUtils.equals(other.getFilename(),
                                            bean.getFilename()))
                                            && other.getInt1() <= bean.getInt1()) {
                                        try {
                                            File file = new File(other.getPath(),
                                                    other.getFilename());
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
                    // The loop ended short of the total while still active and with a live
                    // service, so a generic exception sends this through the retry path of the
                    // catch.
                    if (bean.getState() != DownloadState.STATE_PAUSE
                            && bean.getState() != DownloadState.STATE_INIT
                            && DownloadManager.getService(taskId) != null) {
                        throw new RuntimeException(
                                "下载到" + bean.getCurrentLength() + "/" + bean.getContentLength() + "中断");
                    }
                    // Still active but the service is gone: another attempt is started.
                    if (bean.getState() != DownloadState.STATE_PAUSE
                            && bean.getState() != DownloadState.STATE_INIT) {
                        DebugLog.logWithTag("app.MulitDownloadService", "不可能的逻辑,出现该状况重试下载");
                        continue TryRetry;
                    }
                    break TryRetry;
                } catch (Exception e) {
                    // NoSpaceException and WriteFileException fail at once with the no-space child
                    // bit. NetErrException and any other exception are retried until retryLimit;
                    // after that a network error adds the net-error bit, and other errors keep the
                    // plain failed state.
                    DebugLog.log(e);
                    reader.clearBuffers();
                    int id = DownloadState.STATE_FAILED.id;
                    if (e instanceof NoSpaceException) {
                        id = ChildState.CHILD_FAILED_NO_SPACE.id | id;
                    } else if (e instanceof NetErrException) {
                        if (retry < retryLimit) {
                            continue TryRetry;
                        }
                        id = ChildState.CHILD_FAILED_NET_ERR.id | id;
                    } else if (e instanceof WriteFileException) {
                        id = ChildState.CHILD_FAILED_NO_SPACE.id | id;
                    } else if (retry < retryLimit) {
                        continue TryRetry;
                    }
                    // A stop from outside (INIT or PAUSE) is not overwritten with a failure.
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
                    // Runs after every attempt, including those ended by continue, break or
                    // return.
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
            long downseconds = (System.nanoTime() - startNanos) / 1000000000;
            long downbytes = (bean.getCurrentLength() - startLength);
        }
        // Reached once the queue has no more normal-type items.
        ConnectChangeReceiver.removeListener(this);
        if ((manager = DownloadManager.getService(taskId)) == null) {
            reader.stop(6);
            return;
        }
        // Calls resetQueue(null) only when on wifi, the queue's wifi count is 0 and its
        // wifi-active count is above 0.
        if (manager.getQueue().getWifiCount() == 0 && manager.getQueue().getWifiActiveCount() > 0 &&
                ConnectChangeReceiver.getNetType() == ConnectivityManager.TYPE_WIFI) {
            manager.resetQueue(null);
        }
        // The reader is stopped on this path and on each early return above.
        reader.stop(7);
    }

    @Override
    public void onNetChanged(int netType, String typeName, String subName) {
        if (netType == ConnectivityManager.TYPE_WIFI && netState != Integer.MIN_VALUE) {
            netState = ConnectivityManager.TYPE_WIFI;
        }
    }
}
