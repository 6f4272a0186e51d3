/*
 * Draws a lyric line twice: TextView first draws it whole, then onDraw clips to the sung width of
 * the first layout line and draws the layout again in highlightColor. setProgress clamps its value
 * and invalidates the view.
 */
package com.melsadex.join.homed.music.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * The lyric line being sung: the part sung so far is drawn in the highlight colour over the rest.
 */
public class LyricTextView extends TextView {
    private float progress;
    private int highlightColor = 0xFF00AAFF;

    public LyricTextView(Context context) {
        super(context);
    }

    public LyricTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setMaxLyricWidth(int width) {
        setMaxWidth(width);
        setSingleLine();
        setEllipsize(TextUtils.TruncateAt.END);
    }

    /**
     * The sung part of the line, 0 to 1.
     */
    public void setProgress(float progress) {
        // Clamps the value, so 1.3 becomes 1 and -0.2 becomes 0.
        this.progress = Math.max(0f, Math.min(1f, progress));
        invalidate();
    }

    public void setHighlightColor(int color) {
        // Does not invalidate, so the new colour shows at the next draw.
        highlightColor = color;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (progress <= 0 || getLayout() == null) {
            return;
        }
        // The first line's left edge in view coordinates, including any offset from the gravity.
        float left = getCompoundPaddingLeft() + getLayout().getLineLeft(0);
        float sung = getLayout().getLineWidth(0) * progress;
        int color = getCurrentTextColor();
        canvas.save();
        canvas.clipRect(left, 0, left + sung, getHeight());
        getPaint().setColor(highlightColor);
        // Moves to where TextView draws its layout, so the second pass lies exactly over the
        // first.
        canvas.translate(getCompoundPaddingLeft(), getExtendedPaddingTop());
        getLayout().draw(canvas);
        canvas.restore();
        // Puts the text colour back so the next normal pass is not drawn in the highlight.
        getPaint().setColor(color);
    }
}
