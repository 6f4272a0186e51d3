/*
 * Keeps decoded images in an LruCache measured in bitmap bytes, plus a process-wide pool of up to
 * 16 soft references to mutable bitmaps whose cache entries were dropped. When an entry leaves the
 * LruCache, entryRemoved releases it and offers any returned bitmap to the pool; getReusableBitmap
 * later hands a large enough one to a decoder for inBitmap. Keys begin with url + "#", as
 * BaseImageFetchTask builds them, which lets removeUrl drop every variant of one URL.
 */
package cn.melsadex.android.net.imgcache;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.LruCache;

import cn.melsadex.android.Log;

import java.lang.ref.SoftReference;
import java.util.Iterator;
import java.util.LinkedList;

/**
 * 已解码图片的内存缓存，以及可被解码复用(inBitmap)的位图集合
 */
public class ImageCache {
    static final String TAG = "ImageCache";
    private static final int MAX_REUSABLE = 16;
    /**
     * Newest first; guarded by its own monitor because it is static and shared by all instances.
     */
    private static final LinkedList<SoftReference<Bitmap>> sReusableBitmaps = new LinkedList<SoftReference<Bitmap>>();

    private final LruCache<String, ImageData> mMemoryCache;

    public ImageCache(int maxSize) {
        // Limit in bytes, at least 1 so a zero or negative maxSize still gives a valid LruCache.
        mMemoryCache = new LruCache<String, ImageData>(Math.max(1, maxSize)) {
            @Override
            protected int sizeOf(String key, ImageData value) {
                // Each entry counts at least 1 so even an empty image takes space and can be
                // evicted.
                return Math.max(1, value.getBitmapSize());
            }

            @Override
            protected void entryRemoved(boolean evicted, String key, ImageData oldValue, ImageData newValue) {
                // Runs on eviction, explicit removal and replacement alike.
                Bitmap bmp = oldValue.cacheRelease();
                if (bmp != null) {
                    addReusableBitmap(bmp);
                }
            }
        };
    }

    public static int getBitmapSize(Bitmap bitmap) {
        return bitmap == null ? 0 : bitmap.getAllocationByteCount();
    }

    /**
     * 取出缓存的图片并为调用者的下载过程登记，位图已被释放时视为未命中
     */
    public ImageData get(String key, ImageWorker.BitmapWorkerTask worker) {
        ImageData data = mMemoryCache.get(key);
        if (data != null && worker != null) {
            // The worker is registered before the released check, so it is added even when this
            // turns into a miss.
            data.addRunningTask(worker);
        }
        // A released entry is dropped and reported as a miss.
        if (data != null && data.hasBeenReleased()) {
            mMemoryCache.remove(key);
            return null;
        }
        return data;
    }

    public void put(String key, ImageData data) {
        // Stored only when cacheRetain returns true.
        if (data.cacheRetain()) {
            mMemoryCache.put(key, data);
        }
    }

    public void remove(String key) {
        mMemoryCache.remove(key);
    }

    /**
     * 移除url的全部缓存图片，不论以何种尺寸、密度或格式解码
     */
    public void removeUrl(String url) {
        // Example: for "a/b" keys starting "a/b#" are dropped, while "a/bc#..." is kept.
        String prefix = url + "#";
        // Iterates a snapshot so removing during the loop is allowed.
        for (String key : mMemoryCache.snapshot().keySet()) {
            if (key.startsWith(prefix)) {
                mMemoryCache.remove(key);
            }
        }
    }

    public void clear() {
        mMemoryCache.evictAll();
    }

    /**
     * 按比例缩减缓存
     * @param ratio 保留的比例，0表示清空
     */
    public void trimToRatio(float ratio) {
        // Example: maxSize 10,000,000 and ratio 0.25 trims to 2,500,000 bytes; ratio 0 evicts
        // everything.
        mMemoryCache.trimToSize((int) (mMemoryCache.maxSize() * ratio));
        Log.d(TAG, "trim to " + ratio + ", size = " + mMemoryCache.size());
    }

    public int size() {
        return mMemoryCache.size();
    }

    public int maxSize() {
        return mMemoryCache.maxSize();
    }

    /**
     * 加入不再被任何人使用的可变位图，供下次解码复用
     */
    public static void addReusableBitmap(Bitmap bitmap) {
        if (bitmap == null || !bitmap.isMutable() || bitmap.isRecycled()) {
            return;
        }
        synchronized (sReusableBitmaps) {
            // The oldest references beyond 16 are discarded.
            sReusableBitmaps.addFirst(new SoftReference<Bitmap>(bitmap));
            while (sReusableBitmaps.size() > MAX_REUSABLE) {
                sReusableBitmaps.removeLast();
            }
        }
    }

    /**
     * 查找可用于解码的位图(大小足够)，找到后从集合中移除
     */
    public static Bitmap getReusableBitmap(BitmapFactory.Options options) {
        synchronized (sReusableBitmaps) {
            Iterator<SoftReference<Bitmap>> it = sReusableBitmaps.iterator();
            while (it.hasNext()) {
                Bitmap item = it.next().get();
                // Cleared, immutable or recycled bitmaps are pruned while scanning.
                if (item == null || !item.isMutable() || item.isRecycled()) {
                    it.remove();
                } else if (canUseForInBitmap(item, options)) {
                    it.remove();
                    return item;
                }
            }
        }
        return null;
    }

    static void clearReusableBitmaps() {
        synchronized (sReusableBitmaps) {
            sReusableBitmaps.clear();
        }
    }

    private static boolean canUseForInBitmap(Bitmap candidate, BitmapFactory.Options target) {
        // Example: 1000x800 with inSampleSize 2 and ARGB_8888 needs 500*400*4 = 800,000 bytes, so
        // the candidate must allocate at least that.
        int sample = Math.max(1, target.inSampleSize);
        int width = target.outWidth / sample;
        int height = target.outHeight / sample;
        Bitmap.Config config = target.inPreferredConfig != null ? target.inPreferredConfig : Bitmap.Config.ARGB_8888;
        // RGB_565 and ARGB_4444 count 2 bytes per pixel, ALPHA_8 one, any other config 4.
        int bpp = config == Bitmap.Config.RGB_565 || config == Bitmap.Config.ARGB_4444 ? 2 : config == Bitmap.Config.ALPHA_8 ? 1 : 4;
        return width * height * bpp <= candidate.getAllocationByteCount();
    }
}
