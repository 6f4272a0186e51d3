/*
 * Makes a pager look endless: two or more items report Integer.MAX_VALUE pages and map each
 * position to an item by remainder.
 */
package cn.melsadex.android.widget;

/**
 * 循环显示的页面适配器：多于一个数据时页面数不限，位置按数据数量取模
 */
public abstract class ArrayLoopPagerAdapter<T> extends ArrayPagerAdapter<T> {

    /**
     * 数据的实际数量
     */
    public int getRealCount() {
        return getItemCount();
    }

    @Override
    public int getCount() {
        int real = getRealCount();
        return real > 1 ? Integer.MAX_VALUE : real;
    }

    public int toItemIndex(int position) {
        int real = getRealCount();
        // With 3 items, position 7 gives item 1; no items give -1, which getItem turns into null.
        return real == 0 ? -1 : position % real;
    }

    @Override
    public T getItem(int position) {
        int index = toItemIndex(position);
        return index < 0 ? null : items.get(index);
    }
}
