/*
 * A grid adapter that, in vertical orientation, turns channel up and channel down key presses into
 * page up and page down.
 */
package com.melsadex.join.topway.homed.widget;

import android.view.KeyEvent;

import cn.melsadex.android.widget.SparseArrayLoopWeightGridAdapter;

public abstract class WxWeightGridAdapter<T> extends SparseArrayLoopWeightGridAdapter<T> {

    public WxWeightGridAdapter(int displaySize) {
        super(displaySize);
    }

    @Override
    public boolean onDispatchKey(KeyEvent event) {
        // Only key-down events are paged, once per press; every other key, and any horizontal
        // adapter, falls through to the parent adapter.
        if (event.getAction() == KeyEvent.ACTION_DOWN && orientation == ORIENTATION_VERTICAL) {
            switch (event.getKeyCode()) {
                case KeyEvent.KEYCODE_CHANNEL_UP:
                    return pageUp();
                case KeyEvent.KEYCODE_CHANNEL_DOWN:
                    return pageDown();
            }
        }
        return super.onDispatchKey(event);
    }
}
