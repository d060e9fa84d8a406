/*
 * Closes or ends Android database resources without throwing. Each overload ignores null and
 * returns the Throwable caught while closing, or null on success, so callers in finally blocks can
 * inspect the error or drop it.
 */
package com.vivo.analytics.database;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteStatement;

import java.io.Closeable;

public final class CloseUtils {
    private CloseUtils() {}

    public static Throwable closeQuietly(Cursor cursor) {
        try {
            if (cursor != null) {
                cursor.close();
            }
        } catch (Throwable t) {
            return t;
        }
        return null;
    }

    public static Throwable closeQuietly(SQLiteOpenHelper openHelper) {
        try {
            if (openHelper != null) {
                openHelper.close();
            }
        } catch (Throwable t) {
            return t;
        }
        return null;
    }

    public static Throwable closeQuietly(SQLiteStatement stmt) {
        try {
            if (stmt != null) {
                stmt.close();
            }
        } catch (Throwable t) {
            return t;
        }
        return null;
    }


    /**
     * Catches Throwable, not only IOException, so even errors raised by close are returned instead
     * of propagated.
     */
    public static Throwable closeQuietly(Closeable closeable) {
        try {
            if (closeable != null) {
                closeable.close();
            }
        } catch (Throwable t) {
            return t;
        }
        return null;
    }

    // ends the current transaction; the database itself stays open
    public static Throwable closeQuietly(SQLiteDatabase sqLiteDatabase) {
        try {
            if (sqLiteDatabase != null) {
                // Must follow a beginTransaction on this connection; otherwise endTransaction
                // fails and the error is returned rather than thrown.
                sqLiteDatabase.endTransaction();
            }
        } catch (Throwable t) {
            return t;
        }
        return null;
    }
}
