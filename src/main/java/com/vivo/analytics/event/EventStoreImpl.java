/*
 * Runs each event-table operation as a task on the shared SQL executor, so callers get a Pending
 * and the work runs off their thread. Reads build entities from cursor rows through the entity
 * factory, and writes turn entities into ContentValues. Every statement targets the table the
 * helper names for the appId. Filters on row kind are fixed SQL text built from the data-type
 * column, while ids, times and parent ids are bound as string arguments. Batch inserts and deletes
 * share one transaction, so a list is written or removed as a unit.
 */
package com.vivo.analytics.event;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.vivo.analytics.core.utils.ObjectPool;
import com.vivo.analytics.core.utils.SqlExecutor;
import com.vivo.analytics.core.utils.SqlExecutor.Pending;
import com.vivo.analytics.database.CloseUtils;
import com.vivo.analytics.internal.log.Logger;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * {@link EventStore} over an event database; the values of each statement are bound as arguments.
 * A statement that fails is logged and gives 0, null or an empty list.
 */
final class EventStoreImpl implements EventStore {
    private static final String TAG = "EventStore";
    /**
     * The type values are spliced into the SQL as literals; queries join this with " AND ", so
     * every event query leaves out session rows.
     */
    private static final String EVENTS = EventDbHelper.EventColumns.COLUMN_DATA_TYPE + " = " + EventEntity.TYPE_EVENT;
    private static final String SESSIONS = EventDbHelper.EventColumns.COLUMN_DATA_TYPE + " = " + EventEntity.TYPE_MARK;

    private final EventDbVariants.Variant helper;
    private final SqlExecutor executor;
    private final ObjectPool.Factory<EventEntity> factory;

    EventStoreImpl(EventDbVariants.Variant helper, SqlExecutor executor, ObjectPool.Factory<EventEntity> factory) {
        this.helper = helper;
        this.executor = executor;
        this.factory = factory;
    }

    /**
     * Wraps the work so that any exception is logged with the caller's tag and turned into the
     * given fallback; a caller therefore sees the same value, such as 0 from a delete, for an
     * empty result and for a failure.
     */
    private <T> Pending<T> run(String tag, T failed, Callable<T> work) {
        return executor.submit(() -> {
            try {
                return work.call();
            } catch (Exception e) {
                Logger.error(TAG, tag + " sql failed: " + e, e);
                return failed;
            }
        });
    }

    /**
     * Each statement asks the helper for the writable database again instead of keeping one in a
     * field.
     */
    private SQLiteDatabase db() {
        return helper.getWritableDatabase();
    }

    /**
     * Turns each value into its String.valueOf text for selection arguments; args(5, 9) gives
     * {"5", "9"}.
     */
    private static String[] args(Object... values) {
        String[] out = new String[values.length];
        for (int i = 0; i < values.length; i++) {
            out[i] = String.valueOf(values[i]);
        }
        return out;
    }

    /**
     * A negative limit maps to null, which the Android query API treats as no LIMIT clause;
     * limit(0) gives "0" and so an empty list.
     */
    private static String limit(int limit) {
        return limit >= 0 ? String.valueOf(limit) : null;
    }

    /**
     * Each matching row gets a new entity from the factory, filled by readFromCursor; the finally
     * block closes the cursor even when reading a row throws, and the exception then reaches run.
     */
    private List<EventEntity> query(String appId, String where, String[] whereArgs, String order, String limit) {
        List<EventEntity> list = new ArrayList<>();
        Cursor cursor = null;
        try {
            cursor = db().query(helper.tableOf(appId), null, where, whereArgs, null, null, order, limit);
            while (cursor.moveToNext()) {
                EventEntity entity = factory.create();
                entity.readFromCursor(cursor);
                list.add(entity);
            }
        } finally {
            CloseUtils.closeQuietly(cursor);
        }
        return list;
    }

    /**
     * Returns the single COUNT(*) value; a cursor with no first row gives 0.
     */
    private int count(String appId, String where) {
        Cursor cursor = null;
        try {
            cursor = db().query(helper.tableOf(appId), new String[]{"COUNT(*)"}, where, null, null, null, null);
            return cursor.moveToFirst() ? cursor.getInt(0) : 0;
        } finally {
            CloseUtils.closeQuietly(cursor);
        }
    }

    /**
     * Reads at most one row of any data type in the given order; null means the table has no rows.
     */
    private EventEntity first(String appId, String order) {
        List<EventEntity> list = query(appId, null, null, order, "1");
        return list.isEmpty() ? null : list.get(0);
    }

    /**
     * SQLiteDatabase.insert returns -1 on failure, which gives null here; on success the new row
     * id is written into the passed entity, which is also the object returned.
     */
    private EventEntity insert(SQLiteDatabase db, String appId, EventEntity entity) {
        long id = db.insert(helper.tableOf(appId), null, entity.toContentValues(new ContentValues()));
        if (id < 0) {
            return null;
        }
        entity.setId((int) id);
        return entity;
    }

    @Override
    public Pending<Boolean> prepare(String appId, String tag) {
        return run(tag, false, () -> {
            // Creating the tables is the only step; any exception makes the result false through
            // run.
            helper.createTables(db(), appId);
            return true;
        });
    }

    @Override
    public Pending<Integer> queryCount(String appId, String tag) {
        return run(tag, 0, () -> count(appId, null));
    }

    @Override
    public Pending<Integer> queryEventCount(String appId, String tag) {
        return run(tag, 0, () -> count(appId, EVENTS));
    }

    @Override
    public Pending<Integer> deleteAll(String appId, String tag) {
        // Passing "1" as the where clause makes SQLite report the number of rows removed, which a
        // null clause does not.
        return run(tag, 0, () -> db().delete(helper.tableOf(appId), "1", null));
    }

    @Override
    public Pending<Integer> deleteOverdueEvents(String appId, long createdBefore, String tag) {
        // Only event rows older than the cutoff are removed; session rows stay whatever their
        // creation time.
        return run(tag, 0, () -> db().delete(helper.tableOf(appId), EVENTS + " AND " + EventDbHelper.EventColumns.COLUMN_CREATED_AT + " < ?",
                args(createdBefore)));
    }

    @Override
    public Pending<Integer> deleteUnknownType(String appId, String tag) {
        // Removes rows whose data type is neither the event value nor the session value.
        return run(tag, 0, () -> db().delete(helper.tableOf(appId), EventDbHelper.EventColumns.COLUMN_DATA_TYPE + " NOT IN (?, ?)",
                args(EventEntity.TYPE_EVENT, EventEntity.TYPE_MARK)));
    }

    @Override
    public Pending<EventEntity> queryLastEvent(String appId, String tag) {
        return run(tag, null, () -> first(appId, EventDbHelper.EventColumns.COLUMN_ID + " DESC"));
    }

    @Override
    public Pending<EventEntity> queryFirstEvent(String appId, String tag) {
        return run(tag, null, () -> first(appId, EventDbHelper.EventColumns.COLUMN_ID + " ASC"));
    }

    @Override
    public Pending<Integer> deleteById(String appId, int id, String tag) {
        return run(tag, 0, () -> db().delete(helper.tableOf(appId), EventDbHelper.EventColumns.COLUMN_ID + " = ?", args(id)));
    }

    @Override
    public Pending<EventEntity> insertEvent(String appId, EventEntity entity, String tag) {
        return run(tag, null, () -> insert(db(), appId, entity));
    }

    @Override
    public Pending<List<EventEntity>> insertEvents(String appId, List<EventEntity> entities, String tag) {
        // A failed insert drops out of the result without stopping the batch, and the transaction
        // still commits, so the returned list can be shorter than the input. An exception instead
        // rolls back the whole batch and gives an empty list.
        return run(tag, new ArrayList<>(), () -> {
            List<EventEntity> stored = new ArrayList<>(entities.size());
            SQLiteDatabase db = db();
            db.beginTransaction();
            try {
                for (EventEntity entity : entities) {
                    if (insert(db, appId, entity) != null) {
                        stored.add(entity);
                    }
                }
                db.setTransactionSuccessful();
            } finally {
                db.endTransaction();
            }
            return stored;
        });
    }

    @Override
    public Pending<Integer> deleteEvent(String appId, EventEntity entity, String tag) {
        // Only the entity's id is used; its other fields do not narrow the delete.
        return run(tag, 0, () -> db().delete(helper.tableOf(appId), EventDbHelper.EventColumns.COLUMN_ID + " = ?", args(entity.getId())));
    }

    @Override
    public Pending<Integer> deleteEvents(String appId, List<EventEntity> entities, String tag) {
        return run(tag, 0, () -> {
            int deleted = 0;
            SQLiteDatabase db = db();
            // One transaction covers all deletes, and the count sums each per-id delete, so ids
            // missing from the table add 0. An exception rolls back every delete and gives 0.
            db.beginTransaction();
            try {
                for (EventEntity entity : entities) {
                    deleted += db.delete(helper.tableOf(appId), EventDbHelper.EventColumns.COLUMN_ID + " = ?", args(entity.getId()));
                }
                db.setTransactionSuccessful();
            } finally {
                db.endTransaction();
            }
            return deleted;
        });
    }

    @Override
    public Pending<List<EventEntity>> queryRange(String appId, int fromId, int toId, int limit, String tag) {
        // Both bounds are exclusive: fromId 10 and toId 15 return event rows 11 to 14, in
        // ascending id order.
        return run(tag, new ArrayList<>(), () -> query(appId, EVENTS + " AND " + EventDbHelper.EventColumns.COLUMN_ID + " > ? AND "
                + EventDbHelper.EventColumns.COLUMN_ID + " < ?", args(fromId, toId), EventDbHelper.EventColumns.COLUMN_ID, limit(limit)));
    }

    @Override
    public Pending<List<EventEntity>> querySessions(String appId, int afterId, int limit, String tag) {
        return run(tag, new ArrayList<>(), () -> query(appId, SESSIONS + " AND " + EventDbHelper.EventColumns.COLUMN_ID + " > ?",
                args(afterId), EventDbHelper.EventColumns.COLUMN_ID, limit(limit)));
    }

    @Override
    public Pending<List<EventEntity>> queryByParent(String appId, int parentId, int afterId, int limit, String tag) {
        // Paging works by passing the last id seen as afterId; ordering by id lets each page
        // continue from the one before without overlap.
        return run(tag, new ArrayList<>(), () -> query(appId, EVENTS + " AND " + EventDbHelper.EventColumns.COLUMN_PARENT_ID + " = ? AND "
                + EventDbHelper.EventColumns.COLUMN_ID + " > ?", args(parentId, afterId), EventDbHelper.EventColumns.COLUMN_ID, limit(limit)));
    }

    @Override
    public Pending<Integer> deleteByRange(String appId, int minId, int maxId, String tag) {
        // Unlike queryRange, both bounds are inclusive: minId 10 and maxId 15 remove event rows 10
        // to 15, and session rows in that range stay.
        return run(tag, 0, () -> db().delete(helper.tableOf(appId), EVENTS + " AND " + EventDbHelper.EventColumns.COLUMN_ID + " >= ? AND "
                + EventDbHelper.EventColumns.COLUMN_ID + " <= ?", args(minId, maxId)));
    }
}
