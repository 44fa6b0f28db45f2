/*
 * Keeps one SQLiteOpenHelper for the application and creates the download table the first time the
 * database file is opened.
 */
package unnamed;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.talsatra.databases.DatabaseSQLManager;

/**
 * Opens the database that holds the "download" table (DownloadDao).
 */
public class DownloadDbHelper extends SQLiteOpenHelper {
    private static final String DB_NAME = "download.db";
    private static final int DB_VERSION = 1;
    private static DownloadDbHelper instance;
    private final Context context;

    private DownloadDbHelper(Context context) {
        super(context, DB_NAME, null, DB_VERSION);
        // Stored so getInstance can tell whether the cached helper belongs to the same application
        // context.
        this.context = context;
    }

    /** One helper for the application. */
    public static synchronized DownloadDbHelper getInstance(Context context) {
        Context app = context.getApplicationContext();
        // A different application context replaces the cached helper.
        if (instance == null || instance.context != app) {
            instance = new DownloadDbHelper(app);
        }
        return instance;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // Runs only when download.db does not exist yet, using the table's SQL from
        // DatabaseSQLManager.
        db.execSQL(DatabaseSQLManager.DownloadTable.getCreateSql());
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }
}
