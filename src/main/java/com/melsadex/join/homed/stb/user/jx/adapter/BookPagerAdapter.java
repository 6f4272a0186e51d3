package com.melsadex.join.homed.stb.user.jx.adapter;

import android.content.Context;

import com.melsadex.join.homed.stb.user.jx.constants.Constants;
import com.melsadex.join.topway.homed.live.datasource.AbsEPGEvent;

import java.util.ArrayList;
import java.util.List;

/**
 * The programmes booked, today's first, then later ones, a page of them a grid.
 */
public class BookPagerAdapter extends GridPagerAdapter<AbsEPGEvent> {
    private final List<AbsEPGEvent> mToday;
    private final List<AbsEPGEvent> mFuture;

    /** Shows the two lists, and what they hold when a change is notified. */
    public BookPagerAdapter(Context context, List<AbsEPGEvent> today, List<AbsEPGEvent> future) {
        super(context, new ArrayList<AbsEPGEvent>(), Constants.BOOK_SHOW_NUM_PER_ROW * 2);
        mToday = today;
        mFuture = future;
        mItems.addAll(today);
        mItems.addAll(future);
    }

    @Override
    public void notifyDataSetChanged() {
        mItems.clear();
        mItems.addAll(mToday);
        mItems.addAll(mFuture);
        super.notifyDataSetChanged();
    }

    @Override
    protected BaseWeightGridAdapter<AbsEPGEvent> createGridAdapter() {
        return new BookWeightGridAdapter(mContext);
    }

    @Override
    protected void bindGrid(BaseWeightGridAdapter<AbsEPGEvent> grid, List<AbsEPGEvent> items, boolean deleteMode) {
        ((BookWeightGridAdapter) grid).refreshData(items);
        ((BookWeightGridAdapter) grid).setDeleteMode(deleteMode);
    }
}
