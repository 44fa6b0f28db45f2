package app.proxy;

import android.os.Handler;
import android.os.Message;

/**
 * Stand-in for the billing SDK's native side (the library "rrgosq", which is not here and cannot be
 * had). SdkInitializer fails to load that library before it would call yxxw, so the SDK never gets
 * initialised; should these be reached anyway, init is refused and every request answers that
 * nothing is paid: a payment gets a non-zero result, an order query no order, an item list no items.
 */
public class NativeBridge {

    /** Request codes, as SdkInitializer's callers send them in params[0]. */
    private static final int PAY = 200010;

    /** Init: refused (only 0 would mean initialised). */
    public int yxxw(Object[] params) {
        return -1;
    }

    /**
     * A request: params[0] is its code and the last element the Handler that takes the answer, a
     * message with the same code.
     */
    public Object rvml(Object[] params) {
        if (params == null || params.length == 0 || !(params[0] instanceof Integer)
                || !(params[params.length - 1] instanceof Handler)) {
            return null;
        }
        int what = (Integer) params[0];
        Handler handler = (Handler) params[params.length - 1];
        if (what == PAY) {
            Message.obtain(handler, what, -1, 0, "not paid").sendToTarget();
        } else {
            Message.obtain(handler, what, null).sendToTarget();
        }
        return null;
    }
}
