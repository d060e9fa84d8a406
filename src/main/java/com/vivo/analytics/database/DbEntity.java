package com.vivo.analytics.database;

import android.content.ContentValues;
import android.database.Cursor;

/**
 * A row object that writes itself to ContentValues and reads itself from a cursor row.
 */
public interface DbEntity {
    int getId();

    void setId(int id);

    ContentValues toContentValues(ContentValues cv);

    /**
     * False when the cursor row could not be read into this object.
     */
    boolean readFromCursor(Cursor cursor);
}
