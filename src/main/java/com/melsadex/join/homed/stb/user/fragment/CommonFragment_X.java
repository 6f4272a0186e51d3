/*
 * Shows a view supplied by the first item of the data provider's content list inside a FrameLayout
 * that this fragment owns. updateDisplay moves that view into the frame from any earlier parent
 * and removes older children. It keeps focus on the new view if the frame held focus. Key down and
 * up events go to the shown view first, and the base fragment handles them only if the view
 * declines.
 */
package com.melsadex.join.homed.stb.user.fragment;

import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.FrameLayout;

import cn.melsadex.android.Log;

import com.melsadex.join.homed.stb.user.data.CommonDataProvider_X;

import ipanel.join.configuration.JoinFocusFinder;

public class CommonFragment_X extends SuperCommonBaseFragment {
    public static final String TAG = CommonFragment_X.class.getSimpleName();
    protected FrameLayout wrap;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        wrap = new FrameLayout(inflater.getContext()) {
            @Override
            public boolean dispatchKeyEvent(KeyEvent event) {
                // Children get the key first. Only when none consumes it does JoinFocusFinder
                // search for a new focus target starting from this frame.
                return super.dispatchKeyEvent(event) || JoinFocusFinder.getInstance().searchFocus(this, event);
            }
        };
        return wrap;
    }

    @Override
    public void onResume() {
        super.onResume();
        updateDisplay();
    }

    @Override
    public void updateDisplay() {
        super.updateDisplay();

        Log.d(TAG, "updateDisplay " + (dataProvider == null? "dataProvider is null" :
                dataProvider.currentContentList == null ? "currentContentList is null" : dataProvider.currentContentList.size()));

        if (dataProvider == null || dataProvider.currentContentList == null || dataProvider.currentContentList.size() <= 0) {
            return;
        }
        CommonDataProvider_X.ContentItemX item = (CommonDataProvider_X.ContentItemX) dataProvider.currentContentList.get(0);
        Log.d(TAG, "updateDisplay show itemView " + item.itemView);
        // A content item without a view empties the frame.
        if (item.itemView == null) {
            wrap.removeAllViews();
            return;
        }
        ViewParent parent = item.itemView.getParent();
        // A view already in this frame needs no change, and adding it again would fail because
        // addView rejects a child that already has a parent.
        if (parent == wrap) {
            return;
        }
        // Detach the view from the frame it was shown in before, so it can be added here.
        if (parent instanceof ViewGroup) {
            ((ViewGroup) parent).removeView(item.itemView);
        }
        // Focus is read before the new child is added, so the old child's focus decides whether
        // the new view must take it over.
        boolean hasFocus = wrap.hasFocus();
        Log.d(TAG, "updateDisplay add new " + item.itemView + ", hasFocus = " + hasFocus);
        wrap.addView(item.itemView);

        if (hasFocus) {
            // Hide the container until focus has moved to the new view and old views are removed
            wrap.setAlpha(0);
            wrap.post(() -> {
                boolean ret = item.itemView.requestFocus();
                Log.d(TAG, "updateDisplay requestFocus ret = " + ret);
                // addView appends, so the new view is last. With two children, removeViews(0, 1)
                // drops only the old one.
                if (wrap.getChildCount() > 1) {
                    wrap.removeViews(0, wrap.getChildCount() - 1);
                }
                wrap.setAlpha(1);
            });
        } else {
            // Without focus to carry over, older children are removed at once.
            if (wrap.getChildCount() > 1) {
                wrap.removeViews(0, wrap.getChildCount() - 1);
            }
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Only the first content item's view is offered the key. If it returns true, the base
        // handler never sees the key.
        if (dataProvider != null && dataProvider.currentContentList != null && dataProvider.currentContentList.size() > 0) {
            CommonDataProvider_X.ContentItemX item = (CommonDataProvider_X.ContentItemX) dataProvider.currentContentList.get(0);
            if (item.itemView != null) {
                if (item.itemView.onKeyDown(keyCode, event)) {
                    return true;
                }
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        if (dataProvider != null && dataProvider.currentContentList != null && dataProvider.currentContentList.size() > 0) {
            CommonDataProvider_X.ContentItemX item = (CommonDataProvider_X.ContentItemX) dataProvider.currentContentList.get(0);
            if (item.itemView != null) {
                if (item.itemView.onKeyUp(keyCode, event)) {
                    return true;
                }
            }
        }
        return super.onKeyUp(keyCode, event);
    }
}
