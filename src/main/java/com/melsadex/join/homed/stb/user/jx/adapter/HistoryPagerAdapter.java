/*
 * Feeds a paged grid of history items. Three lists are kept apart, and on every change
 * notification they are joined into the base adapter's single item list in today, week, earlier
 * order before the base class repaginates. Each page's grid is a HistoryWeightGridAdapter, which
 * is handed its slice and the delete mode.
 */
package com.melsadex.join.homed.stb.user.jx.adapter;

import android.content.Context;

import com.melsadex.join.homed.stb.user.jx.bean.HistoryItem;
import com.melsadex.join.homed.stb.user.jx.constants.Constants;

import java.util.ArrayList;
import java.util.List;

/**
 * The viewing history, today's first, then this week's, then earlier, a page of it a grid.
 */
public class HistoryPagerAdapter extends GridPagerAdapter<HistoryItem> {
    private List<HistoryItem> mToday = new ArrayList<>();
    private List<HistoryItem> mWeek = new ArrayList<>();
    private List<HistoryItem> mEarlier = new ArrayList<>();

    public HistoryPagerAdapter(Context context) {
        super(context, new ArrayList<HistoryItem>(), Constants.SHOW_NUM_PER_ROW * 2);
    }

    /** Shows the three lists, and what they hold when a change is notified. */
    public void setData(List<HistoryItem> today, List<HistoryItem> week, List<HistoryItem> earlier) {
        mToday = today;
        mWeek = week;
        mEarlier = earlier;
        notifyDataSetChanged();
    }

    @Override
    public void notifyDataSetChanged() {
        // Clearing first stops the join from piling up duplicates across notifications. The base
        // is told only after mItems is rebuilt, so it pages the new contents.
        mItems.clear();
        mItems.addAll(mToday);
        mItems.addAll(mWeek);
        mItems.addAll(mEarlier);
        super.notifyDataSetChanged();
    }

    @Override
    protected BaseWeightGridAdapter<HistoryItem> createGridAdapter() {
        return new HistoryWeightGridAdapter(mContext);
    }

    /**
     * The casts hold because createGridAdapter above only makes HistoryWeightGridAdapter
     * instances.
     */
    @Override
    protected void bindGrid(BaseWeightGridAdapter<HistoryItem> grid, List<HistoryItem> items, boolean deleteMode) {
        ((HistoryWeightGridAdapter) grid).refreshData(items);
        ((HistoryWeightGridAdapter) grid).setDeleteMode(deleteMode);
    }
}
