/*
 * Builds one process-wide ImageCache, sized from the heap limit, and on that first build installs
 * an HTTP disk cache that keeps only image responses. The shared two-thread fetcher and every
 * fetcher from getNewFetcher use that same memory cache. The static trim, clear and size methods
 * act on it, and do nothing or report zero before it exists. Creation and these cache calls
 * synchronize on the class, so the cache is built once.
 */
package cn.melsadex.android.net.imgcache;

import android.content.Context;

import cn.melsadex.android.Log;

import java.net.ResponseCache;
import java.net.URI;

/**
 * 全进程共享的图片内存缓存与Http磁盘缓存，以及图片加载器的工厂；共享的加载器即本类的实例
 */
public class SharedImageFetcher extends ImageFetcher {
    static final String TAG = "SharedImageFetcher";

    /** 屏幕密度相对系统默认密度的缩放比例 */
    public static float sDensityDelta = 1;
    /** Http响应磁盘缓存的总大小 */
    public static long sHttpResponseCacheSize = 50 * 1024 * 1024;
    /** GIF解码方式：2为逐帧解码的动画，其他为一次解出全部帧 */
    public static int sGifDecoderVer = 2;
    /** 为缺少结束标记的JPEG数据补上结束标记 */
    public static boolean sEnableJpegEOIfix = false;
    /** 内存缓存占最大可用内存的比例 */
    private static final float MEMORY_CACHE_RATIO = 0.2f;

    /**
     * 磁盘缓存只保存图片响应，其他请求不经缓存
     */
    private static final CustomHttpResponseCache.CustomResponseCategorize IMAGES_ONLY = new CustomHttpResponseCache.CustomResponseCategorize() {
        @Override
        public int getCategory(URI uri) {
            String path = uri.getRawPath();
            // getRawPath leaves out the query, so "/a/B.JPG?x=1" still lowercases to a match and
            // gets category 0. A path without one of these extensions, or no path at all, gets -1.
            return path != null && path.toLowerCase().matches(".*\\.(jpg|jpeg|png|gif|tif)") ? 0 : -1;
        }

        @Override
        public ResponseCache getCache(URI uri) {
            return null;
        }
    };

    private static ImageCache sImageCache;
    private static SharedImageFetcher sSharedFetcher;

    private SharedImageFetcher(Context context, ImageCache cache, int threads) {
        super(context, cache, threads);
    }

    private static synchronized ImageCache getImageCache(Context context) {
        if (sImageCache == null) {
            // For a 256 MiB heap limit this is (int) 53687091.2 = 53687091, because the cast
            // truncates.
            sImageCache = new ImageCache((int) (Runtime.getRuntime().maxMemory() * MEMORY_CACHE_RATIO));
            try {
                // A failure here is only logged, and the memory cache is still returned.
                CustomHttpResponseCache.install(context.getApplicationContext() != null ? context.getApplicationContext() : context,
                        sHttpResponseCacheSize, IMAGES_ONLY);
            } catch (Exception e) {
                Log.w(TAG, "install http response cache failed", e);
            }
        }
        return sImageCache;
    }

    /**
     * 获取共享的加载器(2个线程)
     */
    public static synchronized SharedImageFetcher getSharedFetcher(Context context) {
        if (sSharedFetcher == null) {
            sSharedFetcher = new SharedImageFetcher(context, getImageCache(context), 2);
        }
        return sSharedFetcher;
    }

    /**
     * 创建使用共享缓存、拥有自己线程的加载器，不再使用时调用{@link ImageFetcher#stopFetcher()}
     */
    public static ImageFetcher getNewFetcher(Context context, int threads) {
        // threads of 0 or less become 1.
        return new ImageFetcher(context, getImageCache(context), Math.max(1, threads));
    }

    /**
     * 缩减内存缓存
     * @param ratio 保留的比例
     */
    public static synchronized void trimMemoryCache(float ratio) {
        if (sImageCache != null) {
            sImageCache.trimToRatio(ratio);
        }
    }

    public static synchronized void clearMemoryCache() {
        if (sImageCache != null) {
            sImageCache.clear();
        }
        // Reusable bitmaps are dropped even when no cache has been built yet.
        ImageCache.clearReusableBitmaps();
    }

    public static synchronized long getMemoryCacheSize() {
        return sImageCache != null ? sImageCache.size() : 0;
    }

    public static synchronized long getMemoryCacheMaxSize() {
        return sImageCache != null ? sImageCache.maxSize() : 0;
    }

    /**
     * 把Http磁盘缓存的日志写入磁盘
     */
    public static void flushHttpCache() {
        CustomHttpResponseCache cache = CustomHttpResponseCache.get();
        if (cache != null) {
            cache.flush();
        }
    }
}
