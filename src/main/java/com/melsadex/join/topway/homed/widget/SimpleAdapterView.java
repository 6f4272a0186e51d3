/*
 * Lays every view an adapter gives out in one horizontal LinearLayout inside a
 * HorizontalScrollView, and rebuilds that row when the adapter's data changes, the adapter is
 * swapped or the item spacing changes. populate offers each existing child back as the convertView
 * for its position, replaces it only when the adapter returns a different view, then trims extra
 * children. After each layout and scroll change the scroll listener learns whether the row is at
 * its start or end, and arrow keys that FocusFinder can't move go to the direction listener first.
 */
package com.melsadex.join.topway.homed.widget;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.FocusFinder;
import android.view.View;
import android.widget.Adapter;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;

/**
 * A horizontal row of all the views of an adapter, scrolled to keep the focused one visible. It
 * tells its scroll listener whether the row is at its start or end, and its direction listener of a
 * LEFT/RIGHT key with no item that way.
 */
public class SimpleAdapterView extends HorizontalScrollView {

    public interface OnScrollListener {
        /**
         * atTop is true when the horizontal scroll offset is at or before zero.
         */
        void scrollToTop(boolean atTop);

        void scrollToBottom(boolean atBottom);
    }

    public interface OnUnhandledFocusDirectionListener {
        boolean onUnhandledDirection(View focused, int direction);
    }

    private final LinearLayout mRow;
    private Adapter mAdapter;
    private int mItemSpace;
    private OnScrollListener mScrollListener;
    private OnUnhandledFocusDirectionListener mDirectionListener;
    /**
     * Change and invalidation both rebuild the whole row the same way.
     */
    private final DataSetObserver mObserver = new DataSetObserver() {
        @Override
        public void onChanged() {
            populate();
        }

        @Override
        public void onInvalidated() {
            populate();
        }
    };

    public SimpleAdapterView(Context context) {
        this(context, null);
    }

    public SimpleAdapterView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setHorizontalScrollBarEnabled(false);
        mRow = new LinearLayout(context);
        mRow.setOrientation(LinearLayout.HORIZONTAL);
        // The row wraps its content width so it can grow wider than this view and be scrolled, and
        // fills the height.
        addView(mRow, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT));
    }

    public void setAdapter(Adapter adapter) {
        // Unregisters from the old adapter so its later changes no longer rebuild this row.
        if (mAdapter != null) {
            mAdapter.unregisterDataSetObserver(mObserver);
        }
        mAdapter = adapter;
        if (adapter != null) {
            adapter.registerDataSetObserver(mObserver);
        }
        populate();
    }

    public Adapter getAdapter() {
        return mAdapter;
    }

    public void setItemSpace(int space) {
        mItemSpace = space;
        populate();
    }

    public void setOnScrollListener(OnScrollListener l) {
        mScrollListener = l;
    }

    public void setOnUnhandledFocusDirectionListener(OnUnhandledFocusDirectionListener l) {
        mDirectionListener = l;
    }

    private void populate() {
        int count = mAdapter != null ? mAdapter.getCount() : 0;
        for (int i = 0; i < count; i++) {
            // The child already at position i, if any, is offered to the adapter for reuse.
            View old = i < mRow.getChildCount() ? mRow.getChildAt(i) : null;
            View v = mAdapter.getView(i, old, mRow);
            if (v != old) {
                if (old != null) {
                    // Removing before adding at the same index keeps the children in adapter
                    // order.
                    mRow.removeViewAt(i);
                }
                mRow.addView(v, i);
            }
            LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) v.getLayoutParams();
            // Space goes only between items: with space 10 and three items the left margins are 0,
            // 10, 10.
            lp.leftMargin = i > 0 ? mItemSpace : 0;
            v.setLayoutParams(lp);
        }
        // Drops children left over from a longer earlier list; with a null adapter count is 0 and
        // every child is removed.
        while (mRow.getChildCount() > count) {
            mRow.removeViewAt(count);
        }
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        // Reporting after layout gives a right start/end state once the row's width is known, not
        // only after a scroll.
        notifyScroll();
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);
        notifyScroll();
    }

    private void notifyScroll() {
        if (mScrollListener != null) {
            mScrollListener.scrollToTop(getScrollX() <= 0);
            // The end is in view when the scroll offset plus the inner width reaches the row
            // width: scroll 300, width 520, padding 10 and 10, row 800 gives 300 + 500 = 800, so
            // at the end.
            mScrollListener.scrollToBottom(getScrollX() + getWidth() - getPaddingLeft() - getPaddingRight() >= mRow.getWidth());
        }
    }

    @Override
    public boolean arrowScroll(int direction) {
        View focused = findFocus();
        View next = FocusFinder.getInstance().findNextFocus(this, focused, direction);
        // The listener is asked only when no focusable view lies that way; if it returns true the
        // key is consumed, otherwise the normal arrow scroll runs.
        if (next == null && mDirectionListener != null && mDirectionListener.onUnhandledDirection(focused, direction)) {
            return true;
        }
        return super.arrowScroll(direction);
    }
}
