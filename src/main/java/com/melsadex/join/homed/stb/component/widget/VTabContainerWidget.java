/*
 * Builds one focusable text view per tab, in a column by default or in a row when horizontal, and
 * shows a container widget for the selected tab beside or below them. Focusing a tab selects it:
 * select marks the tab, then shows its cached container or requests one from its children_source
 * and caches the answer per tab. showContent replaces the shown widget and copies this widget's
 * resumed, idle and active state into the new one. Later changes of those states, image release
 * and destroy are forwarded to it.
 */
package com.melsadex.join.homed.stb.component.widget;

import android.content.Context;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.melsadex.android.reflect.SysUtils;
import cn.melsadex.android.res.ResUtils;

import com.melsadex.join.homed.stb.component.ActionHelper;
import com.melsadex.join.homed.stb.component.DataHelper;
import com.melsadex.join.homed.stb.component.ds.Container;
import com.melsadex.join.homed.stb.component.ds.TabContainer;
import com.melsadex.join.homed.stb.component.ds.TreeItem;
import com.melsadex.join.protocol.a7.ServiceHelper;

import java.util.HashMap;
import java.util.Map;

/**
 * Tabs in a column on the left with the content of the focused tab on the right. A tab's content
 * is loaded once from its children_source; clicking a tab runs its click_action.
 */
public class VTabContainerWidget extends BaseContainerWidget<TabContainer> implements View.OnFocusChangeListener,
        View.OnClickListener {

    /**
     * Set by the constructor. True puts the tabs in a 60dp high row with content below; false puts
     * them in a 240dp wide column with content on the right.
     */
    protected final boolean horizontal;
    protected LinearLayout tabLine;
    protected BaseContainerWidget<? extends Container> content;
    /**
     * Containers already answered, keyed by their tab object, and cleared on each bind.
     */
    protected final Map<TreeItem, Container> loaded = new HashMap<>();
    /**
     * The tab last selected; an answer is shown only if its tab is still this one.
     */
    protected TreeItem activeTab;

    public VTabContainerWidget(Context context) {
        this(context, false);
    }

    protected VTabContainerWidget(Context context, boolean horizontal) {
        super(context);
        this.horizontal = horizontal;
        tabLine = new LinearLayout(context);
        tabLine.setId(View.generateViewId());
        tabLine.setOrientation(horizontal ? LinearLayout.HORIZONTAL : LinearLayout.VERTICAL);
        LayoutParams lp = horizontal ? new LayoutParams(LayoutParams.MATCH_PARENT, SysUtils.dp2px(60))
                : new LayoutParams(SysUtils.dp2px(240), LayoutParams.MATCH_PARENT);
        addView(tabLine, lp);
    }

    @Override
    protected void updateData() {
        super.updateData();
        // Rebinding starts over: old tab views, cached contents and the selection are dropped, so
        // the tab selected below always loads again.
        tabLine.removeAllViews();
        loaded.clear();
        activeTab = null;
        if (mContainer == null || mContainer.tabs == null) {
            return;
        }
        for (TreeItem tab : mContainer.tabs) {
            TextView tv = new TextView(getContext());
            tv.setText(tab.name);
            tv.setTag(tab);
            tv.setFocusable(true);
            tv.setSingleLine();
            tv.setGravity(Gravity.CENTER);
            tv.setPadding(SysUtils.dp2px(20), 0, SysUtils.dp2px(20), 0);
            tv.setTypeface(theme.primaryTypeface);
            tv.setTextSize(TypedValue.COMPLEX_UNIT_DIP, theme.textDp24);
            tv.setTextColor(ResUtils.getColorList(theme.primaryTextFocusColor, theme.primaryTextColor));
            tv.setBackgroundDrawable(ResUtils.getDrawableList(theme.getPrimaryFocusDrawable(0), null));
            tv.setOnFocusChangeListener(this);
            tv.setOnClickListener(this);
            // Each tab view carries its TreeItem as its tag, which onFocusChange and onClick read
            // back.
            tabLine.addView(tv, horizontal ? new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT) : new LinearLayout.LayoutParams(-1, SysUtils.dp2px(60)));
        }
        // Clamps the starting tab into range: selected 5 with 3 tabs gives 2, and -1 gives 0. An
        // empty tab list selects nothing.
        int selected = Math.max(0, Math.min(mContainer.selected, mContainer.tabs.size() - 1));
        if (!mContainer.tabs.isEmpty()) {
            select(mContainer.tabs.get(selected));
        }
    }

    @Override
    public void onFocusChange(View v, boolean hasFocus) {
        // Moving focus onto a tab switches the content; clicking a tab runs its action.
        if (hasFocus && v.getTag() instanceof TreeItem) {
            select((TreeItem) v.getTag());
        }
    }

    @Override
    public void onClick(View v) {
        if (v.getTag() instanceof TreeItem) {
            ActionHelper.run(getContext(), ((TreeItem) v.getTag()).click_action, serviceHelper);
        }
    }

    protected void select(final TreeItem tab) {
        // Focusing the same tab again does nothing, so its content is not rebuilt.
        if (activeTab == tab) {
            return;
        }
        activeTab = tab;
        for (int i = 0; i < tabLine.getChildCount(); i++) {
            // Tabs are matched by identity, and only the chosen tab view is marked selected.
            tabLine.getChildAt(i).setSelected(tabLine.getChildAt(i).getTag() == tab);
        }
        Container c = loaded.get(tab);
        if (c != null) {
            showContent(c);
        } else if (tab.children_source != null) {
            DataHelper.callDS(serviceHelper, getContext(), tab.children_source, Container.class,
                    new ServiceHelper.ResponseHandlerT<Container>() {
                        @Override
                        public void onResponse(boolean success, Container result) {
                            // A failed request caches nothing, so selecting the tab again retries.
                            // A success for a tab that is no longer selected is only cached, and
                            // it is shown when that tab is selected again.
                            if (success) {
                                loaded.put(tab, result);
                                if (activeTab == tab) {
                                    showContent(result);
                                }
                            }
                        }
                    });
        }
    }

    protected void showContent(Container container) {
        // The old widget is removed from the layout, its images are released and it is destroyed
        // before the new one is built.
        if (content != null) {
            removeView(content);
            content.releaseImages();
            content.destroy();
        }
        content = create(getContext(), container);
        LayoutParams lp = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        lp.addRule(horizontal ? BELOW : RIGHT_OF, tabLine.getId());
        addView(content, lp);
        content.bind(imageFetcher, serviceHelper, theme, container);
        // The new widget gets the current states here because the on*Change methods below forward
        // only later changes.
        content.setActivityResumed(activityResumed);
        content.setIdle(isIdle);
        content.setActive(isActive);
    }

    @Override
    public boolean backToTop() {
        // The content gets the first chance to go back to its top. Only when it reports nothing to
        // do does focus move to the first tab, and the result of requestFocus is returned.
        if (content != null && content.backToTop()) {
            return true;
        }
        if (tabLine.getChildCount() > 0 && !tabLine.getChildAt(0).hasFocus()) {
            return tabLine.getChildAt(0).requestFocus();
        }
        return false;
    }

    @Override
    protected void onActiveChange(boolean isActive) {
        super.onActiveChange(isActive);
        if (content != null) {
            content.setActive(isActive);
        }
    }

    @Override
    protected void onIdleChange(boolean isIdle) {
        super.onIdleChange(isIdle);
        if (content != null) {
            content.setIdle(isIdle);
        }
    }

    @Override
    protected void onActivityResumeChange(boolean resumed) {
        super.onActivityResumeChange(resumed);
        if (content != null) {
            content.setActivityResumed(resumed);
        }
    }

    @Override
    public void releaseImages() {
        super.releaseImages();
        if (content != null) {
            content.releaseImages();
        }
    }

    @Override
    public void releaseContent() {
        // Only the shown content is released.
        if (content != null) {
            content.releaseContent();
        }
    }

    @Override
    public void destroy() {
        super.destroy();
        if (content != null) {
            content.destroy();
        }
        // Clearing content keeps later forwarding calls from reaching a destroyed widget.
        content = null;
    }

    @Override
    public View getActiveSelectorView() {
        // The content's selector view comes first; with no content the base class decides.
        return content != null ? content.getActiveSelectorView() : super.getActiveSelectorView();
    }
}
