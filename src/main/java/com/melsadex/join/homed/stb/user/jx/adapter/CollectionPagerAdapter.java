/*
 * Shows the collected items as pager pages of SHOW_NUM_PER_ROW * 2 items (two rows each), and
 * draws each page with a CollectionWeightGridAdapter. Callers can change the pager width of every
 * page through pageWidth.
 */
package com.melsadex.join.homed.stb.user.jx.adapter;

import android.content.Context;

import com.melsadex.join.homed.stb.user.jx.bean.FavoriteItem;
import com.melsadex.join.homed.stb.user.jx.constants.Constants;

import java.util.List;

/**
 * The programmes the user collected, a page of them a grid.
 */
public class CollectionPagerAdapter extends GridPagerAdapter<FavoriteItem> {
    /** The width of a page in the pager. */
    public float pageWidth = 1f;

    /**
     * Every position gets the same width. 1f fills the pager, while a value below 1 lets part of
     * the next page show.
     */
    @Override
    public float getPageWidth(int position) {
        return pageWidth;
    }

    public CollectionPagerAdapter(Context context, List<FavoriteItem> items) {
        super(context, items, Constants.SHOW_NUM_PER_ROW * 2);
    }

    @Override
    protected BaseWeightGridAdapter<FavoriteItem> createGridAdapter() {
        return new CollectionWeightGridAdapter(mContext);
    }

    /**
     * The cast holds because createGridAdapter always returns a CollectionWeightGridAdapter. The
     * items are refreshed before the delete mode is applied.
     */
    @Override
    protected void bindGrid(BaseWeightGridAdapter<FavoriteItem> grid, List<FavoriteItem> items, boolean deleteMode) {
        ((CollectionWeightGridAdapter) grid).refreshData(items);
        ((CollectionWeightGridAdapter) grid).setDeleteMode(deleteMode);
    }
}
