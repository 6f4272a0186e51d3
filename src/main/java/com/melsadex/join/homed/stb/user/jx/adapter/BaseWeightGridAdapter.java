/*
 * Extends the looping weight-grid adapter with item click, focus and key listeners, which a
 * subclass's bindData wires to each cell through the getters. Each listener may be null until set,
 * so cells check before calling. GridPagerAdapter sets all three on every page grid it creates,
 * copying the pager's listeners.
 */
package com.melsadex.join.homed.stb.user.jx.adapter;

import cn.melsadex.android.widget.ArrayLoopWeightGridAdapter;

import com.melsadex.join.homed.stb.user.listener.OnFocusListener;
import com.melsadex.join.homed.stb.user.listener.OnItemClickListener;
import com.melsadex.join.homed.stb.user.listener.OnItemKeyListener;

/**
 * Grid adapter of the user-centre lists, with the item click, focus and key listeners its cells report to.
 */
public abstract class BaseWeightGridAdapter<T> extends ArrayLoopWeightGridAdapter<T> {
    private OnItemClickListener<T> mClickListener;
    private OnFocusListener<T> mFocusListener;
    private OnItemKeyListener<T> mKeyListener;

    /**
     * displaySize goes unchanged to the base adapter. GridPagerAdapter later replaces it with
     * setDisplaySize(perPage).
     */
    public BaseWeightGridAdapter(int displaySize) {
        super(displaySize);
    }

    public void setOnItemClickListener(OnItemClickListener<T> listener) {
        mClickListener = listener;
    }

    public void setOnFocusListener(OnFocusListener<T> listener) {
        mFocusListener = listener;
    }

    public void setOnItemKeyListener(OnItemKeyListener<T> listener) {
        mKeyListener = listener;
    }

    public OnItemClickListener<T> getClickListener() {
        return mClickListener;
    }

    public OnFocusListener<T> getFocusListener() {
        return mFocusListener;
    }

    public OnItemKeyListener<T> getKeyListener() {
        return mKeyListener;
    }
}
