/*
 * Describes one image load request for the loaders: one or more image URLs read by index, decode
 * hints (real size, density, bitmap config), a cache policy, a completion listener and a
 * placeholder bitmap. ImageWorker copies these values into its own task type when it receives
 * another implementation.
 */
package cn.melsadex.android.net.imgcache;

import android.graphics.Bitmap;

/**
 * 图片加载任务：一个或多个(按状态)图片地址及其解码、显示参数
 */
public interface ImageFetchTask {

    /**
     * 图片设置到View上的方式
     */
    enum TaskType {
        /** ImageView设置为前景图片，其他View设置为背景 */
        IMAGE,
        /** 设置为View的背景 */
        BACKGROUND,
        /** 圆角图片，圆角半径由setCorners指定 */
        IMAGECORNER,
        /** TextView的左/上/右/下图标 */
        TEXT_LEFT,
        TEXT_TOP,
        TEXT_RIGHT,
        TEXT_BOTTOM
    }

    /**
     * 缓存策略
     */
    enum CachePolicy {
        /** 使用内存缓存与Http缓存 */
        DEFAULT,
        /** 不读写任何缓存 */
        NO_CACHE
    }

    int getImageCount();

    String getImageUrl(int index);

    int getRealBitmapWidth();

    int getRealBitmapHeight();

    /**
     * The real size is read by the loading placeholder, which reports it as its intrinsic size
     * while it has no loading bitmap to show.
     */
    void setRealBitmapSize(int width, int height);

    int getBitmapDensity();

    void setBitmapDensity(int density);

    Bitmap.Config getBitmapConfig();

    /**
     * @return null表示由加载器决定
     */
    Boolean keepExistingBitmap();

    void setListener(ImageFetchListener listener);

    ImageFetchListener getListener();

    void setTaskCachePolicy(CachePolicy policy);

    CachePolicy getTaskCachePolicy();

    void setLoadingBitmap(Bitmap bitmap);

    Bitmap getLoadingBitmap();

    /**
     * ImageWorker's conversion calls this once per URL with an empty state array, so each URL is
     * added without state conditions.
     */
    void addStateUrl(int[] states, String url);
}
