/*
 * Stacks the pages of a PagerAdapter vertically and scrolls so that the current page sits at the
 * top, held between the top of page 0 and the bottom of the last page. Each ItemInfo records its
 * page's top and height in scroll coordinates. populate creates pages within offscreenPageLimit
 * screens of the current page's top and destroys pages outside that range, relayoutItems restacks
 * the pages outwards from the current page, and scrollToCurrent jumps or animates to
 * targetScrollY. onScrollFinished then repopulates and reports the edges. Focus drives paging:
 * requestChildFocus picks the current page from the focused page, and arrowScroll creates pages
 * ahead through setCurrentItem so that focus can reach them.
 */
package android.support.v4.view;

import android.content.Context;
import android.database.DataSetObserver;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Parcelable;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.view.FocusFinder;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.accessibility.AccessibilityEvent;
import android.view.animation.DecelerateInterpolator;
import android.widget.Scroller;

import cn.melsadex.android.util.ViewGroupSelector;
import cn.melsadex.android.widget.ArrayPagerAdapter;
import cn.melsadex.android.widget.IViewGroupSelector;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * 纵向排列页面的焦点分页容器：页面高度为{@link PagerAdapter#getPageWidth(int)}乘以可用高度，
 * 当前页显示在顶部(受可滚动范围限制)。焦点移到某页时滚动使当前页为该页加上焦点偏移；
 * 上下键在页面间查找焦点，需要时先滚动以创建后面的页面。页面按{@link PagerAdapter}的方式创建与销毁，
 * 只保留可见区域及其上下setOffscreenPageLimit屏内的页面。
 */
public class VerticalViewPager2 extends ViewGroup implements IViewGroupSelector {
    /**
     * The code here only ever sets these two states, so no dragging state is reported to
     * listeners.
     */
    public static final int SCROLL_STATE_IDLE = 0;
    public static final int SCROLL_STATE_SETTLING = 2;

    public interface OnPageChangeListener {
        void onPageScrolled(int position, float positionOffset, int positionOffsetPixels);

        void onPageSelected(int position);

        void onPageScrollStateChanged(int state);
    }

    public interface PageTransformer {
        /**
         * @param position 页面顶部相对可见区域顶部的偏移，以可见高度为单位
         */
        void transformPage(View page, float position);
    }

    /**
     * 滚动停止后通知是否到达顶部、底部
     */
    public interface OnScrollListener {
        void scrollToTop(boolean isTop);

        void scrollToBottom(boolean isBottom);
    }

    /**
     * 开始滚动时通知滚动距离与时长
     */
    public interface OnPageScrollListener {
        void onPageScroll(int dy, int duration);
    }

    /**
     * One created page: the adapter's object, the child view that belongs to it (null until one
     * matches), its adapter position, and its top and height in content coordinates, before the
     * top padding is added at layout.
     */
    static class ItemInfo {
        Object object;
        View view;
        int position;
        int top;
        int height;
    }

    /** 没有焦点的页面也允许翻页 */
    public boolean allowNoneFocusPaging = false;
    /** 保留字段：使用配置引擎的焦点查找 */
    public boolean useJoinFocusFinder = false;
    /** 切换当前页不使用滚动动画 */
    public boolean disableScrollAnimation = false;
    /** 不保存、恢复子View的状态 */
    public boolean disableSaveState = false;
    /** 左右键在页内找不到焦点时移到上(左)、下(右)一页 */
    public boolean enableLeftRightArrowScroll = false;
    /** 保留字段：左右键换页的方式 */
    public int leftRightArrowNextLineFlag = 0;
    /** 焦点不在第一页时当前页额外上移的像素 */
    public int noneFirstItemFocusScrollDelta = 0;
    /** 保留字段：页内焦点的滚动偏移(像素) */
    public int inPageFocusOffset = 0;
    /** 翻到末尾时最后一个没有焦点的页面也完整显示 */
    public boolean makeLastNoneFocusItemVisible = false;

    private PagerAdapter adapter;
    /**
     * Created pages sorted by position, with adjacent positions stacked one under another and
     * pageMargin between them; populate and dataSetChanged keep the positions contiguous, which
     * the edge walks depend on.
     */
    private final List<ItemInfo> items = new ArrayList<ItemInfo>();
    private int curItem = 0;
    private int offscreenPageLimit = 1;
    private int pageMargin = 0;
    /**
     * Subtracted from the client height before the page width factor is applied in pageHeight.
     */
    private int reservedHeight = 0;
    private Scroller scroller;
    private int scrollState = SCROLL_STATE_IDLE;
    private int pageScrollDuration = 0;
    private int maxPageFlingDuration = 0;
    /**
     * Added to the focused page's position in requestChildFocus; only zero or negative values
     * change the result there.
     */
    private int focusItemOffset = 0;
    private int interPageFocusMode = 0;
    private int interPageFocusSeekRange = 1;
    private boolean freezeKeyWhenScrolling = true;
    private long keyRepeatDelayLimit = 0;
    /**
     * Set by arrowScroll and compared in dispatchKeyEvent to drop key repeats that arrive too
     * fast.
     */
    private long lastKeyTime = 0;
    private float scrollResistence = 1f;
    private boolean touchScreenScrollMode = false;
    /**
     * While true, setCurrentItem jumps without animation; the first onLayout that has pages clears
     * it and scrolls to the current page.
     */
    private boolean firstLayout = true;
    private boolean shouldSetSelectedStatus = false;
    /**
     * Set between startUpdate and finishUpdate, so a nested call to populate returns at once
     * instead of editing items in the middle of the walk.
     */
    private boolean populating = false;
    private OnPageChangeListener pageChangeListener;
    private OnScrollListener scrollListener;
    private OnPageScrollListener pageScrollListener;
    private PageTransformer pageTransformer;
    private boolean reverseDrawingOrder;
    private Comparator<View> positionComparator;
    /**
     * The page views in the order getChildDrawingOrder draws them, rebuilt by updateDrawingOrder.
     */
    private final List<View> drawingOrder = new ArrayList<View>();
    private View upIndicator, downIndicator;

    /**
     * Both change and invalidation are handled the same way, by resyncing the created pages with
     * the adapter.
     */
    private final DataSetObserver observer = new DataSetObserver() {
        @Override
        public void onChanged() {
            dataSetChanged();
        }

        @Override
        public void onInvalidated() {
            dataSetChanged();
        }
    };

    public VerticalViewPager2(Context context) {
        super(context);
        init();
    }

    public VerticalViewPager2(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    /**
     * Focusable with FOCUS_AFTER_DESCENDANTS, so the pager can hold focus before any page exists;
     * populate later passes that focus to the current page.
     */
    private void init() {
        scroller = new Scroller(getContext(), new DecelerateInterpolator());
        setFocusable(true);
        setDescendantFocusability(FOCUS_AFTER_DESCENDANTS);
        setWillNotDraw(false);
    }

    // ===================== 适配器与页面 =====================//

    public void setAdapter(PagerAdapter adapter) {
        // The old adapter's pages are destroyed inside one startUpdate/finishUpdate pair, and
        // their views are removed, before the new adapter is set.
        if (this.adapter != null) {
            this.adapter.unregisterDataSetObserver(observer);
            this.adapter.startUpdate(this);
            for (ItemInfo ii : items) {
                this.adapter.destroyItem(this, ii.position, ii.object);
            }
            this.adapter.finishUpdate(this);
            items.clear();
            removeAllViews();
        }
        this.adapter = adapter;
        curItem = 0;
        scrollTo(0, 0);
        if (adapter != null) {
            adapter.registerDataSetObserver(observer);
            // Makes the first layout jump straight to the current page instead of animating.
            firstLayout = true;
            populate();
        }
        requestLayout();
    }

    public PagerAdapter getAdapter() {
        return adapter;
    }

    public void setOffscreenPageLimit(int limit) {
        // Values below 1 become 1, so at least one screen above and one below stay populated.
        offscreenPageLimit = Math.max(1, limit);
        populate();
    }

    /**
     * 页面之间的间距(像素)
     */
    public void setPageMargin(int margin) {
        pageMargin = margin;
        relayoutItems();
    }

    /**
     * 计算页面高度时从可用高度中去掉的部分
     */
    public void setReservedHeight(int height) {
        reservedHeight = height;
        relayoutItems();
    }

    private int getClientHeight() {
        // Zero before the first measure pass, which makes populate do nothing until the view has a
        // height.
        return Math.max(0, getMeasuredHeight() - getPaddingTop() - getPaddingBottom());
    }

    private int pageHeight(int position) {
        // For example, a client height of 1000, a reserved height of 100 and a page width of 0.5
        // give 450; the minimum of 1 makes each stacking step move forward.
        return Math.max(1, (int) (adapter.getPageWidth(position) * Math.max(0, getClientHeight() - reservedHeight)));
    }

    private ItemInfo infoForPosition(int position) {
        for (ItemInfo ii : items) {
            if (ii.position == position) {
                return ii;
            }
        }
        return null;
    }

    private ItemInfo infoForChild(View child) {
        for (ItemInfo ii : items) {
            if (ii.view == child) {
                return ii;
            }
        }
        return null;
    }

    /**
     * Walks up the parent chain until it reaches a direct child of this pager; it returns null
     * when v is not inside the pager.
     */
    private ItemInfo infoForAnyChild(View v) {
        while (v != null && v.getParent() != this) {
            v = v.getParent() instanceof View ? (View) v.getParent() : null;
        }
        return v == null ? null : infoForChild(v);
    }

    /**
     * 当前页的View，未创建时返回null
     */
    public View getCurrentView() {
        return getViewForPosition(curItem);
    }

    public View getViewForPosition(int position) {
        ItemInfo ii = infoForPosition(position);
        return ii == null ? null : ii.view;
    }

    /**
     * 子View顶部相对可见区域顶部的偏移，以可见高度为单位
     */
    public float offsetForChild(View child) {
        ItemInfo ii = infoForChild(child);
        int h = getClientHeight();
        // For example, a page top of 1200, scrollY 1000 and height 1000 give 0.2; an unknown child
        // or a zero height gives 0.
        return ii == null || h == 0 ? 0 : (ii.top - getScrollY()) / (float) h;
    }

    /**
     * The new info is not in items yet, so the loop takes the first child that no created page
     * claims and that the adapter matches; the view stays null when nothing matches, and later
     * code skips such pages.
     */
    private ItemInfo addItem(int position, int top) {
        ItemInfo ii = new ItemInfo();
        ii.position = position;
        ii.object = adapter.instantiateItem(this, position);
        ii.height = pageHeight(position);
        ii.top = top;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (infoForChild(child) == null && adapter.isViewFromObject(child, ii.object)) {
                ii.view = child;
                break;
            }
        }
        return ii;
    }

    /**
     * 创建可见区域上下setOffscreenPageLimit屏内的页面，销毁其外的页面
     */
    void populate() {
        if (adapter == null || populating) {
            return;
        }
        int count = adapter.getCount();
        // Nothing can be laid out before measuring or when the adapter is empty; items stay as
        // they are.
        if (getClientHeight() == 0 || count == 0) {
            return;
        }
        populating = true;
        // Clamps a stale current index, for example after the count shrank.
        curItem = Math.max(0, Math.min(curItem, count - 1));
        adapter.startUpdate(this);
        if (items.isEmpty()) {
            items.add(addItem(curItem, 0));
        } else if (infoForPosition(curItem) == null) {
            // jumped outside the created pages: start again from the new current page
            for (ItemInfo ii : items) {
                adapter.destroyItem(this, ii.position, ii.object);
            }
            // The new current page takes the top of the old first page, so it keeps an anchor in
            // the existing scroll coordinates.
            ItemInfo first = items.get(0);
            items.clear();
            items.add(addItem(curItem, first.top));
        }
        int h = getClientHeight();
        int anchorTop = infoForPosition(curItem).top;
        // For example, an anchor top of 2000, h 1000 and a limit of 1 give a range of 1000 to
        // 4000; pages are appended while the last one ends above 4000 and prepended while the
        // first one starts below 1000.
        int rangeStart = anchorTop - h * offscreenPageLimit;
        int rangeEnd = anchorTop + h * (1 + offscreenPageLimit);
        ItemInfo last = items.get(items.size() - 1);
        while (last.top + last.height < rangeEnd && last.position < count - 1) {
            last = addItem(last.position + 1, last.top + last.height + pageMargin);
            items.add(last);
        }
        ItemInfo first = items.get(0);
        while (first.top > rangeStart && first.position > 0) {
            int height = pageHeight(first.position - 1);
            first = addItem(first.position - 1, first.top - pageMargin - height);
            items.add(0, first);
        }
        // Walks backwards so that remove(i) does not shift entries not yet visited; the current
        // page is kept even when it lies outside the range.
        for (int i = items.size() - 1; i >= 0; i--) {
            ItemInfo ii = items.get(i);
            if (ii.position != curItem && (ii.top + ii.height < rangeStart || ii.top > rangeEnd)) {
                adapter.destroyItem(this, ii.position, ii.object);
                items.remove(i);
            }
        }
        adapter.setPrimaryItem(this, curItem, infoForPosition(curItem).object);
        if (shouldSetSelectedStatus) {
            for (ItemInfo ii : items) {
                if (ii.view != null) {
                    ii.view.setSelected(ii.position == curItem);
                }
            }
        }
        adapter.finishUpdate(this);
        populating = false;
        // The children may have changed, so the drawing order is rebuilt and layout is requested
        // to measure and place new pages.
        updateDrawingOrder();
        requestLayout();
        // 页面创建前获得焦点的ViewPager把焦点交给当前页
        if (isFocused() && getCurrentView() != null) {
            getCurrentView().requestFocus(FOCUS_DOWN);
        }
    }

    /**
     * 按当前页重新计算各页的高度与位置
     */
    private void relayoutItems() {
        if (adapter == null || items.isEmpty()) {
            return;
        }
        ItemInfo anchor = infoForPosition(curItem);
        int index = anchor == null ? 0 : items.indexOf(anchor);
        int top = items.get(index).top;
        for (int i = index; i < items.size(); i++) {
            ItemInfo ii = items.get(i);
            ii.height = pageHeight(ii.position);
            ii.top = top;
            top += ii.height + pageMargin;
        }
        top = items.get(index).top;
        for (int i = index - 1; i >= 0; i--) {
            ItemInfo ii = items.get(i);
            ii.height = pageHeight(ii.position);
            top -= ii.height + pageMargin;
            ii.top = top;
        }
        requestLayout();
    }

    /**
     * getItemPosition decides each page's fate: POSITION_NONE, or an old position beyond the new
     * count, destroys the page, a non-negative result moves it, and POSITION_UNCHANGED keeps its
     * position.
     */
    private void dataSetChanged() {
        if (adapter == null) {
            return;
        }
        int count = adapter.getCount();
        adapter.startUpdate(this);
        for (int i = items.size() - 1; i >= 0; i--) {
            ItemInfo ii = items.get(i);
            int newPos = adapter.getItemPosition(ii.object);
            if (newPos == PagerAdapter.POSITION_NONE || ii.position >= count) {
                adapter.destroyItem(this, ii.position, ii.object);
                items.remove(i);
            } else if (newPos >= 0) {
                ii.position = newPos;
            }
        }
        adapter.finishUpdate(this);
        // pages are stacked again from the first kept one, which must stay contiguous
        for (int i = 1; i < items.size(); i++) {
            if (items.get(i).position != items.get(i - 1).position + 1) {
                for (int j = items.size() - 1; j >= i; j--) {
                    adapter.destroyItem(this, items.get(j).position, items.get(j).object);
                    items.remove(j);
                }
                break;
            }
        }
        // With an empty adapter curItem is left alone, and populate returns early.
        if (count > 0 && curItem >= count) {
            curItem = count - 1;
        }
        relayoutItems();
        populate();
        // Jumps without animation so the view lines up with the restacked pages at once.
        scrollToCurrent(false);
    }

    /**
     * 用现有页面重新绑定数据
     */
    public void rebindDataSet() {
        rebind(false);
    }

    /**
     * 按页面位置顺序重新绑定数据
     */
    public void rebindDataSetOrderly() {
        rebind(true);
    }

    private void rebind(boolean orderly) {
        // Other adapters get a full notifyDataSetChanged, which reaches dataSetChanged through the
        // observer.
        if (!(adapter instanceof ArrayPagerAdapter)) {
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
            return;
        }
        // Works on a copy, so reordering for binding leaves the stacking order in items untouched.
        List<ItemInfo> list = new ArrayList<ItemInfo>(items);
        if (!orderly) {
            // the current page first
            ItemInfo cur = infoForPosition(curItem);
            if (cur != null) {
                list.remove(cur);
                list.add(0, cur);
            }
        }
        for (ItemInfo ii : list) {
            if (ii.view != null) {
                ((ArrayPagerAdapter<?>) adapter).bindData(ii.view, ii.position);
            }
        }
    }

    // ===================== 当前页与滚动 =====================//

    public int getCurrentItem() {
        return curItem;
    }

    public void setCurrentItem(int item) {
        setCurrentItem(item, !disableScrollAnimation);
    }

    /**
     * The item is clamped to the adapter's range; populate runs first so the target page exists
     * when targetScrollY reads it, and onPageSelected fires only when the index really changed.
     */
    public void setCurrentItem(int item, boolean smoothScroll) {
        if (adapter == null || adapter.getCount() == 0) {
            return;
        }
        item = Math.max(0, Math.min(item, adapter.getCount() - 1));
        boolean changed = item != curItem;
        curItem = item;
        populate();
        scrollToCurrent(smoothScroll && !disableScrollAnimation && !firstLayout);
        if (changed && pageChangeListener != null) {
            pageChangeListener.onPageSelected(item);
        }
    }

    public void scrollToItem(int item, boolean smoothScroll) {
        setCurrentItem(item, smoothScroll);
    }

    /**
     * 当前页顶部对应的滚动位置，限制在第一页顶部与最后一页底部之间
     */
    private int targetScrollY() {
        ItemInfo cur = infoForPosition(curItem);
        if (cur == null) {
            return getScrollY();
        }
        int y = cur.top;
        if (curItem > 0) {
            y -= noneFirstItemFocusScrollDelta;
        }
        ItemInfo last = items.get(items.size() - 1);
        if (last.position == adapter.getCount() - 1) {
            y = Math.min(y, last.top + last.height - getClientHeight());
        }
        ItemInfo first = items.get(0);
        if (first.position == 0) {
            y = Math.max(y, first.top);
        }
        return y;
    }

    private void scrollToCurrent(boolean smooth) {
        int dy = targetScrollY() - getScrollY();
        if (dy == 0) {
            return;
        }
        // 250 ms is used unless a duration was set, and maxPageFlingDuration caps the result when
        // it is positive.
        int duration = pageScrollDuration > 0 ? pageScrollDuration : 250;
        if (maxPageFlingDuration > 0) {
            duration = Math.min(duration, maxPageFlingDuration);
        }
        if (pageScrollListener != null) {
            // Listeners get a duration of 0 for a jump.
            pageScrollListener.onPageScroll(dy, smooth ? duration : 0);
        }
        // Any running animation is stopped, and the new one starts from the current scroll
        // position.
        scroller.abortAnimation();
        if (smooth) {
            setScrollState(SCROLL_STATE_SETTLING);
            scroller.startScroll(0, getScrollY(), 0, dy, duration);
            postInvalidateOnAnimation();
        } else {
            scrollTo(0, getScrollY() + dy);
            // A jump never goes through computeScroll, so the end-of-scroll work is run here
            // directly.
            onScrollFinished();
        }
    }

    @Override
    public void computeScroll() {
        // Moves one frame along the scroller; on the frame where it finishes the scroll is
        // settled, otherwise another frame is requested.
        if (!scroller.isFinished() && scroller.computeScrollOffset()) {
            scrollTo(0, scroller.getCurrY());
            if (scroller.isFinished()) {
                onScrollFinished();
            } else {
                postInvalidateOnAnimation();
            }
        }
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);
        applyPageTransformer();
        int h = getClientHeight();
        if (pageChangeListener != null && h > 0) {
            ItemInfo cur = infoForPosition(curItem);
            if (cur != null) {
                // The offset is measured from the current page's top and may be negative; for
                // example, t 2100, top 2000 and height 500 report 0.2 and 100 px.
                int px = t - cur.top;
                pageChangeListener.onPageScrolled(curItem, px / (float) cur.height, px);
            }
        }
    }

    /**
     * Runs the page transformer over the pages at the current scroll position.
     */
    protected void applyPageTransformer() {
        int h = getClientHeight();
        if (pageTransformer != null && h > 0) {
            for (ItemInfo ii : items) {
                if (ii.view != null) {
                    // For example, a page at top 2500 with scrollY 2000 and h 1000 gets 0.5, and
                    // the page at the scroll position gets 0.
                    pageTransformer.transformPage(ii.view, (ii.top - getScrollY()) / (float) h);
                }
            }
        }
    }

    /**
     * Populates around the settled position first, then reports the edges; each indicator is
     * hidden at its edge and shown otherwise.
     */
    private void onScrollFinished() {
        setScrollState(SCROLL_STATE_IDLE);
        populate();
        boolean top = isFirstPage();
        boolean bottom = isLastPage();
        if (scrollListener != null) {
            scrollListener.scrollToTop(top);
            scrollListener.scrollToBottom(bottom);
        }
        if (upIndicator != null) {
            upIndicator.setVisibility(top ? INVISIBLE : VISIBLE);
        }
        if (downIndicator != null) {
            downIndicator.setVisibility(bottom ? INVISIBLE : VISIBLE);
        }
    }

    private void setScrollState(int state) {
        // Repeated states are dropped, so the adapter and listener hear each transition once.
        if (scrollState == state) {
            return;
        }
        scrollState = state;
        if (adapter instanceof ArrayPagerAdapter) {
            ((ArrayPagerAdapter<?>) adapter).onIdleStateChange(state);
        }
        if (pageChangeListener != null) {
            pageChangeListener.onPageScrollStateChanged(state);
        }
    }

    public boolean isFirstPage() {
        // Also true with no adapter or no pages; otherwise page 0 must be created and scrolled no
        // lower than its top.
        return adapter == null || items.isEmpty() || (items.get(0).position == 0 && getScrollY() <= items.get(0).top);
    }

    public boolean isLastPage() {
        if (adapter == null || items.isEmpty()) {
            return true;
        }
        ItemInfo last = items.get(items.size() - 1);
        // True only when the adapter's last page is created and its bottom is inside the visible
        // height.
        return last.position == adapter.getCount() - 1 && getScrollY() + getClientHeight() >= last.top + last.height;
    }

    public void setScroller(Scroller scroller) {
        // computeScroll and scrollToCurrent use whichever scroller is set here for later scrolls.
        this.scroller = scroller;
    }

    /**
     * 翻页滚动的时长(毫秒)
     */
    public void setPageScrollDuration(int duration) {
        this.pageScrollDuration = duration;
    }

    /**
     * 翻页滚动的最长时长(毫秒)
     */
    public void setMaxPageFlingDuration(int duration) {
        this.maxPageFlingDuration = duration;
    }

    /**
     * 触摸拖动的阻力系数
     */
    public void setScrollResistence(float resistence) {
        this.scrollResistence = resistence;
    }

    /**
     * 触摸屏拖动滚动
     */
    public void setTouchScreenScrollMode(boolean mode) {
        this.touchScreenScrollMode = mode;
    }

    public void setOnPageChangeListener(OnPageChangeListener listener) {
        this.pageChangeListener = listener;
    }

    public void setOnScrollListener(OnScrollListener listener) {
        this.scrollListener = listener;
    }

    public void setOnPageScrollListener(OnPageScrollListener listener) {
        this.pageScrollListener = listener;
    }

    public void setPageTransformer(boolean reverseDrawingOrder, PageTransformer transformer) {
        this.reverseDrawingOrder = reverseDrawingOrder;
        this.pageTransformer = transformer;
        updateDrawingOrder();
    }

    /**
     * 为true时当前页的View处于选中状态，其他页不选中
     */
    public void setShouldSetSelectedStatus(boolean set) {
        this.shouldSetSelectedStatus = set;
    }

    /**
     * 上下翻页提示：还能向上、向下滚动时显示
     */
    public void setPagingIndicator(View up, View down) {
        this.upIndicator = up;
        this.downIndicator = down;
    }

    // ===================== 绘制顺序 =====================//

    /**
     * 子View的绘制顺序，排在后面的画在上面
     */
    public void setPositionComparator(Comparator<View> comparator) {
        this.positionComparator = comparator;
        updateDrawingOrder();
    }

    public void updateDrawingOrder() {
        drawingOrder.clear();
        // Custom ordering is turned off unless a comparator or reverse order is asked for; the
        // comparator takes precedence over reversal.
        if (positionComparator == null && !reverseDrawingOrder) {
            setChildrenDrawingOrderEnabled(false);
            return;
        }
        for (ItemInfo ii : items) {
            if (ii.view != null) {
                drawingOrder.add(ii.view);
            }
        }
        if (positionComparator != null) {
            Collections.sort(drawingOrder, positionComparator);
        } else {
            Collections.reverse(drawingOrder);
        }
        setChildrenDrawingOrderEnabled(true);
        invalidate();
    }

    @Override
    protected int getChildDrawingOrder(int childCount, int i) {
        // Falls back to natural order whenever the list does not match the child count, for
        // example when a child has no page info.
        if (drawingOrder.size() != childCount) {
            return i;
        }
        return indexOfChild(drawingOrder.get(i));
    }

    // ===================== 焦点 =====================//

    /**
     * 焦点移到第n页时，滚动使当前页为n + offset，但不越过第n页；offset小于0时当前页之后的页面放不下第n页则继续后移，使第n页可见
     */
    public void setFocusItemOffset(int offset) {
        this.focusItemOffset = offset;
    }

    /**
     * @param mode -1：方向键不在页面间移动焦点；其他：在页面间移动焦点
     */
    public void setInterPageFocusMode(int mode) {
        this.interPageFocusMode = mode;
    }

    /**
     * 下一页没有可获得焦点的View时，最多再向后查找的页数
     */
    public void setInterPageFocusSeekRange(int range) {
        this.interPageFocusSeekRange = Math.max(1, range);
    }

    /**
     * 滚动期间是否忽略方向键
     */
    public void setFreezeKeyWhenScrolling(boolean freeze) {
        this.freezeKeyWhenScrolling = freeze;
    }

    public void setKeyRepeatDelayLimit(long limit) {
        this.keyRepeatDelayLimit = limit;
    }

    @Override
    public void requestChildFocus(View child, View focused) {
        super.requestChildFocus(child, focused);
        ItemInfo ii = infoForChild(child);
        if (ii != null && adapter != null) {
            // target is min(position, position + offset), no lower than 0, so positive offsets are
            // ignored.
            int target = Math.max(0, Math.min(ii.position, ii.position + focusItemOffset));
            // the focused page stays on screen
            while (target < ii.position) {
                ItemInfo top = infoForPosition(target);
                if (top != null && ii.top + ii.height <= top.top - (target > 0 ? noneFirstItemFocusScrollDelta : 0) + getClientHeight()) {
                    break;
                }
                target++;
            }
            if (target != curItem) {
                setCurrentItem(target, true);
            }
        }
    }

    /**
     * 焦点从外面移入时，只有显示在屏幕上的View(不在屏幕外、没有被所在页裁掉)可获得焦点
     */
    @Override
    public void addFocusables(ArrayList<View> views, int direction, int focusableMode) {
        // Filtering applies only when focus enters from outside; the pager itself is never
        // removed, and only entries added by this call are checked.
        int start = views.size();
        super.addFocusables(views, direction, focusableMode);
        if (!hasFocus()) {
            Rect r = new Rect();
            for (int i = views.size() - 1; i >= start; i--) {
                if (views.get(i) != this && !views.get(i).getGlobalVisibleRect(r)) {
                    views.remove(i);
                }
            }
        }
    }

    @Override
    protected boolean onRequestFocusInDescendants(int direction, Rect previouslyFocusedRect) {
        // The current page gets the first chance to take focus, before the default child order.
        View cur = getCurrentView();
        if (cur != null && cur.requestFocus(direction, previouslyFocusedRect)) {
            return true;
        }
        return super.onRequestFocusInDescendants(direction, previouslyFocusedRect);
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        int keyCode = event.getKeyCode();
        // Arrow key-downs are dropped while settling when freezeKeyWhenScrolling is on, and
        // repeats are dropped when they come sooner than keyRepeatDelayLimit after the last
        // arrowScroll.
        boolean arrow = keyCode == KeyEvent.KEYCODE_DPAD_UP || keyCode == KeyEvent.KEYCODE_DPAD_DOWN
                || keyCode == KeyEvent.KEYCODE_DPAD_LEFT || keyCode == KeyEvent.KEYCODE_DPAD_RIGHT;
        if (arrow && event.getAction() == KeyEvent.ACTION_DOWN) {
            if (freezeKeyWhenScrolling && scrollState != SCROLL_STATE_IDLE) {
                return true;
            }
            if (event.getRepeatCount() > 0 && keyRepeatDelayLimit > 0 && SystemClock.uptimeMillis() - lastKeyTime < keyRepeatDelayLimit) {
                return true;
            }
        }
        // Children see the key first; only unhandled arrow key-downs reach arrowScroll, and a mode
        // of -1 leaves them unhandled.
        if (super.dispatchKeyEvent(event)) {
            return true;
        }
        if (!arrow || event.getAction() != KeyEvent.ACTION_DOWN || interPageFocusMode == -1) {
            return false;
        }
        switch (keyCode) {
            case KeyEvent.KEYCODE_DPAD_UP:
                return arrowScroll(FOCUS_UP);
            case KeyEvent.KEYCODE_DPAD_DOWN:
                return arrowScroll(FOCUS_DOWN);
            case KeyEvent.KEYCODE_DPAD_LEFT:
                return arrowScroll(FOCUS_LEFT);
            default:
                return arrowScroll(FOCUS_RIGHT);
        }
    }

    /**
     * 按方向移动焦点：上下方向找不到时创建后面的页面再找，最多找setInterPageFocusSeekRange页
     */
    public boolean arrowScroll(int direction) {
        lastKeyTime = SystemClock.uptimeMillis();
        View current = findFocus();
        if (current == this) {
            current = null;
        }
        // Searches the whole pager from the focused view, or from no view when the pager itself
        // holds focus.
        View next = FocusFinder.getInstance().findNextFocus(this, current, direction);
        if (next != null && next != current) {
            return next.requestFocus(direction);
        }
        if (direction == FOCUS_LEFT || direction == FOCUS_RIGHT) {
            // Left and right become up and down only when enableLeftRightArrowScroll is set;
            // otherwise they are not handled.
            return enableLeftRightArrowScroll && arrowScroll(direction == FOCUS_LEFT ? FOCUS_UP : FOCUS_DOWN);
        }
        if (adapter == null) {
            return false;
        }
        int step = direction == FOCUS_UP ? -1 : 1;
        // Counts from the page that holds focus, or from the current page when nothing inside has
        // focus.
        ItemInfo from = current == null ? infoForPosition(curItem) : infoForAnyChild(current);
        int base = from == null ? curItem : from.position;
        // For example, a base of 3, a range of 2 and FOCUS_DOWN try pages 4 and then 5; a page not
        // yet created is made by setCurrentItem, which populates before the lookup.
        for (int k = 1; k <= interPageFocusSeekRange; k++) {
            int pos = base + step * k;
            if (pos < 0 || pos >= adapter.getCount()) {
                break;
            }
            ItemInfo ii = infoForPosition(pos);
            if (ii == null) {
                setCurrentItem(pos, true);
                ii = infoForPosition(pos);
            }
            if (ii != null && ii.view != null && ii.view.requestFocus(direction)) {
                return true;
            }
        }
        // As a last step it moves one page when allowed, unless the view already shows the edge in
        // that direction.
        if (allowNoneFocusPaging || makeLastNoneFocusItemVisible) {
            int target = curItem + step;
            if (target >= 0 && target < adapter.getCount() && (step < 0 ? !isFirstPage() : !isLastPage())) {
                setCurrentItem(target, true);
                return true;
            }
        }
        return false;
    }

    // ===================== 测量与布局 =====================//

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Takes the spec sizes, or 0 for UNSPECIFIED. A height change restacks the pages before
        // populate, so page heights follow the new client height.
        int oldHeight = getMeasuredHeight();
        setMeasuredDimension(getDefaultSize(0, widthMeasureSpec), getDefaultSize(0, heightMeasureSpec));
        if (oldHeight != getMeasuredHeight()) {
            relayoutItems();
        }
        populate();
        int w = getMeasuredWidth() - getPaddingLeft() - getPaddingRight();
        for (ItemInfo ii : items) {
            if (ii.view != null) {
                // Each page is measured to exactly the inner width and its own page height.
                ii.view.measure(MeasureSpec.makeMeasureSpec(w, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(ii.height, MeasureSpec.EXACTLY));
            }
        }
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        // Page tops are content coordinates, so the top padding is added here and scrolling moves
        // them all together.
        int left = getPaddingLeft();
        int top = getPaddingTop();
        for (ItemInfo ii : items) {
            if (ii.view != null) {
                ii.view.layout(left, top + ii.top, left + ii.view.getMeasuredWidth(), top + ii.top + ii.height);
            }
        }
        // The first layout with pages jumps to the current page without animation.
        if (firstLayout && !items.isEmpty()) {
            firstLayout = false;
            scrollToCurrent(false);
        }
    }

    @Override
    protected void dispatchSaveInstanceState(SparseArray<Parcelable> container) {
        // When set, only the pager's own state is saved, and page views keep none.
        if (disableSaveState) {
            dispatchFreezeSelfOnly(container);
        } else {
            super.dispatchSaveInstanceState(container);
        }
    }

    @Override
    protected void dispatchRestoreInstanceState(SparseArray<Parcelable> container) {
        if (disableSaveState) {
            dispatchThawSelfOnly(container);
        } else {
            super.dispatchRestoreInstanceState(container);
        }
    }

    //===================== 选择器 =====================//

    protected ViewGroupSelector mViewGroupSelector = new ViewGroupSelector(this);

    public void setSelector(Drawable d) {
        mViewGroupSelector.setSelector(d);
    }

    public void setDrawSelectorOnTop(boolean onTop) {
        mViewGroupSelector.setDrawSelectorOnTop(onTop);
    }

    @Override
    public ViewGroupSelector getViewGroupSelector() {
        return mViewGroupSelector;
    }

    public void setViewGroupSelector(ViewGroupSelector vgs) {
        // The old selector is released before the new one replaces it; null makes dispatchDraw
        // draw the children alone.
        if (mViewGroupSelector != null) {
            mViewGroupSelector.release();
        }
        mViewGroupSelector = vgs;
        postInvalidate();
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        if (mViewGroupSelector == null) {
            super.dispatchDraw(canvas);
            return;
        }
        // Saving and restoring the canvas keeps any canvas changes made by the selector from
        // reaching later drawing.
        int saveCount = canvas.save();
        mViewGroupSelector.beforeDispatchDraw(canvas);
        super.dispatchDraw(canvas);
        mViewGroupSelector.afterDispatchDraw(canvas);
        canvas.restoreToCount(saveCount);
    }

    @Override
    public void onWindowFocusChanged(boolean hasWindowFocus) {
        super.onWindowFocusChanged(hasWindowFocus);
        if (mViewGroupSelector != null) {
            mViewGroupSelector.onWindowFocusChanged(hasWindowFocus);
        }
    }

    @Override
    public boolean requestSendAccessibilityEvent(View child, AccessibilityEvent event) {
        // A selection event from a child tells the selector that focus changed; the event is still
        // passed up as usual.
        if (mViewGroupSelector != null && event != null && event.getEventType() == AccessibilityEvent.TYPE_VIEW_SELECTED) {
            mViewGroupSelector.notifyFocusChanged();
        }
        return super.requestSendAccessibilityEvent(child, event);
    }
}
