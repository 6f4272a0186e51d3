/*
 * Shows the nav bar's name, or the container's name when it has none, then one line per filter
 * chosen in a linked ListContainerWidget, all in a focusable text box. The text is built at bind
 * time and rebuilt on every change of active state, so choices made on the filter card appear the
 * next time the bar becomes active.
 */
package com.melsadex.join.homed.stb.component.widget;

import android.content.Context;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

import cn.melsadex.android.reflect.SysUtils;
import cn.melsadex.android.res.ResUtils;

import com.melsadex.join.homed.stb.component.ds.NavBar;
import com.melsadex.join.homed.stb.component.ds.TreeItem;

import java.util.List;

/**
 * Box (nav_type 1001) naming the list and its chosen filters. Clicking it takes the linked list
 * back to its top, where its filter card is.
 */
public class ListNavBarWidget extends BaseNavBarWidget<NavBar> implements View.OnClickListener {

    protected TextView textView;

    public ListNavBarWidget(Context context) {
        super(context);
        textView = new TextView(context);
        textView.setFocusable(true);
        textView.setGravity(Gravity.CENTER_VERTICAL);
        textView.setPadding(SysUtils.dp2px(20), 0, SysUtils.dp2px(20), 0);
        textView.setOnClickListener(this);
        addView(textView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    @Override
    protected void updateData() {
        super.updateData();
        textView.setTypeface(theme.primaryTypeface);
        textView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, theme.textDp24);
        textView.setTextColor(ResUtils.getColorList(theme.primaryTextFocusColor, theme.primaryTextColor));
        textView.setBackgroundDrawable(ResUtils.getDrawableList(theme.getPrimaryFocusDrawable(0), null));
        refreshText();
    }

    protected void refreshText() {
        // A null container name becomes the text "null" through String.valueOf. Each filter name
        // goes on its own line; the line break is left out only when nothing comes before it.
        StringBuilder sb = new StringBuilder(TextUtils.isEmpty(mNavBar.name) ? String.valueOf(mContainerName) : mNavBar.name);
        if (mContainerWidget instanceof ListContainerWidget) {
            List<TreeItem> selected = ((ListContainerWidget) mContainerWidget).getSelectedFilters();
            for (TreeItem item : selected) {
                sb.append(sb.length() > 0 ? "\n" : "").append(item.name);
            }
        }
        textView.setText(sb);
    }

    @Override
    protected void onActiveChange(boolean isActive) {
        super.onActiveChange(isActive);
        // Active changes can arrive before a nav bar is bound, and refreshText reads mNavBar's
        // name.
        if (mNavBar != null) {
            refreshText();
        }
    }

    @Override
    public void onClick(View v) {
        // Without a linked container the click does nothing.
        if (mContainerWidget != null) {
            mContainerWidget.backToTop();
        }
    }
}
