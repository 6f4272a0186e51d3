package com.melsadex.join.topway.homed.search.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.GridView;

/**
 * A grid that tells its adapter when views are asked only to be measured, so binding can be skipped.
 */
public class CustomGridView extends GridView {
    private boolean onMeasure;

    public CustomGridView(Context context) {
        super(context);
    }

    public CustomGridView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public boolean isOnMeasure() {
        return onMeasure;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        onMeasure = true;
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        onMeasure = false;
    }
}
