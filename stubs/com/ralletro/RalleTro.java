// Stand-in for the front of the bitmap-pool library whose internals are com.ralletro.internal: a
// size-bounded pool of reusable bitmaps, trimmed on memory pressure.
package com.ralletro;

import android.content.ComponentCallbacks2;
import android.graphics.Bitmap;

import com.ralletro.internal.BitmapUtils;

import java.util.Iterator;
import java.util.LinkedList;

public class RalleTro {
    private static final long sMaxSize = Runtime.getRuntime().maxMemory() / 8;
    private static final LinkedList<Bitmap> sPool = new LinkedList<Bitmap>();
    private static long sCurrentSize;

    /** Keeps a mutable bitmap for reuse, dropping the oldest ones beyond the maximum size. */
    public static synchronized void put(Bitmap bitmap) {
        if (bitmap == null || bitmap.isRecycled() || !bitmap.isMutable()) {
            return;
        }
        sPool.addLast(bitmap);
        sCurrentSize += BitmapUtils.getAllocationByteCount(bitmap);
        trimToSize(sMaxSize);
    }

    /** Takes out a pooled bitmap of that size and config, or returns null. */
    public static synchronized Bitmap get(int width, int height, Bitmap.Config config) {
        for (Iterator<Bitmap> it = sPool.iterator(); it.hasNext(); ) {
            Bitmap b = it.next();
            if (b.getWidth() == width && b.getHeight() == height && b.getConfig() == config) {
                it.remove();
                sCurrentSize -= BitmapUtils.getAllocationByteCount(b);
                return b;
            }
        }
        return null;
    }

    public static synchronized long getCurrentSize() {
        return sCurrentSize;
    }

    public static long getMaxSize() {
        return sMaxSize;
    }

    /** Empties the pool when the app is in the background, halves it when its UI is hidden. */
    public static synchronized void trimMemory(int level) {
        if (level >= ComponentCallbacks2.TRIM_MEMORY_BACKGROUND) {
            trimToSize(0);
        } else if (level >= ComponentCallbacks2.TRIM_MEMORY_UI_HIDDEN) {
            trimToSize(sMaxSize / 2);
        }
    }

    private static void trimToSize(long size) {
        while (sCurrentSize > size && !sPool.isEmpty()) {
            sCurrentSize -= BitmapUtils.getAllocationByteCount(sPool.removeFirst());
        }
    }
}
