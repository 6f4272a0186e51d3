/*
 * Feeds a vertical pager of program rows for one label in the list screen, with an optional
 * top-recommend page or filter page at position 0. Rows come from the shared items list:
 * getPageOffset turns a pager position into a start index, and each row's LineAdapter shows
 * lineSize programs from there. The loader fetches pages in the background through getProgramList,
 * which picks the plain program-list API or the filter API, and onDataUpdate writes results into
 * items. Filter choices live in selectedItems and filterParams, which FilterGridAdapter and
 * FilterLineAdapter both edit; every accepted change resets the loader and requests page 0 again.
 * Image binding runs only while the activity and pager are idle and the page is active.
 */
package com.melsadex.join.homed.list;

import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.support.v4.view.VerticalViewPager2;
import android.support.v4.view.ViewPager2;
import android.text.TextUtils;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import cn.melsadex.android.net.http.RequestParams;
import cn.melsadex.android.net.imgcache.IDrawableHost;
import cn.melsadex.android.net.imgcache.ImageFetcher;
import cn.melsadex.android.net.imgcache.ImageWorker;
import cn.melsadex.android.net.imgcache.SharedImageFetcher;
import cn.melsadex.android.reflect.SysUtils;
import cn.melsadex.android.res.ResUtils;
import cn.melsadex.android.util.PageLoadingHelper;
import cn.melsadex.android.widget.ArrayLoopWeightGridAdapter;
import cn.melsadex.android.widget.ArrayPagerAdapter;
import cn.melsadex.android.widget.FlowAdapterLayout;
import cn.melsadex.android.widget.WeightGridLayout;

import com.melsadex.join.homed.lib.data.HomedAPI;
import com.melsadex.join.homed.lib.data.filter.FilterInfo;
import com.melsadex.join.homed.lib.data.filter.ItemType;
import com.melsadex.join.homed.lib.data.filter.KeyWordsList;
import com.melsadex.join.homed.lib.data.filter.RespKeyWordsList;
import com.melsadex.join.homed.lib.data.homed.Program;
import com.melsadex.join.homed.lib.data.homed.ProgramType;
import com.melsadex.join.homed.lib.data.homed.RespProgramList;
import com.melsadex.join.homed.lib.data.patchwall.RespPatchwalList;
import com.melsadex.join.homed.lib.data.recommend.RespRecommendList;
import com.melsadex.join.homed.lib.data.recommend.RespRecommendList2;
import com.melsadex.join.homed.stb.AppICHelper;
import com.melsadex.join.homed.stb.BusinessConfig;
import com.melsadex.join.homed.stb.HomedDataManager;
import com.melsadex.join.homed.stb.PosterSizeConfig;
import com.melsadex.join.homed.stb.R;
import com.melsadex.join.homed.stb.StaticResources;
import com.melsadex.join.homed.stb.StbApp;
import com.melsadex.join.homed.stb.StringConfig;
import com.melsadex.join.homed.stb.domain.APIItem;
import com.melsadex.join.homed.stb.util.LayoutBuilder;
import com.melsadex.join.homed.stbportal.FontIcon;
import com.melsadex.join.homed.stbportal.ThemeManager;
import com.melsadex.join.homed.stbportal.ThemeSelectorHelper;
import com.melsadex.join.homed.stbportal.ThemeWidgetBuilder;
import com.melsadex.join.homed.stbportal.domain.FocusConfig;
import com.melsadex.join.homed.stbportal.ui.HomedProgramView;
import com.melsadex.join.homed.stbportal.ui.widget.ItemHolder;
import com.melsadex.join.homed.stbportal.ui.widget.ProgramAdapter;
import com.melsadex.join.protocol.a7.ServiceHelper;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Pager positions are rows, not single programs, so getCount and getVirtualCount divide item
 * counts by lineSize. When a filter page or a top recommend sits at position 0, they add one page
 * for it.
 */
public class LabelProgramAdapter extends ArrayPagerAdapter<Program> implements ViewPager2.FastRebind {
    static final String TAG = LabelProgramAdapter.class.getSimpleName();
    ListActivity listActivity;
    /**
     * Programs per row, set again by the constructor and setLabel: 4 for list style 1 and 5
     * otherwise. Style 2 uses 2 for a parentless label and 1 otherwise, and a configured
     * lineConfig.xSize overrides all of these.
     */
    private int lineSize = 5;
    int listStyle;
    /**
     * Item count reported by the server. Page counts use the larger of this and items.size(), so
     * pages not yet loaded are still counted.
     */
    int total = 0;
    int state = 0;
    ThemeManager.PortalLine lineConfig;
    ProgramType label;
    /**
     * True only while position 0 holds a single recommended program. Loading clears it when the
     * recommend request returns nothing or the list comes back empty.
     */
    boolean showTopRecommend;
    /**
     * Set to true only for the length of startBindImage's synchronous rebind, so bind code can
     * tell an image-only pass from a data bind.
     */
    boolean bindImageOnly = false;
    /**
     * isFilter tests only this field, so replacing it with null or a new object switches page
     * layout, offsets and request parameters together.
     */
    FilterParams filterParams;  // null : default label page | column list
    List<FilterInfo> validFilters;
    /**
     * Keyed by filter type id, and insertion-ordered because it is a LinkedHashMap, so the label
     * text lists selections in the order they were made. getValidFilters creates it afresh.
     */
    Map<String, ItemType> selectedItems;

    /**
     * Set when page 0 returned nothing. The pager then shows a tip page (position 0, or 1 under a
     * filter) above any fallback recommendations.
     */
    boolean iseEmptyRecommend = false;
    String emptyRecommendMsg = "";  // the message display instead of "no recommend list"
    TextView selecteLabels;
    WeightGridLayout filterGridLayout;
    FilterGridAdapter filterGridAdapter;
    KeyWordsList filterList;
    FilterOptionsParams filterOptionsParams;
    /**
     * Number of filter rows collapsed from the top of the filter page, copied from
     * FilterGridAdapter's offset so getPageWidth and bindData can size the page.
     */
    int filterOffset = 0;
    ViewGroup wrapView;
    int loaderState = 0;  // 0:not loaded, 1:need load on activate, 2: loaded
    /**
     * Zero means the activity is idle; images are bound only then.
     */
    int activityIdleState = 0;
    boolean pageActive = false;
    /**
     * Only the primary page may write the shared activity filter text. A loader of a non-primary
     * page waits up to 500 ms before each request.
     */
    boolean primaryPage = false;

    /**
     * Order matters here: listStyle is read first, because lineSize and showTopRecommend depend on
     * it. The filter setup then turns the recommend off for parentless labels, and setItemsPerPage
     * uses the final lineSize. For example, style 0 without an xSize gives lineSize 5 and 10 items
     * per page.
     */
    public LabelProgramAdapter(ListActivity listActivity, ProgramType label, boolean showTopRecommend) {
        this.listActivity = listActivity;
        listStyle = listActivity.getLabelListStyle(label);
        lineSize = listStyle == 1? 4 : 5;
        this.lineConfig = listActivity.lineConfig;
        this.label = label;
        // Style 2 never shows a top recommend.
        this.showTopRecommend = showTopRecommend && listStyle != 2;
        if(listStyle == 2) {
            lineSize = this.label.parent == null ? 2 : 1;
        }
        if(lineConfig != null && lineConfig.xSize != null) {
            lineSize = lineConfig.xSize;
        }
        // Parentless labels always get a filter page and never a top recommend, whatever the
        // caller passed.
        if(label.parent == null) {  // support filter
            filterParams = new FilterParams();
            filterOptionsParams = new FilterOptionsParams();
            if(label.program_property != null) {
                filterOptionsParams.contenttype = String.valueOf(label.program_property.content_type);
            }
            filterOptionsParams.original_id = label.original_id;
            this.showTopRecommend = false;
            // Runs after filterParams exists, because it may write a preselected type into it.
            getActivityPendingFilterType();
        }
        // On SDK versions below 15, images load on a single thread.
        imgFetcher = SharedImageFetcher.getNewFetcher(listActivity,
                Build.VERSION.SDK_INT >= 15? BusinessConfig.sImageLoadingThreads : 1);
        imgFetcher.setAlwaysLoadFromBackground(true);

        // Each loader page covers two rows of programs.
        setItemsPerPage(lineSize * 2);
        // For filter labels the loader is attached later by loadFilter, so loaderState stays 0
        // until then.
        if(!isFilter()) {
            setPageLoader(loader);
            loaderState = 2;
        }
    }

    public void release() {
        if(imgFetcher != null) {
            imgFetcher.stopFetcher();
        }
        stopPageLoader();
        // Passing false only looks up an existing fixed label. When one exists, the translation
        // and clipping that bindSelectedLabels applied to wrapView's first child are undone.
        TextView tv = getFixedFilterLabel(false);
        if(tv != null) {
            tv.setVisibility(View.GONE);
            wrapView.getChildAt(0).setTranslationY(0);
            wrapView.setClipChildren(false);
            ((ViewGroup)wrapView.getChildAt(0)).setClipToPadding(false);
        }
    }

    /**
     * Consumes the activity's pending type and subtype once by clearing them. Both must be
     * non-empty to become a version-2 filter parameter that getValidFilters later matches as a
     * preselection.
     */
    void getActivityPendingFilterType() {
        String type = listActivity.pendingFilterType;
        String subtype = listActivity.pendingFilterSubType;
        listActivity.pendingFilterType = null;
        listActivity.pendingFilterSubType = null;
        Log.d(TAG, "set activity filter type=" + type + ", subType=" + subtype);
        if(!TextUtils.isEmpty(type) && !TextUtils.isEmpty(subtype)) {
            filterParams.set(type, subtype);
            filterParams.version = 2;
        }
    }

    /**
     * Rebinds or cancels images only when the state really changes, so repeated calls with the
     * same value cost nothing.
     */
    public void setActivityIdleSate(int state) {
        if(activityIdleState != state) {
            activityIdleState = state;
            bindImageByStates();
        }
    }

    public void setPageActive(boolean active) {
        if(pageActive != active) {
            pageActive = active;
            bindImageByStates();
        }
    }

    /**
     * Becoming primary refreshes the selected-label text, which only the primary page writes to
     * the activity. It also wakes any loader thread blocked in getProgramList's timed wait on the
     * loader.
     */
    public void setPrimaryPage(boolean b) {
        this.primaryPage = b;
        if(b) {
            if(selecteLabels != null && isFilter()) {
                bindSelectedLabels();
            }
            synchronized (loader) {
                loader.notifyAll();
            }
        }
    }

    /**
     * All three gates must pass: activity idle, pager idle (_idleState from the superclass) and
     * page active. Otherwise queued image fetches are dropped so hidden or scrolling pages stop
     * loading.
     */
    public void bindImageByStates() {
        if(activityIdleState == 0 && _idleState == 0 && pageActive) {
            startBindImage((VerticalViewPager2) getContainer());
        } else {
            imgFetcher.clearTasks();
        }
    }

    /**
     * After the superclass records the new pager idle state, the image gates are checked again.
     */
    @Override
    public void onIdleStateChange(int state) {
        super.onIdleStateChange(state);
        bindImageByStates();
    }

    /**
     * Does nothing without a pager. The flag is raised only around the synchronous rebind, so
     * binds outside it see false.
     */
    protected void startBindImage(VerticalViewPager2 pager) {
        if (pager == null)  return;
        bindImageOnly = true;
        pager.rebindDataSetOrderly();
        bindImageOnly = false;
    }

    /**
     * Reuses the adapter for another label. It clears all per-label state, derives listStyle,
     * lineSize and the filter setup the same way the constructor does, then restarts loading.
     * Non-filter labels load at once; filter labels wait for loadFilter.
     */
    public void setLabel(ProgramType label, boolean showTopRecommend) {
        Log.d(TAG, "setLabel start");
        clear();
        total = 0;
        bindImageOnly = false;
        validFilters = null;
        filterOffset = 0;
        selectedItems = null;
        filterGridAdapter = null;
        // A grid hidden by reduceSize is made visible again before its reference is dropped, so
        // the next label does not inherit a hidden grid.
        if(filterGridLayout != null)
            filterGridLayout.setVisibility(View.VISIBLE);
        filterGridLayout = null;
        selecteLabels = null;
        if(listActivity.filterText != null) {
            listActivity.filterText.setText("");
        }
        iseEmptyRecommend = false;
        this.label = label;
        this.listStyle = listActivity.getLabelListStyle(label);
        this.lineConfig = listActivity.lineConfig;
        // Mirrors the constructor: parentless labels get fresh filter parameters and lose the top
        // recommend; other labels drop the filter entirely.
        if(label.parent == null) {  // support filter
            filterParams = new FilterParams();
            filterOptionsParams = new FilterOptionsParams();
            if(label.program_property != null) {
                filterOptionsParams.contenttype = String.valueOf(label.program_property.content_type);
            }
            filterOptionsParams.original_id = label.original_id;
            this.showTopRecommend = false;
            getActivityPendingFilterType();
        } else {
            filterParams = null;
            this.showTopRecommend = showTopRecommend && listStyle != 2;
        }
        lineSize = listStyle == 1? 4 : 5;
        if(listStyle == 2) {
            lineSize = this.label.parent == null ? 2 : 1;
        }
        if(lineConfig != null && lineConfig.xSize != null) {
            lineSize = lineConfig.xSize;
        }
        // The reset comes before the new request, so pages from the previous label are not mixed
        // into the new list.
        loader.reset();

        imgFetcher.clearTasks();
        // loaderState 1 tells loadFilter to request page 0 rather than attach the loader again.
        if(!isFilter()) {
            loader.requestPage(0, 3);
            loaderState = 2;
        } else {
            loaderState = 1;
        }
    }

    /**
     * Binds one of three page kinds: the filter page, the single top-recommend program, or a row
     * of programs whose start index comes from getPageOffset.
     */
    @Override
    public void bindData(View item, int position) {
        if(getPageType(position) == PAGE_TYPE_FILTER) {
            // The filter page stays empty until the loader has fetched the filter options and
            // built validFilters.
            if(validFilters == null)
                return;
            selecteLabels = (TextView) item.findViewById(R.id.filter_info);
            ThemeManager.Theme theme = listActivity.theme;
            selecteLabels.setTypeface(theme.primaryTypeface);
            selecteLabels.setTextSize(TypedValue.COMPLEX_UNIT_DIP, listActivity.theme.textDp24);
            bindSelectedLabels();
            filterGridLayout = (WeightGridLayout) item.findViewById(R.id.grid);
            filterGridLayout.setPopulateOptimization(true);
            filterGridLayout.setDisableFocusSearch(true);
            // A reused grid keeps its adapter and only gets new items and display size. For
            // example, 4 filter rows with filterOffset 1 display 3 rows.
            FilterGridAdapter adapter = (FilterGridAdapter) filterGridLayout.getAdapter();
            if(adapter == null) {
                adapter = new FilterGridAdapter(validFilters);
                filterGridLayout.setAdapter(adapter);
            } else {
                if(validFilters.size() > 0) {
                    adapter.setDisplaySize(validFilters.size() - filterOffset);
                }
                adapter.setItems(validFilters, filterOffset);
            }
            filterGridAdapter = adapter;
        } else if (getPageType(position) == PAGE_TYPE_RECOMMEND) {
            Program p = items.get(position);
            HomedProgramView topRect = (HomedProgramView) item.findViewById(R.id.top_focus);
            ItemHolder holder = (ItemHolder) topRect.getTag();
            holder.bindData(p, 0);
        } else {
            WeightGridLayout grid = (WeightGridLayout) item.findViewById(R.id.grid);
            grid.setPopulateOptimization(true);
            if(listStyle == 2) {
                item.findViewById(com.melsadex.join.ui.user.R.id.divider_top).setVisibility(View.VISIBLE);
                // The bottom divider is drawn only on the last virtual page, including pages not
                // loaded yet.
                if(position == getVirtualCount() - 1)
                    item.findViewById(com.melsadex.join.ui.user.R.id.divider_bottom).setVisibility(View.VISIBLE);
            }
            TextView tips = (TextView) item.findViewById(R.id.label);
            // The tip text shows only on the page chosen by isEmptyRecommend, with the message set
            // by the loader.
            if(isEmptyRecommend(position)) {
                tips.setText(emptyRecommendMsg);
                tips.setVisibility(View.VISIBLE);
            } else {
                tips.setVisibility(View.GONE);
            }
            View endLine = item.findViewById(R.id.end_line);
            endLine.setVisibility(showEndLine(position) ? View.VISIBLE : View.GONE);
            TextView endLineText = (TextView)endLine.findViewById(R.id.end_line_text);
            endLineText.setText(StringConfig.textWithIconFont(StringConfig.sEndLineHint));

            // Row adapters are reused across rebinds, so only the offset into the shared items
            // list changes.
            LineAdapter adapter = (LineAdapter)grid.getAdapter();
            int offset = getPageOffset(position);
            if(adapter != null) {
                adapter.setOffset(offset);
            } else {
                adapter = new LineAdapter(offset);
                grid.setAdapter(adapter);
            }
        }
    }

    /**
     * State 0 means the loader was never attached, so attaching it starts the first load. State 1
     * means setLabel already reset it, so page 0 is requested directly.
     */
    public void loadFilter() {
        if(isFilter()) {
            if(loaderState == 0) {
                setPageLoader(loader);
            } else if(loaderState == 1) {
                loader.requestPage(0, 3);
            }
        }
    }

    private boolean needRebind(IDrawableHost drawable) {
        if(bindImageOnly) {  // bind image on page drawable
            Drawable d = drawable.getDrawable(null);
            if(d == null) {
                return true;
            } else if(d instanceof ImageWorker.AsyncDrawable) {
                return true;
            } else  {
                return false;
            }
        }
        return true;
    }

    /**
     * Returns the single fixed label, found by its tag, and creates it once, hidden, only when
     * asked. Without wrapView or outside filter mode 1 it returns null.
     */
    public TextView getFixedFilterLabel(boolean create) {
        if(wrapView != null && BusinessConfig.sListFilterMode == 1) {
            TextView fixedLabel = (TextView) wrapView.findViewWithTag("fixedLabel");
            if(fixedLabel != null)
                return fixedLabel;
            if(create) {
                fixedLabel = new LayoutBuilder.TextBuilder(wrapView.getContext(), wrapView, TextView.class, true)
                        .singleLine(true)
                        .gravity(Gravity.CENTER_VERTICAL)
                        .tag("fixedLabel")
                        .margin(45, 45, 20, 0)
                        .layout(ViewGroup.LayoutParams.WRAP_CONTENT, 40)
                        .visibility(View.GONE)
                        .getView();
                ThemeWidgetBuilder.setDefaultTextStyle(listActivity.theme, fixedLabel, listActivity.theme.textDp24);
                return fixedLabel;
            }
        }
        return null;
    }

    /**
     * Needs selecteLabels and selectedItems to be set, which bindData and getValidFilters ensure.
     * Layout 0 joins names with " + ", for example {A, B} gives "A + B". Layout 1 writes a
     * prefixed list to the activity's filter text, but only on the primary page.
     */
    public void bindSelectedLabels() {
        TextView fixedLabel = getFixedFilterLabel(true);
        if(BusinessConfig.sListLayout == 0 && selectedItems.size() > 0) {
            selecteLabels.setVisibility(BusinessConfig.sListFilterMode == 0 ? View.VISIBLE : View.GONE);
            StringBuilder sb = new StringBuilder();
            for(ItemType type : selectedItems.values()) {
                if(sb.length() > 0) {
                    sb.append(" + ");
                }
                sb.append(type.name);
            }
            selecteLabels.setText(sb.toString());
        } else {
            selecteLabels.setVisibility(View.GONE);
            if(listActivity.filterText != null && BusinessConfig.sListLayout == 1) {
                StringBuilder sb = new StringBuilder();
                if(selectedItems.size() > 0) {
                    sb.append("筛选结果：");
                }
                for(ItemType type : selectedItems.values()) {
                    if(sb.length() > 0) {
                        sb.append("  ");
                    }
                    sb.append(type.name);
                }
                if(primaryPage) {
                    listActivity.filterText.setText(sb.toString());
                }
            }
        }
        // When the order switch is on, this replaces the text from the first block with a prefix
        // and " · " separators, and colours it.
        if(BusinessConfig.sListLayout == 0 && BusinessConfig.sListFilterOrderSwitch && selectedItems.size() > 0) {
            selecteLabels.setVisibility(BusinessConfig.sListFilterMode == 0 ? View.VISIBLE : View.GONE);
            StringBuilder sb = new StringBuilder();
            if (!selectedItems.isEmpty()) {
                sb.append("筛选结果：");
            }
            // The index keeps a separator off the end: three names X, Y, Z give "X · Y · Z".
            int size = selectedItems.size();
            int index = 0;
            for (ItemType type : selectedItems.values()) {
                sb.append(type.name);
                if (index < size - 1) {
                    sb.append(" · ");
                }
                index++;
            }
            selecteLabels.setText(sb.toString());
            selecteLabels.setTextColor(ResUtils.getColorList(listActivity.theme.primaryTextFocusColor, Color.parseColor("#ffb400")));
        }
        // The fixed label copies the inline text. When the grid is hidden, the content is shifted
        // down 40 dp and clipped so the label has room above it.
        if(fixedLabel != null && filterGridAdapter != null) {
            fixedLabel.setText(selecteLabels.getText());
            fixedLabel.setVisibility(filterGridAdapter.vhide ? View.VISIBLE : View.GONE);
            wrapView.getChildAt(0).setTranslationY(filterGridAdapter.vhide ? SysUtils.dp2px(40) : 0);
            wrapView.setClipChildren(filterGridAdapter.vhide);
            ((ViewGroup)wrapView.getChildAt(0)).setClipToPadding(filterGridAdapter.vhide);
        }
    }

    /**
     * Builds the rows shown on the filter page from the fetched filterList and adds a "sort" row
     * built here. It also rebuilds selectedItems from any preselection in filterParams. Each row
     * gets an "all" entry with id -2 at index 0; since this adds to the row's own items list, it
     * must run once per fetched filterList.
     */
    List<FilterInfo> getValidFilters() {
        List<FilterInfo> validFilters = new ArrayList<>();
        FilterInfo sort = new FilterInfo();
        // Type id -1 marks the sort row; isSelected and select compare that row's items with
        // filterParams.sortby.
        sort.type = new ItemType(-1, StringConfig.sPortalSearchSort);
        if (BusinessConfig.sListSortOrders != null) {
            sort.items = new ArrayList<>(BusinessConfig.sListSortOrders);
        } else {
            sort.items = new ArrayList<>();
            // Without configured sort orders, the option order depends on the layout: layout 1
            // lists 3, 1, 5 and other layouts list 5, 1, 3.
            if (BusinessConfig.sListLayout == 1) {
                sort.items.add(new ItemType(3, StringConfig.sPortalSearchGood));
                sort.items.add(new ItemType(1, StringConfig.sPortalSearchHottest));
                sort.items.add(new ItemType(5, StringConfig.sPortalSearchNewest));
            } else {
                sort.items.add(new ItemType(5, StringConfig.sPortalSearchNewest));
                sort.items.add(new ItemType(1, StringConfig.sPortalSearchHottest));
                sort.items.add(new ItemType(3, StringConfig.sPortalSearchGood));
            }
        }
        boolean hasStrId = false;
        selectedItems = new LinkedHashMap<>();
        if(filterList != null) {
            for(FilterInfo info : filterList.filter_info) {
                // The "all" text carries the row's name in layout 1 or when the filter sits at
                // position 1. A per-type extra string may replace it.
                String all = StringConfig.sPortalSearchAll + (BusinessConfig.sListLayout == 1? info.type.name : "");
                if (listActivity.filterPosition == 1)
                    all = StringConfig.sPortalSearchAll + info.type.name;
                all = StringConfig.getExtString("list.filter.type.all_" + info.type.getId(), all);
                // Type "0" is the content-type row. With a configured content-type list it is
                // renamed, filled from that list after its "all" entry and put first. With no list
                // it is dropped.
                if (TextUtils.equals(info.type.getId(), "0") && BusinessConfig.sSearchContentTypeList != null && BusinessConfig.sSearchContentTypeList.size()>0) {
                    info.type.name = StringConfig.sPortalSearchType;
                    info.items.add(0, new ItemType(-2, all));
                    // Insertion starts at 1 so the configured types follow the "all" entry in
                    // their configured order.
                    int insertPos = 1;
                    for (int i = 0;i<BusinessConfig.sSearchContentTypeList.size();i++){
                        long subid = BusinessConfig.sSearchContentTypeList.get(i).id;
                        String subName = BusinessConfig.sSearchContentTypeList.get(i).name;
                        ItemType subItem = new ItemType(subid,subName);
                        // One entry with this exact name is left out of the row.
                        if(!"电视剧".equals(subName)){
                            info.items.add(insertPos++, subItem);
                        }
                    }
                    // The content-type row skips the strid check, the preselection match and the
                    // max-row limit below.
                    validFilters.add(0,info);
                    continue;
                }else if (TextUtils.equals(info.type.getId(), "0") && BusinessConfig.sSearchContentTypeList == null){
                    continue;
                }
                if(!TextUtils.isEmpty(info.type.strid)) {
                    hasStrId = true;
                }
                // Older filter APIs drop type 4 and rename types 1 and 5.
                if(BusinessConfig.sListFilterApiVersion < 2 && HomedAPI.sVersion < 132608) {
                    if(info.type.id == 4) // remove age filter
                        continue;
                    if (info.type.id == 1)
                        info.type.name = StringConfig.sPortalSearchType;
                    if (info.type.id == 5)
                        info.type.name = StringConfig.sPortalSearchActor;
                }
                info.items.add(0, new ItemType(-2, all));
                validFilters.add(info);
                Log.d(TAG, "getValidFilters: list size = " + validFilters.size() + ", type id = " +info.type.getId());
                // A preselection is matched by comparing each item's id, as text, with the stored
                // filterids; the first match becomes the row's selection.
                if(filterParams != null) {
                    FilterTypeParam typeParam = filterParams.getFilterTypeParam(info.type.getId());
                    if(typeParam != null) {
                        Log.d(TAG, "getValidFilters for preselected = " + typeParam.filterids);
                        for(ItemType item : info.items) {
                            if(TextUtils.equals("" + item.id, typeParam.filterids)) {
                                selectedItems.put(info.type.getId(), item);
                                break;
                            }
                        }
                    }
                }
                // The count is checked only after a regular row is added, and the sort row is
                // appended after the loop, so the limit does not include the sort row.
                if(validFilters.size() == BusinessConfig.sListMaxFilterTypes)
                    break;
            }
        }
        Log.d(TAG, "getValidFilters hasStrId = " + hasStrId);
        // The sort row is added only when no row has a string id: first in layout 0, last
        // otherwise.
        if(!hasStrId) {
            if(BusinessConfig.sListLayout == 0) {
                validFilters.add(0, sort);
            } else {
                validFilters.add(sort);
            }
        }
        return validFilters;
    }

    /**
     * Returns the index in items of the first program on a row. Under a filter, position p starts
     * at (p-1)*lineSize; with a top recommend at (p-1)*lineSize+1, for example lineSize 5 and
     * position 3 give 11; otherwise at lineSize*p. Position 0 of the first two cases returns 0.
     */
    private int getPageOffset(int position) {
         if (isFilter()) {
             if(position > 0) {
                 return (position - 1) * lineSize;
             }
         } else if(showTopRecommend) {
            if(position > 0) {
                return (position - 1) * lineSize + 1;
            }
        } else {
            return lineSize * position;
        }
        return 0;
     }

    /**
     * Shows a "row/total" hint, but only when this adapter is the one currently shown. The index
     * is the focused program's position in items, or the first index of the current row if the
     * pager has no focus. That index is then turned into a 1-based row number.
     */
    protected void updatePageInfo() {
        if(listActivity.getCurrentAdapter() != this) {
            return;
        }
        // Under a filter, a configured option blanks the hint instead.
        if(filterParams != null && BusinessConfig.getExtNumOption("list.filter.page_info", 0).intValue() == 1) {
            listActivity.labelAdapter.setPageInfo("");
            return;
        }
        int type = BusinessConfig.getExtNumOption("list.page_info.type", 0).intValue();
        // Type 0 with item numbering enabled shows program numbers instead of rows.
        if(type == 0 && BusinessConfig.sListShowItemNumber) {
            updatePageInfoNum();
            return;
        }
        int pageIdx = 0;
        View focus = listActivity.getCurrentFocus();
        if(listActivity.getCurrentContentPager().hasFocus() && focus != null) {
            Program p = null;
            Object obj = focus.getTag();
            if(obj instanceof Program) {
                p = (Program) obj;
            } else if (obj instanceof ItemHolder) {
                p = ((ItemHolder) obj).data;
            }
            if(p != null)
                pageIdx = items.indexOf(p);
        } else {
            pageIdx = getPageOffset(listActivity.getCurrentContentPager().getCurrentItem());
        }
        int totalPage = getVirtualCount();
        // The increment is skipped when there are no pages, so an empty list shows 0.
        if(totalPage > 0)
            pageIdx++;
        if(showTopRecommend) {
            if(pageIdx > 1) {
                // Index 0 is the recommend page (row 1), and later indices are shifted by one. For
                // example, lineSize 5 and index 6 give pageIdx 7, then (7+3)/5+1 = 3.
                pageIdx = (pageIdx + lineSize - 2) / lineSize + 1;
            }
        } else {
            // Ceiling division: lineSize 5 and index 7 give pageIdx 8, then (8+4)/5 = 2.
            pageIdx = (pageIdx + lineSize - 1) / lineSize;
        }
        // Type 1 counts two rows as one screen page, rounding up: row 2 of 5 becomes 1 of 3.
        if(type == 1) {  // page info as page number type
            pageIdx++;
            pageIdx /= 2;
            totalPage++;
            totalPage /= 2;
            listActivity.labelAdapter.setPageInfo(pageIdx + "/" + totalPage + "页");
        } else {
            listActivity.labelAdapter.setPageInfo(pageIdx + "/" + totalPage);
        }
    }

    protected void updatePageInfoNum() {
        int pageIdx = 0;
        View focus = listActivity.getCurrentFocus();
        if(listActivity.getCurrentContentPager().hasFocus() && focus != null) {
            Program p = null;
            Object tag = focus.getTag();
            if(tag instanceof Program) {
                p = (Program) tag;
            } else if (tag instanceof ItemHolder) {
                p = ((ItemHolder) tag).data;
            }
            if(p != null)
                pageIdx = items.indexOf(p);
        } else {
            pageIdx = getPageOffset(listActivity.getCurrentContentPager().getCurrentItem());
        }
        // This local shadows the field, so the hint uses the larger of the reported and loaded
        // counts, and shows 0/0 when both are zero.
        int total = Math.max(this.total, items.size());

        listActivity.labelAdapter.setPageInfo((total > 0? pageIdx + 1 : 0) + "/" + total);
    }

    /**
     * Releases bitmaps held by ItemHolder tags on the page's direct children: those of the grid
     * when the page has one, otherwise those of the page view itself.
     */
    @Override
    protected void onViewDetached(View view) {
        if(view == null) return;
        if(view instanceof ViewGroup) {
            ViewGroup viewGroup = (ViewGroup) view;
            viewGroup = (ViewGroup) view.findViewById(R.id.grid);
            viewGroup = viewGroup == null ? (ViewGroup)view : viewGroup;
            int ccount = viewGroup.getChildCount();
            for(int i = 0; i < ccount; i++) {
                View v = viewGroup.getChildAt(i);
                if(v.getTag() instanceof ItemHolder) {
                    ((ItemHolder)v.getTag()).releaseBitmap();
                }
            }
        }
    }

    /**
     * Counts pages whose items are loaded. A filter label with no items has 0 pages, not even the
     * filter page. For example, 12 items with lineSize 5 give (12+4)/5+1 = 4.
     */
    @Override
    public int getCount() {
        if(isFilter()) {
            if(items.size() == 0)
                return 0;
            return (items.size() + lineSize - 1) / lineSize + 1;
        } else if(iseEmptyRecommend && items.size() == 0) {
            return 1;
        } else if(showTopRecommend) {
            if(items.size() <= 1)
                return items.size();

            // Item 0 fills the recommend page, so 7 items with lineSize 5 give (7+3)/5+1 = 3
            // pages: the recommend, then a row of 5, then a row of 1.
            return (items.size() + lineSize - 2) / lineSize + 1;
        }
        return (items.size() + lineSize - 1 ) / lineSize;
    }

    @Override
    public void addAll(Collection<Program> collection) {
        // The stored info of the current last page is dropped, since that page may have been
        // partial and will gain items. With no pages the key is -1.
        itemInfos.remove(getCount() - 1);
        items.addAll(collection);
        notifyDataSetChanged();
    }

    public List<Program> getDatas(){
        return items;
    }



    static final int PAGE_TYPE_RECOMMEND = 1;
    static final int PAGE_TYPE_FILTER = 3;
    static final int PAGE_TYPE_END = 2;
    static final int PAGE_TYPE_EMPTY_RECOMMEND = 4;

    /**
     * Same formulas as getCount, but based on the larger of total and items.size(), so page hints,
     * dividers and the end line count pages not fetched yet.
     */
    public int getVirtualCount() {
        int total = Math.max(this.total, items.size());
        if(isFilter()) {
            return (total + lineSize - 1) / lineSize + 1;
        } else if(showTopRecommend) {
            if(total <= 1)
                return total;
            return (total + lineSize - 2) / lineSize + 1;
        }
        return (total + lineSize - 1 ) / lineSize;
    }

    /**
     * Lets focus frames and zoomed children draw outside the view's bounds and padding.
     */
    void noClip(View p) {
        if(p instanceof ViewGroup) {
            ((ViewGroup)p).setClipChildren(false);
            ((ViewGroup)p).setClipToPadding(false);
        }
    }

    /**
     * Inflates the filter page, the recommend page (a single poster with its own focus config and
     * ItemHolder), or a grid row. Rows get style 2 padding and, when lineConfig sets ySpace, half
     * of it above and half below, for example ySpace 20 gives 10 dp each.
     */
    @Override
    public View createView(ViewGroup container, int type) {
        if(getPageType(type) == PAGE_TYPE_FILTER) {
            View v = LayoutInflater.from(container.getContext()).inflate(R.layout.portal_list_item_filter, container, false);
            if(BusinessConfig.sListLayout == 1) {
                v.setPadding(SysUtils.dp2px(-14), 0, 0, 0);
                noClip(v);
                noClip(v.findViewById(R.id.grid));
                noClip(container);
            }
            return v;
        } else if (showTopRecommend && type == 0) {
            View v = LayoutInflater.from(container.getContext())
                    .inflate(R.layout.portal_list_item_recommend2, container, false);
            FocusConfig config = new FocusConfig(R.drawable.portal_focus_rect)
                    .zoom(listActivity.theme.posterFocusZoom / 2)
                    .onTop(false);
            HomedProgramView topRect = (HomedProgramView) v.findViewById(R.id.top_focus);
            topRect.setTag(R.id.tag_focus_type, config);
            ItemHolder holder = new ItemHolder(imgFetcher, topHost, topRect);
            topRect.mPosterTopOffset = SysUtils.dp2px(-25);
            topRect.mHideInfo = true;
            topRect.setNameHeight(0);
            topRect.setTag(holder);
            return v;
        } else {
            View v = LayoutInflater.from(container.getContext())
                    .inflate(R.layout.portal_list_item_grid2, container, false);
            if(listStyle == 2) {
                v.setPadding(v.getPaddingLeft(), 0, BusinessConfig.slistStyle2IsShowRightRecommentPost ? v.getPaddingRight() : SysUtils.dp2px(14), 0);
            }
            if(lineConfig != null && lineConfig.ySpace != null) {
                int pad = SysUtils.dp2px(lineConfig.ySpace / 2);
                v.setPadding(v.getPaddingLeft(), pad, v.getPaddingRight(), pad);
            }
            return v;
        }
    }

    @Override
    public int getPageType(int position) {
        // Checks run in order: filter page, recommend page, empty tip, end line. Only the first
        // match counts, so position 0 is never an end page while it holds the filter or recommend.
        if(isFilter() && position == 0) {
            return PAGE_TYPE_FILTER;
        } else if(showTopRecommend && position == 0) {
            return PAGE_TYPE_RECOMMEND;
        } else if(isEmptyRecommend(position)) {
            return PAGE_TYPE_EMPTY_RECOMMEND;
        } else if(showEndLine(position)){
            return PAGE_TYPE_END;
        }
        return 0;
    }

    /**
     * In this vertical pager the returned "width" is the page's height as a fraction of
     * contentHeight. Filter pages size to their visible rows; other pages use a base poster height
     * plus room for the tip and end line.
     */
    @Override
    public float getPageWidth(int position) {
        float totalHeight = listActivity.contentHeight;
        if(isFilter() && position == 0) {
            float h = BusinessConfig.getExtNumOption("list.filter.option.height", 40).floatValue();
            int total = validFilters == null ? 0 : validFilters.size();
            // In layout 0 mode 0, collapsed rows are subtracted and one row is added for the
            // result line when something is selected. For example, 4 rows, 1 collapsed and a
            // selection give 4 rows: 4*40 + 3*14 + 3 = 205.
            if(BusinessConfig.sListLayout == 0 && BusinessConfig.sListFilterMode == 0) {
                // 筛选选项最后一行用来做筛选结果或者折叠的UI
                if(filterOffset > 0) {
                    total += -filterOffset;
                }
                if(selectedItems != null && selectedItems.size() > 0)
                    total += 1;
                if(total > 0) {
                    return (total * h + (total - 1) * 14f + 3) / totalHeight;
                }
            } else {
                // Other modes size only for a grid that still shows rows; a hidden or fully
                // collapsed grid gets height 0.
                if(filterGridAdapter != null && !filterGridAdapter.isEmpty()) {
                    return total * h / totalHeight;
                }
            }
            return 0 / totalHeight;
        } else {
            float height = BusinessConfig.sListLayout == 0? BusinessConfig.getExtNumOption("dimen.list.poster", 287.0F).intValue() : BusinessConfig.sListLayout1BaseHeight;
            float delta = 0;
            // The tip adds 56 and the end line adds 90 to the row height.
            if(isEmptyRecommend(position)) {
                delta += 56;
            }
            if(showEndLine(position)) {
                delta += 90;
            }

            switch (listStyle) {
                case 1:
                    height = 202;
                    break;
                case 2:
                    height = 80;
                    break;
            }

            // A configured raw row height wins over style heights, except on the recommend page.
            if(!(showTopRecommend && position == 0) && lineConfig != null && lineConfig.rawHeightDp != null) {
                height = lineConfig.rawHeightDp;
            }

            return (height + delta) / totalHeight;
        }
    }

    /**
     * The tip page is position 1 under a filter, just below the filter page, and position 0
     * otherwise.
     */
    boolean isEmptyRecommend(int position) {
        if(iseEmptyRecommend) {
            if(isFilter()) {
                return position == 1;
            }
            if (position == 0) {
                return true;
            }
        }
        return false;
    }

    boolean isFilter() {
        return filterParams != null;
    }

    protected boolean showEndLine(int position) {
        // The end line shows only on the last virtual page, and only when there are enough pages.
        // Style 2 needs more than 6 (filter) or 8 pages; others need more than 2 (filter) or 1.
        // For example, a plain list with 2 pages shows it on position 1.
        if(listStyle == 2 && getVirtualCount() <= (isFilter()? 6: 8))
            return false;
        if(getVirtualCount() <= (isFilter()? 2 : 1))
            return false;
        return position == getVirtualCount() - 1;
    }

    /**
     * Host for the top-recommend poster, with a fixed image key. Its bindImage checks only the two
     * idle states, not pageActive.
     */
    final ProgramAdapter.AdapterHost topHost = new ProgramAdapter.SimpleAdapterHost() {

        @Override
        public String getImgKey(int position) {
            return "recommend_3.jpg|1320x390";
        }

        @Override
        public void onFocusChange(View v, boolean hasFocus) {
            if(hasFocus)
                updatePageInfo();
        }

        @Override
        public ThemeManager.Theme getTheme() {
            return listActivity.theme;
        }

        @Override
        public boolean bindImage() {
            return activityIdleState == 0 && _idleState == 0;
        }
    };

    /**
     * Host for every row item. Focus changes refresh the row hint, and style 2 rows never bind
     * images.
     */
    final ProgramAdapter.AdapterHost adapterHost = new ProgramAdapter.SimpleAdapterHost() {
        @Override
        public int getItemLayoutId() {
            return R.layout.portal_item_program0;
        }

        // A configured default image key wins; otherwise the key depends on whether style 1
        // posters are horizontal.
        @Override
        public String getImgKey(int position) {
            if(lineConfig != null && lineConfig.defaultImgKey != null)
                return lineConfig.defaultImgKey;
            return listStyle == 1? BusinessConfig.sListPosterDefaultHorizontalImg : BusinessConfig.sListPosterDefaultImg;
        }

        @Override
        public void onFocusChange(View v, boolean hasFocus) {
            if(hasFocus)
                updatePageInfo();
        }

        @Override
        public ThemeManager.Theme getTheme() {
            return listActivity.theme;
        }

        @Override
        public boolean bindImage() {
            if(listStyle == 2) {
                return false;
            }
            return activityIdleState == 0 && _idleState == 0;
        }

        // If a MSG_PROGRAM_EXPOSURE_COLLECT message is still queued on the activity handler, it is removed. The
        // clicked row's exposure is then reported at once, with its offset and the column id.
        @Override
        public boolean onClick(View v) {
            boolean isOk = listActivity.mHandler.hasMessages(ListActivity.MSG_PROGRAM_EXPOSURE_COLLECT);
            Log.d(TAG, "onClick hasMessages = " + isOk);
            if(isOk) {
                listActivity.mHandler.removeMessages(ListActivity.MSG_PROGRAM_EXPOSURE_COLLECT);
                // Only items inside a grid row report exposure, using the programs shown in that
                // row (LineAdapter.getItems) and the row's start offset.
                if(v.getParent() instanceof WeightGridLayout) {
                    WeightGridLayout wg = (WeightGridLayout) v.getParent();
                    LineAdapter adapter = (LineAdapter) wg.getAdapter();
                    List<Program> programList = adapter.getItems();
                    int offset = adapter.getOffset();
                    String columnId = (label != null) ? label.id + "" : "";
                    Log.d(TAG, "onClick offset = " + offset + ", programList.size = " + programList.size() + ", columnId = " + columnId + ", label = " + label);
                    AppICHelper.me.trackProgramsExposure(programList, offset, columnId);
                }
            }
            return super.onClick(v);
        }
    };

    /**
     * Created in the constructor with the thread count chosen there.
     */
    final ImageFetcher imgFetcher;
    /**
     * One helper serves every request of this adapter. Settings such as the root URL, serializer
     * and cache flag stay in place between calls, so each request sets the root URL it needs
     * first.
     */
    ServiceHelper sHelper = ServiceHelper.createOneHelper();

    /**
     * Runs getProgramList in the background for each page and tags the result with scene "S2".
     * onDataUpdate then merges it into items.
     */
    final PageLoadingHelper<Program> loader = new PageLoadingHelper<Program>() {
        // Becomes "direct" after a cached first page is replaced by fresh data; later requests
        // send it as _cache_policy.
        String cachePolicy;
        @Override
        public List<Program> syncGetPageData(int page) throws Exception {
            return StaticResources.processSceneTags("S2", getProgramList(page));
        }

        // On the first page, when no filter rows exist yet, the filter options are fetched and
        // turned into validFilters. If none come back, the activity hides the filter on the UI
        // thread and null is returned. Then the filter query runs with 1-based paging.
        private List<Program> getFilterList(int page, int multi) {
            if(page == 0 && validFilters == null) {
                sHelper.setRootUrl(HomedAPI.CONFIG_FILTER_GET_LIST);
                sHelper.setSerializerType(ServiceHelper.SerializerType.JSON);
                RespKeyWordsList resp = sHelper.callServiceSync(listActivity, filterOptionsParams, RespKeyWordsList.class);
                if(resp.list == null || resp.list.size() == 0) {
                    listActivity.runOnUiThread(new Runnable() {
                         @Override
                         public void run() {
                             listActivity.hideFilter();
                         }
                     });
                    return null;
                }
                // Only the first keyword list of the response is used.
                filterList = resp.list.get(0);
                validFilters = getValidFilters();

            }
            if (filterList == null) {
                return null;
            }
            sHelper.setRootUrl(HomedAPI.FILTER_FILTER);
            // For example, page 1 with lineSize 5 and multi 2 sends pageidx 2 and pagenum 10.
            filterParams.pageidx = page + 1;
            filterParams.pagenum = lineSize * multi;
            RespProgramList resp = sHelper.callServiceSync(listActivity, filterParams, RespProgramList.class);

            total = resp.total;
            // No match on the first page turns on the tip with the "no match" message. Programs
            // then come from a configured per-user recommendation or, by default, the top
            // recommendation.
            if(page == 0 && total == 0) {
                iseEmptyRecommend = true;
                showTopRecommend = false;
                emptyRecommendMsg = StringConfig.sPortalSearchNoMatch;
                Log.d(TAG, "sRecommendAPIMap = " + BusinessConfig.sRecommendAPIMap );
                if (BusinessConfig.sRecommendAPIMap != null) {
                    APIItem apiItem = BusinessConfig.sRecommendAPIMap.get("filter");
                    if (apiItem != null && TextUtils.equals(apiItem.name, "get_recommend_by_user")) {
                        Log.d(TAG, " name = " + apiItem.name + " ,params = " + apiItem.params);
                        return getUserRecommend(apiItem.params);
                    }
                }
                return getTopRecommend();
            }
            return resp.list;
        }

        // Loader pages are grouped: only loader pages that are multiples of multi send a request,
        // and each request covers multi rows. For example, with style 0 (multi 2), loader page 4
        // becomes server page 2 (pageidx 3, pagenum 10), while loader page 3 returns null.
        public List<Program> getProgramList(int page0) throws Exception {
            Log.d(TAG, "getProgramList page0 =  " + page0 + ", label = " + label);
            // A page that is not primary waits up to 500 ms, or until setPrimaryPage notifies the
            // loader, before requesting.
            if(!primaryPage) {
                synchronized (loader) {
                    loader.wait(500);
                }
            }
            int multi = listStyle == 2? 10 : 2;
            if(page0 % multi != 0)
                return null;
            int page = page0 / multi;
            // Stops once everything is loaded. For example, total 20, lineSize 5, multi 2 and page
            // 2 give 20 >= 20, so null is returned.
            if(page > 0 && total >= items.size() && (lineSize * page * multi) >= total)
                return null;

            if (isFilter()) {
               return getFilterList(page, multi);
            } else {
                RequestParams params = HomedDataManager.getRequestParams();
                sHelper.setRootUrl(HomedAPI.HOMED_PROGRAM_GET_LIST);
                sHelper.setSerializerType(ServiceHelper.SerializerType.JSON);
                if(BusinessConfig.sEnableAPICache) {
                    sHelper.setUseCache(true);
                }
                params.put("pageidx", String.valueOf(page + 1));
                params.put("pagenum", String.valueOf(lineSize * multi));
                params.put("isdesc", "0");
                params.put("postersize", PosterSizeConfig.map(BusinessConfig.sListPosterDefaultImg));
                params.put("label", String.valueOf(label.id));
                if (!TextUtils.isEmpty(label.original_id))
                    params.put("original_id", label.original_id);
                params.put("templatekey", listActivity.getTemplateKey());
                if(StbApp.isUserprofileOn()) {
                    params.put("additive_sort", "2");
                }
                if (cachePolicy != null) {
                    params.put("_cache_policy", cachePolicy);
                }
                RespProgramList resp;
                // An external data transformer replaces the service call, and the top recommend is
                // switched off for it.
                if (listActivity.dataTransformer != null) {
                    showTopRecommend = false;
                    resp = listActivity.dataTransformer.getExtDataSync(listActivity, "list", label, params.urlParams, RespProgramList.class);
                } else {
                    // When a fresher copy of page 0 arrives later, the loader starts over with
                    // cachePolicy "direct" and the empty flag cleared.
                    resp = sHelper.callServiceSync(listActivity, params, RespProgramList.class, new ServiceHelper.UpdateHandler<RespProgramList>() {
                        @Override
                        public void onUpdateResponse(RespProgramList result) {
                            if(page == 0 && result != null && result.isSuccess()) {
                                Log.d(TAG, "onUpdateResponse reload data label: " + label);
                                iseEmptyRecommend = false;
                                cachePolicy = "direct";
                                reset();
                                imgFetcher.clearTasks();
                                requestPage(0, 3);
                            }
                        }
                    });
                }
                // A copy is used so inserting the recommend at index 0 does not change the
                // response's own list; a missing response gives an empty list.
                List<Program> list = resp != null && resp.list != null? new ArrayList<>(resp.list) : new ArrayList<Program>();
                if(resp != null) {
                    resp.setRequestId(list);
                }
                if(page == 0 && resp != null) {
                    total = resp.total;
                }

                // On page 0 the recommend is placed first and total is raised by one, so page
                // counts include it. An empty answer switches the recommend off. showTopRecommend
                // is only true for labels with a parent, so label.parent is set in both branches.
                if(page == 0 && showTopRecommend) {
                    boolean usePathWall = false;
                    if(BusinessConfig.sPortalEnablePatchWall && label.parent != null
                            && !TextUtils.isEmpty(label.parent.layout_ids) && !BusinessConfig.sListForceUseRecommend) {
                        usePathWall = true;
                    }
                    // With the patch wall enabled, a programsource other than -1 decides: 0 picks
                    // the patch wall and any other value picks the recommend API.
                    if (label.parent != null) {
                        int programSource = label.parent.programsource;
                        if(BusinessConfig.sPortalEnablePatchWall && programSource != -1)
                            usePathWall = programSource == 0;
                        Log.d(TAG, "showTopRecommend isPatchWall = " + usePathWall + ", programsource=" + programSource);
                    }
                    if (usePathWall) {
                        sHelper.setRootUrl(HomedAPI.HOMED_PATCHWALL_GET_LIST);
                        if(BusinessConfig.sEnableAPICache) {
                            sHelper.setUseCache(true);
                        }
                        params = HomedDataManager.getRequestParams();
                        params.put("pageidx", "1");
                        params.put("pagenum", "1");
                        params.put("label", String.valueOf(label.parent.id));
                        if (label.parent.original_id != null) {
                            params.put("originalid", label.parent.original_id);
                        }
                        if(StbApp.isUserprofileOn()) {
                            params.put("additive_sort", "2");
                        }
                        params.put("templatekey", "list_1");
                        RespPatchwalList respPatchwal = sHelper.callServiceSync(listActivity, params, RespPatchwalList.class);
                        // Only the first program of the first block of the first type is used.
                        if(respPatchwal.type_list.size() > 0 && respPatchwal.type_list.get(0).block_list.size() > 0) {
                            List<Program> patchwalList = respPatchwal.type_list.get(0).block_list.get(0).list;
                            if (patchwalList.size() > 0) {
                                Program p = patchwalList.get(0);
                                total++;
                                list.add(0, p);
                            } else {
                                showTopRecommend = false;
                            }
                        } else {
                            showTopRecommend = false;
                        }     
                    } else {
                        params = HomedDataManager.getRequestParams();
                        sHelper.setRootUrl(HomedAPI.RECOOMEND_GET_TOP_RECOMMEND);
                        if(BusinessConfig.sEnableAPICache) {
                            sHelper.setUseCache(true);
                        }
                        params.put("label", String.valueOf(label.parent.id));
                        params.put("isdesc", "0");
                        params.put("postersize", PosterSizeConfig.map(BusinessConfig.sListPosterDefaultImg));
                        params.put("num", "1");
                        params.put("datatype", "2");
                        params.put("templatekey", "list_1");
                        RespRecommendList responseList = sHelper.callServiceSync(listActivity, params, RespRecommendList.class);
                        List<Program> recomments = responseList.getMergedList();
                        if (recomments.size() > 0) {
                            total += recomments.size();
                            list.addAll(0, recomments);
                        } else {
                            showTopRecommend = false;
                        }
                    }
                }

                // The check uses resp.list rather than list, so a page holding only the inserted
                // recommend still counts as empty. Config 0 returns an empty list with a "no data"
                // tip; otherwise the per-user recommendation fills the page.
                if(page == 0 && (resp == null || resp.list == null || resp.list.size() == 0)) {
                    iseEmptyRecommend = true;
                    showTopRecommend = false;
                    if(BusinessConfig.sListEmptyRecommend == 0) {
                        emptyRecommendMsg = "暂无数据";
                        return  new ArrayList<>();
                    } else {
                        emptyRecommendMsg = "无数据，你可能会喜欢：";
                    }
                    Log.d(TAG, "getUserRecommend for " + label);
                    return getUserRecommend(null);
                }

                return list;
            }
        }

        // Merges a loaded page into items on the UI side. Page 0 replaces the list and later pages
        // append. Under a filter, page 0 keeps the filter page's stored info and rebuilds only the
        // rows. Focus held by the pager before the update is requested again if the update lost
        // it.
        @Override
        public void onDataUpdate(int page, List<Program> newData) {
            Log.d(TAG, "onDataUpdate page="+ page+ ", list size=" + (newData != null ? newData.size():0) + ", total = " + total + ", label = " + label);
            if(newData != null) {
                VerticalViewPager2 contentPager = (VerticalViewPager2) getContainer();
                boolean focus = false;
                if(contentPager != null) {
                    focus = contentPager.hasFocus();
                    Log.d(TAG, "onDataUpdate current = " + contentPager.getCurrentView() + ", focus=" + contentPager.findFocus());
                }
                if(page == 0 && isFilter() && selectedItems != null) {
                    items.clear();
                    // Keeps the stored info of position 0, the filter page, so it is not rebuilt
                    // along with the rows.
                    ItemInfo firstItem = itemInfos.get(0);
                    itemInfos.clear();
                    itemInfos.put(0, firstItem);
                    // When the filter grid is collapsed or hidden, no page info is kept.
                    if(filterGridAdapter != null && filterGridAdapter.isEmpty()) {
                        itemInfos.clear();
                        // If the pager had focus, its descendants are blocked while rows are
                        // replaced so focus stays on the pager. After layout, the pager scrolls to
                        // the top and descendants can take focus again.
                        final boolean sf = contentPager != null && contentPager.hasFocus()
                                && contentPager.getAdapter() == LabelProgramAdapter.this;
                        if(sf) {
                            contentPager.setFocusable(true);
                            contentPager.setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);
                            contentPager.requestFocus();
                            contentPager.setCurrentItem(0, false);
                        }

                        addAll(newData);
                        if(sf) {
                            contentPager.post(new Runnable() {
                                @Override
                                public void run() {
                                    contentPager.scrollToItem(0, false);
                                    contentPager.setDescendantFocusability(ViewGroup.FOCUS_AFTER_DESCENDANTS);
                                    contentPager.requestFocus();
                                    contentPager.setFocusable(false);
                                }
                            });
                        }
                    } else {
                        addAll(newData);
                    }
                } else {
                    if(page == 0) {
                        setItems(newData);
                    } else {
                        addAll(newData);
                    }
                }
                // Only a fresh first page refreshes the hint and reports the shown programs.
                if(page == 0) {
                    updatePageInfo();
                    listActivity.trackLabelSelectedPagePrograms(page, true);
                }

                if(contentPager != null) {
                    Log.d(TAG, "onDataUpdate end current = " + contentPager.getCurrentView() + ", focus=" + contentPager.findFocus());
                    if (focus && !contentPager.hasFocus()) {
                        boolean f = contentPager.requestFocus();
                        Log.d(TAG, "focus lost on data update, try to requestFocus result = " + f);
                    }
                }
            }
        }

        // Asks for up to 20 top recommendations for the activity's current label rather than this
        // adapter's label, and optionally reports their display.
        protected List<Program> getTopRecommend() {
            RequestParams param = HomedDataManager.getRequestParams();
            String url = HomedAPI.RECOOMEND_GET_TOP_RECOMMEND;
            param.put("label", String.valueOf(listActivity.current.id));
            param.put("num", "20");
            param.put("isdesc", "0");
            param.put("postersize", PosterSizeConfig.map(BusinessConfig.sListPosterDefaultImg));

            sHelper.setSerializerType(ServiceHelper.SerializerType.JSON);
            sHelper.setRootUrl(url);
            RespRecommendList respPortal = sHelper.callServiceSync(listActivity, param, RespRecommendList.class);
            List<Program> topRecommendList = respPortal.getMergedList();
            Log.d(TAG, "getTopRecommend sEnableCollectRecommendDisplay = " + BusinessConfig.sEnableCollectRecommendDisplay);
            if(BusinessConfig.sEnableCollectRecommendDisplay) {
                trackRecommendDisplay(topRecommendList);
            }
            return topRecommendList;
        }

        // Per-user recommendations. Entries in params are resolved through extractDynamicParams
        // and may replace default keys such as num, since they are put after them.
        protected List<Program> getUserRecommend(Map<String,String>params) {
            RequestParams param = HomedDataManager.getRequestParams();
            String url = HomedAPI.RECOMMEND_GET_RECOMMEND_BY_USER;
            if(label != null && label.program_property != null){
                param.put("contenttype", ""+label.program_property.content_type);
            }
            param.put("num", "20");
            param.put("isdesc", "0");
            param.put("postersize", PosterSizeConfig.map(BusinessConfig.sListPosterDefaultImg));
            if(params != null && params.size() > 0) {
                for (Map.Entry<String, String> param2 : params.entrySet()) {
                    String key = param2.getKey();
                    String value = param2.getValue();
                    String finalStr = HomedDataManager.extractDynamicParams(listActivity, value);
                    Log.d(TAG, "getUserRecommend key = " + key + ", value = " + value + ", finalValue = " + finalStr);
                    param.put(key, finalStr);
                }
            }
            sHelper.setSerializerType(ServiceHelper.SerializerType.JSON);
            sHelper.setRootUrl(url);
            RespRecommendList2 respPortal = sHelper.callServiceSync(listActivity, param, RespRecommendList2.class);
            Log.d(TAG, "getUserRecommend sEnableCollectRecommendDisplay = " + BusinessConfig.sEnableCollectRecommendDisplay);
            if(BusinessConfig.sEnableCollectRecommendDisplay) {
                trackRecommendDisplay(respPortal.recommend_list);
            }
            return respPortal.recommend_list;
        }
    };

    /**
     * Shows one row: displaySize programs of the outer items list, starting at the offset, without
     * looping. The top-recommend flag is captured when the row adapter is created.
     */
    class LineAdapter extends ArrayLoopWeightGridAdapter<Program> {
        boolean hasTopRecommend = false;

        public LineAdapter(int offset) {
            super(LabelProgramAdapter.this.lineSize);
            setOrientation(ArrayLoopWeightGridAdapter.ORIENTATION_HORIZONTAL);
            setEnableLoop(false);
            items = LabelProgramAdapter.this.items;
            hasTopRecommend = showTopRecommend;
            setOffset(offset);
        }

        /**
         * When the whole list fits in one row and a recommend is on, item 0 is already on the
         * recommend page, so the row shows one fewer. For example, 4 items and displaySize 5 give
         * 3.
         */
        @Override
        public int getCount() {
            if(items.size() <= displaySize && hasTopRecommend)
                return items.size() - 1;

            return super.getCount();
        }

        /**
         * Style 2 defaults are applied first, and lineConfig values then override them. With a
         * focusKey the corner radius is set again, this time converted to pixels.
         */
        @Override
        public void bindData(View item, int position) {
            Program p = getItem(position);

            ItemHolder holder = (ItemHolder) item.getTag();
            if(listStyle == 2) {
                holder.homedProgramView.mode = 4;
                holder.homedProgramView.mNamePadding = SysUtils.dp2px(15);
            }
            if(lineConfig != null) {
                if(lineConfig.mode != null) {
                    holder.homedProgramView.mode = lineConfig.mode;
                }
                if(lineConfig.nameOnPoster != null) {
                    holder.homedProgramView.setNameOnPoster(lineConfig.nameOnPoster);
                }
                if(lineConfig.nameHeight != null) {
                    holder.homedProgramView.setNameHeight(lineConfig.nameHeight);
                }
                if(lineConfig.hideInfo != null) {
                    holder.homedProgramView.mHideInfo = lineConfig.hideInfo;
                }
                if(lineConfig.cornerRadius != null) {
                    holder.homedProgramView.mCornerRadius = lineConfig.cornerRadius;
                }
                if(lineConfig.nameOutsideFocusRect != null) {
                    holder.homedProgramView.mNameOutsideFocusRect = lineConfig.nameOutsideFocusRect;
                }
                if(lineConfig.focusKey != null) {
                    FocusConfig config = new FocusConfig(lineConfig.focusKey).zoom(listActivity.theme.posterFocusZoom);
                    holder.rootView.setTag(R.id.tag_focus_type, config);
                    if(lineConfig.cornerRadius != null) {
                        holder.homedProgramView.mCornerRadius = SysUtils.dp2px(lineConfig.cornerRadius);
                    }
                }
            }
            holder.bindData(p, position);
            // Each holder gets the whole list and, outside filter mode, the label id and name;
            // under a filter both are null.
            holder.dataList = items;
            holder.label = isFilter()? null : String.valueOf(label.id);
            holder.labelName = !isFilter()? label.name : null;
        }

        @Override
        public void onChildViewDetached(View childView) {
            ItemHolder holder = (ItemHolder) childView.getTag();
            holder.releaseBitmap();
        }

        /**
         * Each item carries its focus config and ItemHolder as tags, and the holder links it to
         * adapterHost. Style 2 items do not zoom on focus.
         */
        @Override
        public View createView(ViewGroup parent, int position) {
            View view = LayoutInflater.from(parent.getContext()).inflate(adapterHost.getItemLayoutId(), parent, false);
            FocusConfig config = new FocusConfig(R.drawable.portal_focus_rect)
                    .zoom(adapterHost.getTheme().posterFocusZoom);
            if(listStyle == 2)
                config.zoom(0);
            view.setTag(R.id.tag_focus_type, config);
            view.setTag(new ItemHolder(imgFetcher, adapterHost, view));
            return view;
        }

        /**
         * Returning false leaves edge key presses unhandled by this row.
         */
        @Override
        public boolean onUnhandledDirection(int direction) {
            return false;
        }

        /**
         * A configured xSpace wins; otherwise the shared dp20 spacing is used.
         */
        @Override
        public int getXSpace() {
            if(lineConfig != null && lineConfig.xSpace != null) {
                return SysUtils.dp2px(lineConfig.xSpace);
            }
            return dp20;
        }

        /**
         * Copies exactly the programs this row shows, through getItem and getCount, for exposure
         * reporting.
         */
        public List<Program> getItems() {
              List<Program> programs = new ArrayList<>();
            for (int i=0; i<getCount(); ++i) {
                programs.add(getItem(i));
            }
            return programs;
        }
    }

    /**
     * Space between row items: 20 dp in layout 0, 30 dp otherwise.
     */
    final int dp20 = StbApp.dp2px(BusinessConfig.sListLayout == 0 ? 20 : 30);

    /**
     * Shows one filter row as a single line of option TextViews that scrolls one option at a time
     * with left and right. The angle marker shows while options remain past the visible ones.
     */
    class FilterLineAdapter extends FlowAdapterLayout.FlowAdapter
            implements View.OnClickListener, WeightGridLayout.OnUnhandledFocusDirectionListener, View.OnFocusChangeListener {
        FilterInfo filterInfo;
        FilterGridAdapter outerGrid;
        TextView rightAngle;
        /**
         * Number of options scrolled off the left.
         */
        int offset = 0;

        public FilterLineAdapter(FilterGridAdapter gridAdapter, FilterInfo filterInfo, TextView angle) {
            super();
            this.filterInfo = filterInfo;
            this.outerGrid = gridAdapter;
            this.rightAngle = angle;
            rightAngle.setVisibility(View.INVISIBLE);
        }

        /**
         * A new row starts unscrolled.
         */
        public void setFilterInfo(FilterInfo filterInfo) {
            this.filterInfo = filterInfo;
            this.offset = 0;
            notifyDataSetChanged();
        }

        /**
         * getCount and getItem both skip the scrolled-off options, so view position i shows option
         * offset+i.
         */
        @Override
        public int getCount() {
            return filterInfo.items.size() - offset;
        }

        /**
         * Total options in the row, ignoring the scroll.
         */
        int getRealCount() {
            return filterInfo.items.size();
        }

        @Override
        public ItemType getItem(int i) {
            return filterInfo.items.get(offset + i);
        }

        @Override
        public long getItemId(int i) {
            return 0;
        }

        /**
         * In layout 1 or mode 1, only the selected option is highlighted. Otherwise the highlight
         * colour marks every "all" entry (negative id) and, in the sort row, the current sort; all
         * other options get the normal colour.
         */
        @Override
        public View getView(int i, View view, ViewGroup viewGroup) {
            if(view == null) {
                view = create(viewGroup, i);
            }
            TextView tv = (TextView) view;
            if (BusinessConfig.sListFilterOrderSwitch) {
                tv.setHeight(SysUtils.dp2px(BusinessConfig.getExtNumOption("list.filter.option.height", 20).intValue()));
                Log.d(TAG, "convertView getView: height:" + tv.getHeight());
            }

            ItemType type = getItem(i);
            tv.setText(type.name);
            tv.setTag(type);
            if(BusinessConfig.sListLayout == 1 || BusinessConfig.sListFilterMode == 1) {
                boolean selected = isSelected(type);
                tv.setTextColor(ResUtils.getColorList(listActivity.theme.primaryTextFocusColor,
                        selected? listActivity.theme.primaryTextHighlightColor : ResUtils.tintAlpha(0.6f, listActivity.theme.primaryTextColor)));
            } else {
                if(type.id >= 0 && (filterInfo.type.id >= 0 || type.id != filterParams.sortby)) {
                    tv.setTextColor(ResUtils.getColorList(listActivity.theme.primaryTextFocusColor, listActivity.theme.primaryTextColor));
                } else {
                    tv.setTextColor(ResUtils.getColorList(listActivity.theme.primaryTextFocusColor, Color.parseColor("#ffb400")));
                }
            }
            return view;
        }

        /**
         * The sort row compares with filterParams.sortby. Other rows select the "all" entry when
         * nothing is chosen, and otherwise the option whose id equals the stored one.
         */
        public boolean isSelected(ItemType type){
            if(filterInfo.type.id < 0) {
                return type.id == filterParams.sortby;
            }
            ItemType selectedItem = selectedItems.get(filterInfo.type.getId());
            boolean selected = type.id >= 0 ? (selectedItem != null && TextUtils.equals(type.getId(), selectedItem.getId()))
                    : selectedItem == null;
            return selected;
        }

        /**
         * Builds a focusable option whose clicks and focus changes come back to this adapter.
         * Layout 1 uses the themed "list_filter" button and falls back to a rounded focus drawable
         * when that button is missing.
         */
        private View create(ViewGroup viewGroup, int i) {
            TextView tv = new TextView(viewGroup.getContext());
            tv.setFocusable(true);
            if (BusinessConfig.sListFilterOrderSwitch) {
                tv.setTextSize(TypedValue.COMPLEX_UNIT_DIP, listActivity.theme.textDp20);
            } else {
                tv.setTextSize(TypedValue.COMPLEX_UNIT_DIP, listActivity.theme.textDp24);
            }
            tv.setGravity(Gravity.CENTER);
            tv.setPadding(SysUtils.dp2px(BusinessConfig.getExtNumOption("list.filter.option.left", 20).intValue()), 0, SysUtils.dp2px(BusinessConfig.getExtNumOption("list.filter.option.right", 20).intValue()), 0);
            tv.setBackgroundDrawable(ResUtils.getDrawableList(listActivity.theme.primaryFocusColor, 0));
            tv.setTypeface(listActivity.theme.primaryTypeface);
            tv.setOnClickListener(this);
            tv.setOnFocusChangeListener(this);
            if (listActivity.theme.isImageFocus()) {
                FocusConfig fConfig = new FocusConfig(R.drawable.portal_focus_rect)
                        .noFocusFrame(listActivity.theme.noFocusFrameForText);
                tv.setTag(R.id.tag_focus_type, fConfig);
            }
            if(BusinessConfig.sListLayout == 1) {
                ThemeManager.ButtonItem bin = ThemeManager.getButton("list_filter");
                ThemeWidgetBuilder.setBgStyle(tv, listActivity.theme, bin, SysUtils.dp2px(20));
                ThemeWidgetBuilder.setTextStyle(listActivity.theme, bin, tv);
                if(bin == null) {
                    tv.setTextSize(TypedValue.COMPLEX_UNIT_DIP, listActivity.theme.textDp20);
                    tv.setBackgroundDrawable(ResUtils.getDrawableList(
                            listActivity.theme.getPrimaryFocusDrawable(SysUtils.dp2px(20)), new ColorDrawable(0)
                    ));
                    FocusConfig fConfig = new FocusConfig(R.drawable.portal_focus_rect)
                            .noFocusFrame(true);
                    tv.setTag(R.id.tag_focus_type, fConfig);
                }
            }
            return tv;
        }

        @Override
        public int getMaxLines() {
            return 1;
        }

        /**
         * The angle is visible when options remain past the shown ones. For example, 8 options
         * with offset 2 and 4 shown give 6 < 8, so it is visible.
         */
        @Override
        protected void setDisplayItemNum(int displayedItemNum) {
            super.setDisplayItemNum(displayedItemNum);
            rightAngle.setVisibility(offset + displayedItemNum < filterInfo.items.size() ? View.VISIBLE : View.INVISIBLE);
        }

        @Override
        public int getLineHeight() {
            return SysUtils.dp2px(BusinessConfig.getExtNumOption("list.filter.option.height", 40).intValue());
        }

        final int dp14 = StbApp.dp2px(14);

        @Override
        public int getYSpace() {
            return dp14;
        }

        @Override
        public int getXSpace() {
            return BusinessConfig.sListLayout == 1 ? 0 : dp14;
        }

        @Override
        public void onClick(View view) {
            ItemType type = (ItemType) view.getTag();
            select(type);
        }

        /**
         * Records or clears one row's choice and restarts loading. In layout 1 or mode 1, choosing
         * the already selected option does nothing. A positive id or a string id becomes the
         * choice; anything else, such as the "all" entry with id -2, clears the row.
         */
        public void select(ItemType type) {
            if ((BusinessConfig.sListLayout == 1 || BusinessConfig.sListFilterMode != 0) && isSelected(type)) {
                return;
            }
            boolean reload = false;
            if (type != null && (type.id > 0 || !TextUtils.isEmpty(type.strid))) {
                reload = true;
                selectedItems.put(filterInfo.type.getId(), type);
                // The sort row changes only sortby; other rows go to filterparam on the newer API,
                // or to a fixed field per type id on the older one.
                if (filterInfo.type.id == -1) {
                    filterParams.sortby = (int) type.id;
                } else {
                    if (BusinessConfig.sListFilterApiVersion == 2 || HomedAPI.sVersion >= 132608) {
                        filterParams.version = 2;
                        filterParams.set(filterInfo.type.getId(), type.getId());
                        Log.d(TAG, "select: type id = " + filterInfo.type.getId());
                        // For the content-type row, the chosen id also becomes the request's
                        // contenttype.
                        if(BusinessConfig.sSearchContentTypeList!= null && "0".equals(filterInfo.type.getId())){
                            filterParams.contenttype = type.getId();
                        }
                    } else {
                        if (filterInfo.type.id == 1)
                            filterParams.subtype = String.valueOf(type.id);
                        if (filterInfo.type.id == 2)
                            filterParams.country = String.valueOf(type.id);
                        if (filterInfo.type.id == 3)
                            filterParams.years = String.valueOf(type.id);
                        if (filterInfo.type.id == 4)
                            filterParams.age = String.valueOf(type.id);
                        if (filterInfo.type.id == 5)
                            filterParams.actor = String.valueOf(type.id);
                        if (filterInfo.type.id == 6)
                            filterParams.director = String.valueOf(type.id);
                        if (filterInfo.type.id == 7)
                            filterParams.providerid = String.valueOf(type.id);
                    }
                }
            } else {
                selectedItems.remove(filterInfo.type.getId());
                filterParams.remove(filterInfo.type.getId());
                if (filterInfo.type.id == 1)
                    filterParams.subtype = null;
                if (filterInfo.type.id == 2)
                    filterParams.country = null;
                if (filterInfo.type.id == 3)
                    filterParams.years = null;
                if (filterInfo.type.id == 4)
                    filterParams.age = null;
                if (filterInfo.type.id == 5)
                    filterParams.actor = null;
                if (filterInfo.type.id == 6)
                    filterParams.director = null;
                if (filterInfo.type.id == 7)
                    filterParams.providerid = null;
                reload = true;
            }

            // The option colours depend on the selection only in these modes, so only then are the
            // views rebound.
            if(BusinessConfig.sListLayout == 1 || BusinessConfig.sListFilterMode == 1) {
                notifyDataSetChanged();
            }
            // In layout 0 mode 0 this collapses one more row from the top; in other modes it does
            // nothing.
            outerGrid.reduceSize();
            bindSelectedLabels();
            if (BusinessConfig.sEnableCollectV2) {
                // Selected ids are joined with "|" in selection order for the filter report.
                String filterids = "";
                if (selectedItems.size() > 0) {
                    StringBuilder sb = new StringBuilder();
                    for(ItemType itemType : selectedItems.values()) {
                        if (sb.length() > 0) {
                            sb.append("|");
                        }
                        sb.append(itemType.getId());
                    }
                    filterids = sb.toString();
                }
                AppICHelper.Action action = AppICHelper.me.setFilterAction(filterids, (int)label.id, "", "", null, false);
                AppICHelper.me.trackFilterAction(action);
            }
            LabelProgramAdapter.this.notifyDataSetChanged();
            // Both branches set reload, so every accepted choice empties the tip and fetches page
            // 0 again.
            if (reload) {
                iseEmptyRecommend = false;
                loader.reset();
                loader.requestPage(0, 3);
            }
        }

        /**
         * Left and right are always consumed. Left scrolls back, and at the first option moves
         * focus out to the filter button (layout 0, position 0) or to the label list. Right
         * scrolls forward only while options remain.
         */
        @Override
        public boolean onUnhandledDirection(int direction) {
            if(direction == View.FOCUS_LEFT) {
                if(offset > 0) {
                    offset--;
                    notifyDataSetChanged();
                } else {
                    if(BusinessConfig.sListLayout == 0 && listActivity.filterPosition == 0) {
                        listActivity.filter.requestFocus();
                    } else {
                        listActivity.labelList.requestFocus();
                    }
                }
                return true;
            } else if (direction == View.FOCUS_RIGHT) {
                if(offset + displayedItemNum < getRealCount()) {
                    offset++;
                    notifyDataSetChanged();
                }
                return true;
            }
            return false;
        }

        /**
         * Focus inside a collapsed or hidden grid brings rows back. Losing focus in mode 1 checks
         * after layout whether focus moved into the content with rows present, and then hides the
         * grid.
         */
        @Override
        public void onFocusChange(View view, boolean focus) {
            if(focus) {
                if(outerGrid.isEmpty()) {
                    if(outerGrid.vhide) {
                        outerGrid.resetSize(0);
                    } else {
                        outerGrid.increaseSize();
                    }
                }
            } else if (BusinessConfig.sListFilterMode == 1) {
                filterGridLayout.post(new Runnable() {
                    @Override
                    public void run() {
                        if(!filterGridLayout.hasFocus() && listActivity.contentWrap.hasFocus() && LabelProgramAdapter.this.getCount() > 1) {
                            outerGrid.vhide();
                        }
                    }
                });
            }
        }
    }

    /**
     * Stacks the filter rows vertically. The inherited offset counts rows collapsed from the top
     * and is copied to filterOffset; vhide hides the whole grid in mode 1.
     */
    class FilterGridAdapter extends ArrayLoopWeightGridAdapter<FilterInfo> {
        /**
         * True while the grid is hidden in mode 1; bindSelectedLabels then shows the fixed label.
         */
        protected boolean vhide;

        /**
         * All rows are shown at first.
         */
        public FilterGridAdapter(List<FilterInfo> filters) {
            super(filters.size());
            setOrientation(ArrayLoopWeightGridAdapter.ORIENTATION_VERTICAL);
            setEnableLoop(false);
            setItems(filters);
        }

        @Override
        public void bindData(View item, int position) {
            FlowAdapterLayout flow = (FlowAdapterLayout) item.findViewById(R.id.hlist);
            TextView label = (TextView) item.findViewById(R.id.label);
            TextView angle = (TextView) item.findViewById(R.id.right_angle);
            FontIcon.applyTypeface(angle);
            label.setTypeface(listActivity.theme.primaryTypeface);
            label.setTextSize(TypedValue.COMPLEX_UNIT_DIP, listActivity.theme.textDp24);
            angle.setTextSize(TypedValue.COMPLEX_UNIT_DIP, listActivity.theme.textDp20);
            FilterLineAdapter adapter = (FilterLineAdapter) flow.getAdapter();
            FilterInfo info = getItem(position);
            label.setText(info.type.name);
            // Row captions and dividers are hidden in layout 1 or when the filter sits at position
            // 1.
            if(BusinessConfig.sListLayout == 1 || listActivity.filterPosition == 1) {
                label.setVisibility(View.GONE);
                item.findViewById(R.id.divider).setVisibility(View.GONE);
            }
            if (adapter == null) {
                adapter = new FilterLineAdapter(this, info, angle);
                flow.setAdapter(adapter);
            } else {
                adapter.setFilterInfo(info);
            }
        }

        @Override
        public View createView(ViewGroup viewGroup, int i) {
            View v = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.portal_list_item_filter_line, viewGroup, false);
            // Layout 1 rows share a themed selector and turn off clipping so the focus frame can
            // draw past them, clipped at a 10 dp margin.
            if(BusinessConfig.sListLayout == 1) {
                FlowAdapterLayout flow = (FlowAdapterLayout) v.findViewById(R.id.hlist);
                ThemeSelectorHelper.setupSelector(flow.getViewGroupSelector(), listActivity.theme);
                noClip(v);
                noClip(flow);
                noClip(viewGroup);
                flow.getViewGroupSelector().setClipHostChildren(true);
                int dp10 = SysUtils.dp2px(-10);
                flow.getViewGroupSelector().setClipHostChildrenOffset(new Rect(dp10, dp10, dp10, dp10));
            }
            return v;
        }

        /**
         * Layout 0, mode 0 only: down collapses the top row while rows remain, and up restores one
         * while any are collapsed. Other keys go to the superclass.
         */
        @Override
        public boolean onDispatchKey(KeyEvent keyEvent) {
            if(keyEvent.getAction() == KeyEvent.ACTION_DOWN && BusinessConfig.sListLayout == 0) {
                if(keyEvent.getKeyCode() == KeyEvent.KEYCODE_DPAD_DOWN) {
                    if(BusinessConfig.sListFilterMode == 0 && offset < items.size()) {
                        if(offset == 0) {  // 初始选项
                            // The "-1" key is the same one vhide fills, so the result text shows a
                            // sort entry once the rows start collapsing.
                            selectedItems.put("-1", new ItemType(5, StringConfig.sPortalSearchDefaultShow));
                        }
                        return reduceSize();
                    }
                } else if(keyEvent.getKeyCode() == KeyEvent.KEYCODE_DPAD_UP) {
                    if(BusinessConfig.sListFilterMode == 0 && offset > 0) {
                        return increaseSize();
                    }
                }
            }
            return super.onDispatchKey(keyEvent);
        }

        /**
         * Restores the most recently collapsed row. If that row had a choice, it is cleared and
         * loading restarts; restoring the sort row resets sortby to the configured default with
         * the order switch on, or to 5 otherwise.
         */
        public boolean increaseSize() {
            if(BusinessConfig.sListLayout != 0 || BusinessConfig.sListFilterMode != 0)
                return false;

            if(offset > 0) {
                filterGridLayout.setVisibility(View.VISIBLE);
                offset--;
                setDisplaySize(items.size() - offset);
                filterOffset = offset;
                FilterInfo info = getItem(0);
                ItemType type = info.type;
                boolean reload = false;
                if(selectedItems.containsKey(type.getId())) {
                    reload = true;
                    selectedItems.remove(type.getId());
                    filterParams.remove(type.getId());
                    Log.d(TAG, "increaseSize:id = " + type.id);
                    Log.d(TAG, "increaseSize:sortby = " + lineSize);
                    if (type.id == -1) {
                        if (BusinessConfig.sListFilterOrderSwitch) {
                            filterParams.sortby = BusinessConfig.sListFilterDefaultOrder;
                        } else {
                            filterParams.sortby = 5;
                        }
                    }
                    if (type.id == 1)
                        filterParams.subtype = null;
                    if (type.id == 2)
                        filterParams.country = null;
                    if (type.id == 3)
                        filterParams.years = null;
                    if (type.id == 5)
                        filterParams.actor = null;
                }
                bindSelectedLabels();
                LabelProgramAdapter.this.notifyDataSetChanged();
                if(reload) {
                    iseEmptyRecommend = false;
                    loader.reset();
                    loader.requestPage(0, 3);
                }
                return true;
            }
            return false;
        }

        /**
         * Mode 1 only, and only once until resetContentPage clears the flag. It adds a default
         * sort entry if none exists, moves the pager to the first content page and rebinds.
         */
        public boolean vhide() {
            if(BusinessConfig.sListLayout != 0 || BusinessConfig.sListFilterMode != 1)
                return false;
            Log.d(TAG, "vhide vhide="+vhide + ", items.size=" + items.size());
            if(!vhide) {
                vhide = true;
                // Sort choices are keyed "-1" in selectedItems, the same key the sort row's type
                // id gives.
                if(selectedItems.get("-1") == null) {
                    selectedItems.put("-1", new ItemType(5, StringConfig.sPortalSearchNewest));
                }

                listActivity.getCurrentContentPager().setCurrentItem(1, false);
                LabelProgramAdapter.this.notifyDataSetChanged();
                bindSelectedLabels();
                return true;
            }

            return false;
        }

        /**
         * Collapses one more row. When none are left, the pager moves to position 1 and the grid
         * is hidden. offset can be at most items.size() after the increment, so the method returns
         * true whenever it collapsed a row.
         */
        public boolean reduceSize() {
            if(BusinessConfig.sListLayout != 0 || BusinessConfig.sListFilterMode != 0)
                return false;

            if(offset < items.size()) {
                offset++;
                if(getCount() > 0)
                    setDisplaySize(getCount());
                else {
                    listActivity.getCurrentContentPager().setCurrentItem(1, false);
                    filterGridLayout.setVisibility(View.GONE);
                }
                filterOffset = offset;
                bindSelectedLabels();
                LabelProgramAdapter.this.notifyDataSetChanged();

                return offset <= items.size();
            }
            return false;
        }

        /**
         * Brings back every row, drops all choices and starts over with default FilterParams, then
         * fetches page 0 again.
         */
        private void resetfilterParams(){
            offset = 0;
            filterGridLayout.setVisibility(View.VISIBLE);
            setDisplaySize(items.size());
            filterOffset = offset;
            selectedItems.clear();
            // The new parameters come from the field defaults, so the label comes from the
            // activity's current label and the sort from the configured default.
            filterParams = new FilterParams();
            bindSelectedLabels();
            LabelProgramAdapter.this.notifyDataSetChanged();
            iseEmptyRecommend = false;
            loader.reset();
            loader.requestPage(0, 3);
        }

        /**
         * Unhides the grid. With the filter at position 1 and type 1, it also clears the choices,
         * reloads, returns focus to the label list and shows the top. Otherwise focus moves to the
         * last filter row and the pager scrolls to the top after layout.
         */
        private void resetContentPage(int type){
            Log.d(TAG, "resetSize vhide = " + vhide);
            vhide = false;
            filterGridLayout.setVisibility(View.VISIBLE);
            if(listActivity.filterPosition == 1 && type == 1) {
                selectedItems.clear();
                filterParams = new FilterParams();
            }
            bindSelectedLabels();
            LabelProgramAdapter.this.notifyDataSetChanged();
            if(listActivity.filterPosition == 1 && type == 1) {
                notifyDataSetChanged();
                loader.reset();
                loader.requestPage(0, 3);
                listActivity.labelList.requestFocus();
                listActivity.getCurrentContentPager().setCurrentItem(0, false);
            } else {
                if(filterGridLayout.getChildCount() > 0)
                    filterGridLayout.getChildByOriginPosition(filterGridLayout.getChildCount() - 1).requestFocus();
                filterGridLayout.post(new Runnable() {
                    @Override
                    public void run() {
                        listActivity.getCurrentContentPager().setCurrentItem(0, false);
                    }
                });
            }
        }

        /**
         * With the order switch on, both resets always run. Otherwise collapsed rows get a full
         * reset, a visible grid is left alone unless type 1 asks for a reset with the filter at
         * position 1, and a hidden grid is shown again.
         */
        public boolean resetSize(int type) {
            if(BusinessConfig.sListFilterOrderSwitch){
                resetfilterParams();
                resetContentPage(type);
                return true;
            }else {
                if (offset != 0){
                    resetfilterParams();
                    return true;
                }else if (!vhide) {
                    if (listActivity.filterPosition != 1 || type != 1) {
                        return false;
                    }
                }
                resetContentPage(type);
                return true;
            }
        }

        /**
         * Empty when every row is collapsed or the grid is hidden.
         */
        @Override
        public boolean isEmpty() {
            return offset == items.size() || vhide;
        }
    }

    /**
     * With collection enabled, reports a recommend display built from the first program and all
     * program ids. With null or empty data, the action is sent with its fields left at their
     * defaults.
     */
    private void trackRecommendDisplay(List<Program> data) {
        if (BusinessConfig.sEnableCollectV2) {
            AppICHelper.RecommendAction action = new AppICHelper.RecommendAction();
            if(data != null && data.size() > 0) {
                Program p = data.get(0);
                action.method = "3";
                action.sceneId = "1";
                action.startIdx = "0";
                action.resultType =  p.type + "";
                action.result = p.id + "";
                action.prgidx = "0";
                action.series_id = p.series_id + "";
                action.series_name = p.name;
                action.scene = "S2";
                action.resultScene = AppICHelper.me.getSceneByProgramType(p.type);
                action.programids = AppICHelper.me.getProgramids(data);
            }
            AppICHelper.me.currentAction.recommend = action.method;
            AppICHelper.me.trackRecommendAction(action);
        }
    }

    /**
     * Sent whole as the request object of the filter API. Older API versions use the named type
     * fields; version 2 uses filterparam.
     */
    class FilterParams {
        public String accesstoken = HomedDataManager.getToken();
        /**
         * Without a configured default, the sort starts at the first option getValidFilters puts
         * in the sort row when no sort orders are configured: 3 in layout 1 and 5 otherwise.
         */
        public int sortby = BusinessConfig.sListFilterDefaultOrder != -1? BusinessConfig.sListFilterDefaultOrder : (BusinessConfig.sListLayout == 1 ? 3 : 5);
        public int asc = 0;
        /**
         * Label and original id come from the activity's current label when the object is created.
         */
        public String label = String.valueOf(listActivity.current.id);
        public String original_id = listActivity.current.original_id;
        public String subtype;
        public String country;
        public String years;
        public String age;
        public String actor;
        public String director;
        public String providerid;
        public String contenttype;
        public String templatekey = listActivity.getTemplateKey();
        public int isdesc = 0;
        public String postersize = PosterSizeConfig.map(BusinessConfig.sListPosterDefaultImg);
        public int pageidx = 1;
        public int pagenum = 10;
        /**
         * getActivityPendingFilterType and select set this to 2 when they write filterparam.
         */
        public int version;
        public List<FilterTypeParam> filterparam;

        /**
         * Upsert: creates the list on first use and keeps at most one entry per type id, replacing
         * its ids.
         */
        public void set(String typeid, String ids) {
            if (filterparam == null) {
                filterparam = new ArrayList<>();
            }
            FilterTypeParam typeParam = getFilterTypeParam(typeid);
            if (typeParam == null) {
                typeParam = new FilterTypeParam();
                typeParam.setTypeid(typeid);
                filterparam.add(typeParam);
            }
            typeParam.filterids = ids;
        }

        public FilterTypeParam getFilterTypeParam(String typeid){
            if (filterparam == null) {
                return null;
            }
            for (FilterTypeParam typeParam : filterparam) {
                if (TextUtils.equals(typeParam.getTypeid(), typeid)) {
                    return typeParam;
                }
            }
            return null;
        }

        /**
         * Removes every entry with this type id; does nothing when the list was never created.
         */
        public void remove(String typeid) {
            if (filterparam == null) {
                return;
            }
            Iterator<FilterTypeParam> iterator = filterparam.iterator();
            while (iterator.hasNext()) {
                FilterTypeParam typeParam = iterator.next();
                if (TextUtils.equals(typeParam.getTypeid(), typeid)) {
                    iterator.remove();
                }
            }
        }

        /**
         * A positive id is selected when it equals the stored ids; a zero or negative id, like the
         * "all" entry, counts as selected when the type has no entry.
         */
        public boolean isSelected(String typeId, long id){
            FilterTypeParam typeParam = getFilterTypeParam(typeId);
            boolean isSelected = id>0? (typeParam != null && String.valueOf(id).equals(typeParam.filterids)) : (typeParam == null);
            return isSelected;
        }
    }

    /**
     * One type's selection inside FilterParams.filterparam.
     */
    static class FilterTypeParam {
        public String filterids;

        private Object typeid;

        public FilterTypeParam() {
        }

        /**
         * A type id made only of digits is stored as a Long, so it keeps a numeric type, while
         * others stay strings. For example, "3" becomes 3L and getTypeid returns "3".
         */
        public void setTypeid(Object typeid){
            if(typeid instanceof String) { //   a string param for some keyname
                String string = (String) typeid;
                if(TextUtils.isDigitsOnly(string))
                    typeid = Long.parseLong(string);
            }
            this.typeid = typeid;
        }

        public String getTypeid() {
            return typeid == null ? null : String.valueOf(typeid);
        }
    }

    /**
     * Request object for the filter-options API, holding the label's content type and original id.
     */
    static class FilterOptionsParams {
        public String accesstoken = HomedDataManager.getToken();
        public String contenttype;
        public String original_id;
    }
}
