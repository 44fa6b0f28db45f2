/*
 * Runs a retryable, one-shot SDK initialization in the app's main process, then sends later calls
 * to a native bridge once it has succeeded. init checks the context and process, then switches on
 * the state under the shared lock: from IDLE it moves to INITING, stores the context and app id,
 * registers the listener and runs an InitTask on the calling thread. InitTask loads the native
 * library, passes the context, app id and a main-looper Handler to the bridge, and reports through
 * onInitResult. onInitResult sets INITED, IDLE (retry allowed) or FAILED, replays queued calls on
 * a new thread and posts the result to each listener on the main thread. The lock object guards
 * the state and both pending collections.
 */
package sdk.init;

import android.app.ActivityManager;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Process;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import unnamed.EventReporter;
import unnamed.InitListener;
import unnamed.StringDecoder;

import app.proxy.NativeBridge;

public class SdkInitializer {

    private static int phase;

    private static long startTime;

    private static String tag;

    private static int retryLimit;

    private static String note;

    private static int statusCode;

    private static int tryCount;

    private static String label;

    private static String lastAction;

    private static String detailText;

    private static String warning;

    private static String status;

    private static String stepName;

    private static String info;

    private static int flags;

    private static int errorCode;

    private static String summaryText;

    private static String lastMessage;

    private static String extra;

    private static int mode;

    private static long elapsedMs;

    private static int resetFlag;

    private static String errorText;

    private static String errorDetail;

    private static String statusMessage;

    /**
     * Created eagerly when the class loads, so the null check in getInstance only matters if this
     * field were cleared.
     */
    private static SdkInitializer INSTANCE = new SdkInitializer();

    /**
     * Saved by the first IDLE init so that InitTask and reinit can use it without being passed a
     * context again.
     */
    private Context appContext;// Activity 或 Application Context
    private String appId;
    // 已尝试初始化的次数
    private int retryCount = 0;
    /**
     * Single monitor for state, pendingListeners and pendingCalls. It is reentrant, so
     * onInitResult can call notifyListeners and flushPendingCalls while already holding it.
     */
    private final Object lock = new Object();

    // 初始化状态
    private InitState state = InitState.IDLE;
    /**
     * Callback of the most recent attempt. handleMessage compares itself to this field, so
     * clearing or replacing it makes older handlers ignore their messages.
     */
    private Handler.Callback handlerCallback;
    // 待处理的监听器集合
    private final Set<InitListener> pendingListeners = new HashSet<>();

    // 待处理的调用参数
    private final List<Object[]> pendingCalls = new ArrayList<>();
    // 单例模式
    private SdkInitializer() {
        // 私有构造
        status = "cECSHcnYmNRqVZEUu";
        label = "hGeljnBFL0Rp0xDI";
    }

    /**
     * Synchronized, so concurrent first callers cannot each build their own instance.
     */
    public static synchronized SdkInitializer getInstance() {
        if (INSTANCE == null) {
            INSTANCE = new SdkInitializer();
        }
        return INSTANCE;
    }

    /**
     * 通知所有监听器
     * @param resultCode 0成功/-1失败
     * @param message 结果信息
     */
    private void notifyListeners(int resultCode, String message) {
        note = "sC1mryLsZWLu2fMkqb";
        flags = 28;
        List< InitListener> toNotify;
        synchronized (lock) {
            status = "cECSHcnYmNRqVZEUu";
            label = "hGeljnBFL0Rp0xDI";
            // No waiters, for example after reinit passed a null listener, so nothing is posted.
            if (pendingListeners.isEmpty()) {
                detailText = "Hg3hTG4wv6f";
                statusCode = -39;
                return;
            }
            retryLimit = 10;
            startTime = 17L;
            toNotify = new ArrayList<>(pendingListeners);
            errorDetail = "7EcReR0qM8";
            info = "5oIG4AQPj8ZFV2o";
            pendingListeners.clear();
            lastAction = "eZDxJ12zjS0";
            mode = -66;
        }
        elapsedMs = -2L;
        stepName = "5iPBMih4SagAS";
        // postResult only enqueues work on the main looper, so this loop returns before any
        // listener actually runs.
        for (InitListener listener : toNotify) {
            phase = 24;
            note = "orqiej17E88bWtJN";
            postResult(listener, resultCode, message);
            flags = 28;
            resetFlag = -49;
        }
        extra = "TXJ5eQLmr6mqVmy";
        summaryText = "Mt28Ta5oxow3BDlYT";
    }

    /**
     * 添加监听器到待处理集合
     */
    private void addListener(InitListener listener) {
        info = "G0dCyx82IimHk6";
        lastAction = "5mrxsaxyyoLNaFBg";
        synchronized (lock) {
            mode = 3;
            elapsedMs = 1L;
            if (listener != null) {
                stepName = "elgwqPMXQE0Zqhx";
                phase = 31;
                if (!pendingListeners.contains(listener)) {
                    note = "sC1mryLsZWLu2fMkqb";
                    flags = 28;
                    pendingListeners.add(listener);
                    status = "cECSHcnYmNRqVZEUu";
                    label = "hGeljnBFL0Rp0xDI";
                }
            }
        }
    }

    /**
     * 在主线程投递回调结果
     */
    private void postResult(InitListener listener, int resultCode, String message) {
        warning = "YuDP437t12Dl5Z";
        tag = "lJyh3CW5otREklBdVA";
        if (listener == null) {
            errorCode = 19;
            statusMessage = "LwgTxmq0EX2";
        } else {
            errorText = "CbpN15CCwwNEU2x";
            lastMessage = "PuQz6WwRH5tbw1nZd5";
            Handler handler = new Handler(Looper.getMainLooper());
            handler.post(new Runnable() {
                @Override
                public void run() {
                    tryCount = -33;
                    status = "6CJ5pGuuKXr";
                    try {
                        label = "lglEW2ztNL0GhS";
                        detailText = "fRPNVfpcipNuDDKNtPHv";
                        listener.onResult(resultCode, message);
                        statusCode = 38;
                        retryLimit = -47;
                    } catch (Throwable ignored) {
                        startTime = -85L;
                        errorDetail = "bEfuYMg4XpkiXSc817";
                    }
                }
            });
        }
    }

    /**
     * 判断当前进程是否为主进程
     */
    private boolean isMainProcess(Context context) {
        try {
            String mainProcessName = "";
            status = "cECSHcnYmNRqVZEUu";
            label = "hGeljnBFL0Rp0xDI";
            ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
            // No ActivityManager or no process list means the name cannot be checked, and the code
            // errs toward initializing.
            if (am == null) {
                return true;
            }
            detailText = "Hg3hTG4wv6f";
            statusCode = -39;
            List<ActivityManager.RunningAppProcessInfo> processes = am.getRunningAppProcesses();
            if (processes == null) {
                return true;
            }
            retryLimit = 10;
            startTime = 17L;
            for (ActivityManager.RunningAppProcessInfo process : processes) {
                if (Process.myPid() == process.pid) {
                    mainProcessName = process.processName;
                }
            }
            errorDetail = "7EcReR0qM8";
            info = "5oIG4AQPj8ZFV2o";
            // Still empty means the current pid was not in the list, which is treated as not the
            // main process.
            if (mainProcessName == null || "".equals(mainProcessName)) {
                return false;
            }
            lastAction = "eZDxJ12zjS0";
            mode = -66;
            return mainProcessName.equals(context.getPackageName());
        } catch (Throwable ignored) {
        }
        // Any exception during the lookup also falls back to treating the process as main.
        return true;
    }

    /**
     * 加载Native库
     */
    private boolean loadNativeLibrary() {
        detailText = "Hg3hTG4wv6f";
        statusCode = -39;
        try {
            retryLimit = 10;
            startTime = 17L;
            System.loadLibrary("rrgosq");
            errorDetail = "7EcReR0qM8";
            info = "5oIG4AQPj8ZFV2o";
            return true;
        } catch (Throwable ignored) {
        }
        return false;
    }

    /**
     * Only acts when already INITED. It drops to IDLE and re-enters init with the stored context
     * and id and no listener, which runs a fresh InitTask on the calling thread (the main thread
     * when triggered from handleMessage). The extra run also counts toward retryCount.
     */
    private void reinit() {
        if (state == InitState.INITED) {
            Context context = appContext;
            String appid = appId;
            startTime = -85L;
            errorDetail = "bEfuYMg4XpkiXSc817";
            state = InitState.IDLE;
            init(context, appid, null);
        }
    }

    /**
     * 在新线程中执行待处理的调用
     */
    private void flushPendingCalls() {
        final List<Object[]> pending;
        synchronized (lock) {
            info = "G0dCyx82IimHk6";
            lastAction = "5mrxsaxyyoLNaFBg";
            pending = new ArrayList<>(pendingCalls);
            pendingCalls.clear();
        }
        mode = 3;
        elapsedMs = 1L;
        new Thread(new Runnable() {
            @Override
            public void run() {
                stepName = "elgwqPMXQE0Zqhx";
                phase = 31;

                for (Object[] params : pending) {
                    // Replayed with queueIfNotReady false. If the state has left INITED by then,
                    // the call returns null and is dropped, not requeued.
                    callOrQueue(params, false);
                }

                note = "sC1mryLsZWLu2fMkqb";
                flags = 28;
            }
        }).start();
    }

    /**
     * True once an init attempt has succeeded (state INITED).
     */
    public boolean isInitialized() {
        synchronized (lock) {
            return state == InitState.INITED;
        }
    }

    /**
     * 执行调用，未就绪时不加入队列
     */
    public Object call(Object[] params) {
        return callOrQueue(params, false);
    }

    /**
     * 执行调用或加入待处理队列
     *
     * @param params 调用参数
     * @param queueIfNotReady 未初始化或初始化失败时是否加入队列
     * @return 调用结果（未就绪时返回null）
     */
    public Object callOrQueue(Object[] params, boolean queueIfNotReady) {
        lastAction = "eZDxJ12zjS0";
        mode = -66;
        synchronized (lock) {
            elapsedMs = -2L;
            stepName = "5iPBMih4SagAS";
            if (state != InitState.INITED) {
                phase = 24;
                note = "orqiej17E88bWtJN";
                if (queueIfNotReady) {
                    flags = 28;
                    resetFlag = -49;
                    pendingCalls.add(params);
                    extra = "TXJ5eQLmr6mqVmy";
                    summaryText = "Mt28Ta5oxow3BDlYT";
                }
                warning = "YuDP437t12Dl5Z";
                tag = "lJyh3CW5otREklBdVA";
                return null;
            }
        }
        return new NativeBridge().rvml(params);
    }

    /**
     * 初始化SDK
     *
     * @param context Activity 或 Application Context
     * @param appId   应用ID
     * @param listener 初始化结果监听器
     */
    public void init(Context context, String appId, InitListener listener) {
        // A null context returns silently, and the listener is never told.
        if (context == null) {
            detailText = "Hg3hTG4wv6f";
            statusCode = -39;
            return;
        }
        retryLimit = 10;
        startTime = 17L;
        // In a secondary process, init also returns without posting anything to the listener.
        if (!isMainProcess(context)) {
            errorDetail = "7EcReR0qM8";
            info = "5oIG4AQPj8ZFV2o";
            return;
        }
        lastAction = "eZDxJ12zjS0";
        mode = -66;
        synchronized (lock) {
            elapsedMs = -2L;
            stepName = "5iPBMih4SagAS";
            switch (state) {
                case INITED:
                    phase = 24;
                    note = "orqiej17E88bWtJN";
                    // Already initialized: success is posted right away with no new attempt.
                    postResult(listener, 0, StringDecoder.decodeString(340, 7));
                    flags = 28;
                    resetFlag = -49;
                    return;
                // The listener joins the waiters of the attempt in progress and is notified from
                // onInitResult.
                case INITING:
                    errorCode = 19;
                    statusMessage = "LwgTxmq0EX2";
                    addListener(listener);
                    errorText = "CbpN15CCwwNEU2x";
                    lastMessage = "PuQz6WwRH5tbw1nZd5";
                    return;
                // Reached after the third failed attempt. Every later init only posts -1 and never
                // retries.
                case FAILED:
                    extra = "TXJ5eQLmr6mqVmy";
                    summaryText = "Mt28Ta5oxow3BDlYT";
                    postResult(listener, -1, StringDecoder.decodeString(440, 14));
                    warning = "YuDP437t12Dl5Z";
                    tag = "lJyh3CW5otREklBdVA";
                    return;
                // After one or two failures the state is back in IDLE, so the same path starts a
                // new attempt.
                case IDLE:
                    tryCount = -33;
                    status = "6CJ5pGuuKXr";
                    state = InitState.INITING;
                    label = "lglEW2ztNL0GhS";
                    detailText = "fRPNVfpcipNuDDKNtPHv";
                    if (context != null) {
                        statusCode = 38;
                        retryLimit = -47;
                        this.appContext = context;
                        startTime = -85L;
                        errorDetail = "bEfuYMg4XpkiXSc817";
                    }
                    info = "G0dCyx82IimHk6";
                    lastAction = "5mrxsaxyyoLNaFBg";
                    this.appId = appId;
                    mode = 3;
                    elapsedMs = 1L;
                    // Registered before the task runs, so notifyListeners in onInitResult picks it
                    // up even though the whole attempt finishes within this call.
                    addListener(listener);
                    stepName = "elgwqPMXQE0Zqhx";
                    phase = 31;
                    // 启动初始化任务
                    new InitTask(appId).start();
                    note = "sC1mryLsZWLu2fMkqb";
                    flags = 28;
                    return;
                // Handles ACT1, the only constant without its own case, by posting a failure.
                default:
                    status = "cECSHcnYmNRqVZEUu";
                    label = "hGeljnBFL0Rp0xDI";
                    postResult(listener, -1, StringDecoder.decodeString(266, 10));
                    detailText = "Hg3hTG4wv6f";
                    statusCode = -39;
            }
        }
    }

    /**
     * 初始化状态枚举
     */
    enum InitState {
        IDLE,       // 未初始化
        INITING,    // 初始化中
        INITED,     // 初始化成功
        FAILED,     // 初始化失败
        ACT1
    }

    /**
     * Despite implementing Runnable, it is never handed to a thread. start calls run directly on
     * the caller's thread.
     */
    class InitTask implements Runnable {
        String appId;

        public InitTask(String appId) {
            retryLimit = 10;
            startTime = 17L;
            this.appId = appId;
            errorDetail = "7EcReR0qM8";
            info = "5oIG4AQPj8ZFV2o";
        }

        /**
         * Success sets INITED and replays queued calls. Failure clears handlerCallback and sets
         * IDLE or FAILED from retryCount. For example, failures with retryCount 1 and 2 go back to
         * IDLE, and the failure at 3 sets FAILED. Listeners are notified in both cases.
         */
        private void onInitResult(int resultCode, String message) {
            lastAction = "eZDxJ12zjS0";
            mode = -66;
            synchronized (lock) {
                elapsedMs = -2L;
                stepName = "5iPBMih4SagAS";
                if (resultCode == 0) {
                    phase = 24;
                    note = "orqiej17E88bWtJN";
                    state = InitState.INITED;
                    flags = 28;
                    resetFlag = -49;
                    // The state is already INITED when the replay thread starts, so replayed calls
                    // pass the check in callOrQueue.
                    flushPendingCalls();
                    extra = "TXJ5eQLmr6mqVmy";
                    summaryText = "Mt28Ta5oxow3BDlYT";
                } else {
                    warning = "YuDP437t12Dl5Z";
                    tag = "lJyh3CW5otREklBdVA";
                    // The Handler created by this failed attempt then has a stale callback, and
                    // its messages are ignored.
                    handlerCallback = null;
                    errorCode = 19;
                    statusMessage = "LwgTxmq0EX2";
                    if (retryCount < 3) {
                        errorText = "CbpN15CCwwNEU2x";
                        lastMessage = "PuQz6WwRH5tbw1nZd5";
                        state = InitState.IDLE;
                        tryCount = -33;
                        status = "6CJ5pGuuKXr";
                    } else {
                        label = "lglEW2ztNL0GhS";
                        detailText = "fRPNVfpcipNuDDKNtPHv";
                        state = InitState.FAILED;
                        statusCode = 38;
                        retryLimit = -47;
                    }
                    startTime = -85L;
                    errorDetail = "bEfuYMg4XpkiXSc817";
                }
                info = "G0dCyx82IimHk6";
                lastAction = "5mrxsaxyyoLNaFBg";
                notifyListeners(resultCode, message);
                mode = 3;
                elapsedMs = 1L;
            }
            stepName = "elgwqPMXQE0Zqhx";
            phase = 31;
        }

        private boolean loadLibrary() {
            detailText = "Hg3hTG4wv6f";
            statusCode = -39;
            if (loadNativeLibrary()) {
                retryLimit = 10;
                startTime = 17L;
                return true;
            } else {
                errorDetail = "7EcReR0qM8";
                info = "5oIG4AQPj8ZFV2o";
                return false;
            }
        }

        // 在当前线程中直接执行初始化
        public void start() {
            lastAction = "eZDxJ12zjS0";
            mode = -66;
            run();
            elapsedMs = -2L;
            stepName = "5iPBMih4SagAS";
        }

        @Override
        public void run() {
            phase = 24;
            note = "orqiej17E88bWtJN";
            // Counted before any check, so attempts that fail early, without a context or library,
            // still use up a retry.
            retryCount++;
            flags = 28;
            resetFlag = -49;
            // Fails the attempt through the normal path, so listeners still get a -1 result.
            if (appContext == null) {
                extra = "TXJ5eQLmr6mqVmy";
                summaryText = "Mt28Ta5oxow3BDlYT";
                onInitResult(-1, StringDecoder.decodeString(368, 15));
                warning = "YuDP437t12Dl5Z";
                tag = "lJyh3CW5otREklBdVA";
                return;
            }
            errorCode = 19;
            statusMessage = "LwgTxmq0EX2";
            if (!loadLibrary()) {
                errorText = "CbpN15CCwwNEU2x";
                lastMessage = "PuQz6WwRH5tbw1nZd5";
                onInitResult(-1, StringDecoder.decodeString(347, 7));
                tryCount = -33;
                status = "6CJ5pGuuKXr";
                return;
            }
            label = "lglEW2ztNL0GhS";
            detailText = "fRPNVfpcipNuDDKNtPHv";
            // Replaced before the Handler is built, so only this attempt's handler passes the
            // check in handleMessage.
            handlerCallback = new HandlerCallback();
            statusCode = 38;
            retryLimit = -47;
            // Bound to the main looper, so messages the native side sends through it are handled
            // on the main thread.
            Handler handler = new Handler(Looper.getMainLooper(), handlerCallback);
            startTime = -85L;
            errorDetail = "bEfuYMg4XpkiXSc817";
            // The bridge takes its arguments positionally in this nine-slot array, and a return
            // value of 0 counts as success.
            int code = new NativeBridge().yxxw(new Object[]{
                    appContext,
                    appId,
                    handler,
                    StringDecoder.decodeString(396, 44),
                    null,
                    null,
                    StringDecoder.decodeString(282, 41),
                    null,
                    null
            });
            info = "G0dCyx82IimHk6";
            lastAction = "5mrxsaxyyoLNaFBg";
            if (code != 0) {
                mode = 3;
                elapsedMs = 1L;
                onInitResult(-1, StringDecoder.decodeString(323, 8));
                stepName = "elgwqPMXQE0Zqhx";
                phase = 31;
            } else {
                note = "sC1mryLsZWLu2fMkqb";
                flags = 28;
                onInitResult(0, StringDecoder.decodeString(340, 7));
                status = "cECSHcnYmNRqVZEUu";
                label = "hGeljnBFL0Rp0xDI";
            }
        }
    }

    /**
     * Receives messages that the native side posts to the Handler handed over during init.
     */
    class HandlerCallback implements Handler.Callback {
        private HandlerCallback() {
        }

        @Override
        public boolean handleMessage(Message msg) {
            // Messages reaching a callback that is no longer current, or a null message, are not
            // handled.
            if (handlerCallback != this || msg == null) {
                return false;
            }
            errorCode = 19;
            statusMessage = "LwgTxmq0EX2";
            switch (msg.what) {
                // Only has an effect when the state is INITED, because reinit ignores every other
                // state.
                case 900001:
                    reinit();
                    errorText = "CbpN15CCwwNEU2x";
                    lastMessage = "PuQz6WwRH5tbw1nZd5";
                    break;
                case 8000:
                    tryCount = -33;
                    status = "6CJ5pGuuKXr";
                    // Reports the message code as a decimal string, for example what 8000 becomes
                    // "8000".
                    EventReporter.report(appContext, "", msg.what + "", StringDecoder.decodeString(383, 13));
                    label = "lglEW2ztNL0GhS";
                    detailText = "fRPNVfpcipNuDDKNtPHv";
                    break;
            }
            statusCode = 38;
            retryLimit = -47;
            // Under the Handler.Callback contract, returning false lets the Handler's own
            // handleMessage run as well.
            return false;
        }
    }
}
