package cn.melsadex.android.provider;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import cn.melsadex.android.Log;

/**
 * Reads name/value settings from a settings content provider: rows with the columns
 * {@link #COLUMN_NAME} and {@link #COLUMN_VALUE}, as the framework's settings providers have.
 */
public class SettingsHelper {
    static final String TAG = SettingsHelper.class.getSimpleName();
    public static final String COLUMN_NAME = "name";
    public static final String COLUMN_VALUE = "value";

    private final Context context;
    private final Uri uri;

    public SettingsHelper(Context context, Uri uri) {
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        this.uri = uri;
    }

    /**
     * @return the value of the setting, or null when it or the provider is missing
     */
    public String getPropValue(String name) {
        Cursor cursor = null;
        try {
            cursor = context.getContentResolver().query(uri, new String[]{COLUMN_VALUE}, COLUMN_NAME + "=?",
                    new String[]{name}, null);
            if (cursor != null && cursor.moveToFirst()) {
                return cursor.getString(0);
            }
        } catch (Exception e) {
            Log.w(TAG, "getPropValue " + name + " from " + uri + ", " + e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return null;
    }
}
