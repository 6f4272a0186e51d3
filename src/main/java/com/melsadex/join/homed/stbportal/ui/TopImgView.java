/*
 * A view that paints a loaded image scaled to its width and pinned to its bottom edge, falling
 * back to a default drawable while no usable image is present. Images arrive through setDrawable,
 * and an ImageWorker.AsyncDrawable placeholder does not count as usable. Bounds are recomputed on
 * layout and when a usable image arrives; clearDrawables hands the image to
 * ImageFetcher.reuseBitmap and drops both drawables.
 */
package com.melsadex.join.homed.stbportal.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;

import cn.melsadex.android.net.imgcache.IDrawableHost;
import cn.melsadex.android.net.imgcache.ImageFetcher;
import cn.melsadex.android.net.imgcache.ImageWorker;
import cn.melsadex.android.reflect.SysUtils;

public class TopImgView extends View implements IDrawableHost {

    public TopImgView(Context context) {
        super(context);
    }

    public TopImgView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public TopImgView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    protected Drawable workingDrawable;
    protected Drawable defaultDrawable;
    /**
     * Highest point the image may start, 25dp above the top; a taller image is squeezed rather
     * than raised further.
     */
    public int mPosterTopOffset = -SysUtils.dp2px(25);

    @Override protected void onDraw(Canvas canvas) {
        if (isValidDrawable()) {
            workingDrawable.draw(canvas);
        }
        else if (defaultDrawable != null) {
            defaultDrawable.draw(canvas);
        }
    }

    /**
     * A pending AsyncDrawable counts as not loaded, so the default drawable is drawn instead.
     */
    protected boolean isValidDrawable() {
        return workingDrawable != null && !(workingDrawable instanceof ImageWorker.AsyncDrawable);
    }

    @Override public Drawable getDrawable(String type) {
        return workingDrawable;
    }

    @Override protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);

        if (changed) {
            if (workingDrawable != null) {
                setWorkingDrawableBound(right - left, bottom - top);
            }
            if (defaultDrawable != null) {
                defaultDrawable.setBounds(0, 0, right - left, bottom - top);
            }
        }
    }

    @Override public void setDrawable(String type, Drawable drawable) {
        workingDrawable = drawable;
        if (isValidDrawable()) {
            setWorkingDrawableBound(getWidth(), getHeight());
            invalidate();
        }
    }

    /**
     * The top is the view height minus the image height scaled to the view width. For example, a
     * 400x200 view with an 800x600 image gives 200 - 600*400/800 = -100, clamped to -25 at density
     * 1, so the image is stretched from -25 to 200. Nothing changes when the width or the
     * intrinsic size is not positive.
     */
    protected void setWorkingDrawableBound(int w, int h) {
        if (workingDrawable != null && w > 0) {
            int width = workingDrawable.getIntrinsicWidth();
            int height = workingDrawable.getIntrinsicHeight();
            if (width > 0 && height > 0) {
                int top = h - height * w / width;
                top = Math.max(mPosterTopOffset, top);
                workingDrawable.setBounds(0, top, w, h);
            }
        }
    }

    public void clearDrawables() {
        defaultDrawable = null;
        ImageFetcher.reuseBitmap(workingDrawable);
        workingDrawable = null;
        invalidate();
    }

    /**
     * A null drawable keeps the previous default. Before layout the bounds are 0x0 until onLayout
     * resizes them.
     */
    public void setDefaultDrawable(Drawable drawable) {

        if (drawable != null) {
            this.defaultDrawable = drawable;
            drawable.setBounds(0, 0, getWidth(), getHeight());
        }
        invalidate();
    }
}
