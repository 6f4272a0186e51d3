/*
 * Wraps an ImageData's bitmap as a drawable. Its retain and release calls are guarded by the
 * retained flag and the instance lock, so each instance adds and drops at most one shared count,
 * however often they are called.
 */
package cn.melsadex.android.net.imgcache;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;

/**
 * 持有{@link ImageData}引用计数的BitmapDrawable。每个实例最多持有一个引用：
 * retain成功后由release归还，最后一个引用归还时位图进入可复用集合。
 */
public class RefCountDrawable extends BitmapDrawable {
    private final ImageData imageData;
    /**
     * True only between a successful retain and the next release. It is read and written under the
     * instance lock.
     */
    private boolean retained;

    public RefCountDrawable(Resources res, ImageData data) {
        super(res, data.bitmap);
        this.imageData = data;
    }

    public ImageData getImageData() {
        return imageData;
    }

    /**
     * @return false表示位图已被释放，不能再使用
     */
    public synchronized boolean retain() {
        if (retained) {
            return true;
        }
        retained = imageData.retain();
        return retained;
    }

    public synchronized void release() {
        if (!retained) {
            return;
        }
        retained = false;
        Bitmap bmp = imageData.release();
        if (bmp != null) {
            ImageCache.addReusableBitmap(bmp);
        }
    }

    public boolean isReleased() {
        return imageData.hasBeenReleased();
    }

    /**
     * 共享同一位图的新实例，未持有引用
     */
    public RefCountDrawable newDrawable(Resources res) {
        RefCountDrawable d = new RefCountDrawable(res, imageData);
        // Scales the shared bitmap for the given resources' display density.
        d.setTargetDensity(res.getDisplayMetrics());
        return d;
    }
}
