/*
 * Holds the click, focus and key listeners for a pager whose pages are grids. GridPagerAdapter
 * reads them through the getters and copies them into each page's grid adapter in instantiateItem.
 * A listener set after a page exists therefore reaches only pages made later. Each listener is
 * null until set.
 */
package com.melsadex.join.homed.stb.user.jx.adapter;

import android.support.v4.view.PagerAdapter;

import com.melsadex.join.homed.stb.user.listener.OnFocusListener;
import com.melsadex.join.homed.stb.user.listener.OnItemClickListener;
import com.melsadex.join.homed.stb.user.listener.OnItemKeyListener;

/**
 * Pager adapter of the user-centre lists: each page is a grid whose cells report to these listeners.
 */
public abstract class BasePagerAdapter<T> extends PagerAdapter {
    /**
     * Null until set, so any code that reads it must check for null before calling it.
     */
    private OnItemClickListener<T> mClickListener;
    private OnFocusListener<T> mFocusListener;
    private OnItemKeyListener<T> mKeyListener;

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
