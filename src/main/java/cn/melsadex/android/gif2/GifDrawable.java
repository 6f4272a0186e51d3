/*
 * Plays a GIF by decoding one frame at a time through a StandardGifDecoder. start schedules this
 * object as a Runnable. Each run advances the decoder, takes the composed frame, invalidates, and
 * while running schedules itself again after the next frame's delay. draw shows the latest frame
 * and decodes the first one lazily if nothing has been shown yet. Hiding the drawable stops the
 * loop.
 */
package cn.melsadex.android.gif2;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.drawable.Animatable;
import android.graphics.drawable.Drawable;
import android.os.SystemClock;

/**
 * 逐帧解码显示的GIF动画，调用{@link #start()}后按各帧的延时播放
 */
public class GifDrawable extends Drawable implements Animatable, Runnable {
    private final StandardGifDecoder decoder;
    private final Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);
    private final int width;
    private final int height;
    /** 持有GIF数据的对象，保持其存活 */
    private final Object dataHolder;
    /**
     * Null until draw or run first gets a frame; it is the decoder's reused bitmap, so later
     * compositions write into it.
     */
    private Bitmap frame;
    private boolean running;

    public GifDrawable(StandardGifDecoder decoder, Resources res, Object dataHolder) {
        this.decoder = decoder;
        this.dataHolder = dataHolder;
        // GIF像素按mdpi处理，按屏幕密度缩放
        float scale = res != null ? res.getDisplayMetrics().density : 1;
        // For example, a GIF 100 px wide at density 2 reports an intrinsic width of 200.
        this.width = Math.round(decoder.getWidth() * scale);
        this.height = Math.round(decoder.getHeight() * scale);
    }

    @Override
    public void start() {
        // A single-frame GIF never schedules anything, and calling start again while running does
        // nothing.
        if (!running && decoder.getFrameCount() > 1) {
            running = true;
            // The first wait uses the current frame's delay. Before any advance that is frame 0's
            // delay, because getNextDelay clamps -1 to 0.
            scheduleSelf(this, SystemClock.uptimeMillis() + decoder.getNextDelay());
        }
    }

    @Override
    public void stop() {
        running = false;
        unscheduleSelf(this);
    }

    @Override
    public boolean isRunning() {
        return running;
    }

    @Override
    public void run() {
        decoder.advance();
        frame = decoder.getNextFrame();
        invalidateSelf();
        // Checked after the frame is shown, so a run that is already executing after stop draws
        // once but does not reschedule.
        if (running) {
            scheduleSelf(this, SystemClock.uptimeMillis() + decoder.getNextDelay());
        }
    }

    @Override
    public boolean setVisible(boolean visible, boolean restart) {
        boolean changed = super.setVisible(visible, restart);
        // Hiding stops playback, but showing again does not restart it; start must be called
        // again.
        if (!visible) {
            stop();
        }
        return changed;
    }

    @Override
    public void draw(Canvas canvas) {
        if (frame == null) {
            // Index -1 means the decoder has not moved to any frame yet, and one advance selects
            // frame 0.
            if (decoder.getCurrentFrameIndex() < 0) {
                decoder.advance();
            }
            frame = decoder.getNextFrame();
        }
        if (frame != null) {
            canvas.drawBitmap(frame, null, getBounds(), paint);
        }
    }

    @Override
    public int getIntrinsicWidth() {
        return width;
    }

    @Override
    public int getIntrinsicHeight() {
        return height;
    }

    @Override
    public void setAlpha(int alpha) {
        paint.setAlpha(alpha);
        invalidateSelf();
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        paint.setColorFilter(colorFilter);
        invalidateSelf();
    }

    @Override
    public int getOpacity() {
        return PixelFormat.TRANSLUCENT;
    }
}
