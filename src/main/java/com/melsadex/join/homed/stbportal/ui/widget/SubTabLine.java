/*
 * Shows the sub-labels of the parent label as a horizontal pager of text tabs, each sized from its
 * measured text, and keeps the owning fragment and the line below in step with the focused tab.
 * setLineEntry sets up the title paint before the base class handles the entry, then positions the
 * pager and builds one SubTabEntry per child label. Focusing a tab calls showTab, which
 * deactivates the next line, records the new current label, rebinds the pager so the selected
 * state moves, and asks the fragment held in lineEntry.data to switch sub tab. onLineActive(true)
 * and fragment states below 2 pass an active or inactive state to the line below through
 * markSubTabActive.
 */
package com.melsadex.join.homed.stbportal.ui.widget;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.support.v4.view.ViewPager2;
import android.text.TextPaint;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import cn.melsadex.android.Log;
import cn.melsadex.android.reflect.SysUtils;
import cn.melsadex.android.res.ResUtils;
import cn.melsadex.android.util.ViewGroupSelector;
import cn.melsadex.android.widget.ArrayPagerAdapter;

import com.melsadex.join.homed.lib.data.homed.ProgramType;
import com.melsadex.join.homed.stb.BusinessConfig;
import com.melsadex.join.homed.stb.StaticResources;
import com.melsadex.join.homed.stb.StbApp;
import com.melsadex.join.homed.stbportal.ThemeManager;
import com.melsadex.join.homed.stbportal.ThemeSelectorHelper;
import com.melsadex.join.homed.stbportal.ThemeWidgetBuilder;
import com.melsadex.join.homed.stbportal.domain.FocusConfig;
import com.melsadex.join.homed.stbportal.domain.LineEntry;
import com.melsadex.join.homed.stbportal.ui.BaseMenuFragment;
import com.melsadex.join.homed.stbportal.ui.TitleItemWrapper;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import tvkit.item.R;

public class SubTabLine extends LabelLine2{
    /**
     * Pairs a label with its page width, given as a fraction of titleWidth.
     */
    public static class SubTabEntry{
        public ProgramType pt;
        public float pageWidth;
    }
    TextPaint titlePaint;
    /**
     * Total width the tabs are measured against; setLineEntry reduces it by twice the configured x
     * offset, so an offset of 20 gives 1092.
     */
    float titleWidth = 1132f;

    ProgramType current;

    @Override
    protected void inflateLayout(int layoutId) {
        LayoutInflater.from(getContext()).inflate(layoutId, this, true);
    }

    public SubTabLine(Context context, int layoutId) {
        super(context, layoutId);
    }

    @Override
    public void setLineEntry(LineEntry entry) {
        // The paint is created once and reused; its size and typeface are reset on each call so
        // theme changes are picked up.
        if(titlePaint == null){
            titlePaint = new TextPaint();
        }
        titlePaint.setTextSize(StbApp.dp2px(getTheme().textDp28));
        titlePaint.setTypeface(getTheme().primaryTypeface);

        // A "portal.subtab" button definition overrides the theme's default text size, so tab
        // widths are measured with the size the tabs will actually use.
        ThemeManager.ButtonItem bi = ThemeManager.getButton("portal.subtab");
        if(bi != null){
            titlePaint.setTextSize(SysUtils.dp2px(bi.getTextSize(getTheme(), getTheme().textDp28)));
        }

        int xOffset = BusinessConfig.getExtNumOption("portal.subtab.x", 0).intValue();
        titleWidth = 1132f - (xOffset * 2);
        Log.d(TAG, "setLineEntry titleWidth = " + titleWidth + ", xOffset=" + xOffset);

        super.setLineEntry(entry);
        // Without a pager nothing below runs, so no tab list is built and current keeps its old
        // value.
        if(hPagerView != null){
            final int height = SysUtils.dp2px(BusinessConfig.getExtNumOption("portal.subtab.height",40).intValue());
            final int y = SysUtils.dp2px(BusinessConfig.getExtNumOption("portal.subtab.y",0).intValue());
            titleView.setVisibility(View.GONE);

            ViewGroupSelector vgs = hPagerView.getViewGroupSelector();
            ThemeSelectorHelper.setupSelector(vgs, getTheme());
            // The left and right margins use the same x offset that was subtracted twice from
            // titleWidth, so the fractions in the tab list add up against the space that is
            // actually left.
            ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams) hPagerView.getLayoutParams();
            lp.topMargin = y;
            lp.bottomMargin = 0;
            lp.leftMargin = SysUtils.dp2px(xOffset);
            lp.rightMargin = SysUtils.dp2px(xOffset);
            lp.height = height;

            vgs.setClipHostChildren(true);
            // The clip offsets widen horizontally as the x offset grows, matching the narrower
            // margins set above.
            vgs.setClipHostChildrenOffset(new Rect(
                SysUtils.dp2px(-73 - xOffset)
                , SysUtils.dp2px(-50)
                , SysUtils.dp2px(-73 - xOffset)
                , SysUtils.dp2px(-50)
            ));


            List<SubTabEntry> tabList = new ArrayList<>();
            float dens = getResources().getDisplayMetrics().density;
            for(ProgramType p : lineEntry.parent.label.children){
                SubTabEntry se = new SubTabEntry();
                se.pt = p;
                // Width is worked out in dp: text width in px divided by density plus the item
                // spacing, at least the minimum width and at most 20 times the text size plus
                // spacing. Example with density 1.5, spacing 40, minimum 100: an 84 px name gives
                // 56 + 40 = 96, raised to 100, so pageWidth is 100 / 1132, about 0.088.
                float width = Math.max(BusinessConfig.sPortalL1ItemMinWidth
                        , p.name == null ? BusinessConfig.sPortalL1ItemSpace : (titlePaint.measureText(p.name) / dens + BusinessConfig.sPortalL1ItemSpace));
                width = Math.min(width, titlePaint.getTextSize() * 20 / dens + BusinessConfig.sPortalL1ItemSpace);
                se.pageWidth = width / titleWidth;
                Log.d(TAG, "addSubTab " + p.name + ", id=" + p.id + ", width=" + se.pageWidth);
                tabList.add(se);
            }
            // Taken from the parent so bindData marks the tab that is already chosen as selected.
            current = lineEntry.parent.currentSubLabel;
            Log.d(TAG, "showTabList size =" + tabList.size());

            hPagerView.setFocusItemOffset(-3);
            hPagerView.setAdapter(new TitleAdapter(tabList));
        }
    }

    /**
     * Runs on each tab focus gain; it is a no-op for the tab that is already current, so moving
     * focus back onto it does not switch the fragment again.
     */
    protected void showTab(ProgramType pt){
        if(current == pt){
            return;
        }
        Log.d(TAG, "showTab " + pt);
        // The line below is deactivated before current changes, so the old sub tab's content loses
        // its active state first.
        markSubTabActive(false);//清除旧焦点
        current = pt;
        // A null label clears the pager and does not notify the fragment.
        if(pt == null){
            hPagerView.setAdapter(null);
            return;
        }
        hPagerView.rebindDataSet();
        // lineEntry.data must hold a WeakReference to the fragment; any other type throws
        // ClassCastException here, and a cleared reference simply skips the switch.
        WeakReference<BaseMenuFragment> ref = (WeakReference<BaseMenuFragment>) lineEntry.data;
        if(ref != null){
            BaseMenuFragment bmf = ref.get();
            if(bmf != null){
                bmf.switchSubTab(pt);
            }
        }
    }
    /**
     * Passes the active state to the line that the fragment places after this one, found through
     * getNextLine, if the fragment is still reachable.
     */
    private void markSubTabActive(boolean active){
        Log.d(TAG, "markSubTabActive active = " + active);
        if(lineEntry == null){
            return;
        }
        WeakReference<BaseMenuFragment> ref = (WeakReference<BaseMenuFragment>) lineEntry.data;
        if(ref != null){
            BaseMenuFragment bmf = ref.get();
            if(bmf != null){
                Log.d(TAG, "markSubTabActive " + (lineEntry.label != null ? "id = " + lineEntry.label.id + ", original_id = " + lineEntry.label.original_id : "label is null") + ", title = " + lineEntry.title + ",type = " + lineEntry.type);
                BaseLine next = bmf.getNextLine(lineEntry);
                if(next != null){
                    Log.d(TAG, "markSubTabActive next = " + next + ", active = " + active);
                    Log.d(TAG, "markSubTabActive " + (next.lineEntry != null ? "title = " + next.lineEntry.title + ",type = " + next.lineEntry.type + (next.lineEntry.label != null ? "id = " + next.lineEntry.label.id + ", original_id = " + next.lineEntry.label.original_id : ", label is null") : "lineEntry is null"));
                    next.onLineActive(active);
                }
            }
        }
    }

    @Override
    public void onLineActive(boolean active) {
        super.onLineActive(active);
        // Only activation is forwarded here; deactivation of the next line comes from showTab and
        // setFragmentState.
        if(active){
            markSubTabActive(true);
        }
    }

    @Override
    public void setFragmentState(int state) {
        super.setFragmentState(state);
        Log.d(TAG, "setFragmentState state = " + state);
        // Any fragment state below 2 deactivates the line below.
        if(state < 2){
            markSubTabActive(false);//清除旧焦点
        }
    }

    public class TitleAdapter extends ArrayPagerAdapter<SubTabEntry> implements View.OnClickListener, ViewPager2.FastRebind, View.OnFocusChangeListener {

        /**
         * Read once when each adapter is created, so a change to the option applies from the next
         * setLineEntry.
         */
        String labelBg = BusinessConfig.getExtOption("portal.subtab.label_bg");
        @Override
        public void bindData(View page, int position) {
            TitleItemWrapper v = (TitleItemWrapper) page;
            SubTabEntry entry = getItem(position);

            ImageView img = (ImageView) page.findViewById(R.id.image);
            TextView textView = (TextView) page.findViewById(R.id.text);

            img.setVisibility(View.INVISIBLE);
            textView.setVisibility(View.VISIBLE);

            ThemeManager.Theme theme = getTheme();

            textView.setTypeface(theme.primaryTypeface, BusinessConfig.sPortalL1TextStyle);
            textView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, theme.textDp28);

            // With image focus the underline is transparent; otherwise it uses the theme's focus
            // colour.
            v.setLineColor(theme.isImageFocus() ? Color.TRANSPARENT : theme.primaryFocusColor);
            textView.setTextColor(ResUtils.getColorList(theme.portalL1PrimaryTextFocusColor, theme.portalL1PrimaryTextSelectedColor, theme.portalL1PrimaryTextColor));
            // The first matching branch picks the background: bottom tag style, then the label_bg
            // resource when the option is "1" and setTagForHost returns true, then rounded focus
            // and selected drawables, then plain theme colours.
            if(theme.portalL1LabelBottomTag){
                v.setBackgroundDrawable(null);
                StaticResources.setTagForHost("label_underline", v, null);
            }else if(TextUtils.equals("1", labelBg) && StaticResources.setTagForHost("label_bg", v, "bg")){
                v.setBackgroundDrawable(null);
            }else if(theme.useRoundedButton){
                v.setBottomTag(null);
                v.setBackgroundDrawable(ResUtils.getDrawableList(theme.getPrimaryFocusDrawable(StbApp.dp2px(22)), theme.getPrimarySelectedDrawable(StbApp.dp2px(22)), new ColorDrawable(Color.TRANSPARENT)));
            }else{
                v.setBottomTag(null);
                v.setBackgroundDrawable(ResUtils.getDrawableList(theme.primaryBgColor, theme.primaryBgColor, Color.TRANSPARENT));
            }

            // Applied after the theme defaults, so a "portal.subtab" button definition overrides
            // the text and background set above.
            ThemeManager.ButtonItem bi = ThemeManager.getButton("portal.subtab");
            if(bi != null){
                ThemeWidgetBuilder.setTextStyle(theme, bi, textView);
                ThemeWidgetBuilder.setBgStyle(v, theme, bi, SysUtils.dp2px(22));
            }

            textView.setText(entry.pt.name);
            textView.setMarqueeRepeatLimit(-1);//注意，textview emllipsize一定要设置为 TextUtils.TruncateAt.MARQUEE 否则无法滚动
            textView.setEllipsize(TextUtils.TruncateAt.MARQUEE);
            // Selection compares ProgramType references, so only the very object stored in current
            // is marked selected.
            page.setSelected(entry.pt == current);
            textView.setSelected(page.isSelected());

            // onFocusChange reads this tag to find which label was focused.
            page.setTag(entry);

            // The first page gets left id 0 and the last page gets right id R.id.title; middle
            // pages get -1, which is View.NO_ID and leaves the normal focus search in place.
            page.setNextFocusLeftId(position == 0 ? 0 : -1);
            page.setNextFocusRightId(position == (getCount() - 1) ? R.id.title : -1);
        }

        public TitleAdapter(List<SubTabEntry> menuList) {
            Log.d(TAG, "TitleAdapter labelBg = " + labelBg);
            setItems(menuList);
        }
        @Override
        public View createView(ViewGroup parent, int position) {
            TitleItemWrapper v = (TitleItemWrapper) LayoutInflater.from(parent.getContext())
                    .inflate(com.melsadex.join.homed.stb.R.layout.portal_item_title, parent, false);
            v.setFocusable(true);
            v.setOnClickListener(this);
            v.setOnFocusChangeListener(this);
            // Stored under its own tag key, so it is not overwritten by the entry that bindData
            // puts in the plain tag.
            FocusConfig fConfig = new FocusConfig("rrect_r22");
            v.setTag(com.melsadex.join.homed.stb.R.id.tag_focus_type, fConfig);
            return v;
        }

        @Override
        public float getPageWidth(int position) {
            return getItem(position).pageWidth;
        }

        @Override
        public void onFocusChange(View v, boolean hasFocus) {
            Log.d(TAG, "onFocusChange hasFocus = " + hasFocus);
            // Only gaining focus switches tabs; the pager is rebound before showTab, and showTab
            // rebinds again when the label actually changes.
            if(hasFocus) {
                hPagerView.postInvalidate();
                hPagerView.rebindDataSet();
                SubTabEntry entry = (SubTabEntry) v.getTag();
                showTab(entry.pt);
            }
        }

        @Override
        public void onClick(View v) {

        }
    }
}
