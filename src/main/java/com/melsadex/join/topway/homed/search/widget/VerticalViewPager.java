package com.melsadex.join.topway.homed.search.widget;

import android.content.Context;
import android.support.v4.view.VerticalViewPager2;
import android.util.AttributeSet;
import android.view.View;

/**
 * The list pages' vertical pager: a VerticalViewPager2 that tells a listener of a key with no
 * focus to move to, e.g. to leave the list or shake the focused item.
 */
public class VerticalViewPager extends VerticalViewPager2 {

    public interface OnUnhandledFocusDirectionListener {
        boolean onUnhandledDirection(View focusedChild, int direction);
    }

    private OnUnhandledFocusDirectionListener mUnhandledListener;

    public VerticalViewPager(Context context) {
        super(context);
    }

    public VerticalViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setOnUnhandledFocusDirectionListener(OnUnhandledFocusDirectionListener l) {
        mUnhandledListener = l;
    }

    @Override
    public boolean arrowScroll(int direction) {
        View focused = findFocus();
        if (super.arrowScroll(direction)) {
            return true;
        }
        return mUnhandledListener != null && mUnhandledListener.onUnhandledDirection(focused, direction);
    }
}
