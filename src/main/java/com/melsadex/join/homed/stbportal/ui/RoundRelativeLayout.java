/*
 * Clips the drawing of its children to a rounded rectangle with a radius of mCornerRadius pixels.
 * When clipOn is nonzero, the clip applies only while this layout or one of its descendants has
 * focus.
 */
package com.melsadex.join.homed.stbportal.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

public class RoundRelativeLayout extends RelativeLayout {
    public float mCornerRadius = 0;
    public int clipOn = 0;

    public RoundRelativeLayout(Context context) {
        super(context);
    }

    public RoundRelativeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public RoundRelativeLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        // The value -1 marks that no canvas state was saved, so the restore runs only when a clip
        // was set.
        int s = -1;
        if (mCornerRadius > 0 && (0 == clipOn || hasFocus())) {
            s = canvas.save();
            Path mask = new Path();
            float corner = mCornerRadius;
            int vw = getWidth(), vh = getHeight();
            mask.addRoundRect(new RectF(0, 0, vw, vh), corner, corner, Path.Direction.CW);
            canvas.clipPath(mask);
        }
        super.dispatchDraw(canvas);
        if (s != -1) {
            canvas.restoreToCount(s);
        }
    }
}
