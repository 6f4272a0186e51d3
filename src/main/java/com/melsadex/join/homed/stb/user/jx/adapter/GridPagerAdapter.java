package com.melsadex.join.homed.stb.user.jx.adapter;

import android.content.Context;
import android.support.v4.view.VerticalViewPager2;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import cn.melsadex.android.widget.ArrayLoopWeightGridAdapter;
import cn.melsadex.android.widget.WeightGridLayout;

import com.melsadex.join.ui.user.R;

import java.util.ArrayList;
import java.util.List;

/**
 * The pages of a user-centre list: perPage items a page, each page a grid (the subclass's grid adapter). It shows
 * the list it is given, so removing items from that list and calling notifyPagerChange updates the pages: the pages
 * made keep their views and the focus (the card now in a deleted one's place has it).
 */
public abstract class GridPagerAdapter<T> extends BasePagerAdapter<T> {
    protected final Context mContext;
    protected final List<T> mItems;
    private final int perPage;
    protected VerticalViewPager2 mViewPager;
    protected boolean mDeleteMode;
    /** The grid adapter of each page made, by position. */
    private final SparseArray<BaseWeightGridAdapter<T>> mGrids = new SparseArray<>();
    /** The grid of each page made, by position. */
    private final SparseArray<WeightGridLayout> mPages = new SparseArray<>();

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
        bindPages();
    }

    private void bindPages() {
        for (int i = 0; i < mGrids.size(); i++) {
            bindGrid(mGrids.valueAt(i), pageItems(mGrids.keyAt(i)), mDeleteMode);
        }
    }

    /**
     * The pages made show the list as it is now; the pages past its end go. The focused card keeps the focus (showing
     * the item now in its place); when the list no longer reaches it, the last card takes it first.
     */
    @Override
    public void notifyDataSetChanged() {
        int focused = -1;
        for (int i = 0; i < mPages.size(); i++) {
            WeightGridLayout grid = mPages.valueAt(i);
            if (grid.hasFocus()) {
                focused = mPages.keyAt(i) * perPage + grid.getOriginPositionFor(grid.findFocus());
            }
        }
        if (focused >= mItems.size() && !mItems.isEmpty()) {
            focus(mItems.size() - 1);
        }
        bindPages();
        super.notifyDataSetChanged();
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
     * The page holding the item after item, whose card takes the focus (the next card of the page, or the first of
     * the next page).
     */
    public int getNextPage(T item) {
        return focus(Math.min(mItems.indexOf(item) + 1, Math.max(mItems.size() - 1, 0)));
    }

    /**
     * Gives the focus to the card of the item at index, when its page is made, and answers its page.
     */
    private int focus(int index) {
        int page = index / perPage;
        WeightGridLayout grid = mPages.get(page);
        if (grid != null) {
            grid.requestFocusByPosition(index % perPage);
        }
        return page;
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
        return POSITION_UNCHANGED;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        View view = LayoutInflater.from(mContext).inflate(R.layout.user_collection_vp_item, container, false);
        WeightGridLayout grid = (WeightGridLayout) view.findViewById(R.id.collection_gv);
        grid.setClipToPadding(false);
        BaseWeightGridAdapter<T> adapter = createGridAdapter();
        // a page is two rows of the grid's cards, the first row first
        adapter.setOrientation(ArrayLoopWeightGridAdapter.ORIENTATION_VERTICAL);
        adapter.setLineSize(perPage / 2);
        adapter.setDisplaySize(perPage);
        adapter.setOnItemClickListener(getClickListener());
        adapter.setOnFocusListener(getFocusListener());
        adapter.setOnItemKeyListener(getKeyListener());
        bindGrid(adapter, pageItems(position), mDeleteMode);
        grid.setAdapter(adapter);
        container.addView(view);
        mGrids.put(position, adapter);
        mPages.put(position, grid);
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
        mPages.remove(position);
    }
}
