/*
 * Shows a row of title tabs in a ViewPager2, one per Program, and binds the line's linked cell to
 * whichever tab is current or focused. showProgramList measures each title with titlePaint, which
 * onItemInit creates, to give every tab a page width as a fraction of the cell width. It then
 * creates or refreshes TitleAdapter and posts a task that shows the program of the current page
 * once paging settles. The field current records the program shown, so focusing the same tab again
 * does not rebind. releaseBitmaps clears current.
 */
package com.melsadex.join.homed.stbportal.ui;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.support.v4.view.ViewPager2;
import android.text.TextPaint;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.melsadex.android.Log;
import cn.melsadex.android.res.ResUtils;
import cn.melsadex.android.util.ViewGroupSelector;
import cn.melsadex.android.widget.ArrayPagerAdapter;

import com.melsadex.join.homed.lib.data.homed.Program;
import com.melsadex.join.homed.stb.BusinessConfig;
import com.melsadex.join.homed.stb.StaticResources;
import com.melsadex.join.homed.stb.StbApp;
import com.melsadex.join.homed.stbportal.ThemeManager;
import com.melsadex.join.homed.stbportal.ThemeSelectorHelper;
import com.melsadex.join.homed.stbportal.domain.FocusConfig;
import com.melsadex.join.homed.stbportal.ui.widget.BaseLine;
import com.melsadex.join.homed.stbportal.ui.widget.ItemHolder;
import com.melsadex.join.homed.stbportal.ui.widget.ProgramAdapter;
import com.melsadex.join.homed.stbportal.ui.widget.TabAbsLayoutLine;

import java.util.ArrayList;
import java.util.List;

import tvkit.item.R;

public class ViewPagerSubjectContainer extends BaseSubjectContainer {
    protected ViewPager2 viewPager;
    /**
     * Used only to measure titles, with the same 28dp size and typeface that bindData gives the
     * tab text, so measured widths match what is drawn.
     */
    TextPaint titlePaint;

    public ViewPagerSubjectContainer(Context context, BaseLine plane, ThemeManager.AbsPosition lineEntry) {
        super(context, plane, lineEntry);
    }

    @Override
    protected void init() {
        setClipChildren(false);
        viewPager = new ViewPager2(getContext());
        viewPager.setClipChildren(false);
        addView(viewPager, new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }

    @Override
    public void onItemInit(ItemHolder holder, ProgramAdapter.AdapterHost tag) {
        // The paint is created once and reconfigured with the current theme on every call.
        if (titlePaint == null) {
            titlePaint = new TextPaint();
        }
        ThemeManager.Theme theme = rootLine.getTheme();
        titlePaint.setTextSize(StbApp.dp2px(theme.textDp28));
        titlePaint.setTypeface(theme.primaryTypeface);

        ViewGroupSelector vgs = viewPager.getViewGroupSelector();
        ThemeSelectorHelper.setupSelector(vgs, theme);
    }

    @Override
    public void releaseBitmaps() {
        super.releaseBitmaps();
        // Clearing current means the next showTab rebinds even when the program is the same.
        current = null;
    }

    /**
     * The program whose content the linked cell shows; bindData also marks its tab as selected.
     */
    protected Program current;

    /**
     * force skips the identity check. A null program removes the adapter; otherwise the pages are
     * rebound so the selected marks refresh, and then the linked cell is bound.
     */
    private void showTab(Program media, boolean force) {
        if (force || current != media) {
            current = media;
            if (media == null) {
                viewPager.setAdapter(null);
            } else {
                Log.d(TAG, "showTab " + rootLine.lineEntry.title + " - " + media.name + ", bindImage=" + rootLine.shouldBindImage());
                viewPager.rebindDataSet();
                rootLine.bindLinkedCell(null, rootPosition.cell.linkId, media, force);
            }
        }
    }

    @Override
    protected void showProgramList(List<Program> medias) {
        super.showProgramList(medias);
        if (medias != null) {
            float titleWidth = rootPosition.cell.w;
            float density = getResources().getDisplayMetrics().density;
            TitleAdapter adapter = (TitleAdapter) viewPager.getAdapter();
            final List<TabAbsLayoutLine.TabEntry> tabList = new ArrayList<>(medias.size());
            for (Program media : medias) {
                TabAbsLayoutLine.TabEntry entry = new TabAbsLayoutLine.TabEntry();
                entry.media = media;
                float width;
                if (media.name == null) {
                    width = rootPosition.cell.space;
                } else {
                    // measureText returns pixels, so dividing by density converts to dp. For
                    // example, 120px at density 1.5 is 80dp; adding a space of 20 gives 100, and
                    // over a cell width of 1000 that is pageWidth 0.1.
                    width = titlePaint.measureText(media.name) / density + rootPosition.cell.space;
                }
                //百分比
                entry.pageWidth = width / titleWidth;
                tabList.add(entry);
            }
            if (adapter == null) {
                adapter = new TitleAdapter(tabList);
                viewPager.setAdapter(adapter);
            } else {
                // When the count is unchanged, the items are swapped with the false flag and the
                // existing pages are rebound by force; a different count uses the plain setItems.
                if (medias.size() == adapter.getCount()) {
                    adapter.setItems(tabList, false);
                    //强制刷新
                    viewPager.rebindDataSet();
                } else {
                    adapter.setItems(tabList);
                }
            }
            //由于重新设置数据完成后，等待页面值安置（大约下一帧会完成）
            //设置对应的媒体
            viewPager.post(new Runnable() {
                @Override
                public void run() {
                    View view = viewPager.getCurrentView();
                    if (view != null) {
                        TabAbsLayoutLine.TabEntry entry = (TabAbsLayoutLine.TabEntry) view.getTag();
                        showTab(entry.media, true);
                    }
                }
            });
        } else {
            viewPager.setAdapter(null);
        }
    }

    public class TitleAdapter extends ArrayPagerAdapter<TabAbsLayoutLine.TabEntry> implements ViewPager2.FastRebind, View.OnFocusChangeListener {

        public TitleAdapter(List<TabAbsLayoutLine.TabEntry> menuList) {
            this.setItems(menuList);
        }

        @Override
        public void bindData(View page, int position) {
            TitleItemWrapper v = (TitleItemWrapper) page;
            TabAbsLayoutLine.TabEntry tab = getItem(position);

            ImageView img = (ImageView) page.findViewById(R.id.image);
            TextView textView = (TextView) page.findViewById(R.id.text);
            img.setVisibility(View.INVISIBLE);
            textView.setVisibility(View.VISIBLE);

            ThemeManager.Theme theme = rootLine.getTheme();
            textView.setTypeface(theme.primaryTypeface, BusinessConfig.sPortalL1TextStyle);
            textView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, theme.textDp28);
            v.setLineColor(theme.isImageFocus() ? Color.TRANSPARENT : theme.primaryFocusColor);
            textView.setTextColor(ResUtils.getColorList(theme.portalL1PrimaryTextFocusColor, theme.portalL1PrimaryTextSelectedColor, theme.portalL1PrimaryTextColor));

            // Background precedence is a bottom underline tag, then a label_bg tag when
            // setTagForHost accepts it, then a 22dp rounded focus and selected drawable, and
            // finally a flat primaryBgColor.
            if (theme.portalL1LabelBottomTag) {
                v.setBackgroundDrawable(null);
                StaticResources.setTagForHost("label_underline", v, null);
            } else if (StaticResources.setTagForHost("label_bg", v, "bg")) {
                v.setBackgroundDrawable(null);
            } else if (theme.useRoundedButton) {
                //控制一下tag
                v.setBottomTag(null);
                v.setBackgroundDrawable(ResUtils.getDrawableList(theme.getPrimaryFocusDrawable(StbApp.dp2px(22)), theme.getPrimarySelectedDrawable(StbApp.dp2px(22)), new ColorDrawable(Color.TRANSPARENT)));
            } else {//标准主题模板不具备其他可配置属性
                v.setBottomTag(null);
                v.setBackgroundDrawable(ResUtils.getDrawableList(theme.primaryBgColor, theme.primaryBgColor, Color.TRANSPARENT));
            }

            textView.setText(tab.media.name);
            page.setSelected(tab.media == current);
            page.setTag(tab);
            // The first page gets left-focus id 0, and the others get -1 (View.NO_ID), which keeps
            // the default focus search; the last page sends right focus to R.id.title.
            page.setNextFocusLeftId(position != 0 ? -1 : 0);
            page.setNextFocusRightId(position == getCount() - 1 ? R.id.title : -1);

        }

        @Override
        public View createView(ViewGroup container, int position) {
            TitleItemWrapper v = (TitleItemWrapper) LayoutInflater.from(container.getContext()).inflate(com.melsadex.join.homed.stb.R.layout.portal_item_title, container, false);
            v.setFocusable(true);
            v.setOnFocusChangeListener(this);
            FocusConfig fConfig = new FocusConfig("rrect_r22");
            v.setTag(com.melsadex.join.homed.stb.R.id.tag_focus_type, fConfig);
            return v;
        }

        @Override
        public float getPageWidth(int position) {
            return this.getItem(position).pageWidth;
        }


        @Override
        public void onFocusChange(View v, boolean hasFocus) {
            if (hasFocus) {
                viewPager.postInvalidate();
                Log.d(TAG, "focusChange current = " + viewPager.getCurrentItem());
                TabAbsLayoutLine.TabEntry entry = (TabAbsLayoutLine.TabEntry) v.getTag();
                showTab(entry.media, false);
            }
        }
    }
}
