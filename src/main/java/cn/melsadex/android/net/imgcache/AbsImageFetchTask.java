/*
 * Partial base for image fetch tasks: it records the decoded bitmap's real size, gives default
 * density, config and keep-existing answers, and offers a static helper that reads a nine-patch
 * chunk and rescales its padding from bitmap density to screen density.
 */
package cn.melsadex.android.net.imgcache;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Rect;

import cn.melsadex.android.Log;
import cn.melsadex.android.util.NinePatchChunk;

/**
 * 任务适配器抽象类
 *
 */
public abstract class AbsImageFetchTask implements ImageFetchTask {
    /**
     * 如果设备分辨率异常，人为修改此值修正nine-patch图片的缩放比例。
     */
    public static Float sNinePatchPaddingFix = null;
    
    /**
     * Both stay -1 until setRealBitmapSize is called, so -1 from the getters means no size has
     * been recorded yet.
     */
    protected int mRealBitmapWidth = -1;
    protected int mReadBitmapHeight = -1;
    
    /**
     * 实际的图片宽度
     * @return
     */
    @Override
    public int getRealBitmapWidth() {
        return mRealBitmapWidth;
    }

    /**
     * 实际的图片高度
     * @return
     */
    @Override
    public int getRealBitmapHeight() {
        return mReadBitmapHeight;
    }

    @Override
    public void setRealBitmapSize(int width, int height) {
        this.mRealBitmapWidth = width;
        this.mReadBitmapHeight = height;
    }
    
    /**
     * Returns 0 unless overridden, just as getBitmapConfig returns null.
     */
    @Override
    public int getBitmapDensity() {
        return 0;
    }

    @Override
    public Bitmap.Config getBitmapConfig() {
        return null;
    }

    /**
     * Public and null by default; keepExistingBitmap returns it unchanged, so callers can see
     * null, true or false.
     */
    public Boolean keepExistBitmap = null;

    @Override
    public Boolean keepExistingBitmap() {
        return keepExistBitmap;
    }

    /**
     * 获取9-patch图的padding设置，并按图片密度与屏幕密度之比进行缩放修正。
     * @param res
     * @param bmp
     * @param c9PatchChunk
     * @return
     */
    public static Rect getNinePatchPadding(Resources res, Bitmap bmp, byte[] c9PatchChunk) {
        NinePatchChunk npChunk = NinePatchChunk.deserialize(c9PatchChunk);
        Rect padding = npChunk.mPaddings;
        // This unscaled copy is only for the log line, because the scaling below writes into the
        // chunk's own padding Rect.
        Rect op = new Rect(padding);
        //原图分辨率/资源分辨率的比例
        float dDelta = (float) bmp.getDensity() / res.getDisplayMetrics().densityDpi;
        if (sNinePatchPaddingFix != null)
            dDelta *= sNinePatchPaddingFix;
        // Example: a bitmap density of 240 on a 480 dpi screen gives 0.5, so a left padding of 30
        // becomes 15 and 7 truncates to 3; with sNinePatchPaddingFix 2 the factor is 1.0 and the
        // padding is left as is.
        if (dDelta != 1) {
            padding.left = (int) (padding.left * dDelta);
            padding.right = (int) (padding.right * dDelta);
            padding.top = (int) (padding.top * dDelta);
            padding.bottom = (int) (padding.bottom * dDelta);
        }

        Log.d("NinePatch", "bitmap " + bmp.getWidth() + "x" + bmp.getHeight() + "@" + bmp.getDensity() + ", padding=" + padding+ "/" + op + ", delta=" + dDelta);
        return padding;
    }

}
