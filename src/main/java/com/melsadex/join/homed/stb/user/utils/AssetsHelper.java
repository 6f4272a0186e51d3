/*
 * Reads an asset file into a String using the platform default charset, logging the content and
 * returning null on any exception.
 */
package com.melsadex.join.homed.stb.user.utils;

import android.content.Context;
import android.util.Log;

import java.io.InputStream;

public class AssetsHelper {

    public static String readAssetsString(Context context, String filename) {

        try {
            InputStream is = context.getAssets().open(filename);
            // available() is taken as the whole file size, and a single read call fills the
            // buffer.
            int size = is.available();
            byte[] buffer = new byte[size];
            is.read(buffer);
            is.close();
            String result = new String(buffer);
            Log.i(AssetsHelper.class.getSimpleName(), "readAssetsString:" + result);
            return result;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }
}
