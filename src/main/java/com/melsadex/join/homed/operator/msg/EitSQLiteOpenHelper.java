package com.melsadex.join.homed.operator.msg;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * The EIT database: table "events" holds the EIT events, table "guides" the time span stored for
 * each frequency. One helper serves the whole process.
 */
public class EitSQLiteOpenHelper extends SQLiteOpenHelper {
	static final String DB_NAME = "eit.db";
	static final int DB_VERSION = 1;
	static final String TABLE_EVENTS = "events";
	static final String TABLE_GUIDES = "guides";

	private static EitSQLiteOpenHelper sInstance;

	public static synchronized EitSQLiteOpenHelper getInstance(Context context) {
		if (sInstance == null) {
			sInstance = new EitSQLiteOpenHelper(context.getApplicationContext());
		}
		return sInstance;
	}

	private EitSQLiteOpenHelper(Context context) {
		super(context, DB_NAME, null, DB_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL("CREATE TABLE " + TABLE_EVENTS + " (_id INTEGER PRIMARY KEY AUTOINCREMENT,"
				+ " frequency INTEGER, program_number INTEGER, event_name TEXT, event_name_en TEXT,"
				+ " start_time INTEGER, end_time INTEGER, duration INTEGER, dvb_event_id INTEGER,"
				+ " dvb_is_free_ca INTEGER, dvb_running_status INTEGER)");
		db.execSQL("CREATE TABLE " + TABLE_GUIDES + " (_id INTEGER PRIMARY KEY AUTOINCREMENT,"
				+ " frequency INTEGER, start_time INTEGER, end_time INTEGER)");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		db.execSQL("DROP TABLE IF EXISTS " + TABLE_EVENTS);
		db.execSQL("DROP TABLE IF EXISTS " + TABLE_GUIDES);
		onCreate(db);
	}

	public void beginTransaction(SQLiteDatabase db) {
		db.beginTransaction();
	}

	/**
	 * Commits what the transaction wrote when success is true, otherwise rolls it back.
	 */
	public void endTransaction(SQLiteDatabase db, boolean success) {
		if (success) {
			db.setTransactionSuccessful();
		}
		db.endTransaction();
	}
}
