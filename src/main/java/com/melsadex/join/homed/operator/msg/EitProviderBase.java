/*
 * Maps the table codes to table names and runs query, insert and delete on a database the caller
 * passes in. The caller therefore owns opening the database and any transaction around these
 * calls.
 */
package com.melsadex.join.homed.operator.msg;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

/**
 * Table access of the EIT store by code: 31 is the events table, 41 the guides table.
 */
public class EitProviderBase {
	private static final String TAG = "vEit6.EitProviderBase";
	static final int CODE_EVENTS = 31;
	static final int CODE_GUIDES = 41;

	/**
	 * Any code other than the two known ones throws IllegalArgumentException before the database
	 * is touched.
	 */
	static String tableOf(int code) {
		switch (code) {
			case CODE_EVENTS:
				return EitSQLiteOpenHelper.TABLE_EVENTS;
			case CODE_GUIDES:
				return EitSQLiteOpenHelper.TABLE_GUIDES;
		}
		throw new IllegalArgumentException("unknown table code " + code);
	}

	public Cursor query(SQLiteDatabase db, int code, String[] projection, String selection,
			String[] selectionArgs, String sortOrder) {
		return db.query(tableOf(code), projection, selection, selectionArgs, null, null, sortOrder);
	}

	/**
	 * Returns the row id from SQLiteDatabase.insert, which is -1 when the insert fails.
	 */
	public long insert(SQLiteDatabase db, int code, ContentValues values, String nullColumnHack) {
		return db.insert(tableOf(code), nullColumnHack, values);
	}

	/**
	 * Returns the number of rows deleted.
	 */
	public int delete(SQLiteDatabase db, int code, String selection, String[] selectionArgs, String reason) {
		int n = db.delete(tableOf(code), selection, selectionArgs);
		// The reason only goes into this log line; a null reason leaves it out.
		Log.d(TAG, "delete " + tableOf(code) + " " + n + " rows" + (reason != null ? ", " + reason : ""));
		return n;
	}
}
