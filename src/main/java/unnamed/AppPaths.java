package unnamed;

import android.os.Environment;

/**
 * The app's folders on external storage. Each ends in "/" because callers append file names.
 */
public class AppPaths {
    private static final String ROOT_DIR = Environment.getExternalStorageDirectory().getAbsolutePath() + "/VideoApp/";
    /** Downloaded videos (hot list, Instagram); My videos scans it. */
    public static final String VIDEO_DIR = ROOT_DIR + "video/";
    public static final String imageDir = ROOT_DIR + "image/";
    /** Downloaded plugin zips. */
    public static final String PLUGIN_DIR = ROOT_DIR + "plugin/";
    /** Files other apps must be able to read; DownloadTask opens up their permissions. */
    public static final String sharedDir = ROOT_DIR + "shared/";
}
