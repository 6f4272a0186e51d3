/*
 * Calls three Bitmap methods by reflection, looking each Method up once and caching it in a static
 * field; any exception is printed and swallowed.
 */
package com.ralletro.internal;

import android.graphics.Bitmap;

import java.lang.reflect.Method;

public class BitmapUtils {
    public static void setPremultiplied(Bitmap bmp, boolean val)  {
        try {
            if(_setPremultiplied == null) {
                _setPremultiplied = Bitmap.class.getMethod("setPremultiplied", new Class[]{boolean.class});
            }
            // The boolean is boxed into the argument array; a lookup or call exception is caught,
            // so the caller gets no signal of failure.
            _setPremultiplied.invoke(bmp, new Object[]{val});
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static int getAllocationByteCount(Bitmap bmp) {
        try {
            if(_getAllocationByteCount == null) {
                _getAllocationByteCount = Bitmap.class.getMethod("getAllocationByteCount", new Class[]{});
            }
            // The Integer from invoke is unboxed; on any exception 0 is returned, so callers
            // cannot tell a failure from a result of 0.
            return (Integer) _getAllocationByteCount.invoke(bmp, new Object[]{});
        }
        catch (Exception e) {
            e.printStackTrace();
            return 0;
        }
    }

    public static void reconfigure( Bitmap bmp, int width, int height, Bitmap.Config config ) {
        try {
            if(_reconfigure == null) {
                _reconfigure = Bitmap.class.getMethod("reconfigure", new Class[]{int.class, int.class, Bitmap.Config.class});
            }
            _reconfigure.invoke(bmp, new Object[]{width, height, config});
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Null until the matching method first runs; each is filled by its first successful lookup and
     * reused afterwards.
     */
    static Method _getAllocationByteCount = null;
    static Method _setPremultiplied = null;
    static Method _reconfigure = null;
}
