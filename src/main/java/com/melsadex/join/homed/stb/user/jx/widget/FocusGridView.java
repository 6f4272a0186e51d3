package com.melsadex.join.homed.stb.user.jx.widget;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.widget.GridView;

/**
 * A GridView that keeps its selected cell when the focus leaves and comes back (the first one when none was).
 */
public class FocusGridView extends GridView {

    public FocusGridView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onFocusChanged(boolean gainFocus, int direction, Rect previouslyFocusedRect) {
        int selected = getSelectedItemPosition();
        super.onFocusChanged(gainFocus, direction, previouslyFocusedRect);
        if (gainFocus) {
            setSelection(selected < 0 ? 0 : selected);
        }
    }
}
