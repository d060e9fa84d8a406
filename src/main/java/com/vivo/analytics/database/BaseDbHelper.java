/*
 * Wraps SQLiteOpenHelper with an optional reference-counted shared connection. With caching on,
 * each getReadableDatabase or getWritableDatabase call increments openCount, only the first call
 * really opens, and every later caller receives the same cachedDatabase. close decrements the
 * count and closes the helper and the database only when the count reaches zero, so each get must
 * be paired with exactly one close. createTable2 and dropAllTables2 run their work inside a
 * transaction that they end themselves through CloseUtils, leaving the connection open.
 */
package com.vivo.analytics.database;

import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseErrorHandler;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.text.TextUtils;
import android.util.Log;

import java.util.concurrent.atomic.AtomicInteger;

public abstract class BaseDbHelper extends SQLiteOpenHelper {
    private static final String TAG = "DatabaseHelper";
    // number of callers currently sharing the cached database
    private AtomicInteger openCount = new AtomicInteger(0);
    /**
     * Shared by the readable and the writable getter, so whichever opens first decides the
     * instance that later callers of either getter receive.
     */
    private volatile SQLiteDatabase cachedDatabase;
    private boolean cacheEnabled;

    protected DbLogger logger;

    public BaseDbHelper(Context context, String name, int version) {
        this(context, name, version, true);
    }

    /**
     * Runs one statement in its own transaction; errors are logged rather than thrown, and the
     * finally block ends the transaction without closing the database.
     */
    protected void createTable2(SQLiteDatabase database, String sql) {
        try {
            database.beginTransaction();
            database.execSQL(sql);
            database.setTransactionSuccessful();
        } catch (Exception e) {
            if (logger != null) {
                logger.d(TAG, "createTable() Failed!!! ", e);
            }
        } finally {
            CloseUtils.closeQuietly(database);
        }
    }

    /**
     * Returns true only when the listing and every DROP succeed. A failure inside the loop still
     * marks the transaction successful, so tables dropped before it stay dropped and false is
     * returned. A failure before that point returns false with the transaction rolled back.
     */
    protected boolean dropAllTables2(SQLiteDatabase database) {
        boolean dropped;
        try {
            database.beginTransaction();
            Cursor cursor = database.rawQuery("SELECT name FROM sqlite_master WHERE type='table'", null);
            dropped = true;
            if (cursor != null) {
                try {
                    if (cursor.moveToFirst() && cursor.getCount() > 0) {
                        do {
                            String tableName = cursor.getString(0);
                            // SQLite and Android bookkeeping tables are kept; every other table in
                            // the file is dropped.
                            if (!TextUtils.isEmpty(tableName)
                                    && !"android_metadata".equals(tableName)
                                    && !"sqlite_sequence".equals(tableName)) {
                                database.execSQL("DROP TABLE IF EXISTS " + tableName);
                            }
                        } while (cursor.moveToNext());
                    }
                } catch (Exception e) {
                    if (logger != null) {
                        logger.warn(TAG, "DROP TABLE SQL Failed!!! ", e);
                    }
                    dropped = false;
                } finally {
                    CloseUtils.closeQuietly(cursor);
                }
            } else {
                CloseUtils.closeQuietly(cursor);
            }
            database.setTransactionSuccessful();
        } catch (Exception e) {
            if (logger != null) {
                logger.warn(TAG, "dropAllTables() Failed!!! ", e);
            }
            return false;
        } finally {
            CloseUtils.closeQuietly(database);
        }
        return dropped;
    }

    @Override
    public void close() {
        if (cacheEnabled) {
            synchronized (BaseDbHelper.this) {
                // Example: two gets leave the count at 2; the first close drops it to 1 and is
                // ignored, and the second reaches 0 and closes. An extra unmatched close would
                // push the count below zero, so it is reset to 0.
                if (openCount.decrementAndGet() <= 0) {
                    openCount.set(0);
                    super.close();
                    if (cachedDatabase != null && cachedDatabase.isOpen()) {
                        cachedDatabase.close();
                        cachedDatabase = null;
                    }
                } else {
                    if (logger != null)
                        logger.e(TAG, "close() is ignored!! count: " + openCount.get());
                }
            }
        } else {
            // Without caching, every close goes straight to SQLiteOpenHelper, however many callers
            // opened the database.
            super.close();
        }
    }

    public BaseDbHelper(Context context, String name, int version, boolean cacheEnabled) {
        // Replaces the default error handler; on corruption only the database path is logged.
        super(context, name, null, version, new DatabaseErrorHandler() {
            @Override
            public void onCorruption(SQLiteDatabase dbObj) {
                Log.e(TAG, "database onCorruption(). name: " + dbObj.getPath());
            }
        });
        this.cacheEnabled = cacheEnabled;
    }

    @Override
    public SQLiteDatabase getReadableDatabase() {
        if (cacheEnabled) {
            synchronized (BaseDbHelper.this) {
                // Only the call that moves the count from 0 to 1 opens the database; the check and
                // the assignment share a lock with close, so a close cannot interleave between
                // them.
                if (openCount.incrementAndGet() == 1) {
                    cachedDatabase = super.getReadableDatabase();
                } else {
                    if (logger != null)
                        logger.e(TAG, "getReadableDatabase() hit to cache, count: " + openCount.get());
                }
            }
            // Read outside the lock; the field is volatile, so the reference written by the
            // opening thread is visible here.
            return cachedDatabase;
        } else {
            return super.getReadableDatabase();
        }
    }

    @Override
    public SQLiteDatabase getWritableDatabase() {
        if (cacheEnabled) {
            synchronized (BaseDbHelper.this) {
                if (openCount.incrementAndGet() == 1) {
                    cachedDatabase = super.getWritableDatabase();
                } else {
                    if (logger != null)
                        logger.e(TAG, "getWritableDatabase() hit to cache, count: " + openCount.get());
                }
            }
            return cachedDatabase;
        } else {
            return super.getWritableDatabase();
        }
    }

    @Override
    public void onConfigure(SQLiteDatabase db) {
        super.onConfigure(db);
    }

    @Override
    public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        if (logger != null)
            logger.d(TAG, "onDowngrade() oldVersion: " + oldVersion + ", newVersion: " + newVersion);
    }

    @Override
    public void onOpen(SQLiteDatabase db) {
        super.onOpen(db);
    }

    public void setLogger(DbLogger logger) {
        this.logger = logger;
    }
}
