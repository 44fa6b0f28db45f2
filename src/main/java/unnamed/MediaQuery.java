package unnamed;

import android.content.Context;
import android.database.Cursor;
import android.provider.MediaStore;

import com.talsatra.entity.MediaFileInfo;

import java.io.File;
import java.io.FileFilter;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

/**
 * Finds the user's videos: in the MediaStore, or, for a folder scan, by file extension.
 */
public class MediaQuery {
    private static final List<String> VIDEO_EXTENSIONS = Arrays.asList(
            "mp4", "m4v", "3gp", "3g2", "mkv", "webm", "avi", "flv", "mov", "wmv", "mpg", "mpeg", "ts");

    private final Context context;

    public MediaQuery(Context context) {
        this.context = context;
    }

    /**
     * The MediaStore rows of the category (only videos are listed); column 1 holds the file
     * path. Null when there is no store to ask.
     */
    public Cursor query(MediaFileInfo.FileCategory category) {
        String[] projection = {MediaStore.Video.Media._ID, MediaStore.Video.Media.DATA};
        return context.getContentResolver().query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
                projection, null, null, null);
    }

    /**
     * Accepts plain files with a video extension.
     */
    public static FileFilter getFileFilter() {
        return new FileFilter() {
            @Override
            public boolean accept(File file) {
                String extension = AppUtils.getFileExtension(file.getName());
                return file.isFile() && VIDEO_EXTENSIONS.contains(extension.toLowerCase(Locale.US));
            }
        };
    }
}
