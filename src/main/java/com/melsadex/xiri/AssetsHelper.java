/*
 * Opens an asset by path, reads it into a String with the platform default charset, logs it and
 * returns it; any exception is printed and gives null.
 */
package com.melsadex.xiri;

import android.content.Context;
import android.util.Log;

import java.io.InputStream;

public class AssetsHelper {

    public static String readAssetsString(Context context, String path) {
        try {
            InputStream is = null;

            is = context.getAssets().open(path);
            // The buffer is sized from available(), and a single read fills it.
            int size = is.available();
            // Read the entire asset into a local byte buffer.
            byte[] buffer = new byte[size];
            is.read(buffer);
            is.close();

            String str = new String(buffer);
            Log.i("AssetsHelper", "readAssetsString:" + str);
            return str;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }
}
