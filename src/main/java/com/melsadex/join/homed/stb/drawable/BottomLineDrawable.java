package com.melsadex.join.homed.stb.drawable;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

/**
 * A line of the given thickness along the bottom edge, inset by the gap on both sides; style 1
 * draws it with round ends. Marks the selected title of the portal.
 */
public class BottomLineDrawable extends Drawable {
    final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    final int strokeWidth;
    final int lineGap;
    final int lineStyle;

    public BottomLineDrawable(int color, int strokeWidth, int lineGap, int lineStyle) {
        this.strokeWidth = strokeWidth;
        this.lineGap = lineGap;
        this.lineStyle = lineStyle;
        paint.setColor(color);
        paint.setStrokeWidth(strokeWidth);
        paint.setStrokeCap(lineStyle == 1 ? Paint.Cap.ROUND : Paint.Cap.BUTT);
    }

    @Override
    public void draw(Canvas canvas) {
        Rect b = getBounds();
        float y = b.bottom - strokeWidth / 2f;
        float inset = Math.min(lineGap, b.width() / 2f);
        canvas.drawLine(b.left + inset, y, b.right - inset, y, paint);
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
