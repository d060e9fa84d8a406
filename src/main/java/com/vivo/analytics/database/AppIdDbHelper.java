/*
 * Keeps one SQLite database whose tables are repeated once per numeric suffix, the appId values.
 * Subclasses write their CREATE statements as format strings with a PLACEHOLDER slot and pass them
 * to execSqlWithSuffix. That method puts an underscore before the suffix and runs the SQL in its
 * own transaction. dropTableWithSuffix removes one such table, and queryAllAppIds recovers the
 * suffixes by scanning sqlite_master.
 */
package com.vivo.analytics.database;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

public abstract class AppIdDbHelper extends BaseDbHelper {
    /**
     * Appended to a table prefix to form a regex; with prefix "log", a name such as "log_1001"
     * matches.
     */
    private static final String TABLE_SUFFIX_PATTERN = "_\\d+";
    protected static final String PLACEHOLDER = "%s";
    protected final String appId;

    /**
     * @param context the context
     * @param name the database name
     * @param version the database version
     * @param appId the appId
     */
    public AppIdDbHelper(Context context, String name, int version, String appId) {
        this(context, name, version, appId, true);
    }

    /**
     * @param context the context
     * @param name the database name
     * @param version the database version
     * @param appId the appId
     */
    public AppIdDbHelper(Context context, String name, int version, String appId, boolean cacheEnable) {
        super(context, name, version, cacheEnable);
        this.appId = appId;
    }

    /**
     * Example: format "CREATE TABLE IF NOT EXISTS log%s (id INTEGER)" with suffix "42" becomes
     * "CREATE TABLE IF NOT EXISTS log_42 (id INTEGER)"; createTable2 logs a failure and does not
     * throw it.
     */
    protected void execSqlWithSuffix(SQLiteDatabase db, String format, String tableSuffix) {
        tableSuffix = toTableSuffix(tableSuffix);
        String sql = String.format(format, tableSuffix);
        createTable2(db, sql);
    }

    /**
     * A non-empty suffix gains a leading underscore, so "42" becomes "_42"; an empty string comes
     * back unchanged, so the bare table name is used.
     */
    protected String toTableSuffix(String tableSuffix) {
        if (!TextUtils.isEmpty(tableSuffix)) {
            return "_" + tableSuffix;
        }
        return tableSuffix;
    }

    public abstract void createTables(SQLiteDatabase database, String tableSuffix);

    protected boolean dropTableWithSuffix(SQLiteDatabase database, String tableName, String tableSuffix) {
        String fullTableName = tableName + toTableSuffix(tableSuffix);
        if (!TextUtils.isEmpty(fullTableName)) {
            database.execSQL("DROP TABLE IF EXISTS " + fullTableName);
        }
        return false;
    }

    /**
     * 获取所有appid
     */
    protected List<String> queryAllAppIds(SQLiteDatabase database, String dbName) {
        // Stays null when the database has no tables or the scan throws, so callers must handle
        // null as well as an empty list.
        List<String> result = null;
        Cursor cursor = null;
        try {
            database.beginTransaction();
            cursor = database.rawQuery("SELECT name FROM sqlite_master WHERE type='table'", null);
            if (cursor != null) {
                if (cursor.moveToFirst() && cursor.getCount() > 0) {
                    result = new ArrayList<String>(cursor.getCount());
                    do {
                        String tableName = cursor.getString(0);
                        if (!TextUtils.isEmpty(tableName)
                                && !"android_metadata".equals(tableName)
                                && !"sqlite_sequence".equals(tableName)) {
                            // 通过表名判断是否是该库的带后缀的表
                            Pattern pattern = Pattern.compile("^" + dbName + TABLE_SUFFIX_PATTERN);
                            // The pattern is anchored with ^ and find() checks only the start of
                            // the name, so with dbName "log" both "log_12" and "log_12_old" match
                            // while "log_x" does not; every non-digit is then stripped, so
                            // "log_12_old" yields "12".
                            if (pattern.matcher(tableName).find()) {
                                // 去掉其中的非数字
                                result.add(Pattern.compile("[^0-9]").matcher(tableName).replaceAll(""));
                            }
                        }
                    } while (cursor.moveToNext());
                }
            }
            database.setTransactionSuccessful();
        } catch (Throwable e) {
            if (logger != null) {
                logger.d("AppIdDBHelper", "queryAllAppIds exception: ", e);
            }
        } finally {
            // The cursor is closed first, then the transaction begun above is ended; both steps
            // run even when the scan throws.
            CloseUtils.closeQuietly(cursor);
            CloseUtils.closeQuietly(database);
        }
        return result;
    }
}
