/*
 * Extends the horizontal ViewPager and overrides its package-level hooks (populate,
 * setScrollState) from the same package to tie paging to remote-control focus. requestChildFocus
 * and focusTarget pick the current page from the focused page. populate keeps focus on a page that
 * still maps to the current page, and addFocusables offers the views of every created page, or
 * only those mapping to the current page when inter-page focus is off. arrowScroll moves focus
 * with FocusFinder and pages when nothing is found. setScroller swaps the pager's private
 * scroller, by reflection, for one that applies fixed or capped durations. A shared populating
 * flag stops focus callbacks made during population from changing the page again.
 */
package android.support.v4.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.os.Parcelable;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.view.FocusFinder;
import android.view.KeyEvent;
import android.view.View;
import android.view.accessibility.AccessibilityEvent;
import android.view.animation.Interpolator;
import android.widget.Scroller;

import cn.melsadex.android.util.ViewGroupSelector;
import cn.melsadex.android.widget.ArrayPagerAdapter;
import cn.melsadex.android.widget.IViewGroupSelector;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * 为遥控器焦点扩展的横向{@link ViewPager}：焦点移到某页时滚动使当前页为该页加上焦点偏移，
 * 可重新绑定页面数据而不重建，带{@link ViewGroupSelector}焦点框。
 */
public class ViewPager2 extends ViewPager implements IViewGroupSelector {

    /**
     * 适配器标记：数据变化时页面可原地重新绑定
     */
    public interface FastRebind {
    }

    /**
     * 在页面之上的绘制
     */
    public interface IOverlay {
        void beforeDraw(View v, Canvas canvas);

        void draw(View v, Canvas canvas);
    }

    /**
     * Called before and after the whole view draws, when set.
     */
    public IOverlay overlayDrawer;
    /** 不保存、恢复子View的状态 */
    public boolean disableSaveState = false;
    /** 首次布局后回到第一页 */
    public boolean firstLayoutScrollToBegin = false;
    /** false时方向键直接切换到相邻页并让其获得焦点，不查找焦点 */
    public boolean useFocusFinder = true;
    /** 保留字段：使用配置引擎的焦点查找 */
    public boolean useJoinFocusFinder = false;
    /** 下一页没有可获得焦点的View时仍然翻页 */
    public boolean allowNoneFocusPaging = true;
    /** false时滚动未停止前不响应翻页 */
    public boolean allowNoneIdlePaging = true;
    /** 保留字段：特殊翻页方式 */
    public int specialPagingType = 0;
    /** 大于0时页面使用固定高度 */
    public int mChildFixedHeight = 0;
    /** 最近一次方向键的方向，-1表示没有 */
    public int lastArrowDirection = -1;

    /**
     * Only its non-negative part is used, in focusTarget.
     */
    private int focusItemOffset = 0;
    private int interPageFocusMode = 0;
    private long keyRepeatDelayLimit = 0;
    /**
     * Updated by arrowScroll and by accepted key repeats; dispatchKeyEvent measures repeat gaps
     * from it.
     */
    private long lastKeyTime = 0;
    private int pageScrollDuration = 0;
    private int maxPageFlingDuration = 0;
    private float scrollResistence = 1f;
    /**
     * A copy of the latest state passed to setScrollState, read by getScrollState and arrowScroll.
     */
    private int scrollState = SCROLL_STATE_IDLE;
    /**
     * Cleared by the first onLayout, so firstLayoutScrollToBegin acts only once.
     */
    private boolean firstLayout = true;
    /**
     * True while populate runs, including nested runs, and read by requestChildFocus.
     */
    private boolean populating = false;

    public ViewPager2(Context context) {
        super(context);
    }

    public ViewPager2(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    // ===================== 页面 =====================//

    /**
     * 设置适配器并直接显示第item页，item小于0时不改变当前页
     */
    public void setAdapter(PagerAdapter adapter, int item) {
        // A negative item keeps whatever current page setAdapter chose; otherwise the pager jumps
        // there without animation.
        setAdapter(adapter);
        if (item >= 0) {
            setCurrentItem(item, false);
        }
    }

    /**
     * 当前页的View，未创建时返回null
     */
    public View getCurrentView() {
        return getViewForPosition(getCurrentItem());
    }

    public View getViewForPosition(int position) {
        // Only children with page info count, so a position without a created page gives null.
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            ItemInfo ii = infoForChild(child);
            if (ii != null && ii.position == position) {
                return child;
            }
        }
        return null;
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
        PagerAdapter adapter = getAdapter();
        if (!(adapter instanceof ArrayPagerAdapter)) {
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
            return;
        }
        // Pages are bound in child order, or sorted by position when orderly is true.
        List<View> pages = new ArrayList<View>();
        for (int i = 0; i < getChildCount(); i++) {
            if (infoForChild(getChildAt(i)) != null) {
                pages.add(getChildAt(i));
            }
        }
        if (orderly) {
            Collections.sort(pages, new Comparator<View>() {
                @Override
                public int compare(View a, View b) {
                    return infoForChild(a).position - infoForChild(b).position;
                }
            });
        }
        for (View page : pages) {
            ((ArrayPagerAdapter<?>) adapter).bindData(page, infoForChild(page).position);
        }
    }

    public boolean isFirstPage() {
        // Edges are judged by scroll room, so a page that is narrower than the view can make both
        // report true.
        return !canScrollHorizontally(-1);
    }

    public boolean isLastPage() {
        return !canScrollHorizontally(1);
    }

    public int getScrollState() {
        return scrollState;
    }

    @Override
    void setScrollState(int newState) {
        // changed is taken before the field is updated; super is always called, but the adapter
        // hears only real transitions.
        boolean changed = scrollState != newState;
        scrollState = newState;
        super.setScrollState(newState);
        if (changed && getAdapter() instanceof ArrayPagerAdapter) {
            ((ArrayPagerAdapter<?>) getAdapter()).onIdleStateChange(newState);
        }
    }

    // ===================== 焦点 =====================//

    /**
     * 焦点移到第n页时，滚动使当前页为n + offset；小于0(默认配置-1)时当前页为n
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
     * 连续按键(长按)的最小处理间隔，过快的重复按键被忽略
     */
    public void setKeyRepeatDelayLimit(long limit) {
        this.keyRepeatDelayLimit = limit;
    }

    @Override
    public void requestChildFocus(View child, View focused) {
        super.requestChildFocus(child, focused);
        ItemInfo ii = infoForChild(child);
        // Ignored while populate runs, so focus moves made during the pager's own population do
        // not choose a new current page.
        if (ii != null && getAdapter() != null && !populating) {
            int target = focusTarget(ii.position);
            if (target != getCurrentItem()) {
                setCurrentItem(target, true);
            }
        }
    }

    /** 焦点在第position页时的当前页 */
    protected int focusTarget(int position) {
        // For example, with a count of 10, an offset of 2 and position 8, min(9, 10) gives 9; a
        // negative offset counts as 0.
        return Math.max(0, Math.min(getAdapter().getCount() - 1, position + Math.max(0, focusItemOffset)));
    }

    /**
     * ViewPager在填充后把焦点移到当前页，这里把焦点留在原来获得焦点且仍存在、当前页由它决定的页面上；
     * 其他方式(setCurrentItem)换页时焦点随当前页
     */
    @Override
    void populate(int newCurrentItem) {
        // Focus is captured before super.populate, which may move it. It goes back only if its
        // page still exists, focus actually moved, and that page maps to the current page; the
        // outer flag is restored even when populate throws.
        View focused = findFocus();
        boolean nested = populating;
        populating = true;
        try {
            super.populate(newCurrentItem);
            ItemInfo ii = focused == null ? null : infoForAnyChild(focused);
            if (ii != null && focused != findFocus() && getAdapter() != null && focusTarget(ii.position) == getCurrentItem()) {
                focused.requestFocus();
            }
        } finally {
            populating = nested;
        }
    }

    /**
     * 所有已创建的页面都可获得焦点，不只当前页；焦点不在页面间移动({@link #setInterPageFocusMode(int)}为-1)时
     * 只有当前页(获得焦点后当前页不变的页面)可获得焦点，方向键不会把焦点移到相邻页
     */
    @Override
    public void addFocusables(ArrayList<View> views, int direction, int focusableMode) {
        // Blocked descendants are left to the default handling, which adds no page views.
        if (getDescendantFocusability() == FOCUS_BLOCK_DESCENDANTS) {
            super.addFocusables(views, direction, focusableMode);
            return;
        }
        int focusableCount = views.size();
        // With inter-page focus off, a page is offered only when focusing it would leave the
        // current page unchanged.
        boolean currentPageOnly = interPageFocusMode == -1 && getAdapter() != null;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            ItemInfo ii = infoForChild(child);
            // Invisible children and children without page info are skipped.
            if (child.getVisibility() == VISIBLE && ii != null
                    && (!currentPageOnly || focusTarget(ii.position) == getCurrentItem())) {
                child.addFocusables(views, direction, focusableMode);
            }
        }
        // FOCUS_AFTER_DESCENDANTS：只有页面没有可获得焦点的View时才加入自身；没有页面的ViewPager2不获得焦点
        if (getAdapter() != null && getAdapter().getCount() > 0
                && (getDescendantFocusability() != FOCUS_AFTER_DESCENDANTS || views.size() == focusableCount)) {
            if (isFocusable() && (!isInTouchMode() || isFocusableInTouchMode())) {
                views.add(this);
            }
        }
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // Only key repeats are throttled; with a limit of 200 ms, a repeat 150 ms after the last
        // accepted key is consumed and dropped.
        if (event.getAction() == KeyEvent.ACTION_DOWN && isArrowKey(event.getKeyCode()) && event.getRepeatCount() > 0 && keyRepeatDelayLimit > 0) {
            long now = SystemClock.uptimeMillis();
            if (now - lastKeyTime < keyRepeatDelayLimit) {
                return true;
            }
            lastKeyTime = now;
        }
        return super.dispatchKeyEvent(event);
    }

    private static boolean isArrowKey(int keyCode) {
        return keyCode == KeyEvent.KEYCODE_DPAD_LEFT || keyCode == KeyEvent.KEYCODE_DPAD_RIGHT
                || keyCode == KeyEvent.KEYCODE_DPAD_UP || keyCode == KeyEvent.KEYCODE_DPAD_DOWN;
    }

    /**
     * 左右方向在页面间移动焦点；没有可获得焦点的View时按设置翻页
     */
    @Override
    public boolean arrowScroll(int direction) {
        // Both fields are updated even for vertical directions, which return false so those keys
        // stay unhandled here.
        lastArrowDirection = direction;
        lastKeyTime = SystemClock.uptimeMillis();
        if (direction != FOCUS_LEFT && direction != FOCUS_RIGHT) {
            return false;
        }
        // A paging request during a scroll is consumed without action when allowNoneIdlePaging is
        // off.
        if (!allowNoneIdlePaging && scrollState != SCROLL_STATE_IDLE) {
            return true;
        }
        View current = findFocus();
        if (!useFocusFinder) {
            // Focus goes straight to the adjacent page's view, and fails if that page is not
            // created.
            View page = getViewForPosition(getCurrentItem() + (direction == FOCUS_LEFT ? -1 : 1));
            return page != null && page.requestFocus(direction);
        }
        View next = FocusFinder.getInstance().findNextFocus(this, current == this ? null : current, direction);
        // With inter-page focus off, a found view is accepted only inside the focused view's own
        // page.
        if (next != null && (interPageFocusMode != -1 || sameItem(next, current))) {
            return next.requestFocus(direction);
        }
        if (allowNoneFocusPaging && interPageFocusMode != -1) {
            return direction == FOCUS_LEFT ? pageLeft() : pageRight();
        }
        return false;
    }

    private boolean sameItem(View a, View b) {
        // False when either view is outside every page, including when both are.
        ItemInfo ia = a == null ? null : infoForAnyChild(a);
        ItemInfo ib = b == null ? null : infoForAnyChild(b);
        return ia != null && ia == ib;
    }

    // ===================== 滚动 =====================//

    /**
     * 替换滚动器，翻页时长由{@link #setPageScrollDuration(int)}、{@link #setMaxPageFlingDuration(int)}决定
     */
    public void setScroller(Scroller scroller) {
        // Only the interpolator of the given scroller is kept; if it cannot be read, null makes
        // Scroller use its default.
        Interpolator interpolator = null;
        try {
            Field f = Scroller.class.getDeclaredField("mInterpolator");
            f.setAccessible(true);
            interpolator = (Interpolator) f.get(scroller);
        } catch (Exception e) {
            // the default interpolator is used
        }
        try {
            // The pager's private scroller field is replaced with a new DurationScroller; a
            // failure here is turned into an IllegalStateException.
            Field f = ViewPager.class.getDeclaredField("mScroller");
            f.setAccessible(true);
            f.set(this, new DurationScroller(getContext(), interpolator));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * 翻页滚动的固定时长(毫秒)，0表示按距离计算
     */
    public void setPageScrollDuration(int duration) {
        this.pageScrollDuration = duration;
    }

    /**
     * 翻页滚动的最长时长(毫秒)，0表示不限制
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
     * For example, with no fixed duration, a computed 600 ms and a maximum of 300 ms, the scroll
     * lasts 300 ms.
     */
    private class DurationScroller extends Scroller {
        DurationScroller(Context context, Interpolator interpolator) {
            super(context, interpolator);
        }

        @Override
        public void startScroll(int startX, int startY, int dx, int dy, int duration) {
            if (pageScrollDuration > 0) {
                duration = pageScrollDuration;
            }
            if (maxPageFlingDuration > 0) {
                duration = Math.min(duration, maxPageFlingDuration);
            }
            super.startScroll(startX, startY, dx, dy, duration);
        }
    }

    // ===================== 测量、绘制与状态 =====================//

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Pages are measured again at the fixed height, keeping the widths that super gave them.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        if (mChildFixedHeight > 0) {
            for (int i = 0; i < getChildCount(); i++) {
                View child = getChildAt(i);
                if (infoForChild(child) != null) {
                    child.measure(MeasureSpec.makeMeasureSpec(child.getMeasuredWidth(), MeasureSpec.EXACTLY),
                            MeasureSpec.makeMeasureSpec(mChildFixedHeight, MeasureSpec.EXACTLY));
                }
            }
        }
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        // Runs after super has placed the pages, so the jump to page 0 works on laid-out pages.
        super.onLayout(changed, l, t, r, b);
        if (firstLayout) {
            firstLayout = false;
            if (firstLayoutScrollToBegin && getCurrentItem() != 0) {
                setCurrentItem(0, false);
            }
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

    @Override
    public void draw(Canvas canvas) {
        // Read once into a local, so both overlay calls go to the same instance.
        IOverlay overlay = overlayDrawer;
        if (overlay != null) {
            overlay.beforeDraw(this, canvas);
        }
        super.draw(canvas);
        if (overlay != null) {
            overlay.draw(this, canvas);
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
        // A selection event from a child tells the selector that focus changed, and the event is
        // still passed up.
        if (mViewGroupSelector != null && event != null && event.getEventType() == AccessibilityEvent.TYPE_VIEW_SELECTED) {
            mViewGroupSelector.notifyFocusChanged();
        }
        return super.requestSendAccessibilityEvent(child, event);
    }
}
