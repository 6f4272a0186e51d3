/*
 * Builds a two-row portal line: a pager of text tabs on top and a pager of program posters below
 * that shows the content of whichever tab has focus. Layout sizes come from the line config in
 * setLineEntry, and tab widths are measured from tab names in showItems. Focusing a tab calls
 * showTab, which shows a cached program list or fetches one from the subject or recommend service
 * and then fills the content pager through showContentItems. The field current holds the tab being
 * shown; late responses check it so that they draw only while their tab is still current. A
 * delayed exposureTask reports the visible programs, and tab focus changes are reported through
 * collectColumnData.
 */
package com.melsadex.join.homed.stbportal.ui.widget;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.ViewPager2;
import android.text.TextPaint;
import android.text.TextUtils;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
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
import com.melsadex.join.homed.stb.R;
import com.melsadex.join.homed.stb.StaticResources;
import com.melsadex.join.homed.stb.StbApp;
import com.melsadex.join.homed.stb.util.LocalIntentUtils;
import com.melsadex.join.homed.stb.util.TimeHelper;
import com.melsadex.join.homed.stbportal.PortalConfig;
import com.melsadex.join.homed.stbportal.ThemeManager;
import com.melsadex.join.homed.stbportal.ThemeSelectorHelper;
import com.melsadex.join.homed.stbportal.domain.FocusConfig;
import com.melsadex.join.homed.stbportal.domain.LineEntry;
import com.melsadex.join.homed.stbportal.domain.SpecialAction;
import com.melsadex.join.homed.stbportal.ui.HomedProgramView;
import com.melsadex.join.homed.stbportal.ui.MediaLayoutFactory;
import com.melsadex.join.homed.stbportal.ui.TitleItemWrapper;
import com.melsadex.join.protocol.a7.ServiceHelper;

import java.util.ArrayList;
import java.util.List;

public class TabViewPagerLine extends AbsLayoutLine {

    public TabViewPagerLine(Context context, int layoutId) {
        super(context, layoutId);
    }

    /**
     * Inflates the given layout straight into this line, with this view as parent and attached.
     */
    @Override
    protected void inflateLayout(int layoutId) {
        LayoutInflater.from(getContext()).inflate(layoutId, this, true);
    }

    /**
     * Looks up the content pager before the base init runs, so the field is set once base
     * initialization continues.
     */
    @Override
    protected void init() {
        hPagerContentView = (ViewPager2) findViewById(R.id.hpager_content);
        super.init();
    }

    /**
     * Sizes the tab pager and content pager from lineConfig. It also works out the fraction of
     * pager width that each content page takes and picks the focus style key for the tabs.
     */
    @Override
    public void setLineEntry(LineEntry entry) {
        // The paint is configured first, from the theme's tab text size and typeface, so that
        // showItems measures tab names at the size they are drawn.
        if(titlePaint == null){
            titlePaint = new TextPaint();
        }

        tabTextSize = getTabTextSize(getTheme());
        titlePaint.setTextSize(StbApp.dp2px(tabTextSize));
        titlePaint.setTypeface(getTheme().primaryTypeface);
        super.setLineEntry(entry);
        if(lineConfig != null) {
            if(absAdapterLayout != null) {
                RelativeLayout.MarginLayoutParams lp = (RelativeLayout.MarginLayoutParams) absAdapterLayout.getLayoutParams();
                lp.topMargin = 0;
            }
            // xExt is the line's horizontal inset in dp. A missing xSize means no inset.
            int xExt = 0;
            if (lineConfig.xSize != null) {
                xExt = lineConfig.xSize;
            }
            Log.d(TAG, "xExt = " + xExt + ", xSize = " + lineConfig.xSize);
            if(hPagerView != null) {
                ViewGroupSelector vgs = hPagerView.getViewGroupSelector();
                ThemeSelectorHelper.setupSelector(vgs, getTheme());
                hPagerView.setPageMargin(2);
                hPagerView.setPageMarginDrawable(getResources().getDrawable(R.drawable.vertical_divider));
                vgs.setClipHostChildren(true);
                Log.d(TAG, titleView != null ? "getVisibility = " + titleView.getVisibility() : "titleView is null");
                // When the title is visible, the tab pager's clip area extends 3 dp plus the inset
                // past its left edge instead of 73 dp. The other three sides use the same offsets
                // in both branches.
                if(titleView != null && titleView.getVisibility() != GONE){
                    vgs.setClipHostChildrenOffset(new Rect(SysUtils.dp2px(-3 - xExt), SysUtils.dp2px(-50), SysUtils.dp2px(-73 - xExt), SysUtils.dp2px(-50)));
                } else {
                    vgs.setClipHostChildrenOffset(new Rect(SysUtils.dp2px(-73 - xExt), SysUtils.dp2px(-50), SysUtils.dp2px(-73 - xExt), SysUtils.dp2px(-50)));
                }
            }
            int hEdgeSize = xExt;
            // Tab widths in showItems are fractions of this width. For example, an inset of 16 dp
            // gives 1132 - 32 = 1100.
            titleWidth = 1132f - (hEdgeSize * 2);
            ViewGroupSelector vgs = hPagerContentView.getViewGroupSelector();
            ThemeSelectorHelper.setupSelector(vgs, getTheme());

            int xSpace = 20;
            if (lineConfig.xSpace != null) {
                xSpace = lineConfig.xSpace;
            }
            int ySpace = 20;
            if (lineConfig.ySpace != null) {
                ySpace = lineConfig.ySpace;
            }

            ThemeManager.PortalLineExtConfig extConfig = ThemeManager.getExtConfig(lineEntry);

            // The content pager is resized only when a grid height is configured. Its bottom
            // margin is ySpace plus any theme extension bottom padding, and its side margins equal
            // the inset.
            if(lineConfig.gridHeightDp != null) {
                RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) hPagerContentView.getLayoutParams();
                lp.bottomMargin = SysUtils.dp2px(ySpace + (extConfig != null ? extConfig.bottomPadding : 0));
                lp.height = SysUtils.dp2px(lineConfig.gridHeightDp);
                lp.leftMargin = SysUtils.dp2px(hEdgeSize);
                lp.rightMargin = SysUtils.dp2px(hEdgeSize);
                hPagerContentView.setLayoutParams(lp);
            }
            hPagerContentView.setPageMargin(SysUtils.dp2px(xSpace));

            // A non-zero subLineType is passed on as the focused item offset of the content pager.
            if (lineConfig.subLineType != 0) {
                hPagerContentView.setFocusItemOffset(lineConfig.subLineType);
            }
            vgs.setBringFocusToFront(true);
            vgs.setClipHostChildren(true);
            vgs.setClipHostChildrenOffset(new Rect(SysUtils.dp2px(-73 - xExt), SysUtils.dp2px(-50), SysUtils.dp2px(-73 - xExt), SysUtils.dp2px(-50)));
            // pagerCount is the number of content columns this pager shows. Slots reserved by
            // childPositions are taken off, matching the items that showContentItems drops.
            pagerCount = lineConfig.itemCount;
            Log.d(TAG, "pagerCount = " + pagerCount + ", childPositions = " + lineConfig.childPositions);
            if(lineConfig.childPositions != null){
                pagerCount -= lineConfig.childPositions.size();
            }
            // fraction of the usable width taken by one page, gaps between items excluded
            pageWidth = (1132f - xExt - xExt - (lineConfig.itemCount - 1) * xSpace) / pagerCount / (1132f - xExt - xExt);
            Log.d(TAG, "pageWidth = " + pageWidth);
        }
        // The focus style key follows the entry type, so type 103 yields "title_focus_mode_3".
        // Without an entry, a fixed rounded-rect key is used.
        if(lineEntry != null) {
            titleTabFMapId = "title_focus_mode_" + (lineEntry.type - 100);
        } else {
            titleTabFMapId = "rrect_r22";
        }
        Log.d(TAG, "titleFMapId = " + titleTabFMapId);
    }

    /**
     * Reapplies the theme selector to the tab pager after the base refresh, so that theme changes
     * reach the tab focus frame.
     */
    @Override
    public void refreshLineEntry() {
        super.refreshLineEntry();
        if(hPagerView != null) {
            ViewGroupSelector vgs = hPagerView.getViewGroupSelector();
            ThemeSelectorHelper.setupSelector(vgs, getTheme());
        }
    }

    /**
     * Number of visible content columns. It sizes the offscreen page limit, the grid X size and
     * the cap on non-cycling templates.
     */
    int pagerCount;
    float tabTextSize;
    TextPaint titlePaint;
    protected Program current;
    protected ServiceHelper sHelper = ServiceHelper.createOneHelper();
    /**
     * Width in dp that tab widths are divided by. It is 1132 until setLineEntry subtracts the
     * inset on both sides.
     */
    float titleWidth = 1132f;
    /**
     * Fraction of the content pager width used by each content page. It is 0.2 until setLineEntry
     * computes it.
     */
    float pageWidth = 0.2f;
    ViewPager2 hPagerContentView;
    /**
     * Set once the cycling content pager has been moved to its starting middle position, so that
     * the jump happens only once.
     */
    boolean initScroll = false;
    String titleTabFMapId = null;

    /**
     * Turns each program into a tab whose width is its measured name width plus spacing, floored
     * at the minimum width and divided by titleWidth. Names are measured in pixels and divided by
     * density to get dp. For example, 160 px at density 2 is 80 dp before the spacing is added.
     */
    @Override
    protected void showItems(List<Program> items) {
        Log.d(TAG, "showItems list = " + items);
        if (items != null) {
            float scale = getResources().getDisplayMetrics().density;
            TitleAdapter adapter = (TitleAdapter) hPagerView.getAdapter();
            List<TabEntry> list = new ArrayList<>(items.size());
            for (Program program : items) {
                TabEntry entry = new TabEntry();
                entry.media = program;
                float width = (program.name == null ? BusinessConfig.sPortalL1ItemSpace : (titlePaint.measureText(program.name) / scale + BusinessConfig.sPortalL1ItemSpace));
                entry.pageWidth = Math.max(BusinessConfig.sPortalL1ItemMinWidth, width) / titleWidth;
                list.add(entry);
            }
            lineEntry.nList = items;
            if (adapter == null) {
                hPagerView.setAdapter(new TitleAdapter(list));
            } else {
                // When the count is unchanged, the items are replaced without a full reset and the
                // existing views are rebound, so the tab pager keeps its position.
                if(items.size() == adapter.getCount()){
                    adapter.setItems(list, false);
                    hPagerView.rebindDataSet();
                } else {
                    adapter.setItems(list);
                }
            }
            // Posted so that it runs after the pager has laid out the new tabs. The tab under the
            // current view then fills the content pager, using the TabEntry stored as the view tag
            // in bindData.
            hPagerView.post(new Runnable() {
                @Override
                public void run() {
                    View child = hPagerView.getCurrentView();
                    if(child != null){
                        showTab(((TabEntry)child.getTag()).media);
                    }
                }
            });
        } else {
            hPagerView.setAdapter(null);
        }
    }

    /**
     * Clears sHelper's callback handler, then drops the tab adapter along with the base release.
     */
    @Override
    public void releaseBitmaps() {
        sHelper.clearCallbackHandler();
        super.releaseBitmaps();
        hPagerView.setAdapter(null);
    }

    /**
     * When the last processed item is a SpecialAction that already has a block item, that block
     * item is replaced with one pointing at the current tab's id and poster directory. The
     * trailing action then refers to the shown tab.
     */
    @Override
    protected void processItems(List<Program> items) {
        super.processItems(items);
        if(!items.isEmpty()){
            Program lastItem = items.get(items.size() - 1);
            if(lastItem instanceof SpecialAction){
                SpecialAction action = (SpecialAction)lastItem;
                if(action._blockItem != null){
                    action._blockItem = new RespPatchwalList.BlockItem();
                    action._blockItem.sub_id = current.id;
                    if(current.poster_list != null) {
                        action._posterDir = current.poster_list.dir;
                    }
                    Log.d(TAG, "hook more to item " + current.name + "/" + current.id);
                }
            }
        }
    }

    /**
     * Makes program the current tab and fills the content pager. A cached program_list is shown at
     * once. Type 21 fetches subject items, and any other type fetches recommendations. Each
     * response stores its list on the program and calls showTab again only if that program is
     * still current, so a slow reply cannot overwrite a newer tab.
     */
    protected void showTab(Program program) {
        current = program;
        // Any exposure report pending for the previous tab is cancelled, so only the tab that
        // stays shown gets reported.
        hPagerView.removeCallbacks(exposureTask);
        if(program == null){
            hPagerView.setAdapter(null);
            return;
        }
        hPagerView.rebindDataSet();
        Log.d(TAG, "showTab " + program.name);
        if (program.program_list != null) {
            Log.d(TAG, "show subject items" + program.name + " total = " + program.total);
            // A positive total from the subject is copied to the block item's element total.
            if(program.total > 0 && lineEntry.blockItem != null){
                lineEntry.blockItem.elementtotal = program.total;
            }
            showContentItems(program.program_list);
            Log.d(TAG, "showTab execute exposure task name = " + program.name + ",isActive = " + isActive);
            // The exposure report is delayed by the collect duration and runs only while the line
            // is active. Changing tab or leaving the line cancels it.
            if(isActive) {
                hPagerView.postDelayed(exposureTask, BusinessConfig.sPageBobCollectDuration);
            }
        } else if (program.type == 21) {
            getSubjectItems(program.id, new ServiceHelper.ResponseHandlerT<RespSubjectProgramList>() {
                @Override
                public void onResponse(boolean success, RespSubjectProgramList data) {
                    Log.d(TAG, "showTab onResponse name = " + program.name + ",isActive = " + isActive + (data == null ? "" : (",list = " + data.list)));
                    if (data != null && data.list != null && !data.list.isEmpty()) {
                        program.program_list = data.list;
                        program.total = data.total;
                        if (current == program) {
                            showTab(program);
                        }
                    } else {
                        // An empty or failed subject result shows the empty state, but only if the
                        // user has not moved on to another tab.
                        if(current == program) {
                            showEmpty();
                        }
                    }
                }
            });
        } else {
            Log.d(TAG, "invalid subject " + program.name + ", type=" + program.type);
            // sHelper is shared with getSubjectItems, so its URL and serializer are set again
            // before each call.
            sHelper.setRootUrl(HomedAPI.RECOMMEND_GET_RECOMMEND_BY_ID);
            sHelper.setSerializerType(ServiceHelper.SerializerType.JSON);
            RequestParams params = HomedDataManager.getRequestParams();
            params.put("id", "" + program.id);
            // The number of recommendations asked for matches the most items the content pager
            // will show.
            params.put("num", "" + lineConfig.maxItemNum);
            if (!TextUtils.isEmpty(BusinessConfig.sVodRecommendProviderId)) {
                params.put("providerid", BusinessConfig.sVodRecommendProviderId);
            }
            params.put("isdesc", "0");
            sHelper.callServiceAsync(getContext(), params, RespRecommendList.class, new ServiceHelper.ResponseHandlerT<RespRecommendList>() {
                @Override
                public void onResponse(boolean success, RespRecommendList data) {
                    Log.d(TAG, "showTab onResponse name = " + program.name + ",isActive = " + isActive + (data == null ? "" : (",recommend_list = " + data.recommend_list)));
                    if (data != null && data.recommend_list != null) {
                        program.program_list = data.getMergedList();
                        if (current == program) {
                            showTab(program);
                        }
                    }
                }
            });
        }
    }

    /**
     * Requests page 1 of a subject's programs, sized to maxItemNum, with caching on. The ext
     * option "subject.get" set to 1 sends form parameters. Any other value sends a
     * SubjectItemsRequest that carries the access token.
     */
    public void getSubjectItems(long id, ServiceHelper.ResponseHandlerT<RespSubjectProgramList> handler) {
        sHelper.setRootUrl(HomedAPI.SUBJECT_PROGRAM_GET_LIST);
        sHelper.setSerializerType(ServiceHelper.SerializerType.JSON);
        sHelper.setUseCache(true);
        sHelper.setHeaders(StbApp.sApp.getCacheHeader()); // add cache control to get subject list
        int subjectType = BusinessConfig.getExtNumOption("subject.get", 0).intValue();
        if (subjectType == 1) {
            RequestParams params = HomedDataManager.getRequestParams();
            params.put("subjectid", "" + id);
            params.put("pageidx", "1");
            params.put("pagenum", "" + lineConfig.maxItemNum);
            sHelper.callServiceAsync(StbApp.sApp, params, RespSubjectProgramList.class, handler);
        } else {
            SubjectItemsRequest request = new SubjectItemsRequest();
            request.accesstoken = HomedDataManager.getToken();
            request.subjectid = "" + id;
            request.pageidx = 1;
            request.pagenum = lineConfig.maxItemNum;
            sHelper.callServiceAsync(StbApp.sApp, request, RespSubjectProgramList.class, handler);
        }
    }

    /**
     * Cancels the pending exposure report so that it cannot run after the line leaves the window.
     */
    @Override
    protected void onDetachedFromWindow() {
        hPagerView.removeCallbacks(exposureTask);
        super.onDetachedFromWindow();
        Log.d(TAG, "onDetachedFromWindow removeCallbacks");
    }

    /**
     * Each activation restarts the exposure delay. The report fires only if the line stays active
     * for the whole collect duration, and deactivation just cancels it.
     */
    @Override
    public void onLineActive(boolean active) {
        super.onLineActive(active);
        Log.d(TAG, "onLineActive active = " + active);
        hPagerView.removeCallbacks(exposureTask);
        if(active) {
            hPagerView.postDelayed(exposureTask, BusinessConfig.sPageBobCollectDuration);
            Log.d(TAG, "onLineActive postDelayed");
        }
    }

    /**
     * Adapter for the tab row. Each tab's page width comes from its TabEntry. Focusing a tab makes
     * it the shown tab, and clicking launches it only when enabled by an ext option.
     */
    public class TitleAdapter extends ArrayPagerAdapter<TabEntry> implements View.OnClickListener, ViewPager2.FastRebind, View.OnFocusChangeListener {

        public TitleAdapter(List<TabEntry> items) {
            setItems(items);
        }

        @Override
        public View createView(ViewGroup container, int position) {
            final TitleItemWrapper oneWrapper = (TitleItemWrapper) LayoutInflater.from(container.getContext()).inflate(R.layout.portal_item_title, container, false);
            oneWrapper.setFocusable(true);
            oneWrapper.setFocusableInTouchMode(true);
            oneWrapper.setOnClickListener(this);
            oneWrapper.setOnFocusChangeListener(this);

            // Each tab gets a focus config from the style key chosen in setLineEntry.
            FocusConfig fConfig = new FocusConfig(titleTabFMapId);
            oneWrapper.setTag(R.id.tag_focus_type, fConfig);
            return oneWrapper;
        }

        @Override
        public float getPageWidth(int position) {
            TabEntry entry = getItem(position);
            return entry.pageWidth;
        }

        /**
         * Styles a tab from the theme and binds its TabEntry. Text size is the tab size times the
         * theme's focus zoom, so a tab that already has focus is drawn enlarged. The text color
         * list is built from the focus, selected and normal text colors.
         */
        @Override
        public void bindData(View view, int position) {
            final TitleItemWrapper v = (TitleItemWrapper) view;
            final TabEntry entry = getItem(position);
            final ImageView img = (ImageView) view.findViewById(tvkit.item.R.id.image);
            final TextView textView = (TextView) view.findViewById(tvkit.item.R.id.text);
            img.setVisibility(View.INVISIBLE);
            textView.setVisibility(View.VISIBLE);
            final ThemeManager.Theme theme = getTheme();
            textView.setTypeface(theme.primaryTypeface, BusinessConfig.sPortalL1TextStyle);
            float textSize = tabTextSize;
            float multi = theme.getTextFocusZoom(v.hasFocus());
            textView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, multi * textSize);
            v.setLineColor(theme.isImageFocus() ? 0 : theme.primaryFocusColor);
            textView.setTextColor(ResUtils.getColorList(theme.portalL1PrimaryTextFocusColor, getTabTextSelectedColor(), theme.portalL1PrimaryTextColor));

            // The background is chosen in order: an underline tag when the theme asks for one,
            // then a "label_bg" static resource if it applies, then a 22 dp rounded gradient in
            // the focus color, and finally the plain background color list.
            if(theme.portalL1LabelBottomTag){
                Log.d(TAG, "bindData 1");
                view.setBackgroundDrawable(null);
                StaticResources.setTagForHost("label_underline", v, null);
            } else if(StaticResources.setTagForHost("label_bg", v, "bg")){
                view.setBackgroundDrawable(null);
                Log.d(TAG, "bindData 2");
            } else if (theme.useRoundedButton) {
                Log.d(TAG, "bindData 3");
                v.setBottomTag(null);
                view.setBackgroundDrawable(ResUtils.getDrawableList(theme.getGradientDrawable(getFocusColor(), StbApp.dp2px(22), theme.primaryFocusGradient), new ColorDrawable(Color.TRANSPARENT)));
            } else {
                Log.d(TAG, "bindData 4");
                v.setBottomTag(null);
                view.setBackgroundDrawable(ResUtils.getDrawableList(theme.primaryBgColor, theme.primaryBgColor, Color.TRANSPARENT));
            }
            textView.setText(entry.media.name);
            // Marks the tab that matches current as selected, which drives the selected text
            // color.
            view.setSelected(entry.media == current);
            // The tag is read back by onClick, onFocusChange and the post in showItems.
            view.setTag(entry);
            Log.d(TAG, "bindData getId = " + v.getId() + ", position = " + position);
            // The first tab gets an id if it has none, and its left focus points to itself, so
            // pressing left there keeps focus on it. Other tabs use default left focus.
            if(position == 0){
                if(view.getId() == View.NO_ID){
                    int id = View.generateViewId();
                    Log.d(TAG, "bindData id = " + id);
                    view.setId(id);
                }
                Log.d(TAG, "bindData getId2 = " + view.getId());
                view.setNextFocusLeftId(v.getId());
            } else {
                view.setNextFocusLeftId(View.NO_ID);
            }
            // Right from the last tab moves focus to the view with the title id. Other tabs use
            // default right focus.
            view.setNextFocusRightId(position == getCount() - 1 ? tvkit.item.R.id.title : View.NO_ID);
        }

        @Override
        public void onClick(View v) {
            // A click launches the tab's program only when the ext option "tab_click_" plus the
            // line type is exactly "1". Otherwise clicks do nothing.
            String option = BusinessConfig.getExtOption("tab_click_" + lineConfig.type);
            if ("1".equals(option)) {
                TabEntry entry = (TabEntry) v.getTag();
                HomedDataManager.launch(getContext(), entry.media);
            }
        }

        /**
         * Rescales the tab text by the theme's focus zoom. It reports entering (0) or leaving (1)
         * the tab. On gaining focus it redraws the tab pager and shows that tab's content, so the
         * content row follows the focused tab.
         */
        @Override
        public void onFocusChange(View v, boolean hasFocus) {
            final ThemeManager.Theme theme = getTheme();
            final TextView textView = (TextView) v.findViewById(tvkit.item.R.id.text);
            float textSize = tabTextSize;
            float multi = theme.getTextFocusZoom(hasFocus);
            textView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, multi * textSize);
            TabEntry entry = (TabEntry) v.getTag();
            if(hasFocus){
                Log.d(TAG, " focused");
                collectColumnData(entry, 0);
            } else {
                Log.d(TAG, "lose focus");
                collectColumnData(entry, 1);
            }
            if(hasFocus) {
                hPagerView.postInvalidate();
                Log.d(TAG, "onFocusChange: entry name = " + entry.media.name);
                showTab(entry.media);
            }
        }
    }

    /**
     * Returns the theme's "focus_color" extension parsed as a color. It falls back to the primary
     * focus color when the option is empty or cannot be parsed.
     */
    private int getFocusColor() {
        String focusColor = getTheme().getExtOption("focus_color");
        Log.d(TAG, "getFocusColor focusColor = " + focusColor);
        int color = getTheme().primaryFocusColor;
        if (!TextUtils.isEmpty(focusColor)) {
            try {
                color = Color.parseColor(focusColor);
            } catch (Exception e) {
                Log.d(TAG, "getFocusColor e = " + e);
            }
        }
        Log.d(TAG, "tintColor = " + color);
        return color;
    }

    /**
     * Same as getFocusColor but for the selected tab text color, with the theme's selected text
     * color as fallback.
     */
    private int getTabTextSelectedColor() {
        String selectedColor = getTheme().getExtOption("tab_text_selected_color");
        Log.d(TAG, "getTabTextSelectedColor selectedColor = " + selectedColor);
        int tintColor = getTheme().portalL1PrimaryTextSelectedColor;
        if (!TextUtils.isEmpty(selectedColor)) {
            try {
                tintColor = Color.parseColor(selectedColor);
            } catch (Exception e) {
                Log.d(TAG, "getTabTextSelectedColor e = " + e);
            }
        }
        Log.d(TAG, "getTabTextSelectedColor tintColor = " + tintColor);
        return tintColor;
    }

    /**
     * Tab text size in dp, taken from the theme option "tab.text.size", such as "18.5". An empty
     * or non-numeric value keeps the theme's textDp16.
     */
    private float getTabTextSize(ThemeManager.Theme theme) {
        String textSizeStr = theme.getExtOption("tab.text.size");
        Log.d(TAG, "getTabTextSize val = " + textSizeStr);
        float textSize = theme.textDp16;
        if (!TextUtils.isEmpty(textSizeStr)) {
            try {
                textSize = Float.parseFloat(textSizeStr);
            } catch (NumberFormatException e) {
                Log.d(TAG, "getTabTextSize e = " + e);
            }
        }
        Log.d(TAG, "getTabTextSize textSize = " + textSize);
        return textSize;
    }

    /**
     * After the base update, the title image's left margin is set to the left padding of the
     * content pager's parent, so the two line up.
     */
    @Override
    protected void updateTitleImgDisplay() {
        super.updateTitleImgDisplay();
        if (hPagerContentView.getParent() instanceof View){
            int leftMargin = ((View)hPagerContentView.getParent()).getPaddingLeft();
            Log.d(TAG, "updateTitleImgDisplay leftMargin = " + leftMargin);
            RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams)titleImgView.getLayoutParams();
            lp.leftMargin = leftMargin;
            titleImgView.setLayoutParams(lp);
        }
    }

    /**
     * Reports a tab focus event. isLeaveLabel is 0 on enter and 1 on leave. A leave event's start
     * time is the time of the previous report. For example, entering at 1000 ms and leaving at
     * 5000 ms reports 1000 to 5000. An enter event, or the first event, starts at now and has an
     * empty end time.
     */
    private void collectColumnData(TabEntry entry, int isLeaveLabel) {
        long startTime;
        AppICHelper.Action action = AppICHelper.me.setColumAction(40, 1, 0L, 0, "0", null, 0, "1", "0131");
        ((AppICHelper.ColunmAction)action).columName = HomedDataManager.getColumnName(getContext());
        ((AppICHelper.ColunmAction)action).columId = HomedDataManager.getColumnID(getContext());
        // The last reported tab's id, name and position are kept in fields. The position is also
        // returned by the content adapter host's getSubjectPosition.
        labelSubjectId = "" + entry.media.id;
        labelSubjectName = entry.media.name;
        labelPosition = entry.media.position;
        Log.d(TAG, "collectColumnData: labelPosition = " + labelPosition);
        ((AppICHelper.ColunmAction)action).subjectId = labelSubjectId;
        ((AppICHelper.ColunmAction)action).subjectName = labelSubjectName;
        ((AppICHelper.ColunmAction)action).menuID = "" + HomedDataManager.getColumnID(getContext());
        ((AppICHelper.ColunmAction)action).menuName = HomedDataManager.getColumnName(getContext());
        ((AppICHelper.ColunmAction)action).operateType = "0";
        ((AppICHelper.ColunmAction)action).elementPos = labelPosition;
        ((AppICHelper.ColunmAction)action).drainageMode = "1";
        if (isLeaveLabel == 0 || lastStartTime == 0) {
            startTime = System.currentTimeMillis();
        } else {
            startTime = lastStartTime;
        }
        ((AppICHelper.ColunmAction)action).startTime = TimeHelper.getDetailTime(startTime);
        ((AppICHelper.ColunmAction)action).endTime = (isLeaveLabel == 1) ? TimeHelper.getDetailTime(System.currentTimeMillis()) : "";
        // Updated on every report, so the next leave event measures from this moment.
        lastStartTime = System.currentTimeMillis();
        ((AppICHelper.ColunmAction)action).navigateName = "";
        ((AppICHelper.ColunmAction)action).isLeave = isLeaveLabel;
        AppICHelper.me.trackColumAction(action);
    }

    protected long lastStartTime = 0;
    String labelSubjectId;
    String labelSubjectName;
    String labelPosition;
    static final int MSG_COLLECT_LABEL_MOVE_DATA = 1;
    /**
     * Handles MSG_COLLECT_LABEL_MOVE_DATA messages by passing the TabEntry in obj and the leave
     * flag in arg1 to collectColumnData.
     */
    private final Handler uiHandler = new Handler() {
        @Override public void handleMessage(Message msg) {
            if (msg.what == MSG_COLLECT_LABEL_MOVE_DATA) {
                TabEntry entry = (TabEntry) msg.obj;
                int isLeaveLabel = msg.arg1;
                Log.d(TAG, "handleMessage: isLeaveLabel = " + isLeaveLabel);
                collectColumnData(entry, isLeaveLabel);
            }
        }
    };

    /**
     * Reports exposure for at most itemCount programs of the current tab. For example, 12 loaded
     * programs with itemCount 5 reports the first 5. It does nothing while the tab has no list
     * yet.
     */
    Runnable exposureTask = new Runnable() {
        @Override
        public void run() {
            Log.d(TAG, "exposureTask " + (current != null ? ("name = " + current.name + ", program_list = " + current.program_list) : "current is null"));
            if (current != null && current.program_list != null) {
                Log.d(TAG, "exposureTask size = " + current.program_list.size() + ", itemCount = " + lineConfig.itemCount);
                List<Program> list = (current.program_list.size() > lineConfig.itemCount) ? current.program_list.subList(0, lineConfig.itemCount) : current.program_list;
                trackProgramExposure(list);
            }
        }
    };

    /**
     * Runs only when the special report level is at least 1. It stamps each program with the
     * block's sub_id as subject id and reports it with its index, the column id and the sub-menu
     * flag derived from lineEntry.
     */
    protected void trackProgramExposure(List<Program> list) {
        Log.d(TAG, "trackProgramExposure sSpecialReportLevel = " + BusinessConfig.sSpecialReportLevel);
        if (BusinessConfig.sSpecialReportLevel >= 1) {
            String columnId = null;
            String blockId = null;
            boolean isSubMenuProgram = false;
            if (lineEntry != null) {
                columnId = AppICHelper.me.getColumnId(lineEntry);
                isSubMenuProgram = AppICHelper.me.isSubMenuProgram(lineEntry);
                if (lineEntry.blockItem != null) {
                    blockId = "" + lineEntry.blockItem.sub_id;
                }
            }
            Log.d(TAG, "trackProgramExposure columnId = " + columnId + ", blockId = " + blockId + ", isSubMenuProgram = " + isSubMenuProgram + ", size = " + list.size());
            for (int i = 0; i < list.size(); i++) {
                Program item = list.get(i);
                item._subject_id_ = blockId;
                AppICHelper.me.trackLineEntryElement(item, i, columnId, "0", isSubMenuProgram);
            }
        }
    }

    /**
     * Trims the list before binding. It first skips one item per childPositions slot: with 2
     * slots, 10 items become items 2 to 9, and 2 or fewer items become empty. Then it either caps
     * the list at pagerCount for a non-cycling template with mediaType -1, or passes it through
     * setupMore and caps it at maxItemNum.
     */
    protected void showContentItems(List<Program> items) {
        if (lineConfig.childPositions != null && !lineConfig.childPositions.isEmpty()) {
            if (items.size() > lineConfig.childPositions.size()) {
                items = items.subList(lineConfig.childPositions.size(), items.size());
            } else {
                items = new ArrayList<>();
            }
        }
        if(lineConfig.mediaType == -1 && lineEntry.template != null && lineEntry.template.cycle == 0){
            if(items.size() > pagerCount){
                items = items.subList(0, pagerCount);
            }
        } else {
            if(lineConfig.maxItemNum > 0) {
                items = PortalConfig.setupMore(lineEntry, items, lineConfig.maxItemNum, lineConfig.maxItemNum);
                if (items.size() > lineConfig.maxItemNum) {
                    items = items.subList(0, lineConfig.maxItemNum);
                }
            }
        }
        ProgramAdapter adapter = (ProgramAdapter) hPagerContentView.getAdapter();
        Log.d(TAG, "showContentItems adapter = " + adapter + ", size = " + items.size() + ", pagerCount=" + pagerCount + ", adapterCount=" + (adapter != null ? adapter.getRealCount() : 0));
        if (adapter == null) {
            hPagerContentView.setAdapter(adapter = new ProgramAdapter(imgFetcher, host, items));
            // Keeps as many offscreen pages as there are visible columns.
            hPagerContentView.setOffscreenPageLimit(pagerCount);
        } else {
            // When the new list has the same items in the same order, compared by reference, the
            // views are just rebound and the scroll position is kept. Any difference resets the
            // pager to page 0 before the items are replaced.
            if(items.size() == adapter.getRealCount()){
                boolean same = true;
                for(int i = 0; i < items.size(); i ++){
                    if(items.get(i) != adapter.getItem(i)){
                        Log.d(TAG, "showContentItems i = " + i);
                        same = false;
                        break;
                    }
                }
                Log.d(TAG, "showContentItems same = " + same);
                if(same){
                    adapter.setItems(items, false);
                    hPagerContentView.rebindDataSet();
                } else {
                    hPagerContentView.setCurrentItem(0);
                    adapter.setItems(items);
                }
            } else {
                hPagerContentView.setCurrentItem(0);
                adapter.setItems(items);
            }
        }
        // A cycling template starts far into its looping range, at realCount × 100 (600 for 6
        // items), so the user can scroll left right away. initScroll limits this to the first
        // fill.
        if(!initScroll && lineEntry.template != null && lineEntry.template.cycle == 1) {
            Log.d(TAG, "showContentItems realCount = " + adapter.getRealCount());
            hPagerContentView.setCurrentItem(adapter.getRealCount() * 100, false);
            initScroll = true;
        }
    }

    /**
     * Supplies the content adapter with item views, sizes and per-item settings from lineConfig.
     * It also handles clicks and gives the adapter the current tab and the last reported tab
     * position.
     */
    ProgramAdapter.AdapterHost host = new BaseLine.BaseLineAdapterHost() {

        @Override
        public View createItemView(int position, Program item) {
            if (lineConfig != null) {
                return MediaLayoutFactory.create(getContext(), lineConfig.cellLayout, item);
            }
            return super.createItemView(position, item);
        }

        @Override
        public int getItemLayoutId() {
            return R.layout.portal_item_program0;
        }

        // The grid X size is the number of visible content columns, after childPositions slots are
        // removed.
        @Override
        public int getGridXSize() {
            return pagerCount;
        }

        @Override
        public boolean loopItems() {
            return lineEntry.template != null && lineEntry.template.cycle == 1;
        }

        // Every content page has the same width fraction, computed in setLineEntry.
        @Override
        public float getPageWidth(int position) {
            return pageWidth;
        }

        @Override
        public String getImgKey(int position) {
            return lineConfig.defaultImgKey;
        }

        // Copies the optional overrides from lineConfig onto each new program view. Only fields
        // that are set in the config are applied.
        @Override
        public void onItemInit(ItemHolder itemHolder) {
            itemHolder.mUseLivePoster = isLivePosterLine();
            if(itemHolder.homedProgramView != null) {
                // Channels are shown by name only when the item does not use live posters.
                itemHolder.homedProgramView.mChannelPresentAsName = itemHolder.mUseLivePoster == 0;
                itemHolder.homedProgramView.mLivePoster = isLivePosterLine();
                if(lineConfig != null){
                    if(lineConfig.mode != null){
                        itemHolder.homedProgramView.mode = lineConfig.mode;
                    }
                    if(lineConfig.posterTopOffset != null){
                        itemHolder.homedProgramView.mPosterTopOffset = SysUtils.dp2px(lineConfig.posterTopOffset);
                    }
                    if(lineConfig.nameOnPoster != null){
                        itemHolder.homedProgramView.setNameOnPoster(lineConfig.nameOnPoster);
                    }
                    if(lineConfig.nameHeight != null){
                        itemHolder.homedProgramView.setNameHeight(lineConfig.nameHeight);
                    }
                    if(lineConfig.hideInfo != null){
                        itemHolder.homedProgramView.mHideInfo = lineConfig.hideInfo;
                    }
                    if(lineConfig.cornerRadius != null){
                        itemHolder.homedProgramView.mCornerRadius = lineConfig.cornerRadius;
                    }
                    if(lineConfig.nameOutsideFocusRect != null){
                        itemHolder.homedProgramView.mNameOutsideFocusRect = lineConfig.nameOutsideFocusRect;
                    }
                    // With a focus key, the item root gets a focus config zoomed by the theme's
                    // poster zoom. The corner radius is then set again, converted from dp to
                    // pixels.
                    if(lineConfig.focusKey != null){
                        FocusConfig fConfig = new FocusConfig(lineConfig.focusKey).zoom(getTheme().posterFocusZoom);
                        itemHolder.rootView.setTag(R.id.tag_focus_type, fConfig);
                        if(lineConfig.cornerRadius != null) {
                            itemHolder.homedProgramView.mCornerRadius = SysUtils.dp2px(lineConfig.cornerRadius);
                        }
                    }
                }
            }
        }

        // After the base bind, the template's medianame rule decides whether the name shows. Views
        // with a non-zero mode drop the on-poster name and get the medianame flag. Mode 0 views
        // with no name height hide the name when the template says not to show it.
        @Override
        public void bindData(ItemHolder holder, int position) {
            super.bindData(holder, position);
            if(holder.homedProgramView != null && lineConfig != null){
                if(lineEntry.template != null && lineEntry.template.medianame != null){
                    boolean showName = lineEntry.template.showName(holder.data, true);
                    if(holder.homedProgramView.mode != 0){
                        holder.homedProgramView.setNameOnPoster(false, 0);
                        holder.homedProgramView.setMedianame(showName ? 1 : 0);
                    } else if(lineConfig.nameHeight == null || lineConfig.nameHeight == 0){
                        if (!showName) {
                            holder.homedProgramView.setNameOnPoster(false, 0);
                        } else {
                            holder.homedProgramView.setNameOnPoster(lineConfig.nameHeight != null);
                        }
                    }
                }
            }
            FocusConfig fConfig = (FocusConfig) holder.rootView.getTag(R.id.tag_focus_type);
            // Wide pages get half the poster focus zoom. For example, itemCount 2, xSpace 20 and
            // no inset give a page width of 1112 / 2 / 1132 ≈ 0.49, which is above 0.4.
            if(fConfig != null && pageWidth > 0.4f){
                fConfig.zoom = getTheme().posterFocusZoom / 2f;
            }
        }

        @Override
        public void onFocusChange(View view, boolean hasFocus) {
            super.onFocusChange(view, hasFocus);
        }

        @Override
        public boolean onClick(View v) {
            if(v instanceof HomedProgramView) {
                String clkUrl = ((HomedProgramView) v).clkUrl;
                if (!TextUtils.isEmpty(clkUrl)) {
                    if (clkUrl.startsWith("intent://")) {
                        LocalIntentUtils.runIntentUri(v.getContext(), Uri.parse(clkUrl), null);
                    } else {
                        HomedDataManager.openBrowser(v.getContext(), clkUrl);
                    }
                    return true;
                }
            }
            return super.onClick(v);
        }

        @Override
        public String getSubjectPosition() {
            return labelPosition;
        }

        // Gives the adapter the program of the tab that is currently shown.
        @Override
        public Object getExtraItemData() {
            return current;
        }
    };

    /**
     * One tab: its program and its width as a fraction of titleWidth, set in showItems and read by
     * TitleAdapter.getPageWidth.
     */
    public static class TabEntry {
        public Program media;
        public float pageWidth;
    }
}
