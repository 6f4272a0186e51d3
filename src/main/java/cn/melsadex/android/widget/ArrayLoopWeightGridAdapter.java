package cn.melsadex.android.widget;

import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;

import cn.melsadex.android.Log;
import cn.melsadex.android.util.PageLoadingHelper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

/**
 * 循环显示数据的网格适配器，通过偏移量决定从哪个元素开始显示。
 */
public abstract class ArrayLoopWeightGridAdapter<T> extends WeightGridLayout.WeightGridAdapter
        implements WeightGridLayout.OnUnhandledFocusDirectionListener, WeightGridLayout.OnKeyDispatchListener {
    static final String TAG = ArrayLoopWeightGridAdapter.class.getSimpleName();

    public static int ORIENTATION_HORIZONTAL = 0;
    public static int ORIENTATION_VERTICAL = 1;
    // includes more than one line
    protected List<T> items = new ArrayList<>();

    // 大于0时代替displaySize用于分页和偏移计算
    protected int virtualDisplaySize = -1;
    // 元素偏移量，根据orientation的不同，代表元素在一个方向上的偏移（而不是纯行或列always）
    protected int offset;
    protected int orientation = ORIENTATION_HORIZONTAL;
    // number of line in the other orientation
    protected int lineSize = 1;
    protected int displaySize;
    protected boolean loop = true;
    protected int defaultSize = 2;
    protected PageLoadingHelper<T> pagingLoader;


    public ArrayLoopWeightGridAdapter(int displaySize) {
        this.displaySize = displaySize;
    }

    public ArrayLoopWeightGridAdapter(int displaySize, WeightGridLayout layout) {
        this.displaySize = displaySize;
    }

    public void setLineSize(int lineSize) {
        if (this.lineSize != lineSize) {
            this.lineSize = lineSize;
            notifyDataSetChanged();
        }
    }

    public void setOrientation(int orientation) {
        this.orientation = orientation;
        notifyDataSetChanged();
    }

    public void setEnableLoop(boolean loop) {
        this.loop = loop;
        notifyDataSetChanged();
    }

    public void setDisplaySize(int size) {
        this.displaySize = size;
        notifyDataSetChanged();
    }

    public int getVirtualDisplaySize() {
        return virtualDisplaySize > 0 ? virtualDisplaySize : displaySize;
    }

    public int getDisplaySize() {
        return displaySize;
    }

    public int getLineSize() {
        return lineSize;
    }

    public int getOrientation() {
        return orientation;
    }

    public void stopPagingLoader() {
        if (pagingLoader != null)
            pagingLoader.stop();
    }

    /**
     * The loader is reset before the items are cleared, so the request for page 0 starts from an
     * empty list.
     */
    public void reset() {
        if (pagingLoader != null)
            pagingLoader.reset();
        // setting default value to data
        setItems(new ArrayList<T>());
        if (pagingLoader != null)
            pagingLoader.requestPage(0, defaultSize);
    }

    public void setPageLoadingHelper(PageLoadingHelper<T> pagingLoader) {
        this.pagingLoader = pagingLoader;
        pagingLoader.requestPage(0, defaultSize);
    }

    public void setPageLoadingHelper(PageLoadingHelper<T> pagingLoader, int defaultSize) {
        this.pagingLoader = pagingLoader;
        this.defaultSize = defaultSize;
        pagingLoader.requestPage(0, defaultSize);
    }

    @Override
    public int getCount() {
        if (items == null)
            return 0;
        if (items.size() < getVirtualDisplaySize())
            return items.size();
        // With fewer items than the virtual display size, every item is shown once. Otherwise loop
        // mode always fills displaySize cells by wrapping, and non-loop mode shows only what
        // remains after offset, e.g. 10 items, offset 7, displaySize 4 gives 3.
        return loop ? displaySize : Math.min(Math.max(0, items.size() - offset), displaySize);
    }

    @Override
    public T getItem(int position) {
        if (items == null || items.size() == 0)
            return null;
        return items.get(toItemIndex(position));
    }

    public T getItemBy(int realPosition) {
        if (items == null) {
            return null;
        }
        return items.get(realPosition);
    }

    public int getOffset() {
        return offset;
    }

    public int toItemIndex(int position) {
        // Wraps past the end of the list, e.g. offset 8, position 3, 10 items gives index 1. items
        // must be non-empty, or the modulo throws ArithmeticException.
        return (offset + position) % items.size();
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    public void setItems(Collection<T> items) {
        setItems(items, 0);
    }

    /**
     * 设置元素
     *
     * @param items
     * @param offset 偏移量
     */
    public void setItems(Collection<T> items, int offset) {
        this.offset = offset;
        // Copies into a new list, so later changes to the passed collection are not seen here.
        this.items = new ArrayList<>(items);
        notifyDataSetChanged();
    }

    public void add(T... item) {
        if (item != null)
            addAll(Arrays.asList(item));
    }

    public void addAll(Collection<T> items) {
        boolean reload = false;
        // in case, the visible count(predict) too few
        if (this.items.size() < offset + displaySize)
            reload = true;
        this.items.addAll(items);

        if (reload)
            notifyDataSetChanged();
    }

    public abstract void bindData(View cellView, int position);

    public abstract View createView(ViewGroup parent, int position);

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null)
            convertView = createView(parent, position);

        bindData(convertView, position);

        if (pagingLoader != null) {
            // request more data when fewer than two pages remain after the offset
            int prePageCount = (items.size() - offset) / displaySize;
            if (prePageCount < 2)
                pagingLoader.requestPage(items.size() / displaySize, defaultSize);
        }
        return convertView;
    }

    @Override
    public int getChildXSize(int position) {
        return 1;
    }

    @Override
    public int getChildYSize(int position) {
        return 1;
    }

    @Override
    public int getXSize() {
        if (orientation == ORIENTATION_HORIZONTAL) {
            // Ceiling division so a partial line still gets a column, e.g. displaySize 10,
            // lineSize 3 gives 4.
            return (displaySize + lineSize - 1) / lineSize;
        } else {
            return lineSize;
        }
    }

    @Override
    public int getYSize() {
        if (orientation == ORIENTATION_VERTICAL) {
            return (displaySize + lineSize - 1) / lineSize;
        } else {
            return lineSize;
        }
    }

    /**
     * Set scroll offset, which is gonna to under {@code dataItem}
     *
     * @param item - specify to shift in screen which item
     * @return offset from selected on screen position
     */
    public int setOffsetForItem(T item) {
        return setOffsetForItem(item, 0);
    }

    public int setOffsetCenterItem(T item) {
        return setOffsetForItem(item, getDisplaySize() / 2);
    }

    public int setOffsetForItem(T item, int onScreenOffset) {
        if (items != null) {
            final int idx = items.indexOf(item);
            Log.d(TAG, "setOffsetForItem idx = " + idx);
            return setOffsetForItem(idx, onScreenOffset);
        }
        return -1;
    }

    /**
     * Set scroll offset to specify where exactly the {@code itemIndex} goes
     * under, regardless of the frame scroll slot.
     *
     * @param idx            - item index in datasource
     * @param onScreenOffset -  specify which row item gonna to be in screen
     * @return - offset of selected item on screen, -1 if
     * telling operation failed
     */
    public int setOffsetForItem(int idx, int onScreenOffset) {
        if (idx < 0) {
            return -1;
        }

        final int origin = idx;
        // make sure offset between [0, displaySize - 1]
        onScreenOffset = Math.max(0, Math.min(onScreenOffset, getDisplaySize() - 1));

        if (!loop)
            idx = Math.min(Math.max(0, idx - onScreenOffset), items.size() - getVirtualDisplaySize());
        else
            idx = (idx - onScreenOffset + items.size()) % items.size();

        // align offset down to the start of a line
        if (lineSize > 1 && idx % lineSize != 0) {
            // Aligns down to the start of a line, e.g. lineSize 3, idx 7 gives 6. If that would
            // push the target item past the window, the offset moves one line forward instead.
            int last = idx % lineSize;
            idx -= last;
            if (origin - idx >= getVirtualDisplaySize()) {
                idx += lineSize;
            }
        }

        // Returns the item's cell position in the window. An offset of 0 is applied only when
        // offset is not already 0; in every other case the result is -1 and the
        // offset is left as is.
        if (idx > 0) {
            setOffset(idx);
            return origin - idx;
        } else if (idx == 0 && offset != 0) {
            // reset offset back to the start
            setOffset(0);
            return 0;
        }

        return -1;
    }

    public boolean isItemVisible(T item) {
        int idx = items.indexOf(item);
        if (idx != -1) {
            // Loop mode measures the distance from offset with wrapping; otherwise the plain range
            // [offset, offset + displaySize) is checked.
            if (loop)
                return (idx - offset + items.size()) % items.size() < getDisplaySize();
            return idx >= offset && idx < offset + getDisplaySize();
        }
        return false;
    }

    /**
     * 设置偏移，决定了从哪里开始显示
     *
     * @param offset
     */
    public void setOffset(int offset) {
        this.offset = offset;
        Log.d(TAG, "setOffset items size =" + (items != null ? items.size() : 0) + ", virtual displaySize = " + displaySize + ", offset=" + offset);
        notifyDataSetChanged();
    }

    /**
     * 通过增量方式改变偏移，决定了显示从哪里开始
     *
     * @param delta
     */
    public boolean changeOffset(int delta) {
        int displaySize = getVirtualDisplaySize();
        Log.d(TAG, "changeOffset delta = " + delta + ", items size =" + (items != null ? items.size() : 0) + ", virtual displaySize = " + displaySize + ", offset=" + offset);
        if (items == null || items.size() < displaySize)
            return false;

        if (!loop) {
            if (delta == 0)
                return false;

            // Only the sign of delta matters for the edge checks: non-loop mode refuses to move
            // left from offset 0 or past the last full window, and a move left stops at offset 0.
            int dt = delta / (Math.abs(delta));
            if (dt < 0 && offset - 1 < 0)
                return false;
            else if (dt > 0 && offset + 1 + displaySize > items.size()) {
                return false;
            }
            delta = Math.max(delta, -offset);
        }

        // The modulo wraps the offset in loop mode; the checks above keep non-loop moves in range.
        offset = ((offset + delta) + items.size()) % items.size();
        notifyDataSetChanged();
        Log.d(TAG, "changeOffset end getCount = " + getCount() + ", offset = " + offset);
        return true;
    }

    @Override
    public void notifyDataSetChanged() {
        super.notifyDataSetChanged();
        // Every refresh reports the page state, including offset-only changes.
        onPageChange(getCurrentPage(), getTotalPage());
    }

    protected void onPageChange(int page, int totalPage) {
    }

    @Override
    public boolean onUnhandledDirection(int direction) {
        switch (direction) {
            case View.FOCUS_UP:
                if (orientation == ORIENTATION_VERTICAL)
                    return changeOffset(-1 * lineSize);
                break;
            case View.FOCUS_DOWN:
                if (orientation == ORIENTATION_VERTICAL)
                    return changeOffset(1 * lineSize);
                break;
            case View.FOCUS_RIGHT:
                if (orientation == ORIENTATION_HORIZONTAL)
                    return changeOffset(1 * lineSize);
                break;
            case View.FOCUS_LEFT:
                if (orientation == ORIENTATION_HORIZONTAL)
                    return changeOffset(-1 * lineSize);
                break;
        }
        return false;
    }

    @Override
    public boolean onDispatchKey(KeyEvent event) {
        if (event.getAction() == KeyEvent.ACTION_DOWN) {
            // Page keys act only in vertical orientation.
            if (orientation == ORIENTATION_VERTICAL) {
                switch (event.getKeyCode()) {
                    case KeyEvent.KEYCODE_PAGE_UP:
                        return pageUp();
                    case KeyEvent.KEYCODE_PAGE_DOWN:
                        return pageDown();
                }
            }
        }
        return false;
    }

    public boolean pageUp() {
        int displaySize = getVirtualDisplaySize();
        // Non-loop paging never goes below offset 0, e.g. offset 3, display 8 gives a delta of -3.
        return changeOffset(!loop ? Math.max(-offset, -displaySize) : -displaySize);
    }

    public boolean pageDown() {
        int displaySize = getVirtualDisplaySize();
        // last is the final valid offset, padded to a whole line, e.g. 10 items, lineSize 3,
        // display 6 gives 4 + 2 = 6.
        int last = Math.max(0, items.size() - displaySize);
        // for lineSize > 1, and line have remain, need to add more line to fill
        if (lineSize > 1 && items.size() % lineSize != 0) {
            last += (lineSize - items.size() % lineSize);
        }
        return changeOffset(!loop ? Math.min(displaySize, last - offset) : displaySize);
    }

    /**
     * @return total pages count
     */
    public int getTotalPage() {
        return getTotalPage(true);
    }

    public int getTotalPage(boolean discountSelected) {
        if (displaySize == 0)
            return 0;
        if (discountSelected)
            return (items.size() + getVirtualDisplaySize() - 1) / getVirtualDisplaySize();
        else
            return (items.size() + displaySize - 1) / displaySize;
    }

    /**
     * @return current pages page, start from 1
     */
    protected int getCurrentPage() {
        return getCurrentPage(true);
    }

    protected int getCurrentPage(boolean discountSelected) {
        final int max = Math.max(0, items.size() - (discountSelected ? getVirtualDisplaySize() : displaySize));
        int temp = Math.min(offset, max);
        temp = Math.max(0, temp);
        int total = getTotalPage() - 1;
        if (total < 0) {
            return 0;
        }
        if (max == 0)
            return 1;
        // Maps offset linearly onto pages 1..total, e.g. 20 items, virtual size 5 gives 4 pages
        // and max 15, so offset 9 gives 9 * 3 / 15 + 1 = 2.
        return temp * total / max + 1;
    }

    public void setCurrentPage(int page) {
        int displaySize = getVirtualDisplaySize();
        // Pages are numbered from 1 for callers; the offset math uses 0-based pages.
        page--;
        int last = Math.max(0, items.size() - displaySize);
        // for lineSize > 1, and line have remain, need to add more line to fill
        if (lineSize > 1 && items.size() % lineSize != 0) {
            last += (lineSize - items.size() % lineSize);
        }
        setOffset(Math.min(displaySize * page, last));
    }

    @Override
    public int getXSpace() {
        return 0;
    }

    @Override
    public int getYSpace() {
        return 0;
    }

    public boolean jumpToFirstItemAndRequestFocus(ViewGroup container) {
        if (items == null || items.isEmpty()) return false;
        setOffsetForItem(0, 0);
        // The grid's own cell at that position takes the focus.
        View view = ((WeightGridLayout) container).getChildByOriginPosition(0);
        if (view != null) {
            return view.requestFocus();
        }
        return false;
    }

    public boolean jumpToLastItemAndRequestFocus(ViewGroup container) {
        if (items == null || items.isEmpty()) return false;
        final int pos = items.size() - 1;
        setOffsetForItem(pos, getDisplaySize() - 1);
        View view = ((WeightGridLayout) container).getChildByOriginPosition(getDisplaySize() - 1);
        if (view != null) {
            return view.requestFocus();
        }
        return false;
    }
}
