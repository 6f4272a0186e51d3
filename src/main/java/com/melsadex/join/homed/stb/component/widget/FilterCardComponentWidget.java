/*
 * Builds a filter card at the top of a list container: each filter is a vertical grid row whose
 * options scroll sideways, and choosing an option collapses a row and asks the content adapter to
 * reload with the chosen filters. Selections are kept twice: selectedItems maps a filter id to the
 * chosen option and drives the label text, while mDictArray.filters maps a filter id to a list of
 * chosen option ids. The grid's offset counts collapsed rows and is mirrored into the container's
 * filterOffset; when nothing is left to display the grid hides and the content pager moves to page
 * 1. Moving back up restores rows and drops their selections.
 */
package com.melsadex.join.homed.stb.component.widget;

import android.content.Context;
import android.graphics.Color;
import android.support.v4.view.VerticalViewPager2;
import android.text.TextUtils;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.melsadex.android.net.imgcache.ImageFetcher;
import cn.melsadex.android.res.ResUtils;
import cn.melsadex.android.widget.ArrayLoopWeightGridAdapter;
import cn.melsadex.android.widget.FlowAdapterLayout;
import cn.melsadex.android.widget.WeightGridLayout;

import com.melsadex.join.homed.stb.StbApp;
import com.melsadex.join.homed.stb.component.ds.Component;
import com.melsadex.join.homed.stb.component.ds.DictArray;
import com.melsadex.join.homed.stb.component.ds.TreeItem;
import com.melsadex.join.homed.stbportal.FontIcon;
import com.melsadex.join.homed.stbportal.ThemeManager;
import com.melsadex.join.homed.stbportal.domain.FocusConfig;
import com.melsadex.join.protocol.a7.ServiceHelper;
import com.melsadex.join.ui.ext.R;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class FilterCardComponentWidget extends ListCardComponentWidget {

    /**
     * Owning list container; its contentPager and filterOffset are shared with this card.
     */
    protected ListContainerWidget widget;

    protected int dp20 = StbApp.dp2px(20);
    protected TextView selectLabels;
    protected WeightGridLayout filterGridLayout;

    /**
     * Content adapter taken from the container's pager; each selection change notifies it, and a
     * change to the filters also calls filterRequest(0).
     */
    protected ListContainerWidget.ContentAdapter adapter;
    protected VerticalViewPager2 contentPager;
    /**
     * LinkedHashMap keeps insertion order, so the label lists filters in the order they were
     * chosen; there is one entry per filter id, and a later choice replaces the earlier one.
     */
    protected Map<String, TreeItem> selectedItems;
    protected DictArray mDictArray;

    public FilterCardComponentWidget(Context context, ListContainerWidget parent) {
        super(context);

        widget = parent;
        contentPager = parent.contentPager;
        adapter = (ListContainerWidget.ContentAdapter) contentPager.getAdapter();
        selectedItems = new LinkedHashMap<>();
        mDictArray = new DictArray();
        mDictArray.filters = new LinkedHashMap<>();

        // Inflated without attaching, then added with match-parent RelativeLayout params.
        View ff = LayoutInflater.from(context).inflate(R.layout.portal_list_item_filter, this,
                false);
        selectLabels = (TextView) ff.findViewById(R.id.filter_info);
        filterGridLayout = (WeightGridLayout) ff.findViewById(R.id.grid);
        filterGridLayout.setPopulateOptimization(true);
        filterGridLayout.setDisableFocusSearch(true);
        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        addView(ff, lp);
    }

    public void bindSelectedLabels() {
        // Chosen option names are joined with " + ", for example choices named A and B show as "A
        // + B"; with none, the label is hidden.
        if (selectedItems.size() > 0) {
            selectLabels.setVisibility(View.VISIBLE);
            StringBuilder sb = new StringBuilder();
            for (TreeItem type : selectedItems.values()) {
                if (sb.length() > 0)
                    sb.append(" + ");
                sb.append(type.name);
            }
            selectLabels.setText(sb.toString());
            Log.d(TAG, "bindSelectedLabels sb.toString() : " + sb.toString());
        } else
            selectLabels.setVisibility(View.GONE);
    }

    @Override
    public void bind(ImageFetcher imageFetcher, ServiceHelper serviceHelper, ThemeManager.Theme theme,
            Component cmpt) {
        super.bind(imageFetcher, serviceHelper, theme, cmpt);
        selectLabels.setTypeface(theme.primaryTypeface);
        selectLabels.setTextSize(TypedValue.COMPLEX_UNIT_DIP, theme.textDp24);
    }

    class FilterLineAdapter extends FlowAdapterLayout.FlowAdapter implements View.OnClickListener,
            WeightGridLayout.OnUnhandledFocusDirectionListener, View.OnFocusChangeListener {
        TreeItem filterInfo;
        /**
         * Horizontal scroll position: the number of leading options skipped. getCount and getItem
         * shift by it, so with 8 options and offset 3 the row holds options 3 to 7.
         */
        int offset = 0;
        int dp14 = StbApp.dp2px(14);
        TextView rightAngle;
        FilterGridAdapter outerGrid;

        public FilterLineAdapter(FilterGridAdapter gridAdapter, TreeItem item, TextView angle) {
            filterInfo = item;
            outerGrid = gridAdapter;
            rightAngle = angle;
            rightAngle.setVisibility(INVISIBLE);
        }

        /**
         * Binding another filter restarts scrolling from its first option.
         */
        public void setFilterInfo(TreeItem filterInfo) {
            this.filterInfo = filterInfo;
            offset = 0;
            notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            return filterInfo.children.size() - offset;
        }

        int getRealCount() {
            return filterInfo.children.size();
        }

        @Override
        public TreeItem getItem(int position) {
            return filterInfo.children.get(position + offset);
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) { // if it's not recycled, initialize some
                // attributes
                convertView = create(parent, position);
            }
            TextView tv = (TextView) convertView;
            TreeItem t = getItem(position);
            tv.setText(t.name);
            tv.setTag(t);
            // Options listed in the filter's selected_ids get a highlight colour when unfocused;
            // the focused colour is the theme's either way.
            if (filterInfo.selected_ids != null && filterInfo.selected_ids.contains(t.id))
                tv.setTextColor(ResUtils.getColorList(theme.primaryTextFocusColor, Color.parseColor("#ffb400")));
            else
                tv.setTextColor(ResUtils.getColorList(theme.primaryTextFocusColor,
                        theme.primaryTextColor));
            return convertView;
        }

        /**
         * onClick reads the TreeItem tag set in getView, so a recycled view always selects the
         * option it currently shows.
         */
        private View create(ViewGroup parent, final int position) {
            TextView v = new TextView(parent.getContext());
            v.setFocusable(true);
            v.setTextSize(TypedValue.COMPLEX_UNIT_DIP, theme.textDp24);
            v.setGravity(Gravity.CENTER);
            v.setPadding(dp20, 0, dp20, 0);
            v.setBackgroundDrawable(ResUtils.getDrawableList(theme.primaryFocusColor, 0));
            v.setTypeface(theme.primaryTypeface);
            v.setOnClickListener(this);
            v.setOnFocusChangeListener(this);
            // Image-focus themes get a focus configuration stored under the StbApp.tag_focus_type
            // tag key.
            if (theme.isImageFocus()) {
                FocusConfig fConfig = new FocusConfig(R.drawable.t9_f1).noFocusFrame(theme.noFocusFrameForText);
                v.setTag(StbApp.tag_focus_type, fConfig);
            }
            return v;
        }

        /**
         * Each filter occupies one line; options past it are reached by shifting offset.
         */
        public int getMaxLines() {
            return 1;
        }

        protected void setDisplayItemNum(int num) {
            super.setDisplayItemNum(num);
            // The arrow shows only while options remain past the displayed ones; for example, 10
            // options, offset 4 and 5 shown gives 9 < 10, so it is visible.
            rightAngle.setVisibility(offset + num < filterInfo.children.size() ? View.VISIBLE
                    : View.INVISIBLE);
        }

        @Override
        public int getLineHeight() {
            return dp20 * 2;
        }

        @Override
        public int getYSpace() {
            return dp14;
        }

        @Override
        public int getXSpace() {
            return dp14;
        }

        @Override
        public void onClick(View v) {
            TreeItem type = (TreeItem) v.getTag();
            select(type);
        }

        public void select(TreeItem type) {
            Log.d(TAG, "select " + (type == null ? "type is null" :
                    "id : "+ type.id + ";name : " + type.name));
            boolean reload = false;
            // Only an option with a non-empty id is recorded and triggers a reload; a row is
            // collapsed and the labels refresh in either case.
            if (type != null && !TextUtils.isEmpty(type.id)){
                reload = true;
                selectedItems.put(filterInfo.id, type);
                Log.d(TAG, "select " +"size : " + mDictArray.filters.size());
                saveFilter(filterInfo, type);
            }
            outerGrid.reduceSize();
            bindSelectedLabels();
            adapter.notifyDataSetChanged();
            if (reload)
                adapter.filterRequest(0);
        }

        @Override
        public boolean onUnhandledDirection(int direction) {
            // Left scrolls back one option when the row is shifted; otherwise left is not consumed
            // here.
            if (direction == FOCUS_LEFT) {
                if (offset > 0) {
                    offset--;
                    notifyDataSetChanged();
                    return true;
                }
            }
            if (direction == FOCUS_RIGHT) {
                // Right scrolls forward one while hidden options remain, and is consumed even at
                // the end so focus does not leave the row sideways.
                if (offset + displayedItemNum < getRealCount()) {
                    offset++;
                    notifyDataSetChanged();
                }
                return true;
            }
            return false;
        }

        @Override
        public void onFocusChange(View v, boolean hasFocus) {
            // Focusing an option while every row is collapsed restores one row.
            if (hasFocus && outerGrid.isEmpty())
                outerGrid.increaseSize();
        }
    }

    public class FilterGridAdapter extends ArrayLoopWeightGridAdapter<TreeItem> {

        public FilterGridAdapter(List<TreeItem> filters) {
            super(filters.size());
            setOrientation(ORIENTATION_VERTICAL);
            setEnableLoop(false);
            setItems(filters);
        }

        @Override
        public void bindData(View v, int position) {
            FlowAdapterLayout flow = (FlowAdapterLayout) v.findViewById(R.id.hlist);
            TextView label = (TextView) v.findViewById(R.id.label);
            TextView rightAngle = (TextView) v.findViewById(R.id.right_angle);
            FontIcon.applyTypeface(rightAngle);
            label.setTypeface(theme.primaryTypeface);
            label.setTextSize(TypedValue.COMPLEX_UNIT_DIP, theme.textDp24);
            rightAngle.setTextSize(TypedValue.COMPLEX_UNIT_DIP, theme.textDp20);
            FilterLineAdapter lineAdapter = (FilterLineAdapter) flow.getAdapter();
            TreeItem treeItem = getItem(position);
            Log.d(FilterCardComponentWidget.this.TAG,"bindData treeItem.name : " + treeItem.name);
            label.setText(treeItem.name);
            // A recycled row keeps its FilterLineAdapter and only swaps the filter, which also
            // resets its scroll; a new row gets a fresh adapter tied to this grid and its arrow
            // view.
            if (lineAdapter == null)
                flow.setAdapter(new FilterLineAdapter(this, treeItem, rightAngle));
            else
                lineAdapter.setFilterInfo(treeItem);
        }

        @Override
        public View createView(ViewGroup parent, int position) {
            View v = LayoutInflater.from(parent.getContext()).inflate(
                    R.layout.portal_list_item_filter_line, parent, false);
            return v;
        }

        @Override
        public boolean onDispatchKey(KeyEvent event) {
            if (event.getAction() == KeyEvent.ACTION_DOWN) {
                if (event.getKeyCode() == KeyEvent.KEYCODE_DPAD_DOWN) {
                    // Down while rows remain collapses one; when none are collapsed yet, the first
                    // option of getItem(0) is recorded in selectedItems only, not in
                    // mDictArray.filters, and no reload is requested.
                    if (offset < this.items.size()) {
                        TreeItem chd = getItem(0);
                        if (offset == 0) { // first item
                            if (chd.children != null && chd.children.size() > 0)
                                selectedItems.put(chd.id, chd.children.get(0));
                        }
                        return reduceSize();
                    }
                } else if (event.getKeyCode() == KeyEvent.KEYCODE_DPAD_UP) {
                    // Up restores a collapsed row when there is one; other keys go to the base
                    // class.
                    if (offset > 0) {
                        return increaseSize();
                    }
                }
            }
            return super.onDispatchKey(event);
        }

        /**
         * Undoes one collapse: shows the grid, widens the display by one row, and removes any
         * choice stored for getItem(0) after the shift from both maps. A reload is requested only
         * when a choice was removed.
         */
        public boolean increaseSize() {
            Log.d(FilterCardComponentWidget.this.TAG, "increaseSize offset : " + offset );
            if (offset > 0) {
                filterGridLayout.setVisibility(VISIBLE);
                offset--;
                setDisplaySize(items.size() - offset);
                widget.filterOffset = offset;
                TreeItem treeItem = getItem(0);
                String treeId = treeItem.id;
                Log.d(FilterCardComponentWidget.this.TAG, "increaseSize treeItem.id : " + treeId );
                boolean reload = false;
                if (selectedItems.containsKey(treeId)){
                    reload = true;
                    selectedItems.remove(treeId);
                    mDictArray.filters.remove(treeId);
                }
                bindSelectedLabels();
                adapter.notifyDataSetChanged();
                if (reload)
                    adapter.filterRequest(0);
                return true;
            }
            return false;
        }

        public boolean reduceSize() {
            // Collapses one row when any remain; if nothing is left to display, the pager jumps to
            // page 1 without animation and the grid is hidden. With 3 rows and offset 2, offset
            // becomes 3 and true is returned since 3 <= 3; a further call returns false.
            boolean b = offset < items.size();
            if (b) {
                offset++;
                if (getCount() > 0)
                    setDisplaySize(getCount());
                else {// last item selected
                    contentPager.setCurrentItem(1, false);
                    filterGridLayout.setVisibility(GONE);
                }
                Log.d(FilterCardComponentWidget.this.TAG, "reduceSize filterOffset : " + widget.filterOffset );
                widget.filterOffset = offset;

                bindSelectedLabels();
                adapter.notifyDataSetChanged();
                b = offset <= items.size();
            }
            return b;
        }

        /**
         * Restores every row, clears both selection maps and always reloads; when no row is
         * collapsed it does nothing and returns false.
         */
        public boolean resetSize() {
            if (offset != 0) {
                offset = 0;
                filterGridLayout.setVisibility(VISIBLE);
                setDisplaySize(items.size());
                widget.filterOffset = offset;
                Log.d(FilterCardComponentWidget.this.TAG, "resetSize clear");
                selectedItems.clear();
                mDictArray.filters.clear();
                bindSelectedLabels();
                adapter.notifyDataSetChanged();
                adapter.filterRequest(0);
                return true;
            }
            return false;
        }

        /**
         * True once every row is collapsed.
         */
        public boolean isEmpty() {
            return offset == items.size();
        }
    }
    /**
     * Records an option under its parent filter id, creating the list on first use and skipping an
     * id already present; null arguments are only logged.
     */
    public void saveFilter(TreeItem pItem, TreeItem cItem) {
        // key: parent id, value: ids of the selected children
        if (pItem == null || cItem == null) {
            Log.d(TAG, "saveFilter parent or child is null");
            return;
        }
        Log.d(TAG, "saveFilter parent.id : " + pItem.id +
            ";child.id : " + cItem.id);
        List<String> ids = mDictArray.filters.get(pItem.id);
        if (ids == null) {
            ids = new ArrayList<>();
            mDictArray.filters.put(pItem.id, ids);
        }
        Log.d(TAG, "saveFilter contains : " + ids.contains(cItem.id));
        if (!ids.contains(cItem.id)) {
            ids.add(cItem.id);
        }
    }

}
