/*
 * Draws the image clipped to the largest circle that fits in the padded content area, so a view
 * that is not square still shows a centered circle rather than an ellipse.
 */
package cn.melsadex.android.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Path;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * 图片裁剪为内切圆显示的ImageView(如用户头像)
 */
public class CircleImageView extends ImageView {
    /**
     * Reused on every draw and rebuilt from the current size, so no Path is allocated per frame.
     */
    private final Path clipPath = new Path();

    public CircleImageView(Context context) {
        super(context);
    }

    public CircleImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CircleImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int w = getWidth() - getPaddingLeft() - getPaddingRight();
        int h = getHeight() - getPaddingTop() - getPaddingBottom();
        clipPath.reset();
        // The radius is half the shorter side. A 200x120 content area gives a circle of radius 60,
        // centered at (100, 60) past the padding.
        clipPath.addCircle(getPaddingLeft() + w / 2f, getPaddingTop() + h / 2f, Math.min(w, h) / 2f, Path.Direction.CW);
        // Restoring to this save count after super.onDraw keeps the clip from reaching anything
        // drawn on the canvas afterwards.
        int save = canvas.save();
        canvas.clipPath(clipPath);
        super.onDraw(canvas);
        canvas.restoreToCount(save);
    }
}
