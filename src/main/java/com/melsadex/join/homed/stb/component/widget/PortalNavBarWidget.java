/*
 * Fills a bar with the nav bar's name on the left and, to its right, one focusable text button per
 * nav item. Each button keeps its TreeItem as its tag, and a click hands that item's click_action
 * to ActionHelper. Every bind rebuilds the button row from the current items.
 */
package com.melsadex.join.homed.stb.component.widget;

import android.content.Context;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.melsadex.android.reflect.SysUtils;
import cn.melsadex.android.res.ResUtils;

import com.melsadex.join.homed.stb.component.ActionHelper;
import com.melsadex.join.homed.stb.component.ds.NavBar;
import com.melsadex.join.homed.stb.component.ds.TreeItem;

/**
 * Full-width bar (nav_type 1000): the page name on the left and a row of items whose clicks run
 * their actions.
 */
public class PortalNavBarWidget extends BaseNavBarWidget<NavBar> implements View.OnClickListener {

    protected TextView nameView;
    protected LinearLayout itemLine;

    public PortalNavBarWidget(Context context) {
        super(context);
        nameView = new TextView(context);
        // The generated id lets itemLine be placed RIGHT_OF the name view.
        nameView.setId(View.generateViewId());
        nameView.setGravity(Gravity.CENTER_VERTICAL);
        nameView.setPadding(SysUtils.dp2px(85), 0, SysUtils.dp2px(30), 0);
        addView(nameView, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT));
        itemLine = new LinearLayout(context);
        itemLine.setOrientation(LinearLayout.HORIZONTAL);
        LayoutParams lp = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        lp.addRule(RIGHT_OF, nameView.getId());
        addView(itemLine, lp);
    }

    @Override
    protected void updateData() {
        super.updateData();
        // Falls back to the container's name only when the nav bar's name is null; an empty name
        // is shown as empty.
        nameView.setText(mNavBar.name != null ? mNavBar.name : mContainerName);
        nameView.setTypeface(theme.primaryTypeface);
        nameView.setTextColor(theme.primaryTextColor);
        nameView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, theme.textDp28);
        // Old buttons are removed first so that rebinding does not add a second set. With no items
        // the row stays empty.
        itemLine.removeAllViews();
        if (mNavBar.items == null) {
            return;
        }
        for (TreeItem item : mNavBar.items) {
            TextView tv = new TextView(getContext());
            tv.setText(item.name);
            // The tag carries the item to onClick.
            tv.setTag(item);
            tv.setFocusable(true);
            tv.setSingleLine();
            tv.setGravity(Gravity.CENTER);
            tv.setPadding(SysUtils.dp2px(20), 0, SysUtils.dp2px(20), 0);
            tv.setTypeface(theme.primaryTypeface);
            tv.setTextSize(TypedValue.COMPLEX_UNIT_DIP, theme.textDp22);
            tv.setTextColor(ResUtils.getColorList(theme.primaryTextFocusColor, theme.primaryTextColor));
            tv.setBackgroundDrawable(ResUtils.getDrawableList(theme.getPrimaryFocusDrawable(SysUtils.dp2px(50)), null));
            tv.setOnClickListener(this);
            // Width -2 is WRAP_CONTENT, so each button is as wide as its text plus 20dp of padding
            // on each side. Its height is fixed at 44dp, centred vertically, with 10dp before each
            // button.
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(-2, SysUtils.dp2px(44));
            lp.gravity = Gravity.CENTER_VERTICAL;
            lp.leftMargin = SysUtils.dp2px(10);
            itemLine.addView(tv, lp);
        }
    }

    @Override
    public void onClick(View v) {
        // Views without a TreeItem tag are ignored.
        if (v.getTag() instanceof TreeItem) {
            ActionHelper.run(getContext(), ((TreeItem) v.getTag()).click_action, serviceHelper);
        }
    }
}
