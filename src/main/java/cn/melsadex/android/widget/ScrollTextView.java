/*
 * Text that scrolls in a direction chosen by an enum. The scrolling itself lives in the parent
 * class, and this class maps the enum onto one horizontal flag.
 */
package cn.melsadex.android.widget;

import android.content.Context;
import android.util.AttributeSet;

/**
 * 按方向滚动的文字，滚动由{@link ScrollTextViewX}实现
 */
public class ScrollTextView extends ScrollTextViewX {

    public enum ScrollDirection {
        BOTTOM_TO_TOP, RIGHT_TO_LEFT
    }

    public ScrollTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ScrollTextView(Context context) {
        super(context);
    }

    public void setScrollDirection(ScrollDirection direction) {
        // Any value other than RIGHT_TO_LEFT, including null, passes false to setHorizontal.
        setHorizontal(direction == ScrollDirection.RIGHT_TO_LEFT);
    }
}
