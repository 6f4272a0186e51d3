package com.melsadex.join.homed.stb.user.jx.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Base64;

public class ImageUtils {

    /**
     * The picture in base64 (optionally with a "data:image/...;base64," prefix) as a Bitmap; null when it is not one.
     */
    public static Bitmap base64ToImage(String base64) {
        if (base64 == null) {
            return null;
        }
        // "data:image/png;base64,…", or the part of it from the comma on
        int comma = base64.indexOf(',');
        if (comma >= 0) {
            base64 = base64.substring(comma + 1);
        }
        try {
            byte[] bytes = Base64.decode(base64, Base64.DEFAULT);
            return BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
        } catch (IllegalArgumentException e) {
            return null;
        }
    }
}
