package unnamed;

import com.flyplay.pay.GamePayItem;

import java.util.List;

/**
 * The callbacks of PayHelper. Every one is called on the main thread.
 */
public class PayCallbacks {

    /** The result of a payment: 0 paid, anything else not paid. */
    public interface PayResultCallback {
        void onResult(int code, String message);
    }

    /** A payment callback that also hears a cancelled payment and an error message. */
    public interface PayListener extends PayResultCallback {
        void onCancel();

        void onError(String message);
    }

    /** The answer to queryOrder: the order, or null when there is none or the query failed. */
    public interface ItemCallback {
        void onItem(GamePayItem item);
    }

    /** The answer to fetchList: the items, never null (empty on failure). */
    public interface ItemListCallback {
        void onItemsLoaded(List<GamePayItem> items);
    }
}
