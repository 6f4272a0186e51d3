/*
 * Builds a television-style navigation overlay for the video portal: a column header with the
 * previous and next sibling titles, a main grid of media items and, for series columns, a bottom
 * list of subjects with an episode counter. onResume calls updateDisplay, which reads the holder
 * activity's DataProviderFragment state (activeTreeItem, currentTreeItemList, currentCombinedList
 * and the selected items). It lays out the header through updateMenuDisplay and
 * updateContentDisplayLayout, then fills grid with ItemAdapter and bottom_grid with
 * BottomTreeAdapter. Left and right keys switch columns through the data provider and rebuild only
 * the header. Focus and clicks in the grid change the active media and post delayed
 * MSG_SAVE_OFFTIME messages that store the playback offset. The layout code changes the global
 * BusinessConfig.sListSelectModeInAppUINewPerform, and onPause writes back the value captured in
 * switchMediaMode.
 */
package com.melsadex.join.homed.stb.videoportal;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.melsadex.android.LogHelper;
import cn.melsadex.android.fragment.BaseFragment;
import cn.melsadex.android.net.http.RequestParams;
import cn.melsadex.android.reflect.SysUtils;
import cn.melsadex.android.res.ResUtils;
import cn.melsadex.android.util.PageLoadingHelper;
import cn.melsadex.android.util.WeakRefHandler;
import cn.melsadex.android.widget.ArrayLoopWeightGridAdapter;
import cn.melsadex.android.widget.FlowAdapterLayout;
import cn.melsadex.android.widget.WeightGridLayout;

import com.melsadex.join.homed.lib.data.HomedAPI;
import com.melsadex.join.homed.lib.data.homed.Program;
import com.melsadex.join.homed.lib.data.patchwall.RespPatchwalList;
import com.melsadex.join.homed.stb.BusinessConfig;
import com.melsadex.join.homed.stb.HomedDataManager;
import com.melsadex.join.homed.stb.StaticResources;
import com.melsadex.join.homed.stb.StbApp;
import com.melsadex.join.homed.stb.StringConfig;
import com.melsadex.join.homed.stb.domain.BaseItem;
import com.melsadex.join.homed.stb.domain.BaseMediaItem;
import com.melsadex.join.homed.stb.domain.BaseTreeItem;
import com.melsadex.join.homed.stb.util.TimeHelper;
import com.melsadex.join.homed.stb.view.CustomTextView;
import com.melsadex.join.homed.stbportal.PortalConfig;
import com.melsadex.join.homed.stbportal.ThemeManager;
import com.melsadex.join.homed.stbportal.ThemeManager.Theme;
import com.melsadex.join.protocol.a7.ServiceHelper;
import com.melsadex.join.ui.ext.R;

import java.util.ArrayList;
import java.util.List;

public class NewNaviFragment extends BaseFragment<VideoPortalActivity> {
    public String TAG = getClass().getSimpleName();
    /**
     * grid is the main media list. bottom_grid is shown only in the series layout, which needs an
     * active tree item of type 1 and no more than one sibling column.
     */
    private WeightGridLayout grid,bottom_grid;
    private TextView columnTitle,select_name;
    private TextView prevColumnTitle;
    private TextView nextColumnTitle;
    FlowAdapterLayout top_grid;
    TopTreeAdapter mTopTreeAdapter;
    LinearLayout top_content,series_content, top_l2_content;
    View top_bg_shadow,divider,divider_2,divider_3;
    /**
     * Set to true after a successful left or right column switch. While it is true,
     * isNeedInsertList never prepends the active media item. It is cleared by a failed switch and
     * by onPause.
     */
    boolean isTreeItemChange = false;
    /**
     * True only when getData() is the string "type_news". In that mode the header shows the
     * focused program's name, the sibling titles are dropped and ItemAdapter is built with a
     * display size of 10 instead of 9.
     */
    boolean isNewslist;
    /**
     * Value of BusinessConfig.sListSelectModeInAppUINewPerform captured in initViews. The layout
     * code may overwrite that global, and onPause and the non-series layouts write this value
     * back.
     */
    int switchMediaMode;
    /**
     * Screen density, used in ItemAdapter.bindData to turn the title's current pixel size back
     * into dp.
     */
    float density;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.videoportal_frag_new_navi, container, false);
        initViews(view);
        return  view;
    }

    /**
     * Looks up every view once and configures both weight grids the same way, so focus returns to
     * the selected child first. Every later method relies on these fields being non-null, so this
     * must run from onCreateView before any display update.
     */
    private void initViews(View view) {
        grid = (WeightGridLayout)view.findViewById(R.id.grid);
        grid.setPopulateOptimization(true);
        grid.setFocusOnSelectedChildFirst(true);
        grid.setDescendantFocusability(ViewGroup.FOCUS_AFTER_DESCENDANTS);

        bottom_grid = (WeightGridLayout)view.findViewById(R.id.bottom_grid);
        bottom_grid.setPopulateOptimization(true);
        bottom_grid.setFocusOnSelectedChildFirst(true);
        bottom_grid.setDescendantFocusability(ViewGroup.FOCUS_AFTER_DESCENDANTS);

        top_grid = (FlowAdapterLayout) view.findViewById(R.id.top_grid);
        top_content = (LinearLayout)view.findViewById(R.id.top_content);
        series_content = (LinearLayout)view.findViewById(R.id.series_content);

        top_l2_content = (LinearLayout)view.findViewById(R.id.top_l2_content);
        select_name = (TextView)view.findViewById(R.id.select_name);

        columnTitle = (TextView)view.findViewById(R.id.column_title);
        prevColumnTitle = (TextView)view.findViewById(R.id.prev_column_title);
        nextColumnTitle = (TextView)view.findViewById(R.id.next_column_title);

        View bgShadow = view.findViewById(R.id.bg_shadow);
        top_bg_shadow =view.findViewById(R.id.top_bg_shadow);
        // A left-to-right GradientDrawable behind the content. It is set as a background only, so
        // it does not change the layout.
        GradientDrawable shadow = new GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT, new int[] { 0x00000000,
                0x99000000, 0xcc000000 });
        bgShadow.setBackgroundDrawable(shadow);
        top_grid.setVisibility(View.VISIBLE);
        // One drawable is used as both the horizontal and vertical divider of both grids. Each
        // adapter's drawCustomDivider sets the bounds before every draw, so sharing the same
        // instance gives the right positions.
        GradientDrawable vdiv = new GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT, new int[] { 0xffffff, 0x4dffffff });
        grid.setDivider(vdiv, vdiv);
        bottom_grid.setDivider(vdiv, vdiv);
        divider = view.findViewById(R.id.divider);
        divider.setBackgroundDrawable(new GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT, new int[] { 0xffffff, 0x4dffffff }));
        divider_2 = view.findViewById(R.id.divider_2);
        divider_2.setBackgroundDrawable(new GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT, new int[] { 0xffffff, 0x4dffffff }));
        divider_3 = view.findViewById(R.id.divider_3);
        divider_3.setBackgroundDrawable(new GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT, new int[] { 0xffffff, 0x4dffffff }));

        // Captured here so the global select mode can be put back when the fragment pauses.
        switchMediaMode = BusinessConfig.sListSelectModeInAppUINewPerform;
        density = getResources().getDisplayMetrics().density;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Matched by reFreshActiveMediaName in onPause. The activity's own media name stays hidden
        // while this overlay is showing.
        getHolder().hideActiveMediaName();
    }

    @Override
    public int getAutoHideDelay() {
        // A positive configured delay overrides the base fragment's delay. Zero or a negative
        // value falls back to super.
        if(BusinessConfig.sNewUiAutoHideTime > 0){
            return BusinessConfig.sNewUiAutoHideTime;
        }else{
            return super.getAutoHideDelay();
        }

    }

    @Override
    public void onResume() {
        super.onResume();
        updateDisplay();
    }

    @Override
    public void onPause() {
        // Drops pending messages before teardown. This includes an offset save still inside its
        // 300 ms delay, so the handler never touches the data provider after the pause.
        uiHandler.removeCallbacksAndMessages(null);
        mTopTreeAdapter = null;
        // Undoes any select-mode change made by updateContentDisplayLayout while this fragment was
        // showing.
        BusinessConfig.sListSelectModeInAppUINewPerform = switchMediaMode;
        getHolder().dataProvider.clearNavStack();
        getHolder().reFreshActiveMediaName();
        isNewslist = false;
        isTreeItemChange = false;

        // -1 means no selected index. updateDisplay resets it the same way before recomputing.
        currentMediaItemIndex = -1;
        super.onPause();
    }

    /**
     * currBottomBaseTreeItem is the bottom-list item that last gained focus. tempBaseTreeItem is
     * copied from it when a non-series layout is shown. It then marks the selected bottom row and
     * makes updateDisplay give focus to bottom_grid.
     */
    BaseItem currBottomBaseTreeItem,tempBaseTreeItem;
    /**
     * Index into ItemAdapter's items, not a view position, of the selected media item. -1 when
     * nothing matches.
     */
    int currentMediaItemIndex = -1;

    static final int MSG_POP_STACK = 1;
    static final int MSG_SAVE_OFFTIME = 2;
    /**
     * MSG_SAVE_OFFTIME carries the media item whose offset is stored in obj and the offset in
     * seconds in arg1. Both message kinds act on the holder's data provider, and the handler
     * always reports the message as handled.
     */
    Handler.Callback callback = new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_POP_STACK:
                    getHolder().dataProvider.popNavStack();
                    break;
                case MSG_SAVE_OFFTIME: {
                    BaseMediaItem item = (BaseMediaItem)msg.obj;
                    int offTime = msg.arg1;
                    LogHelper.i(TAG + " MSG_SAVE_OFFTIME item:" + item +" ,offTime:" + offTime);
                    getHolder().dataProvider.syncOffTime(getHolder().videoSurface, item, offTime);
                }
                    break;
            }
            return true;
        }
    };
    /**
     * Messages sent through uiHandler are dispatched to the callback above. onPause removes all of
     * them.
     */
    protected Handler uiHandler = new WeakRefHandler(callback);

    @Override
    public void updateDisplay() {
        super.updateDisplay();
        DataProviderFragment dataProvider = getHolder().dataProvider;
        BaseTreeItem activeTreeItem = dataProvider.activeTreeItem;

        // Cleared first, so the index is recomputed from scratch in ItemAdapter.setItems.
        currentMediaItemIndex = -1;

        // The fragment's data object selects news mode. Any value other than the exact string
        // "type_news", including null, turns news mode off.
        Object data = getData();
        if(data instanceof String){
            if("type_news".equals(data)){
                isNewslist = true;
            }else{
                isNewslist = false;
            }
        }else{
            isNewslist = false;
        }

        // The header is restyled and laid out only when a tree item is active. Otherwise the title
        // views keep their previous text and styling.
        if (activeTreeItem != null) {
            Theme theme = ThemeManager.mainTheme;
            columnTitle.setTextSize(TypedValue.COMPLEX_UNIT_DIP, theme.textDp32);
            columnTitle.setTextColor(theme.primaryTextHighlightColor);
            prevColumnTitle.setTextSize(TypedValue.COMPLEX_UNIT_DIP, theme.textDp30);
            prevColumnTitle.setTextColor(Color.WHITE);
            nextColumnTitle.setTextSize(TypedValue.COMPLEX_UNIT_DIP, theme.textDp30);
            nextColumnTitle.setTextColor(Color.WHITE);
            select_name.setTextSize(TypedValue.COMPLEX_UNIT_DIP, theme.textDp30);
            select_name.setTextColor(Color.WHITE);
            updateMenuDisplay(dataProvider, activeTreeItem);
        }

        if (dataProvider.currentCombinedList != null) {
            // A series column (type 1) uses 5 cells per row, and any other column uses a
            // single-column list. When ItemAdapter.setItems sees a row size that differs from its
            // current one, it sets displaySize to lineSize * 4, so a series page holds 5 × 4 = 20
            // cells.
            int itemLine = activeTreeItem != null && activeTreeItem.type == 1 ? 5 : 1;
            final ItemAdapter adapter = new ItemAdapter(isNewslist ? 10 : 9);


            grid.setAdapter(adapter);
            // An empty list leaves the grid non-focusable, so DPAD focus skips it.
            grid.setFocusable(dataProvider.currentCombinedList.size() > 0 ? true : false);

            Log.d(TAG,"currentCombinedSelectedItem = " + (dataProvider.currentCombinedSelectedItem != null ? dataProvider.currentCombinedSelectedItem.name : ""));

            // A combined-list selection wins over the active media item. Either one is passed
            // through wrapBaseMediaItem so it can be compared with the list entries.
            BaseMediaItem active = dataProvider.wrapBaseMediaItem(dataProvider.currentCombinedSelectedItem != null ?(BaseMediaItem) dataProvider.currentCombinedSelectedItem : dataProvider.activeMediaItem);
            adapter.setItems(dataProvider.currentCombinedList, active, itemLine);

            // Runs after the header layout. In the series case the layout has just cleared
            // bottom_grid's adapter, so this builds a fresh one.
            updateBottomList(dataProvider,activeTreeItem);

            // Focus goes to the bottom list when it is showing and a remembered bottom item
            // exists. Otherwise it is posted to the grid after layout. It is taken only if nothing
            // in the fragment has focus or the grid itself has it, so focus held by another child
            // is kept.
            if(bottom_grid.getVisibility() == View.VISIBLE && tempBaseTreeItem != null){
                bottom_grid.requestFocus();
            }else{
                grid.post(new Runnable() {
                    @Override
                    public void run() {
                        if(dataProvider.activeMediaItem != null){
                            Log.d(TAG,"activeMediaItem = " + dataProvider.activeMediaItem.name);
                        }
                        if (NewNaviFragment.this.getView() != null && (!NewNaviFragment.this.getView().hasFocus() || NewNaviFragment.this.grid.isFocused())) {
                            grid.requestFocus();
                        }
                    }
                });
            }


        }

    }

    /**
     * Fills bottom_grid only when there are no sibling columns (null list or one entry) and the
     * active column is a series (type 1). In every other case the bottom list is left as it is.
     */
    public void updateBottomList(DataProviderFragment dataProvider,BaseTreeItem activeTreeItem){
        List<BaseTreeItem> parentChildrenList = dataProvider.currentTreeItemList;
        if((parentChildrenList == null ) || (parentChildrenList != null && parentChildrenList.size() <= 1)){
            if (activeTreeItem != null && activeTreeItem.type == 1) {
                Log.d(TAG,"updateBottomList activeTreeItem.children = " + (activeTreeItem.children != null ? activeTreeItem.children.size() : null));

                // A new list is built, so the adapter never holds the data provider's
                // currentSubjectList itself. A null or empty subject list gives an empty bottom
                // list.
                List<BaseItem> bottomList = new ArrayList<BaseItem>();

                if(dataProvider.currentSubjectList != null && dataProvider.currentSubjectList.size() > 0){
                    bottomList.addAll(dataProvider.currentSubjectList);
                }

                // The cast assumes that any adapter already on bottom_grid is a BottomTreeAdapter.
                // A new one with four rows is created when the adapter was cleared.
                BottomTreeAdapter adapter = (BottomTreeAdapter) bottom_grid.getAdapter();
                if (adapter == null) {
                    adapter =  new BottomTreeAdapter(4);
                    bottom_grid.setAdapter(adapter);
                }
                // Passing tempBaseTreeItem lets the adapter scroll so that the remembered row is
                // visible and drawn as selected.
                adapter.setItems(bottomList, tempBaseTreeItem);
            }
        }
    }

    /**
     * Chooses one of three header and grid layouts: sibling columns with a top strip, a series
     * layout with a bottom list, or a plain list for types 0, 2 and 3. activeTreeItem must be
     * non-null, and in news mode activeMediaItem must be non-null too, because both are
     * dereferenced here.
     */
    public void updateContentDisplayLayout(final DataProviderFragment dataProvider,BaseTreeItem activeTreeItem){
        List<BaseTreeItem> parentChildrenList = dataProvider.currentTreeItemList;
        String columnName = activeTreeItem.name;
        // News mode ignores the sibling columns and titles the header with the active media item
        // instead of the column.
        if(isNewslist){
            parentChildrenList = null;
            columnName = dataProvider.activeMediaItem.name;
        }

        // The compound drawable and its padding are reset first, because only the type 3 branch
        // adds a badge. Otherwise a badge would stay after switching away from a type 3 column.
        columnTitle.setCompoundDrawablesWithIntrinsicBounds(null,null,null,null);
        columnTitle.setCompoundDrawablePadding(SysUtils.dp2px(0));
        Typeface face = ThemeManager.mainTheme.primaryTypeface;
        columnTitle.setTypeface(face, Typeface.BOLD);

        if(top_content != null){
            top_content.setPadding(0,0, SysUtils.dp2px(40),0);
        }

        columnTitle.setText(StringConfig.textWithIconFont(columnName));
        LinearLayout.LayoutParams columnTitle_params = (LinearLayout.LayoutParams)columnTitle.getLayoutParams();
        // The grid's params are edited in place and set again at the end of the method, so the
        // margin and height changes take effect. The cast requires grid's parent to be a
        // RelativeLayout.
        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) grid.getLayoutParams();

        // Defaults shared by every branch: header and divider shown, series counter hidden, no top
        // margin. The news branch below overrides them.
        top_content.setVisibility(View.VISIBLE);
        divider.setVisibility(View.VISIBLE);
        series_content.setVisibility(View.GONE);
        layoutParams.topMargin = 0;

        // More than one sibling column: a full-height grid with a 20 dp bottom margin, the top
        // strip visible and the second-level header and bottom list hidden.
        if ((parentChildrenList != null) && (parentChildrenList.size() > 1)) {
            final int index = parentChildrenList.indexOf(activeTreeItem);
            // Previous sibling with wrap-around, used here only for logging. With 5 siblings and
            // index 0, left = (5 + 0 - 1) % 5 = 4. If the item is not in the list, index is -1 and
            // left = 3.
            final int left = (parentChildrenList.size() + index - 1) % parentChildrenList.size();
            Log.d(TAG, "updateContentDisplayLayout index = " + index + ", size=" + parentChildrenList.size() + ", left = " + left);
            layoutParams.height = RelativeLayout.LayoutParams.MATCH_PARENT;
            layoutParams.bottomMargin = SysUtils.dp2px(20);

            columnTitle_params.setMargins(SysUtils.dp2px(40), 0, SysUtils.dp2px(40), 0);

            top_grid.setVisibility(View.VISIBLE);
            top_bg_shadow.setVisibility(View.VISIBLE);
            top_l2_content.setVisibility(View.GONE);

            divider_2.setVisibility(View.GONE);
            divider_3.setVisibility(View.GONE);
            bottom_grid.setVisibility(View.GONE);

            // Clearing the remembered bottom item stops updateDisplay from moving focus to the now
            // hidden bottom list.
            if(tempBaseTreeItem != null){
                tempBaseTreeItem = null;
            }

            // Unless series focus mode is enabled, the select mode captured at startup is restored
            // for this layout.
            if(!BusinessConfig.sEnableSeriesFocusModeInAppUINewPerform){
                BusinessConfig.sListSelectModeInAppUINewPerform = switchMediaMode;
            }

        } else {
            columnTitle_params.setMargins(0, 0,SysUtils.dp2px(10),0);
            // Series column with no siblings: the grid is fixed at 272 dp, and the top strip gives
            // way to the second-level header, the episode counter and the bottom list.
            if (activeTreeItem.type == 1) {
                layoutParams.height = SysUtils.dp2px(272);
                layoutParams.bottomMargin = 0;


                top_grid.setVisibility(View.GONE);
                top_bg_shadow.setVisibility(View.GONE);
                top_l2_content.setVisibility(View.VISIBLE);
                series_content.setVisibility(View.VISIBLE);

                if(top_l2_content.getVisibility() == View.VISIBLE){
                    select_name.setText(activeTreeItem.name);
                }

                // The counter is filled only when the active media item is a HomedMediaItem. The
                // cast prefers the combined-list selection, as updateDisplay does.
                if(series_content.getVisibility() == View.VISIBLE && dataProvider.activeMediaItem instanceof DataUtils.HomedMediaItem){
                    DataUtils.HomedMediaItem hi = (DataUtils.HomedMediaItem)(dataProvider.currentCombinedSelectedItem != null ? dataProvider.currentCombinedSelectedItem : dataProvider.activeMediaItem);
                    TextView current_idx = (TextView)series_content.findViewById(R.id.current_idx);
                    TextView sereis_total = (TextView)series_content.findViewById(R.id.sereis_total);
                    TextView current_divide = (TextView)series_content.findViewById(R.id.current_divide);
                    // The episode number comes from seriesNum, and program.current_idx is parsed
                    // as a fallback when seriesNum is 0. A non-numeric current_idx makes
                    // Integer.parseInt throw NumberFormatException.
                    String current_idx1 = hi.program.current_idx;
                    int current_idx2 = hi.seriesNum;
                    if(current_idx2 == 0 && !TextUtils.isEmpty(current_idx1)){
                        current_idx2 = Integer.parseInt(current_idx1);
                    }
                    LogHelper.i(TAG + " updateContentDisplayLayout current_idx1:"+ current_idx1 +" ,hi.seriesTotal:" + hi.seriesTotal);
                    // On the last episode (for example 24 of 24) the index and divider are hidden,
                    // and the total label shows current_idx, or seriesTotal when current_idx is
                    // null, followed by a fixed suffix character. Otherwise both numbers are
                    // shown, for example "12" and "24".
                    if(current_idx2 == hi.seriesTotal){
                        current_idx.setVisibility(View.GONE);
                        current_divide.setVisibility(View.GONE);
                        sereis_total.setText((current_idx1 != null? current_idx1:hi.seriesTotal)+"\u96c6");
                    }else{
                        if(!TextUtils.isEmpty(current_idx1)){
                            current_idx2 = Integer.valueOf(current_idx1);
                        }
                        current_idx.setVisibility(View.VISIBLE);
                        current_divide.setVisibility(View.VISIBLE);
                        current_idx.setText(""+current_idx2);
                        sereis_total.setText(""+hi.seriesTotal);
                    }
                }

                divider_2.setVisibility(View.VISIBLE);
                divider_3.setVisibility(View.VISIBLE);
                // Removing the adapter makes updateBottomList, which updateDisplay calls next,
                // build a new BottomTreeAdapter for this column.
                bottom_grid.setAdapter(null);
                bottom_grid.setVisibility(View.VISIBLE);

                // Mode 0 makes focus alone switch playback in ItemAdapter.onFocusChange. Unless
                // series focus mode is enabled, a series column moves it to 1, so only a click
                // changes the episode.
                if(!BusinessConfig.sEnableSeriesFocusModeInAppUINewPerform){
                    if(BusinessConfig.sListSelectModeInAppUINewPerform == 0){
                        BusinessConfig.sListSelectModeInAppUINewPerform = 1;
                    }
                }

            } else if (activeTreeItem.type == 0 || activeTreeItem.type == 2 || activeTreeItem.type == 3) {
                layoutParams.height = RelativeLayout.LayoutParams.MATCH_PARENT;
                layoutParams.bottomMargin = SysUtils.dp2px(20);

                top_grid.setVisibility(View.GONE);
                top_bg_shadow.setVisibility(View.GONE);
                top_l2_content.setVisibility(View.GONE);
                divider_2.setVisibility(View.GONE);
                divider_3.setVisibility(View.GONE);
                bottom_grid.setVisibility(View.GONE);
                tempBaseTreeItem = currBottomBaseTreeItem;

                // Type 3 columns get a small text badge, drawn by StaticResources.buildText, at
                // the right of the title.
                if (activeTreeItem.type == 3) {
                    Drawable microphone = StaticResources.buildText(SysUtils.dp2px(18), SysUtils.dp2px(18), Color.WHITE, ThemeManager.mainTheme.textDp20, "\u9898", Color.parseColor("#00BD54"), 0);
                    columnTitle.setCompoundDrawablesWithIntrinsicBounds(null, null, microphone, null);
                    columnTitle.setCompoundDrawablePadding(SysUtils.dp2px(10));
                }

                // News mode hides the header. The divider becomes INVISIBLE rather than GONE, so
                // it keeps its space, and the grid moves down by 20 dp.
                if(isNewslist){
                    top_content.setVisibility(View.GONE);
                    divider.setVisibility(View.INVISIBLE);
                    layoutParams.topMargin = SysUtils.dp2px(20);
                }

                if(!BusinessConfig.sEnableSeriesFocusModeInAppUINewPerform){
                    BusinessConfig.sListSelectModeInAppUINewPerform = switchMediaMode;
                }
            }
        }

        // Writes the edited params back to both views, so the height, margin and padding changes
        // above are applied.
        grid.setLayoutParams(layoutParams);
        columnTitle.setLayoutParams(columnTitle_params);
    }

    /**
     * Lays out the content first, then fills the previous and next sibling titles with
     * wrap-around. With 5 siblings and index 0, previous is entry 4 and next is entry 1. A top
     * strip adapter is installed only when there are 7 or more siblings.
     */
    public void updateMenuDisplay(final DataProviderFragment dataProvider,BaseTreeItem activeTreeItem){
        updateContentDisplayLayout(dataProvider,activeTreeItem);

        List<BaseTreeItem> parentChildrenList = dataProvider.currentTreeItemList;
        Log.d(TAG,"updateDisplay activeTreeItem.type = " + activeTreeItem.type +", size=" + (parentChildrenList != null ? parentChildrenList.size() : null)+",activeTreeItem:"+activeTreeItem);
        // News mode never shows sibling titles, the same as in updateContentDisplayLayout.
        if(isNewslist){
            parentChildrenList = null;
        }

        if ((parentChildrenList != null) && (parentChildrenList.size() > 1)) {
            final int index = parentChildrenList.indexOf(activeTreeItem);
            final int left = (parentChildrenList.size() + index - 1) % parentChildrenList.size();
            Log.d(TAG, "updateDisplay index = " + index + ", size=" + parentChildrenList.size() + ", left = " + left);
            BaseTreeItem baseTreeItem_prev = parentChildrenList.get(left);
            BaseTreeItem baseTreeItem_next = parentChildrenList.get((index + 1) % parentChildrenList.size());

            prevColumnTitle.setText( baseTreeItem_prev.name);
            nextColumnTitle.setText( baseTreeItem_next.name);

            if (parentChildrenList != null && parentChildrenList.size() >= 7) {
                // A new TopTreeAdapter is built for each update, so the strip's offset is always
                // derived from the current index.
                TopTreeAdapter adapter = new TopTreeAdapter(parentChildrenList, index);
                top_grid.setAdapter(adapter);
                Log.d(TAG, "updateDisplay top_grid.getChildCount() = " + top_grid.getChildCount() + "---" + top_grid.getAdapter().getCount());
                if (top_grid.getAdapter() != null) {
                    // The 30 ms delay lets the strip lay out its children before collectLocation
                    // reads their right edges.
                    top_grid.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            collectLocation();
                        }
                    }, 30);
                }
            }

        }else{
            // Without siblings the neighbour titles are emptied, so stale names from an earlier
            // column are not shown.
            prevColumnTitle.setText("");
            nextColumnTitle.setText("");
        }

    }

   /**
    * Shifts the top strip horizontally so that its last child ends 40 dp (converted to pixels)
    * inside the strip's right edge. With a parent right edge of 1200 px and a child right edge of
    * 1000 px, the translation is 200 px minus 40 dp. With a child edge of 1300 px, it is -(40 dp +
    * 100 px). When the edges are equal the translation is not changed.
    */
   public void collectLocation(){
       int childCount = top_grid.getChildCount();
       if(childCount > 0){
           final View endChild = top_grid.getChildAt(childCount - 1);
           int right = endChild.getRight();
           int parent_right = top_grid.getRight();
           // A right edge of 0 means the children are not laid out yet, so no shift is applied.
           if (right > 0) {
               if (parent_right > right) {
                   int px = parent_right - right;
                   top_grid.setTranslationX(px - SysUtils.dp2px(40));
               } else if (right > parent_right) {
                   int px = right - parent_right;
                   top_grid.setTranslationX(-(SysUtils.dp2px(40) + px));
               }
           }
           LogHelper.i(TAG + " collectLocation  right:"+ right +" ,parent_right:" + parent_right);
       }
   }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        Log.i(TAG," onKeyDown keyCode :" + keyCode);

        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK: {
                DataProviderFragment dataProvider = getHolder().dataProvider;
                // Back is consumed only when the data provider has a navigation level to pop.
                // Otherwise the base fragment handles it.
                if (dataProvider.popNavStack()) {
                    return true;
                }
            }
                break;
            case KeyEvent.KEYCODE_DPAD_LEFT:
            case KeyEvent.KEYCODE_DPAD_RIGHT: {
                DataProviderFragment dataProvider = getHolder().dataProvider;
                // The current playback offset is stored before the column changes.
                dataProvider.syncOffTime(getHolder().videoSurface);

                // Right moves to the next column (+1) and left to the previous one (-1). Both keys
                // are always consumed, even when the switch fails.
                boolean ok = dataProvider.changeTreeItem(keyCode == KeyEvent.KEYCODE_DPAD_RIGHT ? 1 : -1);
                if (ok) {
                    if (dataProvider.activeTreeItem != null) {
                        isTreeItemChange = true;
                        // Only the header and sibling titles are rebuilt here. The grid contents
                        // are not touched by this method.
                        updateMenuDisplay(dataProvider,dataProvider.activeTreeItem);
                    }
                }else{
                    isTreeItemChange = false;
                }

                return true;
            }
        }

        return super.onKeyDown(keyCode, event);
    }

    /**
     * Feeds the one-line top strip of sibling column names. Until the strip reports how many
     * children fit, it lists every column in reverse order. Afterwards it shows a window of at
     * least 7 entries, rotated by an offset of index + 2.
     */
    class TopTreeAdapter extends  FlowAdapterLayout.FlowAdapter {
        List<BaseTreeItem> items;
        int index;
        int offset = 0;
        public TopTreeAdapter(List<BaseTreeItem> list,int index) {
            this.items =list;
            this.index = index;
            allowLastHalfDisplayedChild = true;
        }

        @Override
        public int getMaxLines() {
            return 1;
        }

        /**
         * Holds the flag from the most recent setChildHalfDisplayed call. setDisplayItemNum uses
         * it to count a partly visible last child.
         */
        boolean hasHalfDisplayChild = false;
        @Override
        protected void setChildHalfDisplayed(View child, int position, boolean isHalfDisplayed) {
            super.setChildHalfDisplayed(child, position, isHalfDisplayed);
            hasHalfDisplayChild = isHalfDisplayed;
        }

        @Override
        public void notifyDataSetChanged() {
            super.notifyDataSetChanged();
        }

        /**
         * Called once the strip knows its visible count. The offset is set from the active index
         * (index 4 gives 6), and a half-shown child adds one to displayedItemNum.
         */
        @Override
        protected void setDisplayItemNum(int count) {
            super.setDisplayItemNum(count);
            offset = index + 2;
            LogHelper.i(TAG + " setDisplayItemNum offset:" + offset +" ,count:" + top_grid.getChildCount() +" ,index:"+ index);

            if(hasHalfDisplayChild){
                displayedItemNum ++;
            }
        }

        @Override
        public int getLineHeight() {
            return SysUtils.dp2px(66);
        }

        /**
         * Before measuring, the count is the full list. After measuring it is the larger of 7 and
         * displayedItemNum, which can exceed the list size. getItem wraps positions modulo the
         * list size.
         */
        @Override
        public int getCount() {
            if(displayedItemNum > 0){
                return  Math.max(7,displayedItemNum);
            }else{
                return items.size();
            }
        }

        /**
         * Rebinds only when the offset actually changes.
         */
        public void setOffset(int offset) {
            if(this.offset != offset){
                this.offset = offset;
                notifyDataSetChanged();
            }
        }

        /**
         * Maps a strip position to a column index. Unmeasured: reversed, so position 0 is the last
         * item. Measured: rel = (offset + position) % n and index = (n - 3 - max(7, d) + rel) % n.
         * With n = 10, offset 6 and d = 7, position 0 gives rel 6 and index 6, and position 4
         * gives rel 0 and index 0. Java's % keeps a negative sign, so a negative result falls back
         * to position.
         */
        @Override
        public BaseTreeItem getItem(int position) {
            int index = position;

            if(displayedItemNum == 0){
                index = items.size() -1 - position;
            }else if(displayedItemNum > 0){
                int relationPosition = (offset + position) % items.size();
                index = (items.size() - 3 - Math.max(7,displayedItemNum) + relationPosition) % items.size();
                if(index < 0){
                    index = position;
                }
            }

            LogHelper.i(TAG + " TopTreeAdapter index:"+ index +" ,offset:"+ offset+" ,count:" + top_grid.getChildCount() +",displayedItemNum:" + displayedItemNum +" ,relationPosition:" + ((offset + position) % items.size()));
            return items.get(index);
        }

        public void setItems(List<BaseTreeItem> items){
            this.items = items;
            notifyDataSetChanged();
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        /**
         * A 40 dp horizontal gap between strip labels.
         */
        @Override
        public int getXSpace() {
            return StbApp.dp2px(40);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Strip cells are inflated once per recycled view and made non-focusable, so DPAD
            // focus never lands in the strip.
            if (convertView == null) {
                convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.videoportal_new_item_top, null);
                convertView.setFocusable(false);
            }
            bindData(convertView, position);
            return convertView;
        }



        /**
         * Styles the label from the main theme. The icon is looked up as a theme image named
         * "t_n_" plus the column name. A missing image clears the icon, so a recycled view does
         * not keep an earlier column's icon.
         */
        public void bindData(View convertView, int position) {
            BaseTreeItem item = getItem(position);

            TextView label = (TextView) convertView.findViewById(R.id.label);
            ImageView icon = (ImageView) convertView.findViewById(R.id.icon);
            Typeface face = ThemeManager.mainTheme.primaryTypeface;
            label.setTypeface(face, BusinessConfig.sPortalL1TextStyle);
            label.setShadowLayer(10.f, 0.0f, 0.0f, Color.parseColor("#FF000000"));
            label.setTextSize(TypedValue.COMPLEX_UNIT_DIP, ThemeManager.mainTheme.textDp30);
            label.setTextColor(Color.WHITE);
            label.setLines(1);

            ThemeManager.ImageItem imageItem = ThemeManager.mainTheme.getImgFile("t_n_" + item.name);
            if (imageItem == null) {
                icon.setImageDrawable(null);
            } else {
                ThemeManager.mainTheme.loadImage(icon, imageItem, getHolder().imageFetcher);
            }

            label.setText(item.name);
        }

    }

    /**
     * Four-row vertical list of subjects below the series grid. Looping is off, and
     * virtualDisplaySize is one less than the row count, which narrows which rows take focus in
     * bindData. A click opens the item through the data provider. Gaining focus records the item
     * in currBottomBaseTreeItem.
     */
    class BottomTreeAdapter extends ArrayLoopWeightGridAdapter<BaseItem> implements View.OnFocusChangeListener, View.OnClickListener {
        public BottomTreeAdapter(int displaySize) {
            super(displaySize);
            setEnableLoop(false);
            setOrientation(ORIENTATION_VERTICAL);
            virtualDisplaySize = displaySize - 1;
        }

        /**
         * The offset is reset to 0 before scrolling. A non-null active item is then placed at
         * virtual row virtualDisplaySize - 1, and a result of -1 from setOffsetForItem is only
         * logged.
         */
        public void setItems(List<BaseItem> items, BaseItem activeBaseTreeItem){
            this.items = items;
            offset = 0;
            Log.d(TAG,"updateBottomList activeBaseTreeItem:" + (activeBaseTreeItem != null ?activeBaseTreeItem.name + "===" + items.indexOf(activeBaseTreeItem) : ""));
            if (activeBaseTreeItem != null && setOffsetForItem(activeBaseTreeItem,getVirtualDisplaySize() - 1) == -1) {
                Log.d(TAG,"updateBottomList --1");
            }else{
                Log.d(TAG,"updateBottomList --2");
            }
            notifyDataSetChanged();
        }

        @Override
        public void bindData(View convertView, int position) {
            BaseItem item = getItem(position);
            TextView title = (TextView) convertView.findViewById(R.id.title);
            // Fit-to-width text is turned off for subject titles.
            final boolean isCustomTitle = title instanceof CustomTextView;
            if (isCustomTitle) {
                final CustomTextView customTitle = (CustomTextView) title;
                customTitle.enableFitText(false);
            }

            Theme theme = ThemeManager.mainTheme;
            title.setText(item.name);
            Drawable microphone = null;
            // Badge choice: media items of a subject type with isShowIcon, and HomedTreeBlockItem
            // entries, get the green badge. Type 31 media and HomedTreeItem entries get the purple
            // one. Anything else gets no badge and no padding.
            if(item instanceof BaseMediaItem){
                if(getHolder().dataProvider.isTypeWithSubject((BaseMediaItem)item) && ((BaseMediaItem) item).isShowIcon){
                    microphone = StaticResources.buildText(SysUtils.dp2px(18), SysUtils.dp2px(18), Color.WHITE, theme.textDp20, "\u9898", Color.parseColor("#00BD54"), 0);
                }else if(((BaseMediaItem) item).type == 31){
                    microphone = StaticResources.buildText(SysUtils.dp2px(18), SysUtils.dp2px(18), Color.WHITE, theme.textDp20, "\u680f", Color.parseColor("#7C1BFF"), 0);
                }
            }else if(item instanceof DataProviderHomed.HomedTreeBlockItem){
                microphone = StaticResources.buildText(SysUtils.dp2px(18), SysUtils.dp2px(18), Color.WHITE, theme.textDp20, "\u9898", Color.parseColor("#00BD54"), 0);
            }else if(item instanceof DataUtils.HomedTreeItem){
                microphone = StaticResources.buildText(SysUtils.dp2px(18), SysUtils.dp2px(18), Color.WHITE, theme.textDp20, "\u680f", Color.parseColor("#7C1BFF"), 0);
            }
            title.setCompoundDrawablesWithIntrinsicBounds(null, null, microphone, null);
            title.setCompoundDrawablePadding(SysUtils.dp2px(microphone != null ? 10 : 0));

            title.setTextSize(TypedValue.COMPLEX_UNIT_DIP, theme.textDp28);
            title.setTextColor(ResUtils.getColorList(theme.primaryTextFocusColor, theme.primaryTextFocusColor, theme.primaryTextColor));

            TextView info = (TextView) convertView.findViewById(R.id.info);
            info.setTextSize(TypedValue.COMPLEX_UNIT_DIP, theme.textDp20);
            info.setTextColor(ResUtils.getColorList(theme.primaryTextFocusColor, theme.primaryTextFocusColor, theme.primaryTextColor));
            if(item instanceof BaseMediaItem){
                info.setText(((BaseMediaItem)item).info);
            }else{
                info.setText(null);
            }

            LinearLayout titelWrap = (LinearLayout) convertView.findViewById(R.id.title_wrap);
            // A single-column list aligns titles right. A multi-column layout centres them.
            titelWrap.setGravity(lineSize == 1 ? Gravity.RIGHT | Gravity.CENTER_VERTICAL : Gravity.CENTER);
            RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) titelWrap.getLayoutParams();

            layoutParams.width = RelativeLayout.LayoutParams.WRAP_CONTENT;
            titelWrap.setBackgroundDrawable(ResUtils.getDrawableList(theme.primaryFocusColor, 0));
            titelWrap.setPadding(SysUtils.dp2px(30), 0, SysUtils.dp2px(50), 0);

            // Only inner rows take focus, so the edge rows act as scroll buffers. With 10 items
            // and 4 rows (virtual 3): at the top (first index 0) rows 0 to 2 are focusable. In the
            // middle (first index 3) rows 1 and 2 are. At the end (first index 6 = 10 - 4) rows 1
            // to 3 are. When there are fewer items than rows, focusability is left unchanged.
            int topIndex = toItemIndex(0);
            if(topIndex > 0){
                if(topIndex == (items.size() - displaySize)){
                    convertView.setFocusable(position > 0);
                }else{
                    convertView.setFocusable(position > 0 && position < getVirtualDisplaySize());
                }
            }else if(topIndex == 0){
                if(items.size() > displaySize){
                    convertView.setFocusable(position < getVirtualDisplaySize());
                }else if(items.size() == displaySize){
                    convertView.setFocusable(true);
                }
            }
            // A row is drawn as selected only when it is the same object as tempBaseTreeItem.
            convertView.setSelected(item == tempBaseTreeItem);
            titelWrap.setLayoutParams(layoutParams);

            // The tag carries the bound item to onClick and onFocusChange.
            convertView.setTag(item);
        }

        @Override
        public View createView(ViewGroup parent, int position) {
            final View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.videoportal_item_media_new, parent, false);
            view.setOnFocusChangeListener(this);
            view.setOnClickListener(this);
            return view;
        }

        @Override
        public void onClick(View v) {
            BaseItem item = (BaseItem)v.getTag();
            getHolder().dataProvider.openItem(item, getHolder().videoSurface);
        }

        @Override
        public void onFocusChange(View v, boolean hasFocus) {
            BaseItem item = (BaseItem)v.getTag();
            TextView info = (TextView) v.findViewById(R.id.info);
            info.setVisibility(hasFocus && !TextUtils.isEmpty(info.getText()) && lineSize == 1 ? View.VISIBLE : View.GONE);
            if(hasFocus){
                NewNaviFragment.this.currBottomBaseTreeItem = item;
            }
        }

        /**
         * Draws vertical dividers across the width minus the right edge padding, and horizontal
         * dividers at equal fractions of the height. With w = 1000, padding 40 and 5 columns, x =
         * 960 * i / 5 gives 192, 384, 576 and 768. With h = 400 and 4 rows, y is 100, 200 and 300.
         */
        @Override
        public boolean drawCustomDivider(WeightGridLayout gridLayout, Canvas canvas, Drawable hDivider, Drawable vDivider) {
            int w = gridLayout.getWidth();
            int h = gridLayout.getHeight();

            if (lineSize > 1) {
                for (int i = 1; i < lineSize; i++) {
                    int x = w - edgeItemPadding[1];
                    x = x * i / lineSize;
                    vDivider.setBounds(x, 0, x + 1, h);
                    vDivider.draw(canvas);
                }
            }

            for (int i = 1; i < getYSize(); i++) {
                int y = h / getYSize();
                y = y * i;
                hDivider.setBounds(0, y, w, y + 1);
                hDivider.draw(canvas);
            }

            return true;
        }

        @Override
        public boolean onUnhandledDirection(int direction) {
            LogHelper.i(TAG + " onUnhandledDirection direction :" + direction);
            // Up from the bottom list checks the main grid's focused child. If it maps to no item
            // (-1) and the grid is visible with items, focus moves to the grid child at index
            // count - 1.
            if(direction == View.FOCUS_UP){
                View focusedChild = grid.getFocusedChild();
                int originPosition = grid.getOriginPositionFor(focusedChild);
                int realIndex = toItemIndex(originPosition);
                if(realIndex == -1&& grid.getVisibility() == View.VISIBLE && grid.getAdapter() != null && grid.getAdapter().getCount() > 0){
                    grid.getChildAt(grid.getAdapter().getCount() - 1).requestFocus();
                    return true;
                }
            }

            // In a single-column list, down on the last page is consumed, so focus does not leave
            // the list. With 10 items and 4 rows, that happens at offset 6.
            if(lineSize == 1){
                if (direction == View.FOCUS_DOWN) {
                    int itemCount = items.size();
                    int pageSize = displaySize;
                    int maxOffset = Math.max(0, itemCount - pageSize);
                    if (offset == maxOffset) {
                        return true;
                    }
                }
            }

            return super.onUnhandledDirection(direction);
        }
    }

    /**
     * Adapter for the main media grid. It is a single-column list for ordinary columns and a 5 × 4
     * page for series, with the first and last cells acting as page buttons. The three flags
     * track, within one row, whether a new, pay or booking tag has already been drawn. The first
     * tag of each kind in a row gets a different image.
     */
    class ItemAdapter extends ArrayLoopWeightGridAdapter<BaseItem> implements View.OnFocusChangeListener, View.OnClickListener {
        boolean isHasPayIcon;
        boolean isHasBookIcon;
        boolean isHasNewIcon;
        /**
         * Index of the wrapped active media item in items, set in setItems. -1 when it is not in
         * the list.
         */
        int firstLookedIndex;
        /**
         * Server page counter for the patch-wall request. It is incremented before each fetch, so
         * the first extra request asks for page 2.
         */
        private int patchWallPageIndex = 1;

        public ItemAdapter(int displaySize) {
            super(displaySize);
            setOrientation(ORIENTATION_VERTICAL);
            setEnableLoop(false);
            if (lineSize == 1) {
                virtualDisplaySize = displaySize - 1;
            }
            // Paging is enabled only when the top strip was visible at construction. updateDisplay
            // builds this adapter after the header layout, so the visibility reflects the current
            // column.
            if(top_grid.getVisibility() == View.VISIBLE){
                //分页
                patchWallPageIndex = 1;
                setPageLoadingHelper(loader);
            }else{
                stopPagingLoader();
                pagingLoader = null;
            }
        }

        /**
         * Appends more items from the patch-wall service as the list is paged. A fetch happens on
         * the last page, or while more than 3 items remain after the selected index. With 20 items
         * and currentMediaItemIndex 5, 20 - 5 = 15 > 3, so it fetches. With the index at -1, any
         * list of 3 or more items qualifies.
         */
        final PageLoadingHelper<BaseItem> loader = new PageLoadingHelper<BaseItem>() {
            @Override
            public List<BaseItem> syncGetPageData(int page) throws Exception {
                LogHelper.i(TAG + " syncGetPageData page:"+ page +",toltal:"+ ItemAdapter.this.getTotalPage() + " ,currentMediaItemIndex:"+ currentMediaItemIndex + " ,item.size:"+ ItemAdapter.this.items.size() );

                if((page > 0 && (page == ItemAdapter.this.getTotalPage() - 1)) || (ItemAdapter.this.items.size() - currentMediaItemIndex) > 3){
                    patchWallPageIndex ++;
                    return getPatchWallData(patchWallPageIndex);
                }
                return  null;
            }

            //分页
            public List<BaseItem> getPatchWallData(int page) {
                BaseTreeItem baseTreeItem = getHolder().dataProvider.activeTreeItem;
                if(baseTreeItem instanceof DataUtils.HomedTreeItem){
                    DataUtils.HomedTreeItem activeItem = (DataUtils.HomedTreeItem)baseTreeItem;
                    if (activeItem != null && activeItem.programType.labelPosition == PortalConfig.labelLive) {
                        LogHelper.i(TAG + " getPatchWallData live no need page");
                        return null;
                    }

                    ServiceHelper sHelper = HomedDataManager.sHelper;
                    // HomedDataManager.sHelper is a shared static instance. Its root URL, cache
                    // flag and serializer are set here just before the call.
                    sHelper.setRootUrl(HomedAPI.HOMED_PATCHWALL_GET_LIST);
                    if (BusinessConfig.sEnableAPICache) {
                        sHelper.setUseCache(true);
                    }
                    RequestParams params = HomedDataManager.getRequestParams();

                    params.put("pageidx", String.valueOf(page));
                    params.put("pagenum", "8");
                    params.put("label", getHolder().dataProvider.activeTreeItem.id);

                    // The extra sort parameter is sent only while the user profile is on.
                    if(StbApp.isUserprofileOn()){
                        params.put("additive_sort","2");
                    }

                    sHelper.setSerializerType(ServiceHelper.SerializerType.JSON);
                    RespPatchwalList patchwalList = sHelper.callServiceSync(StbApp.sApp, params, RespPatchwalList.class);

                    List<BaseItem> baseItems = new ArrayList<BaseItem>();
                    // Only the first entry of type_list is read. The HomedTreeBlockItem list built
                    // from it does not take part in the return value.
                    if(patchwalList.type_list.size() > 0 && patchwalList.type_list.get(0).block_list.size() > 0){
                        RespPatchwalList.BlockList blockList = patchwalList.type_list.get(0);
                        List<Program> list = new ArrayList<Program>();
                        List<BaseTreeItem> baseTreeItems = new ArrayList<BaseTreeItem>();
                        if(blockList.block_list != null){
                            for (RespPatchwalList.BlockItem blockItem : blockList.block_list) {
                                baseTreeItems.add(new DataProviderHomed.HomedTreeBlockItem(blockItem));
                                if(blockItem.list != null){
                                    list.addAll(blockItem.list);
                                }
                            }
                        }

                        if(list.size() > 0){
                            List<BaseMediaItem> mediaList = new ArrayList<BaseMediaItem>();
                            for (final Program p : list) {
                                mediaList.add(new DataUtils.HomedMediaItem(p));
                            }

                            for (BaseMediaItem item : mediaList) {
                                if (isPlayableItem(item)) {
                                    baseItems.add(item);
                                }
                            }
                            return baseItems;
                        }else{
                            LogHelper.i(TAG + " getPatchWallData page:"+ page +" ,list is null");
                            return  null;
                        }
                    }
                }
                return null;
            }

            // Media types 1, 2, 4 and 9 count as playable. Fetched items of any other type are
            // dropped.
            public boolean isPlayableItem(BaseMediaItem item) {
                return item.type == 1 || item.type == 4 || item.type == 2 || item.type == 9;
            }

            @Override
            public void onDataUpdate(int page, List<BaseItem> list) {
                if(list != null && list.size() > 0 && page > 0){
                    ItemAdapter.this.addAll(list);
                }
            }
        };

        /**
         * Finds the selected index. With a combined-list selection, the first entry that is the
         * same object or has the same id wins. Without one, the first entry matching the wrapped
         * active media item by identity or by id wins. When nothing matches, currentMediaItemIndex
         * keeps its previous value. item.id must be non-null for the equals checks.
         */
        public void calcSelectMediaItem() {
            DataProviderFragment dataProvider = getHolder().dataProvider;

            if (items != null && items.size() > 0) {
                for (int i = 0; i < items.size(); i++) {
                    BaseItem item = items.get(i);
                    if (item == dataProvider.currentCombinedSelectedItem) {
                        currentMediaItemIndex = i;
                        break;
                    }else if (dataProvider.currentCombinedSelectedItem != null && item.id.equals(dataProvider.currentCombinedSelectedItem.id)) {
                        currentMediaItemIndex = i;
                        break;
                    }else if(dataProvider.currentCombinedSelectedItem == null && (item == dataProvider.wrapBaseMediaItem(dataProvider.activeMediaItem) || (dataProvider.activeMediaItem != null && item.id.equals(dataProvider.activeMediaItem.id)))){
                        currentMediaItemIndex = i;
                        break;
                    }
                }
            }

            LogHelper.i(TAG + " calcSelectMediaItem currentMediaItemIndex:" + currentMediaItemIndex +",dataProvider.currentCombinedSelectedItem :"+ (dataProvider.currentCombinedSelectedItem != null? dataProvider.currentCombinedSelectedItem.name +"---"+dataProvider.currentCombinedSelectedItem.id : null));
        }

        /**
         * Replaces the list, resets the offset, adapts the page size to the row size, may prepend
         * the active media item, computes the selected index and scrolls to it. The list passed in
         * is the data provider's own list, so a prepended item also appears in
         * currentCombinedList.
         */
        public void setItems(List<BaseItem> items, BaseMediaItem active, int lineSize) {
            this.items = items;
            this.offset = 0;

            // The scroll window is virtualDisplaySize for single-column lists, otherwise the
            // display size as it is before the row-size change below.
            int itemLine = getDisplaySize();
            if (lineSize == 1) {
                itemLine = virtualDisplaySize;
            }

            // A changed row size resets the right edge padding to 40 dp and sets the page to four
            // rows: 5 columns give 20 cells.
            if (this.lineSize != lineSize) {
                this.lineSize = lineSize;
                edgeItemPadding[1] = SysUtils.dp2px( 40);
                this.displaySize = lineSize * 4;
            }

            if(getHolder().dataProvider.activeMediaItem != null){
                // The active media item goes to the front of the list only when isNeedInsertList
                // allows it.
                if(items != null && isNeedInsertList(items,getHolder().dataProvider.activeMediaItem)){
                    BaseMediaItem firstItem = getHolder().dataProvider.activeMediaItem;
                    items.add(0,firstItem);
                }

                BaseMediaItem item = getHolder().dataProvider.wrapBaseMediaItem(getHolder().dataProvider.activeMediaItem);
                int index  = items.indexOf(item);
                firstLookedIndex = index;
                Log.d(TAG,"setItems item= " + (item != null ? item.name : "") + ",index :" + index);
            }

            Log.d(TAG,"setItems = " + items.size() + "active = " + (active != null ? active.name : "") + ",displaySize:" + itemLine +"----" + displaySize);

            calcSelectMediaItem();

            // Scrolls so the selected index sits at window slot itemLine - 1. When
            // setOffsetForItem returns -1, the grid gets populate flag 1. A null active item skips
            // scrolling.
            if (active != null && setOffsetForItem(currentMediaItemIndex,itemLine - 1) == -1) {
                Log.d(TAG,"setItems = --1");
                grid.setNextPopulateFlag(1);
            }else{
                Log.d(TAG,"setItems = --2");
            }
            notifyDataSetChanged();
        }

        // 列表中已有相同 id 的条目时无需添加
        public boolean isNeedInsertList(List<BaseItem> itemsParam,BaseMediaItem activeMediaItem){
            boolean isInsert = true;
            if(itemsParam != null && itemsParam.size() > 0 ){
                for(final BaseItem item : itemsParam){
                    if(activeMediaItem.id.equals(item.id)){
                        isInsert = false;
                        break;
                    }
                }
            }

            if (activeMediaItem instanceof DataUtils.HomedMediaItem) {
                if(((DataUtils.HomedMediaItem)activeMediaItem).extType == 1 || ((DataUtils.HomedMediaItem)activeMediaItem).extType == 2){
                    isInsert = false;
                }
            }

            if(top_grid.getVisibility() != View.VISIBLE){
                isInsert = false;
            }

            if(BusinessConfig.sListSelectModeInAppUINewPerform == 1){
                isInsert = false;
            }

            if(isTreeItemChange){
                isInsert = false;
            }

            Log.d(TAG,"isNeedInsertList isInsert = " + isInsert);
            return  isInsert;
        }

        /**
         * Binds one cell. Titles and info are styled from the theme, and single-column cells get a
         * right-aligned title with tag icon, preview tip and badge. Series cells get centred text,
         * viewed dimming, page-button glyphs and per-row tags. Selection is marked by comparing
         * the cell's item index with currentMediaItemIndex.
         */
        @Override
        public void bindData(View convertView, int position) {
            BaseItem item = getItem(position);
            TextView title = (TextView) convertView.findViewById(R.id.title);
            boolean isLiveItem = false;
            final DataProviderFragment dataProvider = getHolder().dataProvider;

            // In live columns, fit-to-width is turned off and the cell counts as a live item. Any
            // other Homed column turns fit-to-width on.
            if(dataProvider.activeTreeItem instanceof DataUtils.HomedTreeItem){
                if (dataProvider.activeTreeItem != null && ((DataUtils.HomedTreeItem)dataProvider.activeTreeItem).programType.labelPosition == PortalConfig.labelLive) {
                    if (title instanceof CustomTextView) {
                        final CustomTextView customTitle = (CustomTextView) title;
                        customTitle.enableFitText(false);
                    }
                    isLiveItem = true;
                }else{
                    if (title instanceof CustomTextView) {
                        final CustomTextView customTitle = (CustomTextView) title;
                        customTitle.enableFitText(true);
                    }
                    isLiveItem = false;
                }
            }

            title.setText(item.name);

            Theme theme = ThemeManager.mainTheme;
            // Sets the title again to its current size, converted from pixels to dp. With density
            // 1.5, 45 px becomes 30 dp and then 45 px again. This is skipped for the active item
            // in a live column, so the sizes set by setFocusViewStyles stay.
            if (!isLiveItem || (isLiveItem && item != dataProvider.activeMediaItem)) {
                title.setTextSize(TypedValue.COMPLEX_UNIT_DIP, title.getTextSize()/density);
            }
            title.setTextColor(ResUtils.getColorList(theme.primaryTextFocusColor, theme.primaryTextHighlightColor, theme.primaryTextColor));

            TextView info = (TextView) convertView.findViewById(R.id.info);
            ImageView tag_icon = (ImageView) convertView.findViewById(R.id.tag_icon);

            if (!isLiveItem || (isLiveItem && item != dataProvider.activeMediaItem)) {
                info.setTextSize(TypedValue.COMPLEX_UNIT_DIP, theme.textDp20);
            }

            info.setTextColor(ResUtils.getColorList(theme.primaryTextFocusColor, theme.primaryTextHighlightColor, theme.primaryTextColor));
            if(item instanceof BaseMediaItem){
                info.setText(((BaseMediaItem)item).info);
            }else{
                info.setText(null);
            }

            LinearLayout titelWrap = (LinearLayout) convertView.findViewById(R.id.title_wrap);
            titelWrap.setGravity(lineSize == 1 ? Gravity.RIGHT | Gravity.CENTER_VERTICAL : Gravity.CENTER);

            // Converts the view position into an index in items. This value is used for paging
            // checks, selection and the tag_position tag.
            int reaIndex = toItemIndex(position);

            RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) titelWrap.getLayoutParams();
            boolean isSpecialItem = false;
            if (lineSize == 1) {
                ImageView tag_icon_01 = (ImageView) convertView.findViewById(R.id.tag_icon_01);
                TextView try_watch_tip = (TextView) convertView.findViewById(R.id.try_watch_tip);

                try_watch_tip.setTextSize(TypedValue.COMPLEX_UNIT_DIP, theme.textDp20);
                try_watch_tip.setTextColor(ResUtils.getColorList(theme.primaryTextFocusColor, theme.primaryTextHighlightColor, theme.primaryTextColor));

                layoutParams.width = RelativeLayout.LayoutParams.WRAP_CONTENT;
                if (item instanceof  DataUtils.HomedMediaItem) {
                    DataUtils.HomedMediaItem item1 = (DataUtils.HomedMediaItem)item;
                    // proccessTagForView fills the tag image from the program. When it reports
                    // nothing shown, the image is cleared, so a recycled view does not keep an
                    // earlier tag.
                    boolean isImgShow = StaticResources.proccessTagForView(getHolder().imageFetcher, tag_icon_01, ((DataUtils.HomedMediaItem) item).program);
                    if(isImgShow == false){
                        tag_icon_01.setImageDrawable(null);
                    }

                    // The preview tip appears only for items not purchased whose type is not 1 and
                    // whose extType is not 2.
                    if(((BaseMediaItem) item).is_purchased == 0 && ((DataUtils.HomedMediaItem) item).type != 1 && ((DataUtils.HomedMediaItem) item).extType != 2){
                        try_watch_tip.setText(StringConfig.sVideoPortalPreviewWatch);
                    }else{
                        try_watch_tip.setText("");
                    }
                }
                titelWrap.setBackgroundDrawable(ResUtils.getDrawableList(theme.primaryFocusColor, 0));
                titelWrap.setPadding(SysUtils.dp2px(10), 0, SysUtils.dp2px(50), 0);
                title.setGravity(Gravity.RIGHT);

                // The same focus window as the bottom list: only inner rows take focus, so the
                // edge rows stay scroll buffers. It uses virtualDisplaySize, which is one less
                // than the display size in single-column mode.
                int topIndex = toItemIndex(0);
                if(topIndex > 0){
                    if(topIndex == (items.size() - displaySize)){
                        convertView.setFocusable(position > 0);
                    }else{
                        convertView.setFocusable(position > 0 && position < getVirtualDisplaySize());
                    }
                }else if(topIndex == 0){
                    if(items.size() > displaySize){
                        convertView.setFocusable(position < getVirtualDisplaySize());
                    }else if(items.size() == displaySize){
                        convertView.setFocusable(true);
                    }
                }

                Drawable microphone = null;
                if (item instanceof BaseMediaItem) {
                    if(getHolder().dataProvider.isTypeWithSubject((BaseMediaItem)item) && ((BaseMediaItem) item).isShowIcon){
                        microphone = StaticResources.buildText(SysUtils.dp2px(18), SysUtils.dp2px(18), Color.WHITE, theme.textDp20, "\u9898", Color.parseColor("#00BD54"), 0);
                    }else if(((BaseMediaItem) item).type == 31){
                        microphone = StaticResources.buildText(SysUtils.dp2px(18), SysUtils.dp2px(18), Color.WHITE, theme.textDp20, "\u680f", Color.parseColor("#7C1BFF"), 0);
                    }
                }

                title.setCompoundDrawablesWithIntrinsicBounds(null, null, microphone, null);
                title.setCompoundDrawablePadding(SysUtils.dp2px(microphone != null ? 10 : 0));
            } else {
                convertView.setFocusable(true);
                layoutParams.width = RelativeLayout.LayoutParams.MATCH_PARENT;
                convertView.setBackgroundDrawable(ResUtils.getDrawableList(theme.primaryFocusColor, 0));
                titelWrap.setPadding((lineSize == 1) ? SysUtils.dp2px(10) : 0, 0, 0, 0);
                title.setGravity(Gravity.CENTER);

                if (item instanceof BaseMediaItem) {
                    if(item instanceof DataUtils.HomedMediaItem){
                        DataUtils.HomedMediaItem hi = (DataUtils.HomedMediaItem)item;
                        // An item already viewed keeps the theme's focus and highlight colours but
                        // uses a grey default colour.
                        if(hi != null && hi.is_viewed == 1){
                            title.setTextColor(ResUtils.getColorList(theme.primaryTextFocusColor, theme.primaryTextHighlightColor, Color.parseColor("#666666")));
                        }
                    }

                    // The first cell, when it is not the first item, gets a leading icon-font
                    // glyph. The last cell, when it is not the last item, gets a trailing one.
                    // These cells act as page buttons in onClick and onUnhandledDirection.
                    if(position == 0){
                        if( reaIndex != 0){
                            String tmp = "<font face=\"iconfont\" sizef=\"0.9\">\u6840</font>"+item.name;
                            title.setText(StringConfig.textWithIconFont(tmp));
                            isSpecialItem = true;
                        }
                    }else if(position == displaySize -1){
                        if(reaIndex != (items.size() -1)){
                            String tmp = item.name + "<font face=\"iconfont\" sizef=\"0.9\">\u5740</font>";
                            title.setText(StringConfig.textWithIconFont(tmp));
                            isSpecialItem = true;
                        }
                    }

                    // The per-row tag flags are reset at the start of each row. With 5 columns
                    // that is at positions 0, 5, 10 and 15.
                    if((position % lineSize) == 0){
                        isHasPayIcon = false;
                        isHasNewIcon = false;
                        isHasBookIcon = false;
                    }

                    // Tag priority: a recent screen_time first, then not purchased, then usage 2.
                    // The first tag of its kind in a row shows img_fu, and later ones in the same
                    // row show the coloured drawable. The earlier setImageDrawable calls are
                    // replaced at once by these.
                    if(!isSpecialItem){
                        if(((BaseMediaItem)item).screen_time != null && TimeHelper.isWithinDays(TimeHelper.getDateFromString(((BaseMediaItem)item).screen_time),5, 7)){
                            tag_icon.setVisibility(View.VISIBLE);
                            tag_icon.setImageDrawable(getResources().getDrawable(R.drawable.img_xin));

                            if(isHasNewIcon == false){
                                tag_icon.setImageDrawable(getResources().getDrawable(R.drawable.img_fu));
                                isHasNewIcon = true;
                            }else{
                                tag_icon.setImageDrawable(getResources().getDrawable(R.drawable.blue));
                            }

                        }else if(((BaseMediaItem)item).is_purchased == 0){
                            tag_icon.setVisibility(View.VISIBLE);
                            if(isHasPayIcon == false){
                                tag_icon.setImageDrawable(getResources().getDrawable(R.drawable.img_fu));
                                isHasPayIcon = true;
                            }else{
                                tag_icon.setImageDrawable(getResources().getDrawable(R.drawable.red));
                            }
                        }else if(((BaseMediaItem)item).usage == 2){
                            tag_icon.setVisibility(View.VISIBLE);

                            tag_icon.setImageDrawable(getResources().getDrawable(R.drawable.img_yu));

                            if(isHasBookIcon == false){
                                tag_icon.setImageDrawable(getResources().getDrawable(R.drawable.img_fu));
                                isHasBookIcon = true;
                            }else{
                                tag_icon.setImageDrawable(getResources().getDrawable(R.drawable.green));
                            }
                        }else{
                            tag_icon.setVisibility(View.GONE);
                        }
                    }else{
                        tag_icon.setVisibility(View.GONE);
                    }
                }
            }

            titelWrap.setLayoutParams(layoutParams);
            if(item instanceof DataUtils.HomedMediaItem  && dataProvider.currentCombinedSelectedItem != null){
                LogHelper.d(TAG, "bindData item reaIndex:"+ reaIndex
                        +" ,currentMediaItemIndex:"+ currentMediaItemIndex
                        + " ,name:"  + item.name +",id:"+ item.id
                        + " ,seriesId :" + ((DataUtils.HomedMediaItem)item).seriesId
                        + " ,dataProvider.activeMediaItem:" + dataProvider.activeMediaItem.name +" -- "+ dataProvider.activeMediaItem.id +"---"+dataProvider.activeMediaItem.seriesId
                        +"--"+(item == dataProvider.wrapBaseMediaItem(dataProvider.activeMediaItem)
                        ||item == dataProvider.currentCombinedSelectedItem)
                        +",dataProvider.currentCombinedSelectedItem.is:"+ (dataProvider.currentCombinedSelectedItem.id));
            }

            // Selection uses the item index, so it follows the item as the page scrolls.
            convertView.setSelected(reaIndex == currentMediaItemIndex);
            convertView.setTag(item);
            // tag_position stores the item index. onClick and onFocusChange unbox it, so it must
            // be set for every bound view.
            convertView.setTag(R.id.tag_position,reaIndex);
        }

        @Override
        public View createView(ViewGroup parent, int position) {
            // Each cell gets this adapter as its focus and click listener. A CustomTextView title
            // may grow to at most 400 dp when refitting.
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.videoportal_item_media_new, parent, false);
            view.setOnFocusChangeListener(this);
            view.setOnClickListener(this);

            TextView title = (TextView) view.findViewById(R.id.title);
            if (title instanceof CustomTextView) {
                ((CustomTextView)title).setMaxRefitSize(SysUtils.dp2px(400));
            }
            return view;
        }

        /**
         * Info, tag icon and preview tip are shown only while the cell is focused in single-column
         * mode and has something to show. In select mode 0, focusing a different Homed item also
         * switches playback to it.
         */
        @Override
        public void onFocusChange(View v, boolean hasFocus) {
            setFocusViewStyles(v,hasFocus);

            TextView info = (TextView) v.findViewById(R.id.info);
            info.setVisibility(hasFocus && !TextUtils.isEmpty(info.getText()) && lineSize == 1 ? View.VISIBLE : View.GONE);

            ImageView tag_icon_01 = (ImageView) v.findViewById(R.id.tag_icon_01);
            TextView try_watch_tip = (TextView) v.findViewById(R.id.try_watch_tip);

            tag_icon_01.setVisibility(hasFocus && (tag_icon_01.getDrawable() != null) && lineSize == 1 ? View.VISIBLE : View.GONE);
            try_watch_tip.setVisibility(!hasFocus || TextUtils.isEmpty(try_watch_tip.getText().toString()) || lineSize != 1 ? View.GONE : View.VISIBLE);

            LogHelper.d(TAG, "video focus switch");

            if (hasFocus) {
                BaseItem item = (BaseItem)v.getTag();
                int idx = (Integer)v.getTag(R.id.tag_position);
                if(item instanceof DataUtils.HomedMediaItem){

                    if(top_l2_content.getVisibility() == View.VISIBLE){
                        select_name.setText(((DataUtils.HomedMediaItem)item).program.name);
                    }

                    if(isNewslist){
                        columnTitle.setText(((DataUtils.HomedMediaItem)item).program.name);
                    }

                    // Focus switches playback only in select mode 0, and only when the item is not
                    // the current wrapped active item. The outgoing item's offset in seconds
                    // (position / 1000) is saved 300 ms later. Any earlier pending save is removed
                    // first, so quick focus moves store only the last one.
                    if(BusinessConfig.sListSelectModeInAppUINewPerform == 0 && item != getHolder().dataProvider.wrapBaseMediaItem(getHolder().dataProvider.activeMediaItem)){

                        LogHelper.d(TAG, "video focus switch to " + item.name +",id:" + item.id);

                        if(item instanceof  BaseMediaItem){
                            //保存断点
                            Message message = uiHandler.obtainMessage(MSG_SAVE_OFFTIME,getHolder().dataProvider.activeMediaItem);
                            message.arg1 = (int) (getHolder().videoSurface.getCurrentPosition() / 1000);
                            uiHandler.removeMessages(MSG_SAVE_OFFTIME);
                            uiHandler.sendMessageDelayed(message,300);

                            boolean isSwitch = getHolder().dataProvider.setActiveMediaItem((BaseMediaItem)item);
                            if( isSwitch ){
                                if(idx != currentMediaItemIndex){
                                    // The index is reduced modulo the list size before it is
                                    // stored, and the grid is rebound so the selected cell is
                                    // redrawn.
                                    currentMediaItemIndex = idx%items.size();
                                }
                                notifyDataSetChanged();
                            }
                        }
                    }
                }
            }
        }

        /**
         * Only for type 1 items in a live column. When focused with info text, the title shrinks
         * to 20 dp and the info grows to 30 dp. Otherwise the title is 30 dp and the info 20 dp.
         */
        public void setFocusViewStyles(View v, boolean hasFocus) {
            TextView info = (TextView) v.findViewById(R.id.info);
            TextView title = (TextView) v.findViewById(R.id.title);


            final DataProviderFragment dataProvider = getHolder().dataProvider;
            BaseItem item = (BaseItem) v.getTag();
            if(item instanceof DataUtils.HomedMediaItem && dataProvider.activeTreeItem instanceof DataUtils.HomedTreeItem){
                if (dataProvider.activeTreeItem != null && ((DataUtils.HomedTreeItem)dataProvider.activeTreeItem).programType.labelPosition == PortalConfig.labelLive) {
                    if (((DataUtils.HomedMediaItem) item).type == 1) {
                        if (hasFocus) {
                            if (!TextUtils.isEmpty(info.getText())) {
                                title.setTextSize(TypedValue.COMPLEX_UNIT_DIP, ThemeManager.mainTheme.textDp20);
                                info.setTextSize(TypedValue.COMPLEX_UNIT_DIP, ThemeManager.mainTheme.textDp30);
                            } else {
                                title.setTextSize(TypedValue.COMPLEX_UNIT_DIP, ThemeManager.mainTheme.textDp30);
                                info.setTextSize(TypedValue.COMPLEX_UNIT_DIP, ThemeManager.mainTheme.textDp20);
                            }
                        } else {
                            title.setTextSize(TypedValue.COMPLEX_UNIT_DIP, ThemeManager.mainTheme.textDp30);
                            info.setTextSize(TypedValue.COMPLEX_UNIT_DIP, ThemeManager.mainTheme.textDp20);
                        }
                    }
                }
            }
        }

        @Override
        public void onClick(View v) {
            BaseItem item = (BaseItem)v.getTag();
            int realIndex = (Integer)v.getTag(R.id.tag_position);
            int is_purchased = 1;
            boolean isForceclick = false;
            int type = 0;
            if(item instanceof DataUtils.HomedMediaItem){
                DataUtils.HomedMediaItem hi = (DataUtils.HomedMediaItem)item;
                is_purchased = hi.is_purchased;
                type = hi.type;
                // Forces the item to open again even when it is already active. This applies when
                // it has a non-empty series video list, is type 1 or has extType 2.
                isForceclick = (hi.seriesInfo != null &&  hi.seriesInfo.video_list.size() >0) || hi.type == 1 || hi.extType == 2;
            }

            // In a series column, clicking a page-button cell pages the grid instead of opening
            // the item. These are the first cell when it is not item 0, and the last cell when it
            // is not the final item.
            if( getHolder().dataProvider.activeTreeItem != null &&  getHolder().dataProvider.activeTreeItem.type == 1){
                int originPosition = grid.getOriginPositionFor(v);
                if(originPosition == 0 && realIndex != 0){
                    pageUp();
                    return;
                }else if(originPosition == displaySize - 1 && realIndex !=(items.size() - 1)){
                    pageDown();
                    return;
                }
            }

            LogHelper.d(TAG, "video onclick switch to " + item.name +",id:" + item.id + " ,isForceclick:"+ isForceclick + " ,is_purchased:" + is_purchased);
            // Types 2 and 4 that are not purchased open the pay flow and nothing else.
            if((type == 2 || type == 4 ) && is_purchased == 0){//需要付费
                getHolder().openPay(item);
            }else{
                // Compared by reference with the raw active media item, not the wrapped one. A
                // forced click opens the item even when it is the same.
                if(item != getHolder().dataProvider.activeMediaItem || isForceclick){
                    if(top_l2_content.getVisibility() == View.GONE){
                        tempBaseTreeItem = null;
                    }

                    // A new selection updates the stored index and the data provider's combined
                    // selection. For type 1 media, the outgoing item's offset is saved 300 ms
                    // later, the same way as in onFocusChange.
                    if(realIndex != currentMediaItemIndex){
                        currentMediaItemIndex = realIndex%items.size();
                        getHolder().dataProvider.currentCombinedSelectedItem = item;

                        if(type == 1){
                            //保存断点
                            Message message = uiHandler.obtainMessage(MSG_SAVE_OFFTIME,getHolder().dataProvider.activeMediaItem);
                            message.arg1 = (int) (getHolder().videoSurface.getCurrentPosition() / 1000);
                            uiHandler.removeMessages(MSG_SAVE_OFFTIME);
                            uiHandler.sendMessageDelayed(message,300);
                        }
                    }


                    getHolder().dataProvider.openItem(item, getHolder().videoSurface);

                    notifyDataSetChanged();

                    // When the series click mode is 1, clicking an ordinary series episode hides
                    // this fragment after opening it.
                    if(isForceclick == false && getHolder().dataProvider.activeTreeItem != null && getHolder().dataProvider.activeTreeItem.type == 1 && BusinessConfig.sSeriesListOnclickModeInAppUINewPerform == 1){
                        getHolder().getFragmentHelper().hideFragmentBy(getUID());
                    }
                }

                if(item instanceof DataUtils.HomedMediaItem){

                    DataUtils.HomedMediaItem hi = (DataUtils.HomedMediaItem)item;
                    LogHelper.d(TAG, "video onclick switch to " + item.name +",id:" + item.id +"---"+ ((DataUtils.HomedMediaItem)item).seriesId +" ,content_type:"+ hi.content_type);
                    // Content types 1102 (when the program id differs from its series id) and 1104
                    // hide the overlay after the click.
                    if((hi.program != null && hi.program.id != hi.program.series_id && hi.content_type == 1102L) || hi.content_type == 1104L){
                        getHolder().getFragmentHelper().hideFragmentBy(getUID());
                    }
                }
            }

        }

        /**
         * A series column fixes the grid at 4 rows of 5 cells. Other columns use the base sizes.
         */
        @Override
        public int getYSize() {
            if(getHolder().dataProvider.activeTreeItem != null && getHolder().dataProvider.activeTreeItem.type == 1){
                return  4;
            }else{
                return super.getYSize();
            }
        }

        @Override
        public int getXSize() {
            if(getHolder().dataProvider.activeTreeItem != null && getHolder().dataProvider.activeTreeItem.type == 1){
                return 5;
            }else{
                return super.getXSize();
            }
        }

        /**
         * The same divider layout as BottomTreeAdapter: vertical lines at fractions of the padded
         * width and horizontal lines at equal fractions of the height.
         */
        @Override
        public boolean drawCustomDivider(WeightGridLayout gridLayout, Canvas canvas, Drawable hDivider, Drawable vDivider) {
            int w = gridLayout.getWidth();
            int h = gridLayout.getHeight();

            if (lineSize > 1) {
                for (int i = 1; i < lineSize; i++) {
                    int x = w - edgeItemPadding[1];
                    x = x * i / lineSize;
                    vDivider.setBounds(x, 0, x + 1, h);
                    vDivider.draw(canvas);
                }
            }

            for (int i = 1; i < getYSize(); i++) {
                int y = h / getYSize();
                y = y * i;
                hDivider.setBounds(0, y, w, y + 1);
                hDivider.draw(canvas);
            }

            return true;
        }

        /**
         * Handles DPAD moves the grid could not resolve itself. For series pages it handles moving
         * to the bottom list, blocking up, paging at the first and last cells, and stepping to
         * neighbouring cells. For single-column lists it stops at the last page and steps the day
         * offset of extType 2 items.
         */
        @Override
        public boolean onUnhandledDirection(int direction) {
            View focusedChild = grid.getFocusedChild();
            BaseItem baseItem = null;
            if (focusedChild != null) {
                baseItem = (BaseItem) focusedChild.getTag();
            }

            if(getHolder().dataProvider.activeTreeItem != null && getHolder().dataProvider.activeTreeItem.type == 1){
                int originPosition = grid.getOriginPositionFor(focusedChild);
                int realIndex = toItemIndex(originPosition);
                int count = getCount();
                LogHelper.d(TAG, "onUnhandledDirection " + "view :" + focusedChild +" ,originPosition:" + originPosition + " ,item :" + baseItem + " ,realIndex :" + realIndex +" ,count"+ count);
                // Down from a series page goes to the bottom list only when the grid has more than
                // one column and the bottom list is showing with items.
                if(direction == View.FOCUS_DOWN){
                    if(lineSize != 1 && bottom_grid.getVisibility() == View.VISIBLE && bottom_grid.getAdapter() != null && bottom_grid.getAdapter().getCount() > 0){
                        bottom_grid.requestFocus();
                        return true;
                    }
                }else if(direction == View.FOCUS_UP){
                    return true;
                }else if(direction == View.FOCUS_LEFT){
                    // Left on the first cell of a later page goes back one page and focuses the
                    // last cell. When fewer cells than a full page are shown, focus waits 100 ms
                    // so the grid can lay out the new page.
                    if (originPosition == 0 && realIndex != 0) {
                        pageUp();
                        if(count < displaySize){
                            grid.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    grid.getChildAt(grid.getChildCount() -1).requestFocus();
                                }
                            },100);
                        }else{
                            LogHelper.d(TAG, "onUnhandledDirection --2 ");
                            grid.getChildAt(grid.getChildCount() -1).requestFocus();
                        }
                        return true;
                    } else if (originPosition == 0) {
                        return true;
                    }
                    View child = grid.getChildByOriginPosition(originPosition -1);
                    return child != null ? child.requestFocus() : false;
                }else if(direction == View.FOCUS_RIGHT){
                    // Right on the last cell, when it is not the final item, goes forward one page
                    // and focuses the first cell. Otherwise focus moves to the next origin
                    // position, if that child exists.
                    if(originPosition == (displaySize -1) && realIndex != (items.size() -1)){
                        pageDown();
                        grid.getChildAt(0).requestFocus();
                        return true;
                    }else{
                        View child = grid.getChildByOriginPosition(originPosition +1);
                        return child != null ? child.requestFocus() : false;
                    }
                }
            }

            // In a single-column list, down is consumed on the last page. For 15 items and a
            // display size of 9, that is offset 6.
            if(lineSize == 1){
                if (direction == View.FOCUS_DOWN) {
                    int itemCount = items.size();
                    int pageSize = displaySize;
                    int maxOffset = Math.max(0, itemCount - pageSize);
                    if (offset == maxOffset) {
                        return true;
                    }
                }

                // For extType 2 items, left and right step the day offset within -6 to 0 and
                // reload the related data. At 0, right stays 0; at -6, left stays -6. The reload
                // still runs at either limit.
                if (baseItem != null && baseItem instanceof DataUtils.HomedMediaItem && ((DataUtils.HomedMediaItem) baseItem).extType == 2) {
                    int currentIndexForDay = getHolder().dataProvider.activeTreeItem.offsetToToday;

                    if (direction == View.FOCUS_LEFT) {
                        if (currentIndexForDay > -6) {
                            currentIndexForDay--;
                        }
                        getHolder().dataProvider.showRelatedPersonsData((BaseMediaItem) ((DataUtils.HomedMediaItem) baseItem).parentBaseItem, currentIndexForDay, false);
                    } else if (direction == View.FOCUS_RIGHT) {
                        if (currentIndexForDay < 0) {
                            currentIndexForDay++;
                        }

                        getHolder().dataProvider.showRelatedPersonsData((BaseMediaItem) ((DataUtils.HomedMediaItem) baseItem).parentBaseItem, currentIndexForDay, false);
                    }
                }
            }

            // In single-column mode, up and down are always consumed, so focus never leaves the
            // list vertically. Left and right pass on whatever the base class returns.
            if(lineSize == 1){
                if (super.onUnhandledDirection(direction) || direction == View.FOCUS_DOWN || direction == View.FOCUS_UP) {
                    return true;
                }else{
                    return false;
                }
            }

            return super.onUnhandledDirection(direction);
        }

        /**
         * A series page moves forward by at most pageSize - 2 items, never past the last full
         * page. With 50 items and 20 per page, maxOffset is 30, so the offset goes 0 → 18 → 30.
         */
        @Override
        public boolean pageDown() {
            if(getHolder().dataProvider.activeTreeItem != null && getHolder().dataProvider.activeTreeItem.type == 1){
                int pageSize = lineSize * 4;
                int itemCount = items.size();
                int maxOffset = Math.max(0, itemCount - pageSize);
                int delta = Math.min(pageSize-2, maxOffset - offset);
                return changeOffset(delta);
            }else{
                return super.pageDown();
            }
        }

        /**
         * A series page moves back by at most pageSize - 2 items and stops at 0. From offset 30 it
         * goes to 12 and then to 0.
         */
        @Override
        public boolean pageUp() {
            if(getHolder().dataProvider.activeTreeItem != null && getHolder().dataProvider.activeTreeItem.type == 1){
                int pageSize = lineSize * 4;
                int delta = Math.max(-offset, -(pageSize-2));
                return changeOffset(delta);
            }else{
                return super.pageUp();
            }
        }
    }
}
