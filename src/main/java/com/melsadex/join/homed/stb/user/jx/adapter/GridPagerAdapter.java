package com.melsadex.join.homed.stb.user.jx.adapter;

import android.content.Context;
import android.support.v4.view.VerticalViewPager2;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import cn.melsadex.android.widget.WeightGridLayout;

import com.melsadex.join.ui.user.R;

import java.util.ArrayList;
import java.util.List;

/**
 * The pages of a user-centre list: perPage items a page, each page a grid (the subclass's grid adapter). It shows
 * the list it is given, so removing items from that list and calling notifyPagerChange updates the pages.
 */
public abstract class GridPagerAdapter<T> extends BasePagerAdapter<T> {
    protected final Context mContext;
    protected final List<T> mItems;
    private final int perPage;
    protected VerticalViewPager2 mViewPager;
    protected boolean mDeleteMode;
    /** The grid adapter of each page made, by position. */
    private final SparseArray<BaseWeightGridAdapter<T>> mGrids = new SparseArray<>();

    protected GridPagerAdapter(Context context, List<T> items, int perPage) {
        mContext = context;
        mItems = items != null ? items : new ArrayList<T>();
        this.perPage = perPage;
    }

    /**
     * A new grid adapter for one page.
     */
    protected abstract BaseWeightGridAdapter<T> createGridAdapter();

    /**
     * Shows items (and the delete mode) in the page's grid.
     */
    protected abstract void bindGrid(BaseWeightGridAdapter<T> grid, List<T> items, boolean deleteMode);

    public void setViewPager(VerticalViewPager2 viewPager) {
        mViewPager = viewPager;
    }

    /**
     * The pages made keep their views, and the focus, and show the mode.
     */
    public void setDeleteMode(boolean deleteMode) {
        mDeleteMode = deleteMode;
        for (int i = 0; i < mGrids.size(); i++) {
            bindGrid(mGrids.valueAt(i), pageItems(mGrids.keyAt(i)), deleteMode);
        }
    }

    /**
     * The list changed (e.g. items were deleted).
     */
    public void notifyPagerChange() {
        notifyDataSetChanged();
    }

    public void notifyPagerChange(int count) {
        notifyDataSetChanged();
    }

    /**
     * The page after the one holding item.
     */
    public int getNextPage(T item) {
        int index = mItems.indexOf(item);
        return Math.min(index / perPage + 1, Math.max(getCount() - 1, 0));
    }

    @Override
    public int getCount() {
        return (mItems.size() + perPage - 1) / perPage;
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }

    @Override
    public int getItemPosition(Object object) {
        return POSITION_NONE;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        View view = LayoutInflater.from(mContext).inflate(R.layout.user_collection_vp_item, container, false);
        WeightGridLayout grid = (WeightGridLayout) view.findViewById(R.id.collection_gv);
        grid.setClipToPadding(false);
        BaseWeightGridAdapter<T> adapter = createGridAdapter();
        adapter.setOnItemClickListener(getClickListener());
        adapter.setOnFocusListener(getFocusListener());
        adapter.setOnItemKeyListener(getKeyListener());
        bindGrid(adapter, pageItems(position), mDeleteMode);
        grid.setAdapter(adapter);
        container.addView(view);
        mGrids.put(position, adapter);
        return view;
    }

    private List<T> pageItems(int position) {
        int from = Math.min(position * perPage, mItems.size());
        return new ArrayList<>(mItems.subList(from, Math.min(from + perPage, mItems.size())));
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
        mGrids.remove(position);
    }
}
