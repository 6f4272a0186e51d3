package com.melsadex.join.homed.stb.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import java.util.List;

/**
 * A LinearLayout whose children can be put in a new order without inflating them again.
 */
public class ReorderableLinearLayout extends LinearLayout {

    public ReorderableLinearLayout(Context context) {
        super(context);
    }

    public ReorderableLinearLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Moves the given children, in this order, to the front; the other children follow.
     */
    public void reorderViews(View... views) {
        int index = 0;
        for (View v : views) {
            if (v.getParent() == this) {
                removeView(v);
                addView(v, index++);
            }
        }
    }

    /**
     * The children become exactly these views, in this order.
     */
    public void resetViews(List<View> views) {
        removeAllViews();
        for (View v : views) {
            if (v.getParent() instanceof ViewGroup) {
                ((ViewGroup) v.getParent()).removeView(v);
            }
            addView(v);
        }
    }
}
