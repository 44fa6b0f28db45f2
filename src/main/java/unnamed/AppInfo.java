package unnamed;

import android.content.Context;
import android.content.pm.PackageManager;

public class AppInfo {

    public static String getPackageName(Context context) {
        return context.getPackageName();
    }

    /** The manifest's versionName, or "" when the package manager does not know it. */
    public static String getVersionName(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            return "";
        }
    }
}
