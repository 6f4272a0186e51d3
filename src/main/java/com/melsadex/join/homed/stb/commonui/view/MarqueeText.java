package com.melsadex.join.homed.stb.commonui.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * A single-line text that, once started, scrolls its text when it is wider than the view: speed
 * pixels a frame, for the given number of rounds, focused or not.
 */
public class MarqueeText extends TextView {
    float speed = 1f;
    int times;
    float offset;

    public MarqueeText(Context context) {
        this(context, null);
    }

    public MarqueeText(Context context, AttributeSet attrs) {
        super(context, attrs);
        setSingleLine();
    }

    public void setSpeed(float speed) {
        this.speed = speed;
    }

    public void startScroll(int times) {
        this.times = times;
        offset = 0;
        invalidate();
    }

    /**
     * Stops scrolling and shows the start of the text again.
     */
    public void pauseScroll() {
        times = 0;
        offset = 0;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        String text = getText() == null ? "" : getText().toString();
        Paint paint = getPaint();
        float textWidth = paint.measureText(text);
        int left = getPaddingLeft();
        float avail = getWidth() - left - getPaddingRight();
        if (times <= 0 || textWidth <= avail) {
            super.onDraw(canvas);
            return;
        }
        paint.setColor(getCurrentTextColor());
        float gap = avail / 3;
        float baseline = getLayout() != null ? getExtendedPaddingTop() + getLayout().getLineBaseline(0) : getBaseline();
        canvas.save();
        canvas.clipRect(left, 0, left + avail, getHeight());
        canvas.drawText(text, left - offset, baseline, paint);
        canvas.drawText(text, left - offset + textWidth + gap, baseline, paint);
        canvas.restore();
        offset += speed;
        if (offset >= textWidth + gap) {
            offset = 0;
            times--;
        }
        postInvalidateOnAnimation();
    }
}
