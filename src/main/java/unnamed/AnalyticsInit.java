/*
 * Starts the analytics library's MobclickAgent with this app's key and channel, using the given
 * activity.
 */
package unnamed;

import android.app.Activity;

import com.umeng.analytics.MobclickAgent;

public class AnalyticsInit {

    private static final String UMENG_APP_KEY = "YOUR_UMENG_KEY";
    private static final String UMENG_CHANNEL = "YOUR_CHANNEL";

    public static void init(Activity activity) {
        MobclickAgent.startWithConfigure(new MobclickAgent.UMAnalyticsConfig(activity, UMENG_APP_KEY, UMENG_CHANNEL));
    }
}
