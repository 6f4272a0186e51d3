/*
 * Creates a new bitmap of the requested size and config for the decoder to fill.
 */
package cn.melsadex.android.gif2;

import android.graphics.Bitmap;

/**
 * 为GIF解码提供帧位图
 */
public class GifBitmapProvider {

    public Bitmap obtain(int width, int height, Bitmap.Config config) {
        return Bitmap.createBitmap(width, height, config);
    }
}
