package com.melsadex.join.topway.homed.widget;

import android.view.View;
import android.view.ViewGroup;

import cn.melsadex.android.widget.WeightGridLayout;

/**
 * The base library's ArrayLoopWeightGridAdapter whose unhandled-direction hook also gets the view
 * that has the focus in the grid, e.g. to shake it at the end of the items.
 */
public abstract class ArrayLoopWeightGridAdapter<T> extends cn.melsadex.android.widget.ArrayLoopWeightGridAdapter<T> {
    private ViewGroup mGrid;

    public ArrayLoopWeightGridAdapter(int displaySize) {
        super(displaySize);
    }

    public ArrayLoopWeightGridAdapter(int displaySize, WeightGridLayout layout) {
        super(displaySize, layout);
        mGrid = layout;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        mGrid = parent;
        return super.getView(position, convertView, parent);
    }

    @Override
    public boolean onUnhandledDirection(int direction) {
        return onUnhandledDirection(mGrid != null ? mGrid.findFocus() : null, direction);
    }

    /**
     * By default the items scroll in the direction, as in the base adapter.
     */
    public boolean onUnhandledDirection(View from, int direction) {
        return super.onUnhandledDirection(direction);
    }
}
