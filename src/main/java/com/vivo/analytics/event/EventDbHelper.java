/*
 * A base SQLite helper for event databases that keeps one event table per appId, named with a
 * per-app suffix. On creation it builds the current table layout, except for cache type 104. On
 * downgrade it drops the tables and rebuilds them, and upgradeToGdpr adds the marks and pt_v
 * columns to each app table that lacks them. Subclasses supply the cache type, database name and
 * version.
 */
package com.vivo.analytics.event;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.vivo.analytics.core.utils.FbeUtil;
import com.vivo.analytics.database.AppIdDbHelper;
import com.vivo.analytics.database.CloseUtils;
import com.vivo.analytics.internal.log.Logger;

import java.util.List;

/**
 * 事件库帮助类
 */
abstract class EventDbHelper extends AppIdDbHelper {
    private static final String TAG6 = "EventDBHelper";

    /** 事件库类型 */
    private final int cacheType;

    /** 事件表结构 */
    interface EventColumns {
        /** 存储事件表名 */
        String TABLE_NAME = "event";
        /** 事件表id */
        String COLUMN_ID = "_id";
        /** 事件id */
        String COLUMN_EVENT_ID = "event_id";
        /** 事件数据 */
        String COLUMN_DATA = "data";
        /** 事件所属会话id */
        String COLUMN_PARENT_ID = "parent_id";
        /** 协议数据类型，是会话还是数据为事件 */
        String COLUMN_DATA_TYPE = "data_type";
        /** 数据来源类型 */
        String COLUMN_ORIGIN_TYPE = "origin_type";
        /** 创建时间 */
        String COLUMN_CREATED_AT = "created_at";
        /** 数据大小 */
        String COLUMN_DATA_SIZE = "data_size";
        /** 掩码体 */
        String COLUMN_MARKS = "marks";
        /** 协议版本 */
        String COLUMN_PT_V = "pt_v";
    }

    interface EventTableSql {
        /**
         * The %s after the table name takes the per-app suffix.
         */
        String CREATE_TABLE_LEGACY =
            "CREATE TABLE IF NOT EXISTS " +
            EventColumns.TABLE_NAME +
            "%s (" +
            "  " + EventColumns.COLUMN_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, " +
            EventColumns.COLUMN_EVENT_ID + " TEXT " +
            ", " + EventColumns.COLUMN_DATA + " TEXT NOT NULL " +
            ", " + EventColumns.COLUMN_PARENT_ID + " INTEGER DEFAULT -1 " +
            ", " + EventColumns.COLUMN_DATA_TYPE + " INTEGER DEFAULT 1 " +
            ", " + EventColumns.COLUMN_ORIGIN_TYPE + " INTEGER " +
            ", " + EventColumns.COLUMN_CREATED_AT + " INTEGER NOT NULL " +
            ", " + EventColumns.COLUMN_DATA_SIZE + " INTEGER )";

        /**
         * Cuts the closing parenthesis off the legacy statement and appends the two newer columns,
         * so both layouts share their common columns.
         */
        String CREATE_TABLE_WITH_MARKS =
            CREATE_TABLE_LEGACY.substring(0, CREATE_TABLE_LEGACY.length() - 1) +
            ", " + EventColumns.COLUMN_MARKS + " INTEGER DEFAULT 0 " +
            ", " + EventColumns.COLUMN_PT_V  + " INTEGER DEFAULT 0 )";
    }

    protected EventDbHelper(Context context, final int cacheType, String dbName,
        final int dbVersion, final String appId) {
        // The context passed to the parent comes from FbeUtil.migrateDatabaseAndGetContext for
        // this database name.
        super(FbeUtil.migrateDatabaseAndGetContext(context, dbName),
            dbName, dbVersion, appId, false);
        this.cacheType = cacheType;
    }

    private boolean checkColumnExists(SQLiteDatabase db, String tblName, String colName) {
        Cursor cursor = null;
        boolean result = false;

        try {
            db.beginTransaction();

            // LIMIT 0 returns no rows but still exposes the column names, which is all
            // getColumnIndex needs.
            cursor = db.rawQuery("SELECT * FROM " + tblName + " LIMIT 0", null);
            result = cursor != null && cursor.getColumnIndex(colName) != -1;

            db.setTransactionSuccessful();
        } catch (Throwable tr) {
            if (Logger.debugEnabled) {
                Logger.error(TAG6, "checkColumnExist exception: ", tr);
            } else {
                Logger.error(TAG6, "checkColumnExist exception: " + tr.getMessage());
            }
        } finally {
            CloseUtils.closeQuietly(cursor);
            // closeQuietly only ends this transaction; the database stays open for callers such
            // as upgradeToGdpr, which run inside their own transaction.
            CloseUtils.closeQuietly(db);
        }

        return result;
    }

    @Override
    public void createTables(SQLiteDatabase db, String appId) {
        execSqlWithSuffix(db, EventTableSql.CREATE_TABLE_WITH_MARKS, appId);
    }

    protected void createLegacyTable(SQLiteDatabase db, final String tag) {
        execSqlWithSuffix(db, EventTableSql.CREATE_TABLE_LEGACY, tag);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        //类型104不在此建表
        if (cacheType != 104) {
            createTables(db, this.appId);
        }
    }

    @Override
    public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // If dropping every table fails, only this app's event table is dropped before onCreate
        // rebuilds it.
        boolean result = dropAllTables2(db);
        if (!result) {
            result = dropTableWithSuffix(db, EventColumns.TABLE_NAME, appId);
        }
        if (Logger.debugEnabled) {
            Logger.debug(TAG6, "onDowngrade() drop success: " + result);
        }

        onCreate(db);
    }

    protected boolean upgradeToGdpr(SQLiteDatabase db) {
        // Each entry is an appId whose table name is rebuilt with toTableSuffix.
        List<String> tables = queryAllAppIds(db,
            EventColumns.TABLE_NAME);
        try {
            db.beginTransaction();

            String name;
            for (String table : tables) {
                name = EventColumns.TABLE_NAME +
                   toTableSuffix(table);

                // Columns are added only when absent, so running the upgrade again does not fail
                // on a duplicate column.
                if (!checkColumnExists(db, name, EventColumns.COLUMN_MARKS)) {
                    db.execSQL("ALTER TABLE " + name + " ADD COLUMN " +
                        EventColumns.COLUMN_MARKS + " INTEGER DEFAULT 0");
                }
                if (!checkColumnExists(db, name, EventColumns.COLUMN_PT_V)) {
                    db.execSQL("ALTER TABLE " + name + " ADD COLUMN " +
                        EventColumns.COLUMN_PT_V + " INTEGER DEFAULT 0");
                }

                if (PrivacyHelper.shouldClearEvents()) {
                    // An empty where clause deletes every row of the table.
                    db.delete(name, "", null);
                }
            }
            db.setTransactionSuccessful();
            return true;
        } catch (Throwable tr) {
            if (Logger.debugEnabled) {
                Logger.error(TAG6, "upgrade2GDPR exception! ", tr);
            } else {
                Logger.error(TAG6, "upgrade2GDPR exception! " + tr.getMessage());
            }
            return false;
        } finally {
            CloseUtils.closeQuietly(db);
        }
    }
}
