/*
 * Lays out child views supplied by a BaseAdapter, placing each one at the absolute x/y of its
 * AbsoluteLayout.LayoutParams, shifted by padding. setAdapter registers a weakly held observer,
 * and every data change runs updateItems. updateItems reconciles children by position: it passes
 * the existing view as convertView, swaps in any new view at the same index and drops any surplus,
 * then requests layout. originOrderedChild mirrors the children in adapter order. It drives focus
 * entry, lookup by index and per-child clip paths. The adapter can also act as the key listener,
 * unhandled-direction listener and detach callback, and drawing is wrapped by a ViewGroupSelector.
 */
package cn.melsadex.android.widget;

import android.content.Context;
import android.database.DataSetObserver;
import android.graphics.Canvas;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.SoundEffectConstants;
import android.view.View;
import android.view.ViewGroup;
import android.view.accessibility.AccessibilityEvent;
import android.widget.AbsoluteLayout;
import android.widget.BaseAdapter;

import cn.melsadex.android.Log;
import cn.melsadex.android.util.ViewGroupSelector;

import ipanel.join.configuration.JoinFocusFinder;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * 一个由{@link BaseAdapter}提供子View的{@link ViewGroup}
 */
public class AbsAdapterLayout extends ViewGroup implements IViewGroupSelector, IExpandViewGroup {
    /**
     * Built from the runtime class, so subclasses log under their own simple name.
     */
    private String TAG = getClass().getSimpleName();
    protected BaseAdapter mAdapter;
    /**
     * Holds the children in adapter position order, so index i is adapter position i after
     * updateItems. It only tracks children added or removed through the overridden in-layout
     * methods below.
     */
    protected List<View> originOrderedChild = new ArrayList<View>();
    /**
     * When set and its addFocusables returns true, the default collection of focusables is skipped
     * entirely.
     */
    public FocusableInf focusableInf;
    /**
     * Clip path for each child, keyed by that child's index in originOrderedChild and applied in
     * drawChild.
     */
    public Map<Integer, Path> childClipPaths;
    // 开始转发焦点查找的位置
    public int forwardFocusStartIndex = 0;

    public AbsAdapterLayout(Context context) {
        super(context);
    }

    public AbsAdapterLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public AbsAdapterLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected LayoutParams generateDefaultLayoutParams() {
        // Children without explicit params wrap their content and sit at the padded origin.
        return new AbsoluteLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, 0, 0);
    }

    @Override
    public LayoutParams generateLayoutParams(AttributeSet attrs) {
        // The superclass reads only width and height from XML, and those are re-wrapped with x and
        // y at zero, so positions must be set on the params later.
        LayoutParams params = super.generateLayoutParams(attrs);
        return generateLayoutParams(params);
    }

    @Override
    protected LayoutParams generateLayoutParams(LayoutParams p) {
        if (p == null)
            return generateDefaultLayoutParams();
        // Only width and height are carried over; any x or y on the incoming params is dropped.
        return new AbsoluteLayout.LayoutParams(p.width, p.height, 0, 0);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        // Children are repositioned only while a layout is pending for this view.
        if (isLayoutRequested()) {
            final int pl = getPaddingLeft();
            final int pt = getPaddingTop();

            int childCount = getChildCount();
            for (int i = 0; i < childCount; i++) {
                View child = getChildAt(i);
                AbsoluteLayout.LayoutParams lp = (AbsoluteLayout.LayoutParams) child.getLayoutParams();
                Rect offset = null;
                if (child instanceof IExpandView) {
                    ((IExpandView) child).setExpandOffset(null); // 清除上一次的扩展边界
                    offset = ((IExpandView) child).getExpandOffset();
                }
                if (offset != null) {
                    ((IExpandView) child).setExpandOffset(offset);
                    // The child grows outward by the offset on every side. For example, lp 100x50
                    // at (10,20), padding 5 and offset 4 on every side measure to 108x58 and are
                    // laid out at (11,21)-(119,79).
                    child.measure(MeasureSpec.makeMeasureSpec(lp.width + offset.left + offset.right, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(lp.height + offset.top + offset.bottom, MeasureSpec.EXACTLY));
                    child.layout(lp.x + pl - offset.left, lp.y + pt - offset.top, lp.x + pl + lp.width + offset.right,
                            lp.y + pt + lp.height + offset.bottom);
                } else {
                    // Children are always measured to exactly their params' width and height.
                    child.measure(MeasureSpec.makeMeasureSpec(lp.width, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(lp.height, MeasureSpec.EXACTLY));
                    child.layout(lp.x + pl, lp.y + pt, lp.x + pl + lp.width, lp.y + pt + lp.height);
                }
            }
        }
    }

    @Override
    public void expandChild(IExpandView child, Rect offset) {
        // A null offset leaves the child untouched.
        if (offset == null)
            return;
        View childView = (View) child;
        child.setExpandOffset(offset);
        // Growth is applied to the child's current bounds. A 100-wide child given 4 left and right
        // becomes 108 wide with its left edge 4 further left, and a second call grows it from 108.
        childView.measure(MeasureSpec.makeMeasureSpec(childView.getWidth() + offset.left + offset.right, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(childView.getHeight() + offset.top + offset.bottom, MeasureSpec.EXACTLY));
        childView.layout(childView.getLeft() - offset.left, childView.getTop() - offset.top, childView.getRight() + offset.right,
                childView.getBottom() + offset.bottom);
    }

    @Override
    public void addFocusables(ArrayList<View> views, int direction, int focusableMode) {
        if (focusableInf != null) {
            if (focusableInf.addFocusables(views, direction, focusableMode)) {
                return;
            }
        }
        super.addFocusables(views, direction, focusableMode);
    }

    @Override
    public void removeViewInLayout(View view) {
        // The child leaves the mirror list before it is detached, and the adapter is told only
        // after the view is out of the hierarchy.
        originOrderedChild.remove(view);
        super.removeViewInLayout(view);
        if (mAdapter instanceof ExtAdapterCallback) {
            ((ExtAdapterCallback) mAdapter).onViewDetached(view);
        }
    }

    @Override
    protected boolean addViewInLayout(View child, int index, LayoutParams params) {
        // An index at or past the end appends, which keeps the mirror list aligned with the
        // insertion index.
        if (index >= originOrderedChild.size()) {
            originOrderedChild.add(child);
        } else {
            originOrderedChild.add(index, child);
        }
        return super.addViewInLayout(child, index, params);
    }

    /**
     * Returns null for any index outside the mirror list instead of throwing.
     */
    public View getChildByOriginIndex(int index) {
        if (index < 0 || index >= originOrderedChild.size())
            return null;
        return originOrderedChild.get(index);
    }

    @Override
    protected boolean onRequestFocusInDescendants(int direction, Rect previouslyFocusedRect) {
        int index;
        int increment;
        int end;
        int count = originOrderedChild.size();
        // This is a bit test, not an equality test. By the platform's constant values, FOCUS_DOWN
        // and FOCUS_RIGHT also carry this bit and walk forward from forwardFocusStartIndex, while
        // FOCUS_UP, FOCUS_LEFT and FOCUS_BACKWARD walk back from the last child.
        if ((direction & FOCUS_FORWARD) != 0) {
            index = forwardFocusStartIndex;
            increment = 1;
            end = count;
        } else {
            index = count - 1;
            increment = -1;
            end = -1;
        }
        for (int i = index; increment > 0 ? i < end : i > end; i += increment) {
            View child = originOrderedChild.get(i);
            // Only visible children are tried, and the first one that accepts focus ends the
            // search.
            if (child.getVisibility() == VISIBLE) {
                if (child.requestFocus(direction, previouslyFocusedRect)) {
                    return true;
                }
            }
        }
        return false;
    }

    @Override
    public void removeAllViewsInLayout() {
        super.removeAllViewsInLayout();
        // The adapter is notified only after the superclass has detached every child. The mirror
        // list is cleared last, so this loop still sees them all in adapter order.
        if (mAdapter instanceof ExtAdapterCallback) {
            for (View view : originOrderedChild) {
                ((ExtAdapterCallback) mAdapter).onViewDetached(view);
            }
        }
        originOrderedChild.clear();
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // getDefaultSize with 0 returns the spec size for EXACTLY or AT_MOST and 0 for
        // UNSPECIFIED. With an adapter and a non-zero width, the layout takes the whole offered
        // size without measuring children.
        int width = getDefaultSize(0, widthMeasureSpec);
        if (mAdapter == null || width == 0) {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        } else {
            int height = getDefaultSize(0, heightMeasureSpec);
            setMeasuredDimension(width, height);
        }
    }

    /**
     * Rebinds views in place only when the adapter count equals the current child count, and
     * returns false otherwise so the caller can fall back. It measures the children but does not
     * request layout.
     */
    public boolean fastRebind() {
        if (mAdapter == null)
            return false;
        int oldChildren = originOrderedChild.size();
        int counts = mAdapter.getCount();
        if (oldChildren != counts)
            return false;
        //重新赋予数据
        View lastChild = null;
        boolean needFocusChange = false;
        for (int i = 0; i < counts; i++) {
            View convertView = originOrderedChild.get(i);
            View child = mAdapter.getView(i, convertView, this);
            // The adapter returned a different view, so it takes the old view's index to keep
            // positions aligned.
            if (child != convertView) {
                if (convertView != null) {
                    if (convertView.hasFocus())
                        needFocusChange = true;
                    removeViewInLayout(convertView);
                }
                addViewInLayout(child, i, child.getLayoutParams());
            }
            AbsoluteLayout.LayoutParams lp = (AbsoluteLayout.LayoutParams) child.getLayoutParams();
            child.measure(MeasureSpec.makeMeasureSpec(lp.width, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(lp.height, MeasureSpec.EXACTLY));
            // The loop leaves the highest-positioned focusable child here, and it receives focus
            // if a replaced view had held it.
            if (child.hasFocusable())
                lastChild = child;
        }
        if (lastChild != null && needFocusChange)
            lastChild.requestFocus();
        return true;
    }

    /**
     * Reconciles children with the adapter: each position is rebound, replaced views are swapped
     * at the same index, and extra children beyond getCount are removed.
     */
    private void updateItems() {
        if (mAdapter == null)
            return;
        int oldChildren = originOrderedChild.size();
        int counts = mAdapter.getCount();
        View lastChild = null;
        boolean needFocusChange = false;
        for (int i = 0, size = Math.max(counts, oldChildren); i < size; i++) {
            View convertView = null;
            // Past the end of the mirror list there is no view to reuse, so the adapter receives a
            // null convertView.
            if (i < originOrderedChild.size())
                convertView = originOrderedChild.get(i);
            // 如果子View比adapter的数量多，移除多余的
            if (i >= counts) {
                if (convertView != null) {
                    if (convertView.hasFocus())
                        needFocusChange = true;
                    removeViewInLayout(convertView);
                    // Removing a child shifts the next one down into index i, so i is stepped back
                    // to revisit it. With 4 children and a count of 2, index 2 is cleared twice,
                    // and then the null convertView there triggers the break.
                    i--;
                } else {
                    // No child remains at or beyond the count, so nothing is left to remove.
                    break;
                }
            } else {
                View child = mAdapter.getView(i, convertView, this);
                if (child != convertView) {
                    if (convertView != null) {
                        if (convertView.hasFocus())
                            needFocusChange = true;
                        removeViewInLayout(convertView);
                    }
                    addViewInLayout(child, i, child.getLayoutParams());
                }
                AbsoluteLayout.LayoutParams lp = (AbsoluteLayout.LayoutParams) child.getLayoutParams();
                child.measure(MeasureSpec.makeMeasureSpec(lp.width, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(lp.height, MeasureSpec.EXACTLY));
                if (child.hasFocusable())
                    lastChild = child;
            }
        }
        // Focus moves to the last focusable child only if a removed or replaced view had held it.
        if (lastChild != null && needFocusChange) {
            Log.d(TAG, "updateItems lastChild=" + lastChild + ", needFocusChange = " + needFocusChange);
            lastChild.requestFocus();
        }
    }

    private void dataSetChanged() {
        updateItems();
        requestLayout();
    }

    public void setAdapter(BaseAdapter adapter) {
        // The old adapter is unregistered first so its later changes no longer rebuild this
        // layout.
        if (mAdapter != null) {
            mAdapter.unregisterDataSetObserver(mObserver);
        }
        // This runs while mAdapter still refers to the old adapter, so the old adapter's
        // onViewDetached receives every child being removed.
        removeAllViewsInLayout();
        mAdapter = adapter;
        if (mAdapter != null) {
            mAdapter.registerDataSetObserver(mObserver);
        }
        // With no children left, every position is built from a null convertView.
        updateItems();
        requestLayout();
    }

    public BaseAdapter getAdapter() {
        return mAdapter;
    }

    private AdapterObserver mObserver = new AdapterObserver(this);

    /**
     * Holds the layout weakly so a registered adapter does not keep it alive. Once the layout is
     * collected, callbacks do nothing.
     */
    private static class AdapterObserver extends DataSetObserver {
        final WeakReference<AbsAdapterLayout> ref;

        public AdapterObserver(AbsAdapterLayout layout) {
            ref = new WeakReference<AbsAdapterLayout>(layout);
        }

        @Override
        public void onChanged() {
            AbsAdapterLayout layout = ref.get();
            if (layout != null) {
                layout.dataSetChanged();
            }
        }

        @Override
        public void onInvalidated() {
            // Invalidation is treated like a change, rebinding against whatever the adapter now
            // reports.
            onChanged();
        }
    }


    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // A disabled layout skips both the adapter key hook and its own D-pad handling.
        if (!isEnabled()) {
            return super.dispatchKeyEvent(event);
        }
        // 先交给监听器处理，再按正常流程分发
        WeightGridLayout.OnKeyDispatchListener kdl = getOnKeyDispatchListener();
        if (kdl != null) {
            if (kdl.onDispatchKey(event)) {
                return true;
            }
        }
        // D-pad navigation is a fallback used only when no child consumed the event. Only key-down
        // events move focus, and other events return false.
        if (super.dispatchKeyEvent(event)) {
            return true;
        }
        boolean handled = false;
        if (event.getAction() == KeyEvent.ACTION_DOWN) {
            final int keyCode = event.getKeyCode();
            switch (keyCode) {
                case KeyEvent.KEYCODE_DPAD_UP:
                    handled = arrowScroll(FOCUS_UP);
                    break;
                case KeyEvent.KEYCODE_DPAD_DOWN:
                    handled = arrowScroll(FOCUS_DOWN);
                    break;
                case KeyEvent.KEYCODE_DPAD_LEFT:
                    handled = arrowScroll(FOCUS_LEFT);
                    break;
                case KeyEvent.KEYCODE_DPAD_RIGHT:
                    handled = arrowScroll(FOCUS_RIGHT);
                    break;
            }
        }
        return handled;
    }

    /**
     * Handle left, right, up, down keypresses.
     */
    public boolean arrowScroll(int direction) {
        boolean handled = false;
        View currentFocused = findFocus();
        // A focused layout counts as having no focused descendant, so the finder searches from
        // nothing.
        if (currentFocused == this)
            currentFocused = null;
        View nextFocused = JoinFocusFinder.getInstance().findNextFocus(this, currentFocused, direction);
        if (nextFocused != null && nextFocused != currentFocused) {
            handled = nextFocused.requestFocus();
        }
        // Redraw and the direction sound happen only when focus actually moved.
        if (handled) {
            invalidate();
            playSoundEffect(SoundEffectConstants
                    .getContantForFocusDirection(direction));
        }
        //消费不了，通知上层
        if (!handled && getOnUnhandledFocusDirectionListener() != null) {
            // The direction goes up to the adapter when focus could not move inside this layout.
            handled = getOnUnhandledFocusDirectionListener().onUnhandledDirection(direction);
        }
        return handled;
    }

    public WeightGridLayout.OnUnhandledFocusDirectionListener getOnUnhandledFocusDirectionListener() {
        // The adapter itself is the listener when it implements the interface; there is no
        // separate setter.
        if (mAdapter instanceof WeightGridLayout.OnUnhandledFocusDirectionListener) {
            return (WeightGridLayout.OnUnhandledFocusDirectionListener) mAdapter;
        }
        return null;
    }

    public WeightGridLayout.OnKeyDispatchListener getOnKeyDispatchListener() {
        if (mAdapter instanceof WeightGridLayout.OnKeyDispatchListener) {
            return (WeightGridLayout.OnKeyDispatchListener) mAdapter;
        }
        return null;
    }

    //===================== 选择器 =====================//

    protected ViewGroupSelector mViewGroupSelector = new ViewGroupSelector(this);
    /**
     * Mirrors the platform flag so dispatchDraw can decide whether the focused child is drawn
     * outside the selector's canvas state.
     */
    private boolean clipToPadding;

    public void setSelector(Drawable d) {
        mViewGroupSelector.setSelector(d);
    }

    /**
     * Sets whether to draw the selector in front of the children.
     */
    public void setDrawSelectorOnTop(boolean drawSelecorOnTop) {
        mViewGroupSelector.setDrawSelectorOnTop(drawSelecorOnTop);
    }

    @Override
    public ViewGroupSelector getViewGroupSelector() {
        return mViewGroupSelector;
    }

    public void setViewGroupSelector(ViewGroupSelector vgs) {
        // A null selector is accepted, and every drawing and focus hook checks for null.
        if (mViewGroupSelector != null) {
            mViewGroupSelector.release();
        }
        mViewGroupSelector = vgs;
        postInvalidate();
    }

    @Override
    public void setClipToPadding(boolean clipToPadding) {
        this.clipToPadding = clipToPadding;
        super.setClipToPadding(clipToPadding);
    }

    /**
     * Shared between dispatchDraw and drawChild; -1 means there is no saved state left to restore.
     */
    private int saveCount = -1;

    @Override
    protected void dispatchDraw(Canvas canvas) {
        if (mViewGroupSelector != null) {
            saveCount = canvas.save();
            // The focused child is brought forward only when this layout has focus, does not clip
            // to padding, and the selector asks for it.
            mViewGroupSelector.useBeforeDrawFocus = hasFocus() && !clipToPadding && mViewGroupSelector.isBringFocusToFront();
            mViewGroupSelector.beforeDispatchDraw(canvas);
        }
        super.dispatchDraw(canvas);
        if (mViewGroupSelector != null) {
            mViewGroupSelector.afterDispatchDraw(canvas);
        }
        // drawChild may already have restored this save and reset it to -1, which avoids a double
        // restore.
        if (saveCount != -1) {
            canvas.restoreToCount(saveCount);
        }
    }

    @Override
    protected boolean drawChild(Canvas canvas, View child, long drawingTime) {
        int cs = -1;
        if (mViewGroupSelector != null && mViewGroupSelector.useBeforeDrawFocus && child.hasFocus()) {
            // Restoring to the save taken before beforeDispatchDraw lets the focused child draw
            // without that canvas setup. Its clip path, if any, is not applied.
            canvas.restoreToCount(saveCount);
            saveCount = -1;
            mViewGroupSelector.beforeDrawFocus(canvas);
        } else if (childClipPaths != null) {
            // The clip key is the child's position in the mirror list, not its drawing index.
            int index = originOrderedChild.indexOf(child);
            if (index != -1) {
                Path path = childClipPaths.get(index);
                if (path != null) {
                    cs = canvas.save();
                    canvas.clipPath(path);
                }
            }
        }
        try {
            return super.drawChild(canvas, child, drawingTime);
        } finally {
            // The clip save is undone in finally, so it is also released if drawing the child
            // throws.
            if (cs != -1)
                canvas.restoreToCount(cs);
        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasWindowFocus) {
        super.onWindowFocusChanged(hasWindowFocus);
        if (mViewGroupSelector != null) {
            mViewGroupSelector.onWindowFocusChanged(hasWindowFocus);
        }
    }

    @Override
    protected void onWindowVisibilityChanged(int visibility) {
        super.onWindowVisibilityChanged(visibility);
        if (mViewGroupSelector != null) {
            // Window visibility is reported to the selector as a window-focus flag: visible means
            // true.
            mViewGroupSelector.onWindowFocusChanged(visibility == VISIBLE);
        }
    }

    @Override
    public void clearChildFocus(View child) {
        super.clearChildFocus(child);
    }


    @Override
    public boolean requestSendAccessibilityEvent(View child, AccessibilityEvent event) {
        // A descendant's selection event tells the selector that focus changed, so it can redraw.
        if (mViewGroupSelector != null && event != null && event.getEventType() == AccessibilityEvent.TYPE_VIEW_SELECTED) {
            mViewGroupSelector.notifyFocusChanged();
        }
        return super.requestSendAccessibilityEvent(child, event);
    }

    /**
     * An adapter implementing this is told about every child removed through removeViewInLayout or
     * removeAllViewsInLayout, including views replaced during a rebind.
     */
    public interface ExtAdapterCallback {
        void onViewDetached(View view);
    }

    /**
     * Lets the owner supply the focusable list; returning true suppresses the default collection.
     */
    public interface FocusableInf {
        boolean addFocusables(ArrayList<View> views, int direction, int focusableMode);
    }
}
