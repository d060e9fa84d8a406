/*
 * Declares one database helper per event type, 101 to 104. Each helper passes its type to a shared
 * base, which names the database after the type's mode name through ProcessInfo and opens it at
 * version 2. The only upgrade step runs when a version-1 database is opened. Each helper hands out
 * stores bound to itself and to the SqlExecutor it was given.
 */
package com.vivo.analytics.event;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.vivo.analytics.core.utils.CommonUtils2;
import com.vivo.analytics.core.utils.ObjectPool;
import com.vivo.analytics.core.utils.ProcessInfo;
import com.vivo.analytics.core.utils.SqlExecutor;

/**
 * The event databases, one per event type ("vivo_data_&lt;type name&gt;[-process].db"). Version 1
 * tables lack the marks and pt_v columns; opening them at version 2 adds both.
 */
public final class EventDbVariants {
    private static final int DB_VERSION = 2;

    private EventDbVariants() {
    }

    public abstract static class Variant extends EventDbHelper {
        /**
         * Shared by every store this helper opens, so their SQL runs on that executor's single
         * thread.
         */
        private final SqlExecutor executor;

        Variant(Context context, int eventType, String appId, SqlExecutor executor) {
            // ProcessInfo adds the process to the name, giving each process its own file for the
            // type.
            super(context, eventType, new ProcessInfo(context).getDatabaseName("vivo_data_" + CommonUtils2.getModeName(eventType)),
                    DB_VERSION, appId);
            this.executor = executor;
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            // An old version below 2 runs the step once; opening at 2 or above changes nothing.
            if (oldVersion < 2) {
                upgradeToGdpr(db);
            }
        }

        /**
         * Each call makes a new store over this same helper and executor.
         */
        public EventStore openStore(ObjectPool.Factory<EventEntity> factory) {
            return new EventStoreImpl(this, executor, factory);
        }

        /**
         * The table name is the shared base name plus a suffix derived from the appId, one table
         * per appId in the type's database.
         */
        String tableOf(String appId) {
            return EventDbHelper.EventColumns.TABLE_NAME + toTableSuffix(appId);
        }
    }

    public static final class V101 extends Variant {
        public V101(Context context, String appId, SqlExecutor executor) {
            super(context, 101, appId, executor);
        }
    }

    public static final class V102 extends Variant {
        public V102(Context context, String appId, SqlExecutor executor) {
            super(context, 102, appId, executor);
        }
    }

    public static final class V103 extends Variant {
        public V103(Context context, String appId, SqlExecutor executor) {
            super(context, 103, appId, executor);
        }
    }

    public static final class V104 extends Variant {
        public V104(Context context, String appId, SqlExecutor executor) {
            super(context, 104, appId, executor);
        }
    }
}
