package com.melsadex.join.homed.stb.view;

import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.TextView;

/**
 * A single-line text that shrinks its text size, down to half, so the whole text fits its width
 * (or the max refit size, when set and smaller).
 */
public class CustomTextView extends TextView {
    boolean fitText = true;
    int maxRefitSize;
    /**
     * The size set from outside, which the fitted size is taken from; 0 until first needed.
     */
    float originSize;
    boolean refitting;

    public CustomTextView(Context context) {
        super(context);
    }

    public CustomTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void enableFitText(boolean enable) {
        fitText = enable;
        refit();
    }

    /**
     * Width in px the text is fitted into when it is below the view's own width; 0 for none.
     */
    public void setMaxRefitSize(int size) {
        maxRefitSize = size;
        refit();
    }

    @Override
    protected void onTextChanged(CharSequence text, int start, int lengthBefore, int lengthAfter) {
        super.onTextChanged(text, start, lengthBefore, lengthAfter);
        refit();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        refit();
    }

    @Override
    public void setTextSize(int unit, float size) {
        super.setTextSize(unit, size);
        if (!refitting) {
            originSize = getTextSize();
            refit();
        }
    }

    void refit() {
        if (originSize <= 0) {
            originSize = getTextSize();
        }
        int width = getWidth() - getPaddingLeft() - getPaddingRight();
        if (maxRefitSize > 0 && (width <= 0 || maxRefitSize < width)) {
            width = maxRefitSize;
        }
        float size = originSize;
        if (fitText && width > 0 && getText() != null) {
            float current = getTextSize();
            getPaint().setTextSize(originSize);
            float textWidth = getPaint().measureText(getText().toString());
            getPaint().setTextSize(current);
            if (textWidth > width) {
                size = Math.max(originSize / 2, originSize * width / textWidth);
            }
        }
        if (size != getTextSize()) {
            refitting = true;
            setTextSize(TypedValue.COMPLEX_UNIT_PX, size);
            refitting = false;
        }
    }
}
