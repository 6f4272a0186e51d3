/*
 * Describes one image load: it keeps a single URL plus the decode and display options a caller
 * sets, and turns them into a memory-cache key and a display Drawable. The listener, cache policy
 * and placeholder bitmap are reached through the overridden AbsImageFetchTask accessors. Density,
 * config, size, corners and the GIF flag all feed getCacheKey, so two tasks share a cache entry
 * only when all of them match. The protected no-argument constructor leaves the URL list empty
 * until addStateUrl is called.
 */
package cn.melsadex.android.net.imgcache;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;

import java.util.ArrayList;
import java.util.List;

/**
 * 基本图片加载任务：一个图片地址，可设置解码密度、尺寸、圆角、GIF以及显示方式。
 * 由{@link ImageFetcher#getBaseTask(String)}创建。
 */
public class BaseImageFetchTask extends AbsImageFetchTask {
    /**
     * Holds at most one URL: the URL constructor adds one and addStateUrl replaces the contents,
     * while the no-argument constructor leaves it empty so getImageCount returns 0.
     */
    protected final List<String> urls = new ArrayList<String>();
    protected ImageFetchListener listener;
    protected String drawableHostType;
    protected boolean enableGifLoading;
    protected int bitmapDensity;
    protected Bitmap.Config bitmapConfig;
    protected TaskType taskType;
    protected CachePolicy cachePolicy = CachePolicy.DEFAULT;
    protected Bitmap loadingBitmap;
    /** 解码后图片宽高的最大值，0表示原图大小 */
    protected int size;
    protected int corners;

    protected BaseImageFetchTask() {
    }

    public BaseImageFetchTask(String url) {
        urls.add(url);
    }

    @Override
    public int getImageCount() {
        return urls.size();
    }

    @Override
    public String getImageUrl(int index) {
        // Any out-of-range index, including every index while the list is empty, yields null
        // instead of an exception.
        return index >= 0 && index < urls.size() ? urls.get(index) : null;
    }

    /**
     * 基本任务只有一个地址，状态被忽略，新地址替换旧地址
     */
    @Override
    public void addStateUrl(int[] states, String url) {
        urls.clear();
        urls.add(url);
    }

    @Override
    public void setListener(ImageFetchListener listener) {
        this.listener = listener;
    }

    @Override
    public ImageFetchListener getListener() {
        return listener;
    }

    /**
     * 设置加载到{@link IDrawableHost}时使用的类型
     */
    public void setDrawableHostType(String type) {
        this.drawableHostType = type;
    }

    public String getDrawableHostType() {
        return drawableHostType;
    }

    public void setEnableGifLoading(boolean enable) {
        this.enableGifLoading = enable;
    }

    public boolean isGifLoadingEnabled() {
        return enableGifLoading;
    }

    @Override
    public void setBitmapDensity(int density) {
        this.bitmapDensity = density;
    }

    @Override
    public int getBitmapDensity() {
        return bitmapDensity;
    }

    public void setBitmapConfig(Bitmap.Config config) {
        this.bitmapConfig = config;
    }

    @Override
    public Bitmap.Config getBitmapConfig() {
        return bitmapConfig;
    }

    public void setTaskType(TaskType type) {
        this.taskType = type;
    }

    /**
     * @return null表示按目标View决定
     */
    public TaskType getTaskType() {
        return taskType;
    }

    @Override
    public void setTaskCachePolicy(CachePolicy policy) {
        // A null policy falls back to CachePolicy.DEFAULT, so getTaskCachePolicy never returns
        // null.
        this.cachePolicy = policy == null ? CachePolicy.DEFAULT : policy;
    }

    @Override
    public CachePolicy getTaskCachePolicy() {
        return cachePolicy;
    }

    @Override
    public void setLoadingBitmap(Bitmap bitmap) {
        this.loadingBitmap = bitmap;
    }

    @Override
    public Bitmap getLoadingBitmap() {
        return loadingBitmap;
    }

    /**
     * 限制解码后图片的宽高最大值，按2的幂缩小采样
     */
    public void setSize(int size) {
        this.size = size;
    }

    public int getSize() {
        return size;
    }

    /**
     * 圆角半径(像素)，大于0时图片被裁剪为圆角
     */
    public void setCorners(int corners) {
        this.corners = corners;
    }

    public int getCorners() {
        return corners;
    }

    /**
     * 获取加载到host中的图片
     */
    public Drawable getDrawable(IDrawableHost host) {
        // The type set through setDrawableHostType selects the drawable; it is null if that setter
        // was never called.
        return host.getDrawable(drawableHostType);
    }

    /**
     * 内存缓存的键，包含影响解码结果的参数
     */
    public String getCacheKey(int index) {
        // Example: url "u", size 200, density 320, config ARGB_8888, corners 8 and GIF on give
        // "u#200@320:ARGB_8888r8g"; the "#" right after the URL is what ImageCache.removeUrl
        // matches, and an unset config appears as "null".
        return getImageUrl(index) + "#" + size + "@" + bitmapDensity + ":" + bitmapConfig + "r" + corners + (enableGifLoading ? "g" : "");
    }

    /**
     * 由解码得到的图片生成显示用的Drawable，每个图片各持有一个引用
     */
    public Drawable createDrawable(Resources res, List<ImageData> images) {
        // Only the first decoded image is used, with this task's density; an empty list throws
        // IndexOutOfBoundsException.
        return ImageWorker.createDrawable(res, images.get(0), getBitmapDensity());
    }
}
