/*
 * A LinearLayout in which bringChildToFront only raises a child in drawing order, leaving its
 * layout position unchanged. The child's index is stored and drives getChildDrawingOrder, and
 * removeAllViewsInLayout clears it. A public index can name the child that gets focus first.
 */
package cn.melsadex.android.widget;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

public class FixedOrderLinearLayout extends LinearLayout {
    private int frontChildIndex;
    public int firstFocusChildIndex = -1;

    public FixedOrderLinearLayout(Context context) {
        super(context);
    }

    public FixedOrderLinearLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void bringChildToFront(View child) {
        // The base method is not called, so the child list is never reordered. indexOfChild gives
        // -1 for a view that is not a child, which turns custom drawing order off.
        frontChildIndex = indexOfChild(child);
        setChildrenDrawingOrderEnabled(frontChildIndex != -1);
    }

    @Override
    public void removeAllViewsInLayout() {
        super.removeAllViewsInLayout();
        frontChildIndex  = -1;
        setChildrenDrawingOrderEnabled(false);
    }

    // Draws the front child last while keeping the layout order of the others.
    @Override
    protected int getChildDrawingOrder(int childCount, int i) {
        // A stale index past the current child count falls back to the default order.
        if (frontChildIndex == -1 || frontChildIndex >= childCount) {
            return super.getChildDrawingOrder(childCount, i);
        }

        // With 4 children and front index 1, draw steps 0..3 map to children 0, 2, 3, 1.
        if (i < frontChildIndex) {
            return i;
        } else if (i < childCount - 1) {
            return i + 1;
        } else {
            return frontChildIndex;
        }
    }

    @Override
    protected boolean onRequestFocusInDescendants(int direction, Rect previouslyFocusedRect) {
        if (firstFocusChildIndex >= 0 && firstFocusChildIndex < getChildCount()) {
            View v = getChildAt(firstFocusChildIndex);
            // If that child is hidden or refuses focus, the default descendant search runs
            // instead.
            if (v.getVisibility() == View.VISIBLE && v.requestFocus(direction, previouslyFocusedRect)) {
                return true;
            }
        }
        return super.onRequestFocusInDescendants(direction, previouslyFocusedRect);
    }
}
