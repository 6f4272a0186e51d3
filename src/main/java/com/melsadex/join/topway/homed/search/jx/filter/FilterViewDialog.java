/*
 * Builds a full-screen, transparent, undimmed dialog whose content is a selector frame holding a
 * FilterViewLayout pinned to the bottom. Callers pass filter rows to the layout through setItems.
 * Every show reapplies the selector drawable, and only the first show asks the layout for its
 * default click, so setItems must have added at least one row before then. requestFocus forwards a
 * type id to the layout.
 */
package com.melsadex.join.topway.homed.search.jx.filter;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;

import cn.melsadex.android.widget.SelectorFrameLayout;

import com.melsadex.join.homed.stb.R;
import com.melsadex.join.homed.stb.util.FocusSelector;

import java.util.List;

public class FilterViewDialog extends Dialog {

    /**
     * Cleared after the first show, so defaultClick runs at most once per dialog instance.
     */
    private boolean isFirstShow = true;
    private SelectorFrameLayout mRoot;
    private FilterViewLayout mFilterViewLayout;

    public FilterViewDialog(Context context, int themeResId) {
        super(context, themeResId);

        initView();
    }

    public FilterViewDialog(Context context) {
        this(context, 0);
    }

    private void initView() {
        mRoot = new SelectorFrameLayout(getContext());
        FocusSelector fs = new FocusSelector(mRoot);
        fs.setSelector(getContext().getResources().getDrawable(R.drawable.search_f1));
        fs.enableSelectorAnimation(true);
        fs.setSelectorAnimDuration(200);
        fs.setDrawSelectorOnTop(true);
        mRoot.setViewGroupSelector(fs);

        mFilterViewLayout = new FilterViewLayout(getContext());
        // The layout hands this root to each FilterView it creates, so it has to be set before any
        // setItems call.
        mFilterViewLayout.setmSelectorView(mRoot);
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        params.gravity = Gravity.BOTTOM;
        mRoot.addView(mFilterViewLayout, params);

        setContentView(mRoot);
        // A transparent background, a full-screen window and a cleared dim flag keep what lies
        // behind the dialog visible around the bottom rows.
        getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
    }

    public void setItems(List<FilterView.FilterItem> items, FilterViewLayout.OnClickListener onClickListener) {
        mFilterViewLayout.setItems(items, onClickListener);
    }

    @Override
    public void show() {
        mRoot.setSelector(getContext().getResources().getDrawable(R.drawable.search_f1));
        super.show();
        if (isFirstShow) {
            mFilterViewLayout.defaultClick();
            isFirstShow = false;
        }
    }

    public boolean requestFocus(int typeId) {
        return mFilterViewLayout.requestChildFocus(typeId);
    }
}
