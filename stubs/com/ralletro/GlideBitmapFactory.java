// Stand-in for the bitmap-pool library's decoder front: decodes into pooled bitmaps, one decode
// at a time when sBitmapDecodeLock is set (the app sets it for low-memory boxes).
package com.ralletro;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

public class GlideBitmapFactory {
    public static volatile boolean sBitmapDecodeLock = false;
    private static final Object sLock = new Object();

    public static Bitmap decodeByteArray(byte[] data, int offset, int length, BitmapFactory.Options options) {
        if (options.inMutable && options.outWidth > 0 && options.outHeight > 0 && options.inSampleSize <= 1) {
            options.inBitmap = RalleTro.get(options.outWidth, options.outHeight,
                    options.inPreferredConfig != null ? options.inPreferredConfig : Bitmap.Config.ARGB_8888);
        }
        if (!sBitmapDecodeLock) {
            return BitmapFactory.decodeByteArray(data, offset, length, options);
        }
        synchronized (sLock) {
            return BitmapFactory.decodeByteArray(data, offset, length, options);
        }
    }
}
