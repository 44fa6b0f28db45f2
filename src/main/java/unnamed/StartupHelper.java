/*
 * Keeps the last activity passed to init, held weakly so it can still be collected, with its code.
 */
package unnamed;

import android.app.Activity;

import java.lang.ref.WeakReference;

public class StartupHelper {

    private static WeakReference<Activity> startActivity;
    private static int startCode;

    public static void init(Activity activity, int code) {
        startActivity = new WeakReference<Activity>(activity);
        startCode = code;
    }
}
