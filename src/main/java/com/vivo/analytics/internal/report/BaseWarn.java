/*
 * Stores a warn as one JSON row per report() call and turns the rows back into events in
 * drainEvents through the subclass's toWarnEvents. Both methods lock the record, so a drain never
 * sees half a report. Rows live either in this record's memory list or in the table shared by all
 * records, where they are filtered by app id and event id. The static helper must be set through
 * init before a persistent record can reach the table; until then its rows stay in memory.
 */
package com.vivo.analytics.internal.report;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.vivo.analytics.core.event.Event;
import com.vivo.analytics.core.utils.ProcessInfo;
import com.vivo.analytics.database.CloseUtils;
import com.vivo.analytics.event.ExtraDBHelper;
import com.vivo.analytics.event.WarnEntity;
import com.vivo.analytics.internal.log.Logger;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A warn record kept as rows (app id, event id, JSON params) of the "warn_params" table until it
 * is drained. A record that is not persistent, or one made before {@link #init}, is kept in
 * memory.
 */
public abstract class BaseWarn implements Warn {
    private static final String TAG = "BaseWarn";
    private static final String TABLE = "warn_params";
    /**
     * Shared by every record; written by the first init and read on each report and drain.
     */
    private static volatile ExtraDBHelper dbHelper;

    private final boolean persistent;
    private final String appId;
    private final String eventId;
    /**
     * JSON texts of reports that did not go to the table; only a merging drain clears them.
     */
    private final List<String> memoryRows = new ArrayList<>();

    protected BaseWarn(RetryPolicy retryPolicy, boolean persistent, String appId, String eventId) {
        this.persistent = persistent;
        this.appId = appId;
        this.eventId = eventId;
    }

    /**
     * Opens the database of the persistent records; the SDK calls it once at init.
     */
    public static void init(Context context) {
        if (dbHelper == null) {
            dbHelper = new ExtraDBHelper(context, new ProcessInfo(context));
        }
    }

    protected abstract String toJsonString();

    protected abstract List<Event> toWarnEvents(List<WarnEntity> entities);

    @Override
    public synchronized boolean report() {
        String json = toJsonString();
        // Non-persistent records, and persistent ones before init, keep the JSON in memory and
        // always report success.
        ExtraDBHelper helper = persistent ? dbHelper : null;
        if (helper == null) {
            memoryRows.add(json);
            return true;
        }
        // Pooled entity: the finally block recycles it on every path, including a failed insert.
        WarnEntity entity = WarnEntity.obtain();
        entity.setAppId(appId);
        entity.setEventId(eventId);
        entity.setWarnParams(json);
        try {
            SQLiteDatabase db = helper.getWritableDatabase();
            // SQLiteDatabase.insert returns -1 on error, which gives false here; an exception is
            // logged and also gives false.
            return db.insert(TABLE, null, entity.toContentValues(null)) >= 0;
        } catch (Exception e) {
            Logger.error(TAG, "save warn " + eventId + " failed: " + e.getMessage());
            return false;
        } finally {
            entity.recycle();
        }
    }

    @Override
    public synchronized List<Event> drainEvents(boolean merge) {
        List<WarnEntity> rows = new ArrayList<>();
        // Memory rows come first, then table rows in _id (insertion) order.
        for (String json : memoryRows) {
            WarnEntity entity = WarnEntity.obtain();
            entity.setAppId(appId);
            entity.setEventId(eventId);
            entity.setWarnParams(json);
            rows.add(entity);
        }
        ExtraDBHelper helper = persistent ? dbHelper : null;
        String[] args = {appId, eventId};
        if (helper != null) {
            Cursor cursor = null;
            try {
                // A failed read is logged, and the drain goes on with the rows gathered so far.
                cursor = helper.getReadableDatabase().query(TABLE, null, "app_id = ? AND event_id = ?", args, null, null, "_id");
                while (cursor.moveToNext()) {
                    WarnEntity entity = WarnEntity.obtain();
                    entity.readFromCursor(cursor);
                    rows.add(entity);
                }
            } catch (Exception e) {
                Logger.error(TAG, "read warns " + eventId + " failed: " + e.getMessage());
            } finally {
                CloseUtils.closeQuietly(cursor);
            }
        }
        // With no rows, an empty list is returned and toWarnEvents is not called.
        List<Event> events = rows.isEmpty() ? Collections.<Event>emptyList() : toWarnEvents(rows);
        // Entities go back to the pool right after conversion, so toWarnEvents must not keep them.
        for (WarnEntity row : rows) {
            row.recycle();
        }
        // Without merge nothing is cleared, so the next drain returns the same rows again.
        if (merge) {
            memoryRows.clear();
            if (helper != null) {
                try {
                    helper.getWritableDatabase().delete(TABLE, "app_id = ? AND event_id = ?", args);
                } catch (Exception e) {
                    Logger.error(TAG, "clear warns " + eventId + " failed: " + e.getMessage());
                }
            }
        }
        return events;
    }
}
