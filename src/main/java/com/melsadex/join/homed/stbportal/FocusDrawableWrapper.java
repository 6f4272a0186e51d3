/*
 * Wraps a frame drawable and overlays an optional corner icon. It forwards bounds, state, alpha,
 * padding and opacity to the frame, and passes the frame's invalidate and schedule callbacks on as
 * its own. The icon keeps its intrinsic size and is placed again both when bounds change and when
 * a new icon is set.
 */
package com.melsadex.join.homed.stbportal;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

/**
 * The main focus frame with the theme's corner icon (ThemeManager.sCornerIconUrl) drawn over one
 * of its corners: location "lt", "lb", "rb", anything else right-top. The icon arrives later
 * through setDrawable("corner_icon", ...); until then only the frame is drawn.
 */
public class FocusDrawableWrapper extends Drawable implements Drawable.Callback {
    private final Drawable main;
    private final String location;
    private Drawable cornerIcon;

    public FocusDrawableWrapper(Drawable main, String location) {
        this.main = main;
        this.location = location;
        // Registering as the frame's callback lets the frame's invalidations and animations reach
        // the view that hosts this wrapper.
        main.setCallback(this);
    }

    public void setDrawable(String key, Drawable d) {
        if ("corner_icon".equals(key)) {
            cornerIcon = d;
            // Placing the icon against the current bounds is needed because onBoundsChange does
            // not run again when an icon arrives after the bounds are set.
            layoutIcon(getBounds());
            invalidateSelf();
        }
    }

    @Override
    protected void onBoundsChange(Rect bounds) {
        main.setBounds(bounds);
        layoutIcon(bounds);
    }

    private void layoutIcon(Rect b) {
        if (cornerIcon == null) {
            return;
        }
        int w = cornerIcon.getIntrinsicWidth();
        int h = cornerIcon.getIntrinsicHeight();
        boolean left = "lt".equals(location) || "lb".equals(location);
        boolean bottom = "lb".equals(location) || "rb".equals(location);
        // Example: bounds 0,0–200,100, a 24x24 icon and location "rb" give x = 176 and y = 76. Any
        // other location, null included, places the icon at the right-top.
        int x = left ? b.left : b.right - w;
        int y = bottom ? b.bottom - h : b.top;
        cornerIcon.setBounds(x, y, x + w, y + h);
    }

    @Override
    public void draw(Canvas canvas) {
        main.draw(canvas);
        if (cornerIcon != null) {
            cornerIcon.draw(canvas);
        }
    }

    @Override
    public boolean getPadding(Rect padding) {
        return main.getPadding(padding);
    }

    @Override
    public boolean isStateful() {
        return main.isStateful();
    }

    @Override
    protected boolean onStateChange(int[] state) {
        return main.setState(state);
    }

    @Override
    public void setAlpha(int alpha) {
        main.setAlpha(alpha);
        if (cornerIcon != null) {
            cornerIcon.setAlpha(alpha);
        }
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        // Only the frame gets the color filter, so the icon keeps its own colours.
        main.setColorFilter(colorFilter);
    }

    @Override
    public int getOpacity() {
        return main.getOpacity();
    }

    @Override
    public void invalidateDrawable(Drawable who) {
        invalidateSelf();
    }

    @Override
    public void scheduleDrawable(Drawable who, Runnable what, long when) {
        scheduleSelf(what, when);
    }

    @Override
    public void unscheduleDrawable(Drawable who, Runnable what) {
        unscheduleSelf(what);
    }
}
