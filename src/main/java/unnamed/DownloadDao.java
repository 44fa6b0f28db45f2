/*
 * Reads and writes download records in one SQLite table, copying each row to and from a
 * MulitDownloadBean. The public queries build a WHERE clause with ? placeholders and pass it to
 * queryDownloads, which sorts by create time and hands off to queryDownloadsOrdered. Single-row
 * lookups go through findByUidAndType and queryFirstBean on a database the caller has already
 * opened. Every method here that opens the database does so while holding a lock on
 * DownloadDbHelper.class, and closes it before returning. A row's key is the pair of file uid and
 * file type. A state S is matched as the range of stored values from S.id up to, but not
 * including, S.id plus STATE_WAITING.id.
 */
package unnamed;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.talsatra.databases.DatabaseSQLManager;
import com.talsatra.download.DownloadState;
import com.talsatra.download.DownloadType;
import com.talsatra.download.MulitDownloadBean;

import java.util.ArrayList;
import java.util.List;

/**
 * The class has no fields. The only shared lock is the DownloadDbHelper class object, so any code
 * that locks that same object runs one at a time with these calls.
 */
public class DownloadDao {

    /**
     * Returns wifi-type rows whose state is in the finished range, plus every normal-type row
     * whatever its state. The parentheses keep the state test on the wifi branch only, so the OR
     * adds normal rows with no filter. Returns null rather than an empty list when nothing
     * matches.
     */
    public static List<MulitDownloadBean> queryCompletedDownloads(Context context){
        StringBuilder sbCondition = new StringBuilder();
        sbCondition.append("(").append(DatabaseSQLManager.DownloadTable.Column.DOWNLOAD_TYPE.name).append("==? and ")
                .append(DatabaseSQLManager.DownloadTable.Column.DOWNLOAD_STATE.name).append(">=? and ")
                .append(DatabaseSQLManager.DownloadTable.Column.DOWNLOAD_STATE.name).append("<?) or ")
                .append(DatabaseSQLManager.DownloadTable.Column.DOWNLOAD_TYPE.name).append("==?");
        String[] params = new String[4];
        params[0] = String.valueOf(DownloadType.wifi.TYPE_CODE);
        params[1] = String.valueOf(DownloadState.STATE_FINISH.id);
        // The upper bound is exclusive. With F = STATE_FINISH.id and W = STATE_WAITING.id, stored
        // values F through F + W - 1 count as finished, so any offset below W added to F still
        // matches.
        params[2] = String.valueOf(DownloadState.STATE_FINISH.id +DownloadState.STATE_WAITING.id);
        params[3] = String.valueOf(DownloadType.nomal.TYPE_CODE);
        return queryDownloads(context,sbCondition.toString(),params);
    }

    /**
     * Selects wifi rows outside the finished range: the state is below STATE_FINISH.id, or at or
     * above STATE_FINISH.id plus STATE_WAITING.id. The type test is ANDed with the whole
     * parenthesized OR, so rows of any other type never match.
     */
    public static List<MulitDownloadBean> queryUnfinishedWifiDownloads(Context context){
        StringBuilder sbCondition = new StringBuilder();
        sbCondition.append("(").append(DatabaseSQLManager.DownloadTable.Column.DOWNLOAD_STATE.name).append("<? or ")
                .append(DatabaseSQLManager.DownloadTable.Column.DOWNLOAD_STATE.name).append(">=?) and ")
                .append(DatabaseSQLManager.DownloadTable.Column.DOWNLOAD_TYPE.name).append("==? ");

        String[] params = new String[3];
        params[0] = String.valueOf(DownloadState.STATE_FINISH.id);
        params[1] = String.valueOf(DownloadState.STATE_FINISH.id +DownloadState.STATE_WAITING.id);
        params[2] = String.valueOf(DownloadType.wifi.TYPE_CODE);
        return queryDownloads(context,sbCondition.toString(),params);
    }

    /**
     * Matches finished-range rows whose file type column equals 111 and whose first common string
     * column equals commonStr1. The four arguments bind in the order the placeholders appear.
     */
    public static List<MulitDownloadBean> queryFinishedByStr(Context context,String commonStr1) {
        StringBuilder sbCondition = new StringBuilder();
        sbCondition.append(DatabaseSQLManager.DownloadTable.Column.DOWNLOAD_STATE.name).append(">=? and ")
                .append(DatabaseSQLManager.DownloadTable.Column.DOWNLOAD_STATE.name).append("<? and ")
                .append(DatabaseSQLManager.DownloadTable.Column.FILETYPE.name).append("==? and ")
                .append(DatabaseSQLManager.DownloadTable.Column.COMMON_STR_1.name).append("==?");
        String[] params = new String[4];
        params[0] = String.valueOf(DownloadState.STATE_FINISH.id);
        params[1] = String.valueOf(DownloadState.STATE_FINISH.id + DownloadState.STATE_WAITING.id);
        params[2] = String.valueOf(111);
        params[3] = commonStr1;
        return queryDownloads(context, sbCondition.toString(), params);
    }

    /**
     * 根据下载状态查询记录
     */
    public static List<MulitDownloadBean> queryDownloadsByStates(Context context,int typecode,int fileType, DownloadState... states) {
        // Builds the WHERE clause from up to three optional filters joined by AND. It adds one
        // argument per placeholder, in order, so the selection and the args stay aligned. Example:
        // fileType 3, states A and B, typecode 0 gives "FILETYPE = ? and ((STATE>=? and STATE<?
        // )or(STATE>=? and STATE<? ))". The args are 3, A.id, A.id+W, B.id, B.id+W, where W is
        // STATE_WAITING.id.
        StringBuilder sbCondition = new StringBuilder();
        List<String> conditList = new ArrayList<String>();

        /** fileType为-1时取消文件类型限制**/
        if (fileType != -1) {
            sbCondition.append(DatabaseSQLManager.DownloadTable.Column.FILETYPE.name);
            // The trailing space lets the "and " written next join on without a separator of its
            // own.
            sbCondition.append(" = ? ");
            conditList.add(String.valueOf(fileType));
        }

        if (states != null && states.length > 0) {
            // At this point conditList can hold only the file type argument, so a non-empty list
            // means a clause comes before this one and needs the AND.
            if (conditList.size() > 0)
                sbCondition.append("and ");
            sbCondition.append("(");
            // Each state adds its own half-open range and two arguments. The ranges are ORed
            // inside one outer pair of parentheses, so the ANDs around them apply to the whole
            // group.
            for (int i = 0; i < states.length; i++) {
                sbCondition.append("(").append(DatabaseSQLManager.DownloadTable.Column.DOWNLOAD_STATE.name).append(">=? and ")
                        .append(DatabaseSQLManager.DownloadTable.Column.DOWNLOAD_STATE.name).append("<? )");

                if (i < states.length - 1) {
                    sbCondition.append("or");
                }

                conditList.add(String.valueOf(states[i].id));
                conditList.add(String.valueOf(states[i].id + DownloadState.STATE_WAITING.id));
            }
            sbCondition.append(")");
        }
        // A typecode of 0 means no download-type filter. By now conditList is non-empty if either
        // earlier filter was added, so " and " is written only after an earlier clause.
        if(typecode != 0){
            if (conditList.size() > 0)
                sbCondition.append(" and ");
            sbCondition.append(DatabaseSQLManager.DownloadTable.Column.DOWNLOAD_TYPE.name).append("=?");
            conditList.add(String.valueOf(typecode));
        }

        // With fileType -1, no states and typecode 0, the selection is an empty string and args is
        // an empty array.
        String selection = sbCondition.toString();
        String[] args = new String[conditList.size()];
        conditList.toArray(args);

        return queryDownloads(context, selection, args);
    }

    /**
     * 取出记录并删除，该方法只是删除db记录
     */
    public static MulitDownloadBean takeDownload(Context context, String fileUid,int fileType) {
        // Reads the row and deletes it inside the same lock and connection, so no other method of
        // this class can touch the row between the two steps. Returns null when no row matches or
        // when the lookup throws; the exception is only logged. If the delete itself throws, the
        // bean that was already read is still returned. The delete removes every row with that uid
        // and file type, while the read keeps only the first.
        MulitDownloadBean bean = null;
        DownloadDbHelper dbHelper = DownloadDbHelper.getInstance(context);
        synchronized (DownloadDbHelper.class) {
            SQLiteDatabase db = null;
            try {
                db = dbHelper.getWritableDatabase();
                bean = findByUidAndType(db, fileUid,fileType);
                if (bean != null) {
                    db.delete(DatabaseSQLManager.DownloadTable.TABLE_NAME,
                            DatabaseSQLManager.DownloadTable.Column.FILE_UID.name + "=? and "
                            + DatabaseSQLManager.DownloadTable.Column.FILETYPE.name + "=?",
                            new String[]{fileUid,String.valueOf(fileType)});
                }
            } catch (Exception e) {
                DebugLog.log(e);
            } finally {
                // Each call closes the connection it opened, so the next call reopens it through
                // the helper.
                if (db != null && db.isOpen()) {
                    db.close();
                }
            }

        }
        return bean;
    }

    /**
     * 取出记录
     */
    public static MulitDownloadBean findDownload(Context context, String fileUid,int fileType) {
        // Returns the row for fileUid and fileType, or null when none exists or the read fails.
        MulitDownloadBean bean = null;
        // Opens a writable connection even though it only reads, and holds the same class lock as
        // the writers.
        DownloadDbHelper dbHelper = DownloadDbHelper.getInstance(context);
        synchronized (DownloadDbHelper.class) {
            SQLiteDatabase db = null;
            try {
                db = dbHelper.getWritableDatabase();
                bean = findByUidAndType(db, fileUid,fileType);
            } catch (Exception e) {
                DebugLog.log(e);
            } finally {
                if (db != null && db.isOpen()) {
                    db.close();
                }
            }
        }
        return bean;
    }

    /**
     * Writes the bean as one row keyed by its file uid and file type. With isUpdate true it
     * updates without checking that the row exists, so a missing row stays absent and true is
     * still returned. Otherwise it updates when the key already exists and inserts when it does
     * not. Returns false, without logging, on any exception, including a null bean or a null
     * state.
     */
    public static boolean saveDownload(Context context, MulitDownloadBean bean,
                                        boolean isUpdate) {
        DownloadDbHelper dbHelper = DownloadDbHelper.getInstance(context);
        synchronized (DownloadDbHelper.class) {
            SQLiteDatabase db = null;
            try {
                db = dbHelper.getWritableDatabase();
                if (isUpdate
                        || findByUidAndType(db, bean.getFileUid(),bean.getFileType()) != null) {
                    updateDownload(db, bean);
                } else {
                    insertDownload(db, bean);
                }
                // The finally block closes the database before this value reaches the caller.
                return true;
            } catch (Exception e) {
                return false;
            } finally {
                if (db != null && db.isOpen()) {
                    db.close();
                }
            }
        }
    }

    /**
     * Rewrites the changeable columns of the row that matches the bean's uid and file type. The
     * download URL, path, uid and file type are written only by insertDownload and never change
     * here. Runs on the caller's open connection and takes no lock of its own.
     */
    private static void updateDownload(SQLiteDatabase db, MulitDownloadBean bean) {
        ContentValues values = new ContentValues();

        values.put(DatabaseSQLManager.DownloadTable.Column.FILENAME.name, bean.getFilename());
        values.put(DatabaseSQLManager.DownloadTable.Column.NAME.name, bean.getName());
        int downloadState = bean.getDownloadState();
        DownloadState state = bean.getState();
        // Stores in-progress states as STATE_FAILED.id, so a row saved mid-download reads back as
        // failed rather than running. A null state throws from the switch.
        switch (state) {
            case STATE_INIT:
            case STATE_WAITING:
            case STATE_DOWNING:
                downloadState = DownloadState.STATE_FAILED.id;
                break;
            // Rewrites create time only for a finished bean; for any other state the stored create
            // time stays as it was. A finished record can therefore take a new place in the
            // ascending create-time order that queryDownloads uses.
            case STATE_FINISH:
                values.put(DatabaseSQLManager.DownloadTable.Column.CREATE_TIME.name,bean.getCreateTime());
                break;
            default:
                break;
        }

        values.put(DatabaseSQLManager.DownloadTable.Column.DOWNLOAD_STATE.name, downloadState);
        values.put(DatabaseSQLManager.DownloadTable.Column.CURRENT_LENGTH.name, bean.getCurrentLength());
        values.put(DatabaseSQLManager.DownloadTable.Column.CONTENT_LENGTH.name, bean.getContentLength());

        values.put(DatabaseSQLManager.DownloadTable.Column.COMMON_STR_1.name, bean.getStr1());
        values.put(DatabaseSQLManager.DownloadTable.Column.COMMON_STR_2.name, bean.getStr2());
        values.put(DatabaseSQLManager.DownloadTable.Column.COMMON_STR_3.name, bean.getStr3());
        values.put(DatabaseSQLManager.DownloadTable.Column.COMMON_STR_4.name, bean.getStr4());
        values.put(DatabaseSQLManager.DownloadTable.Column.COMMON_STR_5.name, bean.getStr5());
        values.put(DatabaseSQLManager.DownloadTable.Column.COMMON_STR_6.name, bean.getStr6());
        values.put(DatabaseSQLManager.DownloadTable.Column.COMMON_STR_7.name, bean.getStr7());
        values.put(DatabaseSQLManager.DownloadTable.Column.COMMON_STR_8.name, bean.getStr8());
        values.put(DatabaseSQLManager.DownloadTable.Column.COMMON_INT_1.name, bean.getInt1());
        values.put(DatabaseSQLManager.DownloadTable.Column.COMMON_INT_2.name, bean.getInt2());
        values.put(DatabaseSQLManager.DownloadTable.Column.COMMON_INT_3.name, bean.getInt3());
        values.put(DatabaseSQLManager.DownloadTable.Column.COMMON_INT_4.name, bean.getInt4());
        values.put(DatabaseSQLManager.DownloadTable.Column.DOWNLOAD_TYPE.name, bean.getDownloadTypeCode());
        values.put(DatabaseSQLManager.DownloadTable.Column.COMMON_INT_5.name, bean.getInt5());
        values.put(DatabaseSQLManager.DownloadTable.Column.COMMON_INT_6.name, bean.getInt6());
        values.put(DatabaseSQLManager.DownloadTable.Column.FILEFROM.name,bean.getFileFrom());
        // The where clause uses the same uid and file type key as findByUidAndType, so every row
        // with that key is updated. A bean with no matching row changes nothing.
        db.update(DatabaseSQLManager.DownloadTable.TABLE_NAME,
                values,
                DatabaseSQLManager.DownloadTable.Column.FILE_UID.name + "=? and "
                + DatabaseSQLManager.DownloadTable.Column.FILETYPE.name + "=?",
                new String[]{bean.getFileUid(),String.valueOf(bean.getFileType())});
    }

    /**
     * Public and lock-free: the caller supplies an open connection and must serialize access
     * itself, as saveDownload does under its lock. The row id returned by insert is discarded.
     */
    public static void insertDownload(SQLiteDatabase db, MulitDownloadBean bean) {
        ContentValues values = new ContentValues();

        // A zero create time is replaced by the current clock in milliseconds and written back
        // into the caller's bean, so the bean and the stored row hold the same value.
        if(bean.getCreateTime()==0){
            bean.setCreateTime(System.currentTimeMillis());
        }
        values.put(DatabaseSQLManager.DownloadTable.Column.DOWNLOAD_URL.name, bean.getDownloadUrl());
        values.put(DatabaseSQLManager.DownloadTable.Column.FILETYPE.name, bean.getFileType());
        values.put(DatabaseSQLManager.DownloadTable.Column.FILE_UID.name, bean.getFileUid());
        values.put(DatabaseSQLManager.DownloadTable.Column.FILENAME.name, bean.getFilename());
        values.put(DatabaseSQLManager.DownloadTable.Column.PATH.name, bean.getPath());
        values.put(DatabaseSQLManager.DownloadTable.Column.NAME.name, bean.getName());

        int downloadState = bean.getDownloadState();
        DownloadState state = bean.getState();
        // Same state mapping as updateDownload but with no finished case, because create time is
        // always written on insert below.
        switch (state) {
            case STATE_INIT:
            case STATE_WAITING:
            case STATE_DOWNING:
                downloadState = DownloadState.STATE_FAILED.id;
                break;
            default:
                break;
        }

        values.put(DatabaseSQLManager.DownloadTable.Column.DOWNLOAD_STATE.name, downloadState);
        values.put(DatabaseSQLManager.DownloadTable.Column.CURRENT_LENGTH.name, bean.getCurrentLength());
        values.put(DatabaseSQLManager.DownloadTable.Column.CONTENT_LENGTH.name, bean.getContentLength());
        values.put(DatabaseSQLManager.DownloadTable.Column.CREATE_TIME.name, bean.getCreateTime());
        values.put(DatabaseSQLManager.DownloadTable.Column.COMMON_STR_1.name, bean.getStr1());
        values.put(DatabaseSQLManager.DownloadTable.Column.COMMON_STR_2.name, bean.getStr2());
        values.put(DatabaseSQLManager.DownloadTable.Column.COMMON_STR_3.name, bean.getStr3());
        values.put(DatabaseSQLManager.DownloadTable.Column.COMMON_STR_4.name, bean.getStr4());
        values.put(DatabaseSQLManager.DownloadTable.Column.COMMON_STR_5.name, bean.getStr5());
        values.put(DatabaseSQLManager.DownloadTable.Column.COMMON_STR_6.name, bean.getStr6());
        values.put(DatabaseSQLManager.DownloadTable.Column.COMMON_STR_7.name, bean.getStr7());
        values.put(DatabaseSQLManager.DownloadTable.Column.COMMON_STR_8.name, bean.getStr8());
        values.put(DatabaseSQLManager.DownloadTable.Column.COMMON_INT_1.name, bean.getInt1());
        values.put(DatabaseSQLManager.DownloadTable.Column.COMMON_INT_2.name, bean.getInt2());
        values.put(DatabaseSQLManager.DownloadTable.Column.COMMON_INT_3.name, bean.getInt3());
        values.put(DatabaseSQLManager.DownloadTable.Column.COMMON_INT_4.name, bean.getInt4());
        values.put(DatabaseSQLManager.DownloadTable.Column.DOWNLOAD_TYPE.name, bean.getDownloadTypeCode());
        values.put(DatabaseSQLManager.DownloadTable.Column.COMMON_INT_5.name, bean.getInt5());
        values.put(DatabaseSQLManager.DownloadTable.Column.COMMON_INT_6.name, bean.getInt6());
        values.put(DatabaseSQLManager.DownloadTable.Column.FILEFROM.name,bean.getFileFrom());

        db.insert(DatabaseSQLManager.DownloadTable.TABLE_NAME, null, values);
    }

    /**
     * The "limit 1" rides at the end of the selection text. This works only because queryFirstBean
     * passes no group, having or order clause, which would otherwise be appended after it.
     */
    private static MulitDownloadBean findByUidAndType(SQLiteDatabase db, String uid,int type) {
        return queryFirstBean(db, DatabaseSQLManager.DownloadTable.Column.FILE_UID.name + "=? and "
                + DatabaseSQLManager.DownloadTable.Column.FILETYPE.name + "=? limit 1", new String[]{uid,String.valueOf(type)});
    }

    /**
     * Sorts by create time ascending, so the oldest records come first.
     */
    public static List<MulitDownloadBean> queryDownloads(Context context, String selection, String[] selectionArgs){
        return queryDownloadsOrdered(context,selection,selectionArgs,DatabaseSQLManager.DownloadTable.Column.CREATE_TIME.name + " asc");
    }

    /**
     * Returns null, not an empty list, when no row matches or when the query fails before the
     * first row is read. If reading fails partway, the exception is logged and the rows already
     * read are returned. orderBy is passed through as raw SQL.
     */
    public static List<MulitDownloadBean> queryDownloadsOrdered(Context context, String selection, String[] selectionArgs, String orderBy) {
        List<MulitDownloadBean> result = null;
        DownloadDbHelper dbHelper = DownloadDbHelper.getInstance(context);
        synchronized (DownloadDbHelper.class) {
            SQLiteDatabase db = null;
            Cursor cursor = null;
            try {
                // Opens a readable connection here; the methods that write use
                // getWritableDatabase, and all of them hold the same class lock.
                db = dbHelper.getReadableDatabase();
                cursor = db
                        .query(DatabaseSQLManager.DownloadTable.TABLE_NAME,
                                DatabaseSQLManager.DownloadTable.Column.getAllColumns(),
                                selection,
                                selectionArgs, null, null, orderBy);

                // The early return still runs the finally block, which closes the cursor and the
                // database.
                if (!cursor.moveToFirst())
                    return null;
                result = new ArrayList<MulitDownloadBean>();
                while (!cursor.isAfterLast()) {
                    MulitDownloadBean bean = new MulitDownloadBean();
                    // Each Column.index must equal that column's position in getAllColumns(),
                    // because the cursor's columns follow the order of the projection.
                    bean.setId(cursor.getInt(DatabaseSQLManager.DownloadTable.Column.ID.index));
                    bean.setDownloadUrl(cursor.getString(DatabaseSQLManager.DownloadTable.Column.DOWNLOAD_URL.index));
                    bean.setFilename(cursor.getString(DatabaseSQLManager.DownloadTable.Column.FILENAME.index));
                    bean.setPath(cursor.getString(DatabaseSQLManager.DownloadTable.Column.PATH.index));
                    bean.setName(cursor.getString(DatabaseSQLManager.DownloadTable.Column.NAME.index));
                    bean.setDownloadState(cursor.getInt(DatabaseSQLManager.DownloadTable.Column.DOWNLOAD_STATE.index));
                    bean.setCreateTime(cursor.getLong(DatabaseSQLManager.DownloadTable.Column.CREATE_TIME.index));
                    bean.setCurrentLength(cursor.getLong(DatabaseSQLManager.DownloadTable.Column.CURRENT_LENGTH.index));
                    bean.setContentLength(cursor.getLong(DatabaseSQLManager.DownloadTable.Column.CONTENT_LENGTH.index));
                    bean.setFileType(cursor.getInt(DatabaseSQLManager.DownloadTable.Column.FILETYPE.index));
                    bean.setFileUid(cursor.getString(DatabaseSQLManager.DownloadTable.Column.FILE_UID.index));
                    bean.setStr1(cursor.getString(DatabaseSQLManager.DownloadTable.Column.COMMON_STR_1.index));
                    bean.setStr2(cursor.getString(DatabaseSQLManager.DownloadTable.Column.COMMON_STR_2.index));
                    bean.setStr3(cursor.getString(DatabaseSQLManager.DownloadTable.Column.COMMON_STR_3.index));
                    bean.setStr4(cursor.getString(DatabaseSQLManager.DownloadTable.Column.COMMON_STR_4.index));
                    bean.setStr5(cursor.getString(DatabaseSQLManager.DownloadTable.Column.COMMON_STR_5.index));
                    bean.setStr6(cursor.getString(DatabaseSQLManager.DownloadTable.Column.COMMON_STR_6.index));
                    bean.setStr7(cursor.getString(DatabaseSQLManager.DownloadTable.Column.COMMON_STR_7.index));
                    bean.setStr8(cursor.getString(DatabaseSQLManager.DownloadTable.Column.COMMON_STR_8.index));
                    bean.setInt1(cursor.getInt(DatabaseSQLManager.DownloadTable.Column.COMMON_INT_1.index));
                    bean.setInt2(cursor.getInt(DatabaseSQLManager.DownloadTable.Column.COMMON_INT_2.index));
                    bean.setInt3(cursor.getInt(DatabaseSQLManager.DownloadTable.Column.COMMON_INT_3.index));
                    bean.setInt4(cursor.getInt(DatabaseSQLManager.DownloadTable.Column.COMMON_INT_4.index));
                    bean.setDownloadTypeCode(cursor.getInt(DatabaseSQLManager.DownloadTable.Column.DOWNLOAD_TYPE.index));
                    bean.setInt5(cursor.getInt(DatabaseSQLManager.DownloadTable.Column.COMMON_INT_5.index));
                    bean.setInt6(cursor.getInt(DatabaseSQLManager.DownloadTable.Column.COMMON_INT_6.index));
                    bean.setFileFrom(cursor.getString(DatabaseSQLManager.DownloadTable.Column.FILEFROM.index));
                    result.add(bean);
                    cursor.moveToNext();
                }
            } catch (Exception e) {
                DebugLog.log(e);
            } finally {
                if (db != null && db.isOpen()) {
                    if (cursor != null && !cursor.isClosed())
                        cursor.close();
                    db.close();
                }
            }
        }
        return result;
    }

    /**
     * Reads at most the first matching row on the caller's connection, and returns null when none
     * matches. It neither locks nor catches, so any exception reaches the caller, whose own
     * handler decides the result. The cursor is closed in every case.
     */
    private static MulitDownloadBean queryFirstBean(SQLiteDatabase db,
                                                    String selection, String[] selectionArgs) {
        MulitDownloadBean bean = null;
        Cursor cursor = null;
        try {
            cursor = db.query(DatabaseSQLManager.DownloadTable.TABLE_NAME,
                    DatabaseSQLManager.DownloadTable.Column.getAllColumns(),
                    selection, selectionArgs,
                    null, null, null);
            if (cursor.moveToFirst()) {
                bean = new MulitDownloadBean();
                // This field mapping repeats the one in queryDownloadsOrdered. A new column must
                // be added to both readers, and to insertDownload and updateDownload if it is to
                // be stored.
                bean.setId(cursor.getInt(DatabaseSQLManager.DownloadTable.Column.ID.index));
                bean.setDownloadUrl(cursor.getString(DatabaseSQLManager.DownloadTable.Column.DOWNLOAD_URL.index));
                bean.setFilename(cursor.getString(DatabaseSQLManager.DownloadTable.Column.FILENAME.index));
                bean.setPath(cursor.getString(DatabaseSQLManager.DownloadTable.Column.PATH.index));
                bean.setName(cursor.getString(DatabaseSQLManager.DownloadTable.Column.NAME.index));
                bean.setDownloadState(cursor.getInt(DatabaseSQLManager.DownloadTable.Column.DOWNLOAD_STATE.index));
                bean.setCreateTime(cursor.getLong(DatabaseSQLManager.DownloadTable.Column.CREATE_TIME.index));
                bean.setCurrentLength(cursor.getLong(DatabaseSQLManager.DownloadTable.Column.CURRENT_LENGTH.index));
                bean.setContentLength(cursor.getLong(DatabaseSQLManager.DownloadTable.Column.CONTENT_LENGTH.index));
                bean.setFileType(cursor.getInt(DatabaseSQLManager.DownloadTable.Column.FILETYPE.index));
                bean.setFileUid(cursor.getString(DatabaseSQLManager.DownloadTable.Column.FILE_UID.index));
                bean.setStr1(cursor.getString(DatabaseSQLManager.DownloadTable.Column.COMMON_STR_1.index));
                bean.setStr2(cursor.getString(DatabaseSQLManager.DownloadTable.Column.COMMON_STR_2.index));
                bean.setStr3(cursor.getString(DatabaseSQLManager.DownloadTable.Column.COMMON_STR_3.index));
                bean.setStr4(cursor.getString(DatabaseSQLManager.DownloadTable.Column.COMMON_STR_4.index));
                bean.setStr5(cursor.getString(DatabaseSQLManager.DownloadTable.Column.COMMON_STR_5.index));
                bean.setStr6(cursor.getString(DatabaseSQLManager.DownloadTable.Column.COMMON_STR_6.index));
                bean.setStr7(cursor.getString(DatabaseSQLManager.DownloadTable.Column.COMMON_STR_7.index));
                bean.setStr8(cursor.getString(DatabaseSQLManager.DownloadTable.Column.COMMON_STR_8.index));
                bean.setInt1(cursor.getInt(DatabaseSQLManager.DownloadTable.Column.COMMON_INT_1.index));
                bean.setInt2(cursor.getInt(DatabaseSQLManager.DownloadTable.Column.COMMON_INT_2.index));
                bean.setInt3(cursor.getInt(DatabaseSQLManager.DownloadTable.Column.COMMON_INT_3.index));
                bean.setInt4(cursor.getInt(DatabaseSQLManager.DownloadTable.Column.COMMON_INT_4.index));
                bean.setDownloadTypeCode(cursor.getInt(DatabaseSQLManager.DownloadTable.Column.DOWNLOAD_TYPE.index));
                bean.setInt5(cursor.getInt(DatabaseSQLManager.DownloadTable.Column.COMMON_INT_5.index));
                bean.setInt6(cursor.getInt(DatabaseSQLManager.DownloadTable.Column.COMMON_INT_6.index));
                bean.setFileFrom(cursor.getString(DatabaseSQLManager.DownloadTable.Column.FILEFROM.index));
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return bean;
    }
}
