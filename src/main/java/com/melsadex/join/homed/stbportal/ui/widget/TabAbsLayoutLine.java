/*
 * A portal row that shows a horizontal strip of tab titles above a content area, where focusing a
 * tab loads and shows that tab's programs. showItems turns the row's programs into TabEntry
 * objects, sizes each from its measured title text and hands them to TitleAdapter on hPagerView.
 * TitleAdapter styles each title from the theme, and its focus listener calls showTab. showTab
 * records the tab in current and either shows the tab's cached program_list through the base
 * showItems or fetches it, then runs itself again when the reply arrives and the tab is still
 * current. While the row is active, a delayed exposureTask reports the shown programs for
 * tracking.
 */
package com.melsadex.join.homed.stbportal.ui.widget;

import android.content.Context;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.support.v4.view.ViewPager2;
import android.text.TextPaint;
import android.text.TextUtils;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import cn.melsadex.android.net.http.RequestParams;
import cn.melsadex.android.reflect.SysUtils;
import cn.melsadex.android.res.ResUtils;
import cn.melsadex.android.util.ViewGroupSelector;
import cn.melsadex.android.widget.ArrayPagerAdapter;

import com.melsadex.join.homed.lib.data.HomedAPI;
import com.melsadex.join.homed.lib.data.homed.Program;
import com.melsadex.join.homed.lib.data.patchwall.RespPatchwalList;
import com.melsadex.join.homed.lib.data.recommend.RespRecommendList;
import com.melsadex.join.homed.lib.data.subject.RespSubjectProgramList;
import com.melsadex.join.homed.lib.data.subject.SubjectItemsRequest;
import com.melsadex.join.homed.stb.AppICHelper;
import com.melsadex.join.homed.stb.BusinessConfig;
import com.melsadex.join.homed.stb.HomedDataManager;
import com.melsadex.join.homed.stb.StaticResources;
import com.melsadex.join.homed.stb.StbApp;
import com.melsadex.join.homed.stbportal.ThemeManager;
import com.melsadex.join.homed.stbportal.ThemeSelectorHelper;
import com.melsadex.join.homed.stbportal.domain.FocusConfig;
import com.melsadex.join.homed.stbportal.domain.LineEntry;
import com.melsadex.join.homed.stbportal.domain.SpecialAction;
import com.melsadex.join.homed.stbportal.ui.TitleItemWrapper;
import com.melsadex.join.protocol.a7.ServiceHelper;

import java.util.ArrayList;
import java.util.List;

import tvkit.item.R;

public class TabAbsLayoutLine extends AbsLayoutLine {

    /**
     * Builds and binds one title view per TabEntry; a click launches the tab's media only when the
     * matching extension option is "1", and gaining focus switches the row to that tab.
     */
    public class TitleAdapter extends ArrayPagerAdapter<TabEntry> implements View.OnClickListener, ViewPager2.FastRebind, View.OnFocusChangeListener {

        public TitleAdapter(List<TabEntry> menuList) {
            setItems(menuList);
        }

        @Override
        public void bindData(View page, int position) {
            // The cast relies on createView inflating portal_item_title as a TitleItemWrapper.
            TitleItemWrapper v = (TitleItemWrapper) page;
            TabEntry entry = getItem(position);
            ImageView img = (ImageView) page.findViewById(R.id.image);
            TextView textView = (TextView) page.findViewById(R.id.text);
            img.setVisibility(View.INVISIBLE);

            textView.setVisibility(View.VISIBLE);
            ThemeManager.Theme theme = getTheme();
            textView.setTypeface(theme.primaryTypeface, BusinessConfig.sPortalL1TextStyle);
            // Size depends on whether the page already has focus, using the same formula as
            // onFocusChange, so rebinding a focused tab keeps its zoomed text.
            textView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, theme.textDp28 * theme.getTextFocusZoom(v.hasFocus()));
            // Themes with image focus get line color 0 instead of the focus color.
            v.setLineColor(theme.isImageFocus() ? 0 : theme.primaryFocusColor);
            textView.setTextColor(ResUtils.getColorList(theme.portalL1PrimaryTextFocusColor, theme.portalL1PrimaryTextSelectedColor, theme.portalL1PrimaryTextColor));
            // Three background choices in order: an underline tag when the theme asks for it; a
            // "label_bg" host tag when setTagForHost reports success; otherwise a theme drawable,
            // either rounded 22dp focus/selected drawables or flat primaryBgColor.
            if (theme.portalL1LabelBottomTag) {
                v.setBackgroundDrawable(null);
                StaticResources.setTagForHost("label_underline", v, null);
            } else if (StaticResources.setTagForHost("label_bg", v, "bg")) {
                v.setBackgroundDrawable(null);
            } else {
                if (theme.useRoundedButton) {
                    v.setBottomTag(null);
                    v.setBackgroundDrawable(ResUtils.getDrawableList(theme.getPrimaryFocusDrawable(StbApp.dp2px(22)), theme.getPrimarySelectedDrawable(StbApp.dp2px(22)), new ColorDrawable(0)));
                } else {
                    v.setBottomTag(null);
                    v.setBackgroundDrawable(ResUtils.getDrawableList(theme.primaryBgColor, theme.primaryBgColor, 0));
                }
            }
            textView.setText(entry.media.name);
            // Marks the tab whose media is current; showTab calls rebindDataSet, so this is
            // re-evaluated after every switch.
            page.setSelected(entry.media == current);
            // The entry is read back from the tag by onClick, onFocusChange and the post in
            // showItems.
            page.setTag(entry);
            // The first tab gets next-left id 0 and the last points right at R.id.title; the
            // others get NO_ID.
            page.setNextFocusLeftId(position == 0 ? 0 : View.NO_ID);
            page.setNextFocusRightId(position == getCount() - 1 ? R.id.title : View.NO_ID);
        }

        @Override
        public View createView(ViewGroup container, int position) {
            TitleItemWrapper v = (TitleItemWrapper) LayoutInflater.from(container.getContext()).inflate(com.melsadex.join.homed.stb.R.layout.portal_item_title, container, false);
            v.setFocusable(true);
            v.setFocusableInTouchMode(true);
            v.setOnClickListener(this);
            v.setOnFocusChangeListener(this);
            // Focus style is attached as a FocusConfig under tag_focus_type.
            FocusConfig fConfig = new FocusConfig("rrect_r22");
            v.setTag(com.melsadex.join.homed.stb.R.id.tag_focus_type, fConfig);
            return v;
        }

        @Override
        public float getPageWidth(int position) {
            // Fraction of the pager width computed in showItems.
            return getItem(position).pageWidth;
        }

        @Override
        public void onClick(View v) {
            // Key is "tab_click_" followed by the line type, so each line type can turn
            // click-to-launch on separately.
            String opt = BusinessConfig.getExtOption("tab_click_" + lineConfig.type);
            if ("1".equals(opt)) {
                TabEntry entry = (TabEntry) v.getTag();
                HomedDataManager.launch(getContext(), entry.media);
            }
        }

        @Override
        public void onFocusChange(View itemView, boolean hasFocus) {
            ThemeManager.Theme theme = getTheme();
            TextView textView = (TextView) itemView.findViewById(R.id.text);
            textView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, theme.textDp28 * theme.getTextFocusZoom(hasFocus));
            if (hasFocus) {
                // Redraws the pager after the text size change above.
                hPagerView.postInvalidate();
                TabEntry entry = (TabEntry) itemView.getTag();
                showTab(entry.media);
            }
        }
    }

    public static class TabEntry {
        public Program media;
        public float pageWidth;
    }

    /**
     * One helper serves every request of this row, so getSubjectItems and the recommendation call
     * in showTab each set the root URL and serializer before calling it.
     */
    protected ServiceHelper sHelper = ServiceHelper.createOneHelper();

    public TabAbsLayoutLine(Context context, int lineType) {
        super(context, lineType);
    }

    @Override
    protected void inflateLayout(int lineType) {
        LayoutInflater.from(getContext()).inflate(lineType, this, true);
    }

    @Override
    public void setLineEntry(LineEntry lineEntry) {
        // Created once, then reconfigured on every entry so title measurements in showItems follow
        // the current theme's size and typeface.
        if (titlePaint == null) {
            titlePaint = new TextPaint();
        }
        titlePaint.setTextSize(StbApp.dp2px(getTheme().textDp28));
        titlePaint.setTypeface(getTheme().primaryTypeface);
        // The paint is configured before the base class handles the entry.
        super.setLineEntry(lineEntry);
        if (lineConfig != null) {
            if (absAdapterLayout != null) {
                ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams) absAdapterLayout.getLayoutParams();
                lp.topMargin = 0;
            }
            // A null xSize means no side margin.
            int xOffset = lineConfig.xSize == null ? 0 : lineConfig.xSize;
            if (hPagerView != null) {
                ViewGroupSelector vgs = hPagerView.getViewGroupSelector();
                ThemeSelectorHelper.setupSelector(vgs, getTheme());
                ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams) hPagerView.getLayoutParams();

                // The pager sits 20dp lower unless the line title is hidden.
                lp.topMargin = SysUtils.dp2px(!lineConfig.hideTitle ? 20 : 0);
                lp.leftMargin = SysUtils.dp2px(xOffset);
                lp.rightMargin = SysUtils.dp2px(xOffset);

                vgs.setClipHostChildren(true);
                // The horizontal clip offset grows with the side margin, e.g. xSize 20 gives -93dp
                // on left and right; vertical offsets stay -50dp.
                vgs.setClipHostChildrenOffset(new Rect(
                        SysUtils.dp2px(-73 - xOffset),
                        SysUtils.dp2px(-50),
                        SysUtils.dp2px(-73 - xOffset),
                        SysUtils.dp2px(-50)));
            }
            // Available title width in dp, e.g. xSize 40 gives 1132 - 80 = 1052; if lineConfig is
            // null it keeps its last value.
            titleWidth = 1132 - (xOffset + xOffset);
        }
    }

    @Override
    public void refreshLineEntry() {
        super.refreshLineEntry();
        if (hPagerView != null) {
            ViewGroupSelector vgs = hPagerView.getViewGroupSelector();
            ThemeSelectorHelper.setupSelector(vgs, getTheme());
        }
    }

    @Override
    protected void showItems(List<Program> items) {
        if (items != null) {
            float density = getResources().getDisplayMetrics().density;
            TitleAdapter adapter = (TitleAdapter) hPagerView.getAdapter();
            List<TabEntry> tabList = new ArrayList<>(items.size());
            for (Program item : items) {
                TabEntry tabEntry = new TabEntry();
                tabEntry.media = item;
                // Width in dp is the text width (pixels from titlePaint divided by density) plus
                // the item space, raised to the minimum width, then divided by titleWidth. E.g.
                // 150px at density 1.5 is 100dp, plus space 40 gives 140, above a minimum of 120,
                // so 140 / 1132 ≈ 0.124. A null name uses the space alone.
                tabEntry.pageWidth = (Math.max(BusinessConfig.sPortalL1ItemMinWidth, item.name == null ? BusinessConfig.sPortalL1ItemSpace : (titlePaint.measureText(item.name) / density + BusinessConfig.sPortalL1ItemSpace))) / titleWidth;
                tabList.add(tabEntry);
            }
            // The tab list itself is kept as the entry's items.
            lineEntry.nList = items;
            if (adapter == null) {
                hPagerView.setAdapter(new TitleAdapter(tabList));
            } else {
                // With the same count the existing pages are rebound in place via
                // setItems(tabList, false) plus rebindDataSet; a different count goes through the
                // one-argument setItems.
                if (items.size() == adapter.getCount()) {
                    adapter.setItems(tabList, false);
                    hPagerView.rebindDataSet();
                } else {
                    adapter.setItems(tabList);
                }
            }
            // Posted so the pager has a current view after the adapter change; this loads the tab
            // under it without waiting for focus.
            hPagerView.post(new Runnable() {
                @Override
                public void run() {
                    View view = hPagerView.getCurrentView();
                    if (view != null) {
                        TabEntry e = (TabEntry) view.getTag();
                        showTab(e.media);
                    }
                }
            });
        } else {
            // Null items clear the strip.
            hPagerView.setAdapter(null);
        }
    }

    @Override
    public void releaseBitmaps() {
        // Clears the helper's callback handler before the base release, then detaches the title
        // adapter.
        sHelper.clearCallbackHandler();
        super.releaseBitmaps();
        hPagerView.setAdapter(null);
    }

    @Override
    protected void processItems(List<Program> items) {
        super.processItems(items);
        // When the last item is a SpecialAction that already has a block item, that block item is
        // replaced by one pointing at the current tab's id, with its externurl and poster dir, so
        // the trailing entry refers to the tab now shown.
        if (items.size() > 0) {
            Program last = items.get(items.size() - 1);
            if (last instanceof SpecialAction) {
                SpecialAction more = (SpecialAction) last;
                if (more._blockItem != null) {
                    more._blockItem = new RespPatchwalList.BlockItem();
                    more._blockItem.sub_id = current.id;
                    more.externurl = current.externurl;
                    if (current.poster_list != null) {
                        more._posterDir = current.poster_list.dir;
                    }
                    Log.d(TAG, "hook more to item " + current.name + "/" + current.id);
                }
            }
        }
    }

    /**
     * The tab last passed to showTab; the async replies compare against it and only update the
     * display when their tab is still this one.
     */
    protected Program current;

    protected void showTab(final Program subject) {
        current = subject;
        // Cancels a pending exposure report so it cannot run for the tab being left.
        hPagerView.removeCallbacks(exposureTask);
        if (subject == null) {
            hPagerView.setAdapter(null);
        } else {
            // Rebinding updates the titles' selected state to the new current tab.
            hPagerView.rebindDataSet();
            Log.d(TAG, "showTab " + subject.name);
            if (subject.program_list != null) {
                Log.d(TAG, "show subject items" + subject.name + " total = " + subject.total);
                // The block's element total is only overwritten by a positive tab total.
                if (subject.total > 0 && lineEntry.blockItem != null) {
                    lineEntry.blockItem.elementtotal = subject.total;
                }
                super.showItems(subject.program_list);
                Log.d(TAG, "showTab execute exposure task name = " + subject.name + ",isActive = " + isActive);
                // Inactive rows post nothing here; onLineActive posts the task when the row
                // becomes active.
                if (isActive) {
                    hPagerView.postDelayed(exposureTask, BusinessConfig.sPageBobCollectDuration);
                }
            } else if (subject.type == 21) {
                getSubjectItems(subject.id, new ServiceHelper.ResponseHandlerT<RespSubjectProgramList>() {
                    @Override
                    public void onResponse(boolean ok, RespSubjectProgramList entity) {
                        if (entity != null && entity.list != null && entity.list.size() > 0) {
                            subject.program_list = entity.list;
                            subject.total = entity.total;
                            if (current == subject) {
                                showTab(subject);
                            }
                        } else {
                            if (current == subject) {
                                showEmpty();
                            }
                        }
                    }
                });
            } else {
                // Other tab types ask for recommendations by the tab id, up to itemCount items,
                // with providerid only when configured; a reply without recommend_list changes
                // nothing.
                Log.d(TAG, "invalid subject " + subject.name + ", type=" + subject.type);
                sHelper.setRootUrl(HomedAPI.RECOMMEND_GET_RECOMMEND_BY_ID);
                sHelper.setSerializerType(ServiceHelper.SerializerType.JSON);
                RequestParams req = HomedDataManager.getRequestParams();
                req.put("id", subject.id + "");
                req.put("num", lineConfig.itemCount + "");
                if (!TextUtils.isEmpty(BusinessConfig.sVodRecommendProviderId)) {
                    req.put("providerid", BusinessConfig.sVodRecommendProviderId);
                }
                req.put("isdesc", "0");
                sHelper.callServiceAsync(getContext(), req, RespRecommendList.class, new ServiceHelper.ResponseHandlerT<RespRecommendList>() {
                    @Override
                    public void onResponse(boolean ok, RespRecommendList entity) {
                        if (entity != null && entity.recommend_list != null) {
                            // The merged list is cached on the tab, so later visits to it skip the
                            // request.
                            subject.program_list = entity.getMergedList();
                            if (current == subject) {
                                showTab(subject);
                            }
                        }
                    }
                });
            }
        }
    }

    /**
     * Requests page 1 with itemCount entries of a subject, with caching on and cache headers set;
     * the recommendation branch of showTab does not reset these on the shared helper. Extension
     * option subject.get = 1 selects plain request params, any other value a typed
     * SubjectItemsRequest carrying the access token.
     */
    public void getSubjectItems(long subjectId, ServiceHelper.ResponseHandlerT<RespSubjectProgramList> callback) {
        sHelper.setRootUrl(HomedAPI.SUBJECT_PROGRAM_GET_LIST);
        sHelper.setSerializerType(ServiceHelper.SerializerType.JSON);
        sHelper.setUseCache(true);
        sHelper.setHeaders(StbApp.sApp.getCacheHeader());

        if (BusinessConfig.getExtNumOption("subject.get", 0).intValue() == 1) {
            RequestParams params = HomedDataManager.getRequestParams();
            params.put("subjectid", "" + subjectId);
            params.put("pageidx", "1");
            params.put("pagenum", "" + lineConfig.itemCount);
            sHelper.callServiceAsync(StbApp.sApp, params, RespSubjectProgramList.class, callback);
        } else {
            SubjectItemsRequest request = new SubjectItemsRequest();
            request.accesstoken = HomedDataManager.getToken();
            request.subjectid = "" + subjectId;
            request.pageidx = 1;
            request.pagenum = lineConfig.itemCount;
            sHelper.callServiceAsync(StbApp.sApp, request, RespSubjectProgramList.class, callback);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        // A pending exposure report must not run after the row leaves the window.
        hPagerView.removeCallbacks(exposureTask);
        super.onDetachedFromWindow();
        Log.d(TAG, "onDetachedFromWindow removeCallbacks");
    }

    @Override
    public void onLineActive(boolean active) {
        super.onLineActive(active);
        Log.d(TAG, "onLineActive active = " + active);
        // Always cancels first, so each activation restarts the full delay and deactivation leaves
        // no report pending.
        hPagerView.removeCallbacks(exposureTask);
        if (active) {
            hPagerView.postDelayed(exposureTask, BusinessConfig.sPageBobCollectDuration);
            Log.d(TAG, "onLineActive postDelayed");
        }
    }

    /**
     * Title strip width in dp, the denominator of each tab's pageWidth.
     */
    float titleWidth = 1132;

    /**
     * Measures tab titles in showItems; set up in setLineEntry.
     */
    TextPaint titlePaint;

    /**
     * Reports at most itemCount programs of the current tab, e.g. 30 programs with itemCount 12
     * report the first 12; nothing is sent while current or its list is null.
     */
    Runnable exposureTask = new Runnable() {
        @Override
        public void run() {
            Log.d(TAG, "exposureTask " + (current != null ? ("name = " + current.name + ", program_list = " + current.program_list) : "current is null"));
            if (current != null && current.program_list != null) {
                Log.d(TAG, "exposureTask size = " + current.program_list.size() + ", itemCount = " + lineConfig.itemCount);
                List<Program> list;
                if (current.program_list.size() > lineConfig.itemCount) {
                    list = current.program_list.subList(0, lineConfig.itemCount);
                } else {
                    list = current.program_list;
                }
                trackProgramExposure(list);
            }
        }
    };

    /**
     * Runs only when the special report level is at least 1; column id, block id and sub-menu flag
     * come from lineEntry and stay null or false without one.
     */
    protected void trackProgramExposure(List<Program> list) {
        Log.d(TAG, "trackProgramExposure sSpecialReportLevel = " + BusinessConfig.sSpecialReportLevel);
        if (BusinessConfig.sSpecialReportLevel >= 1) {
            String columnId = null;
            String blockId = null;
            boolean isMenuProgram = false;
            if (lineEntry != null) {
                columnId = AppICHelper.me.getColumnId(lineEntry);
                isMenuProgram = AppICHelper.me.isSubMenuProgram(lineEntry);
                if (lineEntry.blockItem != null) {
                    blockId = "" + lineEntry.blockItem.sub_id;
                }
            }
            Log.d(TAG, "trackProgramExposure columnId = " + columnId + ", blockId = " + blockId + ", isSubMenuProgram = " + isMenuProgram + ", size = " + list.size());
            for (int i = 0; i < list.size(); i++) {
                Program item = list.get(i);
                // Each reported program is tagged with the row's block sub_id, not the tab id, and
                // this changes the same objects the row displays.
                item._subject_id_ = blockId;
                // The loop index is passed as the element's position.
                AppICHelper.me.trackLineEntryElement(item, i, columnId, "0", isMenuProgram);
            }
        }
    }

}
