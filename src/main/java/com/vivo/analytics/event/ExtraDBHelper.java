/*
 * Opens a separate SQLite database, named from ProcessInfo.getDatabaseName("extra"), at schema
 * version 1 and creates its warn_params table, whose rows WarnEntity reads and writes.
 */
package com.vivo.analytics.event;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.vivo.analytics.core.utils.FbeUtil;
import com.vivo.analytics.core.utils.ProcessInfo;
import com.vivo.analytics.database.BaseDbHelper;

public class ExtraDBHelper extends BaseDbHelper {
	private static final int DB_VERSION = 1;
	private static final String TAG = "ExtraDBHelper";

	public ExtraDBHelper(Context context, ProcessInfo pp) {
		this(context, pp.getDatabaseName("extra"));
	}

	private ExtraDBHelper(Context context, String name) {
		// The context passed up is the one that FbeUtil.migrateDatabaseAndGetContext returns for
		// this database name.
		super(FbeUtil.migrateDatabaseAndGetContext(context, name), name, DB_VERSION, false);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		createTable2(db, WarnTableSchema.CREATE_TABLE_SQL);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

	}

	interface WarnParamsColumns {
		String TABLE_NAME = "warn_params";

		String COLUMN_ID = "_id";
		String COLUMN_APP_ID = "app_id";
		String COLUMN_EVENT_ID = "event_id";
		String COLUMN_PARAMS = "params";
	}

	interface WarnTableSchema {
		/**
		 * warn_params holds an autoincrement _id plus app_id, event_id and params as text. IF NOT
		 * EXISTS makes onCreate do nothing when the table already exists.
		 */
		String CREATE_TABLE_SQL = "CREATE TABLE IF NOT EXISTS " + WarnParamsColumns.TABLE_NAME + " ("
				+ WarnParamsColumns.COLUMN_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
				+ WarnParamsColumns.COLUMN_APP_ID + " TEXT, "
				+ WarnParamsColumns.COLUMN_EVENT_ID + " TEXT, "
				+ WarnParamsColumns.COLUMN_PARAMS + " TEXT )";
	}

}
