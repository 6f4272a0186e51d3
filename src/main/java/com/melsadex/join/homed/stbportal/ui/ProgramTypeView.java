/*
 * Draws a poster image with a centered one-line name on top, clipped to rounded corners when
 * mCornerRadius is positive. An image loader supplies the poster through the IDrawableHost
 * methods, ignoring the key. While the poster is missing or still an ImageWorker.AsyncDrawable,
 * the default drawable is drawn instead. Drawable bounds and the text layout depend on the view
 * size, so setters apply them at once only when the view is already sized; otherwise onLayout
 * applies them.
 */
package com.melsadex.join.homed.stbportal.ui;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;

import cn.melsadex.android.net.imgcache.IDrawableHost;
import cn.melsadex.android.net.imgcache.ImageWorker;
import cn.melsadex.android.reflect.SysUtils;

public class ProgramTypeView extends View implements IDrawableHost {
    protected StaticLayout mName;
    protected CharSequence mNameString;
    protected ColorStateList mNameColor;
    protected TextPaint mNamePaint;

    protected Drawable mDefaultDrawable;
    protected Drawable mPoster;
    protected int mLastWidth;
    /**
     * Radius in pixels for the rounded clip in onDraw; a value of 0 or less draws without
     * clipping.
     */
    public float mCornerRadius = 0;

    public ProgramTypeView(Context context) {
        super(context);
        init();
    }

    public ProgramTypeView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public ProgramTypeView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    private void init() {
        if (isInEditMode()) {
            return;
        }
        mNamePaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
        // The default text size is 24dp converted to pixels.
        mNamePaint.setTextSize(SysUtils.dp2px(24));
    }

    // Text stuff
    public void setNameColor(ColorStateList color) {
        mNameColor = color;
    }

    public void setNameSize(float size) {
        mNamePaint.setTextSize(size);
    }

    public void setTypeface(Typeface tf) {
        mNamePaint.setTypeface(tf);
    }

    public void setName(CharSequence s) {
        // The check is by reference, so an equal string in a new object still rebuilds the layout.
        if (mNameString != s) {
            mNameString = s;
            updateElements();
            invalidate();
        }
    }

    // Default
    public void setDefaultDrawable(Drawable drawable) {
        if (mDefaultDrawable != drawable) {
            mDefaultDrawable = drawable;
            updatePosterBounds(drawable);
        }
    }

    private void updatePosterBounds(Drawable d) {
        if (d != null) {
            int width = getWidth();
            int height = getHeight();
            // An unsized view skips its bounds here; onLayout calls this again once the width
            // changes.
            if (width > 0 && height > 0) {
                d.setBounds(0, 0, width, height);
                if (d.isStateful()) {
                    // A stateful drawable is synced with the current state, such as focus, when it
                    // is first given bounds.
                    d.setState(getDrawableState());
                }
            }
        }
    }

    // Poster drawable
    @Override
    public Drawable getDrawable(String key) {
        // One poster slot serves every key.
        return mPoster;
    }

    @Override
    public void setDrawable(String key, Drawable drawable) {
        if (drawable != mPoster) {
            mPoster = drawable;
            updatePosterBounds(drawable);
            invalidate();
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int s = canvas.save();
        if (mCornerRadius > 0) {
            Path mask = new Path();
            float corner = mCornerRadius;
            int vw = getWidth(), vh = getHeight();
            mask.addRoundRect(new RectF(0, 0, vw, vh), corner, corner, Path.Direction.CW);
            canvas.clipPath(mask);
        }
        super.onDraw(canvas);
        if (mDefaultDrawable != null) {
            // The default drawable acts only as a placeholder: it is drawn when no poster is set
            // or the poster is still loading.
            if ((mPoster == null) || (mPoster instanceof ImageWorker.AsyncDrawable)) {
                mDefaultDrawable.draw(canvas);
            }
        }
        if (mPoster != null) {
            mPoster.draw(canvas);
        }

        if (mName != null && mNameColor != null) {
            // oh, we have a title!
            final float textWidth = mName.getLineWidth(0);
            final int textHeight = mName.getHeight();
            final int width = getWidth(), height = getHeight();
            // The text color follows the view's state and falls back to white for states the list
            // does not cover.
            mNamePaint.setColor(mNameColor.getColorForState(getDrawableState(), Color.WHITE));
            int ts = canvas.save();
            // Centers the first line; a 200x60 view with text 80 wide and 20 high translates by
            // (60, 20).
            canvas.translate((width - textWidth) / 2, (height - textHeight) / 2);
            mName.draw(canvas);
            canvas.restoreToCount(ts);
        }
        canvas.restoreToCount(s);
    }

    @Override
    protected void drawableStateChanged() {
        super.drawableStateChanged();
        if (mDefaultDrawable != null && mDefaultDrawable.isStateful()) {
            mDefaultDrawable.setState(getDrawableState());
        }
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        // On layout, if the width is changed, we need to rebuild name if needed
        int w = getWidth();
        if (w != mLastWidth) {
            updateElements();
            updatePosterBounds(mDefaultDrawable);
            updatePosterBounds(mPoster);
        }
    }

    private void updateElements() {
        int w = getWidth();
        int h = getHeight();
        // An unsized view gives no width to lay text against, so onLayout retries later.
        if (w == 0 || h == 0) {
            return;
        }
        if (mNameString == null) {
            mName = null;
        } else {
            mName = new StaticLayout(mNameString, 0, mNameString.length(), mNamePaint, Integer.MAX_VALUE, Layout.Alignment.ALIGN_NORMAL,
                    1.0f, 0.0f, false, TextUtils.TruncateAt.END, Integer.MAX_VALUE);
        }
    }
}
