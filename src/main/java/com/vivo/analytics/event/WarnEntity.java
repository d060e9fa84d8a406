/*
 * Pooled row of the warn_params table from ExtraDBHelper, holding an app id, an event id and a
 * params string. Callers take an instance with obtain, fill it through the setters or
 * readFromCursor, and return it with recycle. toContentValues writes the three text columns for
 * storage.
 */
package com.vivo.analytics.event;

import android.content.ContentValues;
import android.database.Cursor;

import com.vivo.analytics.core.utils.ObjectPool;
import com.vivo.analytics.database.DbEntity;
import com.vivo.analytics.database.Recyclable;

public class WarnEntity extends ObjectPool.PooledObject<WarnEntity> implements DbEntity, Recyclable, ExtraDBHelper.WarnParamsColumns {

    private int id;
    private String appId;
    private String eventId;
    private String warnParams;

    private static final ObjectPool<WarnEntity> POOL = new ObjectPool<>(4, "WarnEntity", new ObjectPool.Factory<WarnEntity>() {

        @Override
        public WarnEntity create() {
            return new WarnEntity();
        }
    });

    public static void setPoolSize(int size) {
        POOL.trim(size);
    }

    public static void clearPool(){
        POOL.clear();
    }

    public static WarnEntity obtain() {
        return POOL.acquire();
    }

    @Override
    public int getId() {
        return id;
    }

    public String getAppId() {
        return appId;
    }

    public String getEventId() {
        return eventId;
    }

    public String getWarnParams() {
        return warnParams;
    }

    public void recycle() {
        POOL.release(this);
    }

    @Override
    public String toString() {
        return "WarnEntity:" +
                "[id:" + id +
                "][appId:" + appId +
                "][eventId:" + eventId +
                "][warnParams:" + warnParams +
                "]";
    }

    @Override
    public void setId(int id) {
        this.id = id;
    }

    @Override
    protected void reset() {
        // An id of -1 marks an instance not read from a row. The text fields go back to null so a
        // reused instance keeps nothing from before.
        id = -1;
        appId = null;
        eventId = null;
        warnParams = null;
    }

    public void setWarnParams(String warnParams) {
        this.warnParams = warnParams;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    @Override
    public ContentValues toContentValues(ContentValues cv) {
        // A caller's ContentValues is filled and returned when one is given. _id is not put here;
        // id gets its value only through setId or readFromCursor.
        if (cv == null) {
            cv = new ContentValues();
        }
        cv.put(COLUMN_APP_ID, getAppId());
        cv.put(COLUMN_EVENT_ID, getEventId());
        cv.put(COLUMN_PARAMS, getWarnParams());
        return cv;
    }

    public void setEventId(String eventId) {
        this.eventId = eventId;
    }

    @Override
    public boolean readFromCursor(Cursor cursor) {
        // Reads the cursor's current row, so the cursor must already sit on one. A null or closed
        // cursor leaves the fields alone and returns false. The column names are the same
        // constants the table was created with.
        if (null != cursor && !cursor.isClosed()) {
            setId(cursor.getInt(cursor.getColumnIndex(COLUMN_ID)));
            setAppId(cursor.getString(cursor.getColumnIndex(COLUMN_APP_ID)));
            setEventId(cursor.getString(cursor.getColumnIndex(COLUMN_EVENT_ID)));
            setWarnParams(cursor.getString(cursor.getColumnIndex(COLUMN_PARAMS)));
            return true;
        }
        return false;
    }
}
