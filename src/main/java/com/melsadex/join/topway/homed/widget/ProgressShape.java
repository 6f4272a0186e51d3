package com.melsadex.join.topway.homed.widget;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RectShape;

/**
 * A rectangle filled from the left up to a share (percent) of its width, e.g. the played part of
 * an EPG event behind its item.
 */
public class ProgressShape extends RectShape {
    private final int progress;

    public ProgressShape(int progress) {
        this.progress = Math.max(0, Math.min(100, progress));
    }

    @Override
    public void draw(Canvas canvas, Paint paint) {
        canvas.drawRect(0, 0, getWidth() * progress / 100f, getHeight(), paint);
    }

    public static Drawable createDrawable(int progress, int color) {
        ShapeDrawable d = new ShapeDrawable(new ProgressShape(progress));
        d.getPaint().setColor(color);
        return d;
    }
}
