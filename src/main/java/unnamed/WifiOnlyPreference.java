/*
 * Reads and writes two booleans in the wifi_only_pref file through one shared instance.
 */
package unnamed;

import android.content.Context;
import android.content.SharedPreferences;

import com.talsatra.mytube.activity.MyTubeApplication;

/**
 * The first-launch flag and the wifi-only switch of Settings, kept in SharedPreferences.
 */
public class WifiOnlyPreference {
    private static WifiOnlyPreference instance;
    private final SharedPreferences prefs;

    private WifiOnlyPreference(Context context) {
        prefs = context.getSharedPreferences("wifi_only_pref", Context.MODE_PRIVATE);
    }

    /**
     * Made lazily from the application context; synchronized so threads racing on the first call
     * share one instance.
     */
    public static synchronized WifiOnlyPreference getInstance() {
        if (instance == null) {
            instance = new WifiOnlyPreference(MyTubeApplication.getInstance());
        }
        return instance;
    }

    public boolean isFirstLaunch() {
        // Reads true until setFirstLaunch(false) has been stored.
        return prefs.getBoolean("first_launch", true);
    }

    public void setFirstLaunch(boolean firstLaunch) {
        prefs.edit().putBoolean("first_launch", firstLaunch).apply();
    }

    public boolean isWifiOnly() {
        // Off until the user turns it on.
        return prefs.getBoolean("wifi_only", false);
    }

    public void setWifiOnly(boolean wifiOnly) {
        // apply stores the value in memory at once and writes the file in the background.
        prefs.edit().putBoolean("wifi_only", wifiOnly).apply();
    }
}
