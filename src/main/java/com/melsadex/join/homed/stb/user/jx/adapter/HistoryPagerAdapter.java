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

    public HistoryPagerAdapter(Context context) {
        super(context, new ArrayList<HistoryItem>(), Constants.SHOW_NUM_PER_ROW * 2);
    }

    public void setData(List<HistoryItem> today, List<HistoryItem> week, List<HistoryItem> earlier) {
        mItems.clear();
        mItems.addAll(today);
        mItems.addAll(week);
        mItems.addAll(earlier);
        notifyDataSetChanged();
    }

    @Override
    protected BaseWeightGridAdapter<HistoryItem> createGridAdapter() {
        return new HistoryWeightGridAdapter(mContext);
    }

    @Override
    protected void bindGrid(BaseWeightGridAdapter<HistoryItem> grid, List<HistoryItem> items, boolean deleteMode) {
        ((HistoryWeightGridAdapter) grid).refreshData(items);
        ((HistoryWeightGridAdapter) grid).setDeleteMode(deleteMode);
    }
}
