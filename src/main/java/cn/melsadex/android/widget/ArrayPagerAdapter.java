/*
 * Adapts a list to a ViewPager whose page key is an ItemInfo that instantiateItem records in
 * itemInfos under its position. After notifyDataSetChanged the pager asks getItemPosition about
 * each page, which rebinds pages still recorded at their position and has the rest recreated.
 * setItems, clear and clearCachedView empty itemInfos, so every page is rebuilt; add, remove and
 * replace keep it. With a PageLoadingHelper set, showing the last page requests the next page of
 * data.
 */
package cn.melsadex.android.widget;

import android.support.v4.view.PagerAdapter;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;

import cn.melsadex.android.util.PageLoadingHelper;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * 以列表为数据的页面适配器：每个位置一页，页面由{@link #createView(ViewGroup, int)}按位置创建，
 * {@link #bindData(View, int)}绑定数据。已创建的页面记录在itemInfos中，数据变化时仍在原位置的页面只重新绑定。
 */
public abstract class ArrayPagerAdapter<T> extends PagerAdapter {
    /**
     * setItems swaps in a new list, so a reference taken earlier stops following the adapter.
     */
    public List<T> items = new ArrayList<T>();
    /** 位置 -> 已创建的页面 */
    protected SparseArray<ItemInfo> itemInfos = new SparseArray<ItemInfo>();
    /** 显示页面的ViewPager */
    protected ViewGroup container;
    /** 页面容器的滚动状态，0为静止 */
    protected int _idleState = 0;
    protected PageLoadingHelper<T> pageLoader;
    /**
     * setItemsPerPage keeps this at least 1, so getCount never divides by zero; at 1, getCount
     * equals the item count.
     */
    protected int itemsPerPage = 1;
    private ItemInfo primaryItem;

    /**
     * 一个已创建的页面
     */
    public static class ItemInfo {
        /**
         * A weak reference, so a recorded page does not keep its view alive; once it is cleared,
         * instantiateItem makes a new view.
         */
        public WeakReference<View> viewRef;
        /** 页面绑定时的数据 */
        public Object item;
        public int position;
        public int type;
    }

    public abstract void bindData(View page, int position);

    /**
     * @param position 页面位置，子类可由{@link #getPageType(int)}取其类型
     */
    public abstract View createView(ViewGroup container, int position);

    public int getPageType(int position) {
        return 0;
    }

    /**
     * 页面被移出容器
     */
    protected void onViewDetached(View view) {
    }

    /**
     * 页面成为或不再是当前页
     */
    protected void onViewActiveStateChange(View view, boolean isActive) {
    }

    /**
     * 容器的滚动状态改变
     */
    public void onIdleStateChange(int state) {
        _idleState = state;
    }

    public ViewGroup getContainer() {
        return container;
    }

    /**
     * 页数：每页{@link #setItemsPerPage(int)}个数据
     */
    @Override
    public int getCount() {
        // Ceiling division: 10 items at 3 per page give (10 + 2) / 3 = 4 pages.
        return (getItemCount() + itemsPerPage - 1) / itemsPerPage;
    }

    /**
     * 第page页的数据
     */
    public List<T> getItemsForPage(int page) {
        // Both bounds are clamped to the item count, so page 3 of 10 items at 3 per page holds
        // index 9 only, and a page beyond the end is empty.
        int start = Math.min(page * itemsPerPage, getItemCount());
        int end = Math.min(start + itemsPerPage, getItemCount());
        return new ArrayList<T>(items.subList(start, end));
    }

    /**
     * 数据的实际数量
     */
    public int getItemCount() {
        return items == null ? 0 : items.size();
    }

    public T getItem(int position) {
        return items != null && position >= 0 && position < items.size() ? items.get(position) : null;
    }

    public void setItems(Collection<T> items) {
        setItems(items, true);
    }

    /**
     * 替换全部数据，已创建的页面都将重新创建
     */
    public void setItems(Collection<T> items, boolean notifyChange) {
        this.items = new ArrayList<T>(items);
        itemInfos.clear();
        if (notifyChange) {
            notifyDataSetChanged();
        }
    }

    public void addAll(Collection<T> collection) {
        items.addAll(collection);
        notifyDataSetChanged();
    }

    public void add(T item) {
        items.add(item);
        notifyDataSetChanged();
    }

    public void remove(T item) {
        // Removes the first equal item; later pages keep their recorded positions and are rebound
        // with the data that has moved there.
        items.remove(item);
        notifyDataSetChanged();
    }

    /**
     * 从position起用collection依次替换数据，超出末尾的追加
     */
    public void replace(int position, Collection<T> collection) {
        int i = position;
        for (T item : collection) {
            if (i < items.size()) {
                items.set(i, item);
            } else {
                items.add(item);
            }
            i++;
        }
        notifyDataSetChanged();
    }

    public void clear() {
        items.clear();
        itemInfos.clear();
        notifyDataSetChanged();
    }

    /**
     * 不再复用已创建的页面，之后的页面都重新创建
     */
    public void clearCachedView() {
        itemInfos.clear();
    }

    /**
     * 设置分页加载器，显示到最后一页数据时请求下一页
     */
    public void setPageLoader(PageLoadingHelper<T> loader) {
        this.pageLoader = loader;
        loader.requestPage(0);
    }

    /**
     * 每页的数据数，也是加载器每次请求的数据数
     */
    public void setItemsPerPage(int itemsPerPage) {
        this.itemsPerPage = Math.max(1, itemsPerPage);
    }

    public void stopPageLoader() {
        if (pageLoader != null) {
            // stop drops loads in flight, but the helper still remembers those pages as requested
            // until it is reset.
            pageLoader.stop();
        }
    }

    @Override
    public void startUpdate(ViewGroup container) {
        this.container = container;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        this.container = container;
        ItemInfo info = itemInfos.get(position);
        int type = getPageType(position);
        // The recorded view is reused only if it is still alive, has no parent and has the same
        // type; otherwise a fresh ItemInfo and view replace the entry.
        View view = info == null ? null : info.viewRef.get();
        if (view == null || view.getParent() != null || info.type != type) {
            info = new ItemInfo();
            info.type = type;
            view = createView(container, position);
            info.viewRef = new WeakReference<View>(view);
        }
        info.position = position;
        info.item = getItem(position);
        itemInfos.put(position, info);
        bindData(view, position);
        container.addView(view);
        // At the last page the loader is asked for the page after the loaded items, so 20 items at
        // 10 per page ask for page 2; the helper ignores pages already asked for.
        if (pageLoader != null && position >= getCount() - 1) {
            pageLoader.requestPage(getItemCount() / itemsPerPage);
        }
        return info;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        ItemInfo info = (ItemInfo) object;
        View view = info.viewRef.get();
        container.removeView(view);
        // Removed only if the position still maps to this ItemInfo, so a newer page made there
        // keeps its entry.
        if (itemInfos.get(info.position) == info) {
            itemInfos.remove(info.position);
        }
        if (primaryItem == info) {
            primaryItem = null;
        }
        onViewDetached(view);
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return ((ItemInfo) object).viewRef.get() == view;
    }

    /**
     * 仍记录在原位置的页面保留并重新绑定，其他页面重新创建
     */
    @Override
    public int getItemPosition(Object object) {
        ItemInfo info = (ItemInfo) object;
        View view = info.viewRef.get();
        // Kept only while the view is alive, the position is below getCount, itemInfos still maps
        // it to this ItemInfo and the type is unchanged; otherwise POSITION_NONE has the pager
        // destroy it and build that position anew.
        if (view != null && info.position < getCount() && itemInfos.get(info.position) == info && getPageType(info.position) == info.type) {
            info.item = getItem(info.position);
            bindData(view, info.position);
            return POSITION_UNCHANGED;
        }
        return POSITION_NONE;
    }

    @Override
    public void setPrimaryItem(ViewGroup container, int position, Object object) {
        ItemInfo info = (ItemInfo) object;
        // The callbacks fire only when the current page changes: the old page gets false, then the
        // new one true.
        if (info != primaryItem) {
            if (primaryItem != null) {
                onViewActiveStateChange(primaryItem.viewRef.get(), false);
            }
            primaryItem = info;
            if (info != null) {
                onViewActiveStateChange(info.viewRef.get(), true);
            }
        }
    }
}
