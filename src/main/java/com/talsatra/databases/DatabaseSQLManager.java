/*
 * Defines the download table's columns in one enum, and derives both the column-name array and the
 * CREATE TABLE statement from its order. Each Column's index equals its ordinal, so
 * getAllColumns()[c.index] is c's name, and a cursor queried with that array holds c at position
 * c.index. Inserting, removing or reordering constants shifts every later index and the SQL column
 * order together.
 */
package com.talsatra.databases;

/**
 * The app's table definitions. DownloadDao reads the "download" table's columns by index, so each
 * Column's index is its position in getAllColumns().
 */
public class DatabaseSQLManager {

    public static class DownloadTable {

        public enum Column {
            /**
             * ID must stay first: getCreateSql puts a separator before each column whose index is
             * above 0, so only the first constant goes without one.
             */
            ID("_id", "INTEGER PRIMARY KEY AUTOINCREMENT"),
            DOWNLOAD_URL("download_url", "TEXT"),
            FILENAME("filename", "TEXT"),
            PATH("path", "TEXT"),
            NAME("name", "TEXT"),
            DOWNLOAD_STATE("download_state", "INTEGER"),
            CREATE_TIME("create_time", "INTEGER"),
            CURRENT_LENGTH("current_length", "INTEGER"),
            CONTENT_LENGTH("content_length", "INTEGER"),
            FILETYPE("filetype", "INTEGER"),
            FILE_UID("file_uid", "TEXT"),
            COMMON_STR_1("common_str_1", "TEXT"),
            COMMON_STR_2("common_str_2", "TEXT"),
            COMMON_STR_3("common_str_3", "TEXT"),
            COMMON_STR_4("common_str_4", "TEXT"),
            COMMON_STR_5("common_str_5", "TEXT"),
            COMMON_STR_6("common_str_6", "TEXT"),
            COMMON_STR_7("common_str_7", "TEXT"),
            COMMON_STR_8("common_str_8", "TEXT"),
            COMMON_INT_1("common_int_1", "INTEGER"),
            COMMON_INT_2("common_int_2", "INTEGER"),
            COMMON_INT_3("common_int_3", "INTEGER"),
            COMMON_INT_4("common_int_4", "INTEGER"),
            COMMON_INT_5("common_int_5", "INTEGER"),
            COMMON_INT_6("common_int_6", "INTEGER"),
            DOWNLOAD_TYPE("download_type", "INTEGER"),
            FILEFROM("filefrom", "TEXT");

            public final String name;
            public final int index;
            public final String type;

            Column(String name, String type) {
                this.name = name;
                // ordinal() is already set when an enum constructor runs, so index equals the
                // declaration position, 0 to 26.
                this.index = ordinal();
                this.type = type;
            }

            public static String[] getAllColumns() {
                Column[] columns = values();
                String[] names = new String[columns.length];
                for (int i = 0; i < columns.length; i++) {
                    names[i] = columns[i].name;
                }
                return names;
            }
        }

        public static final String TABLE_NAME = "download";

        public static String getCreateSql() {
            // IF NOT EXISTS leaves an existing table untouched, so columns added to the enum never
            // reach an existing table through this statement.
            StringBuilder sql = new StringBuilder("CREATE TABLE IF NOT EXISTS " + TABLE_NAME + " (");
            for (Column column : Column.values()) {
                if (column.index > 0) {
                    sql.append(", ");
                }
                // The statement built begins "CREATE TABLE IF NOT EXISTS download (_id INTEGER
                // PRIMARY KEY AUTOINCREMENT, download_url TEXT" and ends "filefrom TEXT)".
                sql.append(column.name).append(' ').append(column.type);
            }
            return sql.append(")").toString();
        }
    }
}
