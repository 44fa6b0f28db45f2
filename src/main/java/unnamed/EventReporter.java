package unnamed;

import android.content.Context;

import com.umeng.analytics.MobclickAgent;

import java.util.HashMap;

/**
 * Sends an event of the billing SDK to the app's analytics (umeng): the event id with its source and
 * message as attributes.
 */
public class EventReporter {

    public static void report(Context context, String source, String eventId, String message) {
        if (context == null) {
            return;
        }
        HashMap<String, String> attributes = new HashMap<String, String>();
        attributes.put("source", source);
        attributes.put("msg", message);
        MobclickAgent.onEvent(context, eventId, attributes);
    }
}
