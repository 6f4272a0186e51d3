/*
 * A frame that draws a 2dp bottom line in the chosen color while it or a descendant has focus;
 * nothing is drawn until setBottomLineColor enables drawing.
 */
package com.melsadex.join.homed.stbportal.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class TitleWrapper extends FrameLayout {

    public TitleWrapper(Context context) {
        super(context);
    }

    public TitleWrapper(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    protected Paint paint = new Paint();

    public void setBottomLineColor(int color) {
        paint.setColor(color);
        paint.setStrokeWidth(getResources().getDisplayMetrics().density * 2);
        // Frame layouts skip onDraw by default, so the line never appears until this call.
        setWillNotDraw(false);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (hasFocus()) {
            float offset = paint.getStrokeWidth() / 2;
            // The line sits half a stroke above the bottom so the full width stays visible.
            float y = getHeight() - offset;
            canvas.drawLine(0, y, getWidth(), y, paint);
        }
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
    }
}
