package unnamed;

import android.content.Context;

/**
 * Reads and writes single values of a named SharedPreferences file.
 */
public class PreferenceStore {

    /**
     * The stored settings. WIFI_MODE is 2 when downloads run on wifi only (Settings writes it,
     * DownloadManager and DownloadTask read it), 0 otherwise.
     */
    public enum Key {
        TASK_COUNT("task_count", 3),
        WIFI_MODE("wifi_mode", 0);

        public final String key;
        public final Integer defaultValue;

        Key(String key, Integer defaultValue) {
            this.key = key;
            this.defaultValue = defaultValue;
        }

        /** The uuid that feedback sends, made once. */
        public static class Uuid {
            public static final String NAME = "uuid";
            public static final String DEFAULT = "";
        }
    }

    public static int getInt(Context context, String prefsName, String key, int defaultValue) {
        return context.getSharedPreferences(prefsName, Context.MODE_PRIVATE).getInt(key, defaultValue);
    }

    public static void putInt(Context context, String prefsName, String key, int value) {
        context.getSharedPreferences(prefsName, Context.MODE_PRIVATE).edit().putInt(key, value).apply();
    }

    public static String getString(Context context, String prefsName, String key, String defaultValue) {
        return context.getSharedPreferences(prefsName, Context.MODE_PRIVATE).getString(key, defaultValue);
    }

    public static void putString(Context context, String prefsName, String key, String value) {
        context.getSharedPreferences(prefsName, Context.MODE_PRIVATE).edit().putString(key, value).apply();
    }
}
