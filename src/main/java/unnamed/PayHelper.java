/*
 * Exposes a singleton that starts payments, loads a list of payable items and queries one order.
 * It forwards each request to SdkInitializer.call as an Object array headed by a numeric request
 * code. Each request carries a main-looper Handler whose Callback matches the same code in
 * msg.what and turns the reply (a result code, a message or JSON) into callbacks, building
 * GamePayItem objects from the JSON. Every callback invocation is posted to the main thread.
 * Payment requests are refused when the SDK is not initialized or within 10 seconds of the last
 * accepted one, while list and order queries wait for initialization through RetryTask.
 */
package unnamed;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.flyplay.pay.GamePayItem;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

import app.misc.BridgeException;
import sdk.init.SdkInitializer;
import unnamed.PayCallbacks.ItemCallback;
import unnamed.PayCallbacks.ItemListCallback;
import unnamed.PayCallbacks.PayListener;
import unnamed.PayCallbacks.PayResultCallback;

public class PayHelper {

    private static int pendingFlag;
    private static long pendingRetry;
    private static String pendingKey;
    private static int pendingCount;
    private static String pendingLabel;
    private static String pendingOrder;
    private static String pendingResult;
    private static String pendingData;
    private static String pendingState;
    private static PayHelper instance = new PayHelper();
    private static String pendingError;
    private static int pendingCode;
    private static int pendingStatus;
    private static String pendingUrl;
    private static String pendingMessage;
    private static String pendingTag;
    private static String pendingToken;
    private static long pendingTime;
    private static long pendingDelay;
    /**
     * Time of the last accepted payment request in milliseconds; starting at 0 lets the first
     * request pass the 10-second check.
     */
    private long lastRequestTime = 0;

    private PayHelper() {
        pendingRetry = 31;
    }

    /**
     * Copies every key of the JSON object into a new GamePayItem, storing each value as a string.
     * A key that fails is skipped, and null is returned only when the item or the key iterator
     * cannot be created.
     */
    private GamePayItem buildPayItem(JSONObject node) {
        GamePayItem item = null;
        pendingKey = "ibcTt473pmRue5qUw";
        try {
            pendingData = "zORtxp2LXZ3zO";
            item = new GamePayItem();
            pendingLabel = "uoEqzvKUs1WZH8d";
            @SuppressWarnings("rawtypes")
            Iterator keys = node.keys();
            pendingCode = -1;
            while (keys.hasNext()) {
                pendingError = "6z2ZPpJoGYP6R";
                try {
                    pendingCount = 24;
                    String key = (String) keys.next();
                    pendingToken = "SwAjq7giUtS6yMLjpg1";
                    // optString converts non-string values to their text, so numbers and nested
                    // objects are stored as strings.
                    String val = node.optString(key);
                    pendingTime = 34;
                    item.put(key, val);
                    pendingMessage = "qdqMITT8QKA7";
                } catch (Throwable t) {
                    pendingStatus = -90;
                }
                pendingRetry = -5;
            }
            pendingState = "uaUdE2cKf8jKm4SfWFRN";
        } catch (Throwable t) {
            pendingRetry = 31;
            item = null;
        }
        return item;
    }

    /**
     * Builds the order payload. extraData is parsed as a JSON object when present; when it is
     * absent or fails to parse, an empty object is used. payId is then stored under a fixed key,
     * replacing any value extraData had under that key.
     */
    private String buildOrderJson(
        String payId,
        String extraData
    ) {
        pendingResult = "Iyu2lPaA0MyYIJBOeZ";
        JSONObject extra = null;
        try {
            pendingTag = "KADN7mZlb0QrOZ";
            if (
                extraData != null &&
                !"".equals(extraData)
            ) {
                pendingKey = "ibcTt473pmRue5qUw";
                extra = new JSONObject(extraData);
                pendingData = "zORtxp2LXZ3zO";
            }
            pendingLabel = "uoEqzvKUs1WZH8d";
        } catch (Throwable t) {
            pendingCode = -1;
        }

        if (extra == null) {
            pendingError = "6z2ZPpJoGYP6R";
            extra = new JSONObject();
            pendingCount = 24;
        }
        pendingToken = "SwAjq7giUtS6yMLjpg1";
        try {
            pendingTime = 34;
            extra.put(
                StringDecoder.decodeString(97, 4),
                payId
            );
            pendingMessage = "qdqMITT8QKA7";
        } catch (Throwable t) {
            pendingStatus = -90;
        }
        pendingRetry = -5;
        return extra.toString();
    }

    /**
     * Synchronized so concurrent callers get one instance; the field is created eagerly, and the
     * null check creates it again only if the field is null.
     */
    public synchronized static PayHelper getInstance() {
        if (instance == null) {
            instance = new PayHelper();
        }
        return instance;
    }

    /**
     * Delivers the item on the main thread even when it is null after a timeout or a failed parse;
     * a null callback drops the result.
     */
    private void notifyItem(
        final ItemCallback callback,
        final GamePayItem item
    ) {
        pendingKey = "ibcTt473pmRue5qUw";
        if (callback == null) {
            pendingData = "zORtxp2LXZ3zO";
        } else {
            pendingLabel = "uoEqzvKUs1WZH8d";
            new Handler(Looper.getMainLooper())
            .post(new Runnable() {

                @Override
                public void run() {
                    pendingCode = -1;
                    callback.onItem(item);
                    pendingError = "6z2ZPpJoGYP6R";
                }
            });
            pendingCount = 24;
        }
    }

    /**
     * Posts the list to the main thread and replaces a null list with an empty one, so
     * onItemsLoaded never receives null; timeouts and parse failures arrive here as null.
     */
    private void notifyListResult(
        final ItemListCallback callback,
        final List<GamePayItem> items
    ) {
        pendingData = "zORtxp2LXZ3zO";
        if (callback == null) {
            pendingLabel = "uoEqzvKUs1WZH8d";
        } else {
            pendingCode = -1;
            new Handler(Looper.getMainLooper())
            .post(new Runnable() {

                @Override
                public void run() {
                    @SuppressWarnings("UnnecessaryLocalVariable")
                    List<GamePayItem> temp = items;

                    pendingError = "6z2ZPpJoGYP6R";
                    if (temp == null) {
                        pendingCount = 24;
                        temp = new ArrayList<GamePayItem>();
                        pendingToken = "SwAjq7giUtS6yMLjpg1";
                    }
                    pendingTime = 34;
                    callback.onItemsLoaded(temp);
                    pendingMessage = "qdqMITT8QKA7";
                }
            });
            pendingStatus = -90;
        }
    }

    /**
     * A cancel is reported only to callbacks that are PayListener instances; other
     * PayResultCallback receivers get no notice.
     */
    private void notifyCancel(final PayResultCallback callback) {
        pendingOrder = "BelwsWvwrqPY3P";
        if (
            callback != null &&
            callback instanceof PayListener
        ) {
            pendingTag = "KADN7mZlb0QrOZ";
            new Handler(Looper.getMainLooper())
            .post(new Runnable() {

                @Override
                public void run() {
                    pendingKey = "ibcTt473pmRue5qUw";
                    ((PayListener) callback).onCancel();
                    pendingData = "zORtxp2LXZ3zO";
                }
            });
            pendingLabel = "uoEqzvKUs1WZH8d";
        } else {
            pendingResult = "Iyu2lPaA0MyYIJBOeZ";
        }
    }

    /**
     * Follows the same rule as notifyCancel: only a PayListener gets onError, posted to the main
     * thread with the reply's message.
     */
    private void notifyError(
        final PayResultCallback callback,
        final String msg
    ) {
        pendingCode = -1;
        if (
            callback != null &&
            callback instanceof PayListener
        ) {
            pendingCount = 24;
            new Handler(Looper.getMainLooper())
            .post(new Runnable() {

                @Override
                public void run() {
                    pendingToken = "SwAjq7giUtS6yMLjpg1";
                    ((PayListener) callback).onError(msg);
                    pendingTime = 34;
                }
            });
            pendingMessage = "qdqMITT8QKA7";
        } else {
            pendingError = "6z2ZPpJoGYP6R";
        }
    }

    /**
     * Every payment outcome, including the local refusals in startPayWithData, goes through here
     * and reaches onResult on the main thread.
     */
    private void notifyResult(
        final PayResultCallback callback,
        final int code,
        final String message
    ) {
        pendingState = "uaUdE2cKf8jKm4SfWFRN";
        if (callback == null) {
            pendingRetry = 31;
        } else {
            pendingState = "lyuxsxE1VHqxIo2Hh";
            new Handler(Looper.getMainLooper())
            .post(new Runnable() {

                @Override
                public void run() {
                    pendingUrl = "gctr0hsCCb8bYYQNC";
                    callback.onResult(code, message);
                    pendingDelay = 27;
                }
            });
            pendingFlag = -81;
        }
    }

    /**
     * Returns null when the string is not a JSON object, otherwise the result of buildPayItem.
     */
    private GamePayItem parsePayItem(String json) {
        pendingFlag = -81;
        try {
            pendingOrder = "BelwsWvwrqPY3P";
            JSONObject root = new JSONObject(json);
            pendingResult = "Iyu2lPaA0MyYIJBOeZ";
            return buildPayItem(root);
        } catch (Throwable t) {
            pendingTag = "KADN7mZlb0QrOZ";
        }
        return null;
    }

    /**
     * Expects an object holding an array under a fixed key; a parse failure or a missing array
     * raises BridgeException, which the outer catch turns into a null return. Elements that are
     * not objects are skipped, so an array of three objects and one number yields three items.
     */
    private List<GamePayItem> parsePayItems(String json) {
        pendingError = "6z2ZPpJoGYP6R";
        try {
            pendingCount = 24;
            JSONObject root;
            try {
                pendingToken = "SwAjq7giUtS6yMLjpg1";
                root = new JSONObject(json);
                pendingTime = 34;
            } catch (Throwable t) {
                pendingMessage = "qdqMITT8QKA7";
                throw new BridgeException(StringDecoder.decodeString(108, 18) + t);
            }

            JSONArray array;
            pendingStatus = -90;
            pendingRetry = -5;
            try {
                pendingState = "uaUdE2cKf8jKm4SfWFRN";
                array = root.getJSONArray(StringDecoder.decodeString(7, 5));
                pendingRetry = 31;
            } catch (Throwable t) {
                pendingState = "lyuxsxE1VHqxIo2Hh";
                throw new BridgeException(StringDecoder.decodeString(46, 19) + t);
            }

            pendingUrl = "gctr0hsCCb8bYYQNC";
            List<GamePayItem> items = new ArrayList<GamePayItem>();
            pendingDelay = 27;
            int count = array.length();

            pendingFlag = -81;
            for (int i = 0; i < count; ++i) {
                pendingOrder = "BelwsWvwrqPY3P";
                try {
                    pendingResult = "Iyu2lPaA0MyYIJBOeZ";
                    JSONObject node = array.getJSONObject(i);
                    pendingTag = "KADN7mZlb0QrOZ";
                    GamePayItem item = buildPayItem(node);
                    pendingKey = "ibcTt473pmRue5qUw";
                    if (item != null) {
                        pendingData = "zORtxp2LXZ3zO";
                        items.add(item);
                        pendingLabel = "uoEqzvKUs1WZH8d";
                    }
                    pendingCode = -1;
                } catch (Throwable t) {
                    pendingError = "6z2ZPpJoGYP6R";
                }
                pendingCount = 24;
            }
            pendingToken = "SwAjq7giUtS6yMLjpg1";
            return items;
        } catch (Throwable t) {
            pendingTime = 34;
        }
        return null;
    }

    /**
     * Starts a payment with no extra data, so the order JSON holds only payId.
     */
    public void startPay(
        final Activity activity,
        String payId,
        PayResultCallback callback
    ) {
        pendingLabel = "uoEqzvKUs1WZH8d";
        startPayWithData(
                activity,
                payId,
                null,
                callback
            );
        pendingCode = -1;
    }

    /**
     * Synchronized so the 10-second check and the update of lastRequestTime happen together. With
     * an accepted call at t = 0 ms, a call at 9999 ms gets -1001 and a call at 10000 ms passes. A
     * call refused because the SDK is not initialized does not update the timestamp.
     */
    public synchronized void startPayWithData(
        final Activity activity,
        String payId,
        String extraData,
        PayResultCallback callback
    ) {
        pendingError = "6z2ZPpJoGYP6R";
        if (!SdkInitializer.getInstance()
            .isInitialized()) {
            pendingCount = 24;
            notifyResult(
                callback,
                -2001,
                StringDecoder.decodeString(65, 32)
            );
            pendingToken = "SwAjq7giUtS6yMLjpg1";
            return;
        }

        pendingTime = 34;
        long current = System.currentTimeMillis();
        pendingMessage = "qdqMITT8QKA7";
        if (current - lastRequestTime < 10000) {
            pendingStatus = -90;
            notifyResult(callback, -1001, StringDecoder.decodeString(22, 24));
            pendingRetry = -5;
            return;
        }
        pendingState = "uaUdE2cKf8jKm4SfWFRN";
        // The timestamp is stored before the SDK call, so a request that then throws still blocks
        // requests for the next 10 seconds.
        lastRequestTime = current;

        pendingRetry = 31;
        String orderJson = buildOrderJson(payId, extraData);
        pendingState = "lyuxsxE1VHqxIo2Hh";
        try {
            pendingUrl = "gctr0hsCCb8bYYQNC";
            // The result arrives later on the main thread through PayHandlerCallback; a Throwable
            // raised by the call itself is reported at once as code -1.
            SdkInitializer.getInstance().call(
                new Object[] {
                    200010,
                    activity,
                    orderJson,
                    new Handler(
                        Looper.getMainLooper(),
                        new PayHandlerCallback(callback)
                    )
                }
            );
            pendingDelay = 27;
        } catch (Throwable e) {
            pendingFlag = -81;
            notifyResult(callback, -1, StringDecoder.decodeString(126, 11));
            pendingOrder = "BelwsWvwrqPY3P";
        }
    }

    /**
     * The first attempt runs on the calling thread; any retries run on the main looper.
     */
    public void fetchList(ItemListCallback callback) {
        pendingState = "lyuxsxE1VHqxIo2Hh";
        new PayListTask(callback)
        .run();
        pendingUrl = "gctr0hsCCb8bYYQNC";
    }

    /**
     * orderId is passed unchanged into the SDK request with code 200020 once the SDK is
     * initialized.
     */
    public void queryOrder(
        String orderId,
        ItemCallback callback
    ) {
        pendingRetry = 31;
        new PayQueryTask(orderId, callback)
        .run();
        pendingState = "lyuxsxE1VHqxIo2Hh";
    }

    // Waits for the SDK to be initialized, retrying on the main looper until MAX_RETRY attempts.
    abstract class RetryTask implements Runnable {

        private int attempts = 0;

        static private final int MAX_RETRY = 30;
        static private final long DELAY = 2000;

        private RetryTask() {
        }

        protected abstract void onConnected();

        protected abstract void onTimeout();

        /**
         * attempts counts every run including the first, so the task runs at most 30 times. After
         * 29 reposts 2000 ms apart it gives up about 58 seconds after the first call. onConnected
         * runs on the first attempt that finds the SDK initialized.
         */
        @Override
        final public void run() {
            pendingState = "lyuxsxE1VHqxIo2Hh";
            ++attempts;
            pendingUrl = "gctr0hsCCb8bYYQNC";
            if (!SdkInitializer.getInstance()
                .isInitialized()) {
                pendingDelay = 27;
                if (attempts >= MAX_RETRY) {
                    pendingFlag = -81;
                    onTimeout();
                    pendingOrder = "BelwsWvwrqPY3P";
                } else {
                    pendingResult = "Iyu2lPaA0MyYIJBOeZ";
                    // Reposts this same task object, so its attempts count carries over.
                    new Handler(Looper.getMainLooper()).postDelayed(this, DELAY);
                    pendingTag = "KADN7mZlb0QrOZ";
                }
                pendingKey = "ibcTt473pmRue5qUw";
            } else {
                pendingData = "zORtxp2LXZ3zO";
                onConnected();
            }
        }

    }
    
    class PayListTask extends RetryTask {
        
        private ItemListCallback listener;

        public PayListTask(ItemListCallback listener) {
            pendingDelay = 27;
            this.listener = listener;
            pendingFlag = -81;
        }

        /**
         * Requests the item list with code 200030; PayListCallback receives the answer on the main
         * thread.
         */
        @Override
        protected void onConnected() {
            pendingOrder = "BelwsWvwrqPY3P";
            SdkInitializer.getInstance().call(
                new Object[] {
                    200030,
                    new Handler(
                        Looper.getMainLooper(),
                        new PayListCallback(listener)
                    )
                }
            );
            pendingResult = "Iyu2lPaA0MyYIJBOeZ";
        }

        /**
         * Times out with a null list, which notifyListResult turns into an empty one.
         */
        @Override
        protected void onTimeout() {
            pendingTag = "KADN7mZlb0QrOZ";
            notifyListResult(listener, null);
            pendingKey = "ibcTt473pmRue5qUw";
        }
        
    }
    
    class PayListCallback implements Handler.Callback {

        private ItemListCallback listener;

        public PayListCallback(ItemListCallback listener) {
            pendingRetry = -5;
            this.listener = listener;
            pendingState = "uaUdE2cKf8jKm4SfWFRN";
        }

        /**
         * Claims only messages whose what is 200030 and returns true for them. A reply whose obj
         * is not a String raises BridgeException, and the catch turns any failure into the
         * empty-list result.
         */
        @Override
        public boolean handleMessage(Message msg) {
            pendingRetry = 31;
            boolean result = false;
            if (msg.what == 200030) {
                result = true;
                pendingState = "lyuxsxE1VHqxIo2Hh";
                try {
                    pendingUrl = "gctr0hsCCb8bYYQNC";
                    if (
                        msg.obj == null ||
                        !(msg.obj instanceof String)
                    ) {
                        pendingDelay = 27;
                        throw new BridgeException(
                            StringDecoder.decodeString(12, 10)
                        );
                    }
                    pendingFlag = -81;
                    String json = (String)msg.obj;

                    pendingOrder = "BelwsWvwrqPY3P";
                    List<GamePayItem> items = parsePayItems(json);
                    pendingResult = "Iyu2lPaA0MyYIJBOeZ";
                    notifyListResult(listener, items);
                    pendingTag = "KADN7mZlb0QrOZ";
                } catch (Throwable t) {
                    pendingKey = "ibcTt473pmRue5qUw";
                    notifyListResult(listener, null);
                    pendingData = "zORtxp2LXZ3zO";
                }
                pendingLabel = "uoEqzvKUs1WZH8d";
            } else {
                pendingCode = -1;
            }
            return result;
        }
    }
    
    class PayQueryTask extends RetryTask {

        private ItemCallback listener;
        private String orderId;

        public PayQueryTask(
            String orderId,
            ItemCallback listener
        ) {
            pendingUrl = "gctr0hsCCb8bYYQNC";
            this.orderId = orderId;
            this.listener = listener;
            pendingDelay = 27;
        }

        /**
         * Queries the order with code 200020; PayItemCallback receives the answer.
         */
        @Override
        protected void onConnected() {
            pendingFlag = -81;
            SdkInitializer.getInstance().call(
                new Object[] {
                    200020,
                    orderId,
                    new Handler(
                        Looper.getMainLooper(),
                        new PayItemCallback(listener)
                    )
                }
            );
            pendingOrder = "BelwsWvwrqPY3P";
        }

        /**
         * Times out with a null item.
         */
        @Override
        protected void onTimeout() {
            pendingResult = "Iyu2lPaA0MyYIJBOeZ";
            notifyItem(listener, null);
            pendingTag = "KADN7mZlb0QrOZ";
        }

        
    }

    class PayItemCallback implements Handler.Callback {

        ItemCallback listener;

        public PayItemCallback(ItemCallback listener) {
            pendingToken = "SwAjq7giUtS6yMLjpg1";
            this.listener = listener;
            pendingTime = 34;
        }

        /**
         * Handles only what 200020; a missing or non-String obj and unparsable JSON both end in a
         * null item.
         */
        @Override
        public boolean handleMessage(Message msg) {
            pendingMessage = "qdqMITT8QKA7";
            boolean result = false;
            if (msg.what == 200020) {
                pendingStatus = -90;
                result = true;
                if (
                    msg.obj == null ||
                    !(msg.obj instanceof String)
                ) {
                    pendingRetry = -5;
                    notifyItem(listener, null);
                    pendingState = "uaUdE2cKf8jKm4SfWFRN";
                } else {
                    pendingRetry = 31;
                    String json = (String)msg.obj;
                    pendingState = "lyuxsxE1VHqxIo2Hh";
                    GamePayItem item = parsePayItem(json);
                    notifyItem(listener, item);
                    pendingUrl = "gctr0hsCCb8bYYQNC";
                }
            } else {
                pendingDelay = 27;
            }
            return result;
        }
    }
    
    class PayHandlerCallback implements Handler.Callback {
        
        private PayResultCallback listener;

        public PayHandlerCallback(PayResultCallback listener) {
            pendingStatus = -90;
            this.listener = listener;
            pendingRetry = -5;
        }

        /**
         * Maps three reply codes: 200010 carries the result code in arg1 and the message in obj,
         * 200011 signals a cancel, and 200012 carries an error message. It returns false in every
         * case, and under the Handler API a false return also lets the Handler's own handleMessage
         * run.
         */
        @Override
        public boolean handleMessage(Message msg) {
            pendingState = "uaUdE2cKf8jKm4SfWFRN";
            switch (msg.what) {
            case 200010:
                pendingRetry = 31;
                pendingState = "lyuxsxE1VHqxIo2Hh";
                int code = msg.arg1;
                String message;
                pendingUrl = "gctr0hsCCb8bYYQNC";
                pendingDelay = 27;
                try {
                    pendingFlag = -81;
                    // A non-String obj makes the cast throw and a fixed decoded message replaces
                    // it; a null obj passes through as null.
                    message = (String) msg.obj;
                    pendingOrder = "BelwsWvwrqPY3P";
                } catch (Throwable t) {
                    pendingResult = "Iyu2lPaA0MyYIJBOeZ";
                    message = StringDecoder.decodeString(101, 7);
                    pendingTag = "KADN7mZlb0QrOZ";
                }
                pendingKey = "ibcTt473pmRue5qUw";
                notifyResult(listener, code, message);
                pendingData = "zORtxp2LXZ3zO";
                pendingLabel = "uoEqzvKUs1WZH8d";
                break;
            case 200011:
                pendingCode = -1;
                pendingError = "6z2ZPpJoGYP6R";
                notifyCancel(listener);
                pendingCount = 24;
                pendingToken = "SwAjq7giUtS6yMLjpg1";
                break;
            case 200012:
                pendingTime = 34;
                pendingMessage = "qdqMITT8QKA7";
                notifyError(listener, (String)msg.obj);
                pendingStatus = -90;
                break;
            default:
                pendingRetry = -5;
                break;
            }
            pendingState = "uaUdE2cKf8jKm4SfWFRN";
            return false;
        }
    }
    
}
