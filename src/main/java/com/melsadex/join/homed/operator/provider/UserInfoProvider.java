/*
 * Stores user records (ID, nickname, phone, MAC) in one SQLite table and exposes them to other
 * apps through a content provider at a single collection URI. onCreate opens the database once and
 * keeps it in a field that insert, query and delete share, so those calls depend on onCreate
 * having run first. Inserts replace any row with the same user ID. Inserts and deletes notify
 * observers, and query cursors subscribe to those notifications.
 */
package com.melsadex.join.homed.operator.provider;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.util.Log;

public class UserInfoProvider extends ContentProvider {

    public static final String TAG = "UserInfoProvider";

    public static final String AUTHORITY = "com.melsadex.jscn.user.info";
    public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/user_info");
    public static final String COLUMN_USER_ID = "jscnshijietv_userId";
    public static final String COLUMN_NICKNAME = "jscnshijietv_nickname";
    public static final String COLUMN_PHONE = "jscnshijietv_phone";
    public static final String COLUMN_MAC = "jscnshijietv_mac";

    private static final String DATABASE_NAME = "jscnshijietv_user_info.db";
    private static final String TABLE_NAME = "jscnshijietv_user_info";
    private static final int DATABASE_VERSION = 1;

    /**
     * Only the exact path "user_info" maps to INFO; a URI with a row id appended, like the one
     * insert returns, gets NO_MATCH.
     */
    private static final UriMatcher URI_MATCHER = new UriMatcher(UriMatcher.NO_MATCH);
    private static final int INFO = 1;

    static {
        URI_MATCHER.addURI(AUTHORITY, "user_info", INFO);
    }

    private SQLiteDatabase database;

    @Override
    public boolean onCreate() {
        SQLiteOpenHelper helper = new SQLiteOpenHelper(getContext(), DATABASE_NAME, null,
                DATABASE_VERSION) {
            @Override
            public void onCreate(SQLiteDatabase db) {
                // The user ID column is the primary key, which is what lets insert's replace mode
                // overwrite an existing user instead of adding a second row.
                final String sql = "CREATE TABLE " + TABLE_NAME + " (" +
                        COLUMN_USER_ID + " TEXT PRIMARY KEY," +
                        COLUMN_NICKNAME + " TEXT," +
                        COLUMN_PHONE + " TEXT," +
                        COLUMN_MAC + " TEXT" +
                        ")";
                db.execSQL(sql);
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
                // Raising DATABASE_VERSION runs this, which drops every stored user before the
                // table is recreated empty.
                final String sql = "DROP TABLE IF EXISTS " + TABLE_NAME;
                db.execSQL(sql);
                onCreate(db);
            }
        };
        // Opening the writable database creates the file and runs the helper's onCreate on first
        // use.
        database = helper.getWritableDatabase();
        return database != null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        if (URI_MATCHER.match(uri) != INFO) {
            throw new IllegalArgumentException("Unknown URI: " + uri);
        }

        // With CONFLICT_REPLACE, inserting a user ID that is already present removes the old row
        // and writes the new one; the result is the new rowid, or -1 on failure.
        long id = database.insertWithOnConflict(TABLE_NAME, null, values,
                SQLiteDatabase.CONFLICT_REPLACE);
        Uri ret = null;
        if (id > 0) {
            // For example, rowid 3 gives ".../user_info/3", and observers are notified on that row
            // URI.
            ret = Uri.withAppendedPath(CONTENT_URI, String.valueOf(id));
            getContext().getContentResolver().notifyChange(ret, null);
        } else {
            throw new SQLException("Failed to insert row into " + uri);
        }
        return ret;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
            String sortOrder) {
        if (URI_MATCHER.match(uri) != INFO) {
            throw new IllegalArgumentException("Unknown URI: " + uri);
        }
        Cursor cursor = database
                .query(TABLE_NAME, projection, selection, selectionArgs, null, null, sortOrder);
        // Ties the cursor to the request URI so that a notifyChange there tells the cursor's
        // holders to requery.
        cursor.setNotificationUri(getContext().getContentResolver(), uri);
        return cursor;
    }

    @Override
    public String getType(Uri uri) {
        return "vnd.android.cursor.dir/vnd.com.ipanel.jscn.user.info";
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        if (URI_MATCHER.match(uri) != INFO) {
            Log.d(TAG, "delete: unmatched uri");
        }
        // A null selection deletes every row; observers are notified only when at least one row
        // was removed.
        int count = database.delete(TABLE_NAME, selection, selectionArgs);
        if (count > 0) {
            getContext().getContentResolver().notifyChange(uri, null);
        }
        return count;
    }
}
