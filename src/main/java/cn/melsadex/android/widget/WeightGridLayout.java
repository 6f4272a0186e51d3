/*
 * Lays out adapter-supplied child views on a grid of equal-weight cells, with each child spanning
 * a rectangle of cells, and moves focus between them with the D-pad. An adapter change leads to
 * populate(), which reuses or replaces children by position and view type; computeCells() then
 * gives each child a cell rectangle. onMeasure and onLayout turn those rectangles into pixels
 * through cellToBounds. With populate optimization on, a change only sets populatePending, and the
 * work runs at the next measure, focus request or arrow key through ensurePopulated. Drawing puts
 * dividers under the children and lets the ViewGroupSelector wrap child drawing to paint a focus
 * frame.
 */
package cn.melsadex.android.widget;

import android.content.Context;
import android.database.DataSetObserver;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.FocusFinder;
import android.view.KeyEvent;
import android.view.SoundEffectConstants;
import android.view.View;
import android.view.ViewGroup;
import android.view.accessibility.AccessibilityEvent;
import android.widget.BaseAdapter;

import cn.melsadex.android.Log;
import cn.melsadex.android.util.ViewGroupSelector;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

/**
 * 按权重均分的网格：{@link WeightGridAdapter}给出网格的行列数、间距以及每个子View占用的格数，
 * 子View按顺序填入空闲的格子(或由适配器指定位置)。支持分隔线、{@link ViewGroupSelector}焦点框
 * 以及方向键在格子间移动焦点，移出边界时交给适配器(如翻页或循环)。
 */
public class WeightGridLayout extends ViewGroup implements IViewGroupSelector {
    static final String TAG = WeightGridLayout.class.getSimpleName();

    /** {@link #setNextPopulateFlag(int)}：下次填充后焦点移到被选中的子View */
    public static final int POPULATE_FLAG_FOCUS_SELECTED = 1;

    /** 为true时焦点从外部进入也可落在任一子View上，不只限于被选中的子View */
    public boolean addFocusForAllChild = false;

    protected WeightGridAdapter mAdapter;
    /**
     * Children in adapter position order, so index i holds the view for position i. This can
     * differ from the ViewGroup's own child order, because replacements are appended with
     * addViewInLayout at index -1.
     */
    protected final List<View> originOrderedChild = new ArrayList<View>();
    /** 各位置子View所在的格子(以格为单位)，未能放下的为null */
    protected final List<Rect> cells = new ArrayList<Rect>();
    /**
     * The view type each child was created for. It is kept parallel to originOrderedChild so
     * populate can tell whether a view may be offered back to the adapter as a convertView.
     */
    private final List<Integer> viewTypes = new ArrayList<Integer>();
    /**
     * The grid size from the adapter, clamped to at least 1. It is refreshed only in computeCells,
     * and cellToBounds and drawDividers read these cached values.
     */
    private int xSize, ySize;
    private boolean populateOptimization = false;
    /**
     * Set when a populate is owed. ensurePopulated runs it before measuring, focus lookups, child
     * lookups and arrow scrolling.
     */
    private boolean populatePending = false;
    private boolean focusOnSelectedChildFirst = false;
    private boolean disableFocusSearch = false;
    /**
     * The offset and the flag below are one-shot hints for the next populate that has an adapter.
     * They are cleared at its end whether or not they were used.
     */
    private int populateFocusOffset = 0;
    private int nextPopulateFlag = 0;
    private Drawable hDivider, vDivider;
    private boolean drawDividerOnParentEdge = true;
    private boolean drawEmptyCellDivider = false;
    /**
     * Kept alongside the selector so getEdgePadding can read the drawable's padding.
     */
    private Drawable selectorDrawable;

    public WeightGridLayout(Context context) {
        super(context);
    }

    public WeightGridLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public WeightGridLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    // ===================== 适配器与填充 =====================//

    public void setAdapter(WeightGridAdapter adapter) {
        // The old adapter stops notifying, then all children are dropped while mAdapter still
        // points at the old adapter, so the old adapter gets onChildViewDetached for its own
        // views. No view from one adapter is offered to the other as a convertView.
        if (mAdapter != null) {
            mAdapter.unregisterDataSetObserver(mObserver);
        }
        removeAllChildren();
        mAdapter = adapter;
        if (mAdapter != null) {
            mAdapter.registerDataSetObserver(mObserver);
        }
        // With a null adapter, populate only clears the children and requests layout.
        populate();
    }

    public WeightGridAdapter getAdapter() {
        return mAdapter;
    }

    /**
     * 为true时数据变化后在下次布局前才重新填充，合并连续的多次变化
     */
    public void setPopulateOptimization(boolean optimization) {
        this.populateOptimization = optimization;
    }

    /**
     * 下次填充后焦点从当前位置移动offset个位置
     */
    public void setPopulateFocusOffset(int offset) {
        this.populateFocusOffset = offset;
    }

    /**
     * @param flag {@link #POPULATE_FLAG_FOCUS_SELECTED}
     */
    public void setNextPopulateFlag(int flag) {
        this.nextPopulateFlag = flag;
    }

    /**
     * 焦点从外部进入时优先落在被选中(isSelected)的子View上
     */
    public void setFocusOnSelectedChildFirst(boolean first) {
        this.focusOnSelectedChildFirst = first;
    }

    /**
     * 为true时不处理方向键，由上层查找焦点
     */
    public void setDisableFocusSearch(boolean disable) {
        this.disableFocusSearch = disable;
    }

    /**
     * 用现有子View重新绑定数据，不改变布局
     */
    public void rebindDataSet() {
        if (mAdapter == null) {
            return;
        }
        // Offers each existing child back to getView. If the adapter returns a different view for
        // any position, a full populate follows so that the new view is added. Only positions
        // below both the child count and the item count are visited; any populate already pending
        // also runs here.
        for (int i = 0; i < originOrderedChild.size() && i < mAdapter.getCount(); i++) {
            View child = originOrderedChild.get(i);
            if (mAdapter.getView(i, child, this) != child) {
                populatePending = true;
            }
        }
        if (populatePending) {
            populate();
        }
    }

    private void dataSetChanged() {
        // requestLayout makes onMeasure run, and ensurePopulated there does the deferred work
        // once, however many changes arrived in between.
        if (populateOptimization) {
            populatePending = true;
            requestLayout();
            invalidate();
        } else {
            populate();
        }
    }

    private void ensurePopulated() {
        if (populatePending) {
            populate();
        }
    }

    private void removeAllChildren() {
        // The copy is taken before the lists are cleared, so the adapter can still be told about
        // each view after the bookkeeping is empty.
        List<View> old = new ArrayList<View>(originOrderedChild);
        originOrderedChild.clear();
        cells.clear();
        viewTypes.clear();
        removeAllViewsInLayout();
        // Null-checked because setAdapter calls this before any adapter is set, and populate calls
        // it after the adapter was set to null.
        if (mAdapter != null) {
            for (View v : old) {
                mAdapter.onChildViewDetached(v);
            }
        }
    }

    /**
     * 按适配器重新生成子View(复用同类型的旧View)并计算各自的格子
     */
    protected void populate() {
        populatePending = false;
        // Focus state is read before any child changes, because removing the focused child would
        // lose it.
        View focused = findFocus();
        int focusedPosition = getOriginPositionFor(focused);
        boolean hadFocus = hasFocus();
        if (mAdapter == null) {
            removeAllChildren();
            requestLayout();
            return;
        }
        int count = mAdapter.getCount();
        boolean focusLost = false;
        // For each position, the old child at the same index is reused only if it was created for
        // the same view type. Otherwise it is removed first, and the adapter gets null as
        // convertView.
        for (int i = 0; i < count; i++) {
            View convertView = i < originOrderedChild.size() ? originOrderedChild.get(i) : null;
            int type = mAdapter.getItemViewType(i);
            if (convertView != null && viewTypes.get(i) != type) {
                focusLost |= convertView.hasFocus();
                removeChildAt(i);
                convertView = null;
            }
            View child = mAdapter.getView(i, convertView, this);
            // When getView returns a new view, the old one (if any) is removed and the new one is
            // inserted at index i, keeping the lists in position order. Example: old [A,B] with
            // the type changed at position 1; B is removed, getView(1, null) returns C, and the
            // list becomes [A,C].
            if (child != convertView) {
                if (convertView != null) {
                    focusLost |= convertView.hasFocus();
                    removeChildAt(i);
                }
                originOrderedChild.add(i, child);
                viewTypes.add(i, type);
                LayoutParams lp = child.getLayoutParams();
                // Passing true as the last argument skips a layout request per child; the
                // requestLayout below covers all additions at once.
                addViewInLayout(child, -1, lp != null ? lp : generateDefaultLayoutParams(), true);
            }
        }
        // Drops children past the new count. For example, with 5 old children and a count of 3,
        // index 3 is removed twice, because each removal shifts the next child down to index
        // count.
        while (originOrderedChild.size() > count) {
            focusLost |= originOrderedChild.get(count).hasFocus();
            removeChildAt(count);
        }
        // Must run after the child list matches the adapter count, since computeCells sizes cells
        // from originOrderedChild.
        computeCells();
        requestLayout();
        invalidate();

        // Focus is restored only if the grid held it before. First choice is the selected child
        // when the flag asks for it; next, the old position moved by the offset and clamped to the
        // item range; last, if the focused child was removed, the old position clamped, with -1
        // becoming 0. Example: focus at 7, offset 3, count 8 gives target 7, clamped from 10.
        if (hadFocus && count > 0) {
            int target = -1;
            if (nextPopulateFlag == POPULATE_FLAG_FOCUS_SELECTED) {
                target = getSelectedPosition();
            }
            if (target == -1 && populateFocusOffset != 0 && focusedPosition != -1) {
                target = Math.max(0, Math.min(count - 1, focusedPosition + populateFocusOffset));
            }
            if (target == -1 && focusLost) {
                target = Math.max(0, Math.min(count - 1, focusedPosition));
            }
            if (target != -1) {
                requestFocusByPosition(target);
            }
        }
        populateFocusOffset = 0;
        nextPopulateFlag = 0;
    }

    /**
     * Removes the same index from both parallel lists so they stay aligned. mAdapter must be
     * non-null here.
     */
    private void removeChildAt(int position) {
        View v = originOrderedChild.remove(position);
        viewTypes.remove(position);
        removeViewInLayout(v);
        mAdapter.onChildViewDetached(v);
    }

    /**
     * 先放置适配器指定了位置的子View，其余按顺序放入第一个放得下的空闲格子
     */
    private void computeCells() {
        // Works in two passes over a used-cell map indexed y * xSize + x. First every child with
        // an explicit position is placed there, then the rest take the first free spot in fill
        // order. The cursor only moves forward and is not reset between children, so a later small
        // child never backs into a gap skipped by an earlier large one. A child that fits nowhere
        // keeps a null cell and is laid out at zero size.
        int count = originOrderedChild.size();
        // Clamped to 1 so the modulo and division by xSize and ySize below never divide by zero.
        xSize = Math.max(1, mAdapter.getXSize());
        ySize = Math.max(1, mAdapter.getYSize());
        boolean[] used = new boolean[xSize * ySize];
        cells.clear();
        for (int i = 0; i < count; i++) {
            cells.add(null);
        }
        for (int i = 0; i < count; i++) {
            int x = mAdapter.getChildXPos(i);
            int y = mAdapter.getChildYPos(i);
            if (x >= 0 && y >= 0) {
                place(i, x, y, used);
            }
        }
        // In column order with xSize 3 and ySize 2, cursor values 0 to 5 visit (0,0), (0,1),
        // (1,0), (1,1), (2,0), (2,1). In row order they visit (0,0), (1,0), (2,0), (0,1), and so
        // on.
        boolean rowMajor = mAdapter.getOrientation() != ArrayLoopWeightGridAdapter.ORIENTATION_HORIZONTAL;
        int cursor = 0;
        for (int i = 0; i < count; i++) {
            if (mAdapter.getChildXPos(i) >= 0 && mAdapter.getChildYPos(i) >= 0) {
                continue;
            }
            for (; cursor < xSize * ySize; cursor++) {
                int x = rowMajor ? cursor % xSize : cursor / ySize;
                int y = rowMajor ? cursor / xSize : cursor % ySize;
                // The used check is a quick skip. place repeats it for every cell of the span and
                // also rejects spans that run past the grid edge.
                if (!used[y * xSize + x] && place(i, x, y, used)) {
                    break;
                }
            }
        }
    }

    /**
     * Sizes below 1 count as 1. The whole span is checked before any cell is marked, so a failed
     * placement leaves used unchanged; for example, a 2x2 child at (2,0) in a 3-wide grid fails
     * because 2 + 2 > 3. The stored Rect is in cell units with exclusive right and bottom, so a
     * 2x2 span at (1,0) is (1,0,3,2).
     */
    private boolean place(int position, int x, int y, boolean[] used) {
        int sx = Math.max(1, mAdapter.getChildXSize(position));
        int sy = Math.max(1, mAdapter.getChildYSize(position));
        if (x + sx > xSize || y + sy > ySize) {
            return false;
        }
        for (int j = y; j < y + sy; j++) {
            for (int i = x; i < x + sx; i++) {
                if (used[j * xSize + i]) {
                    return false;
                }
            }
        }
        for (int j = y; j < y + sy; j++) {
            for (int i = x; i < x + sx; i++) {
                used[j * xSize + i] = true;
            }
        }
        cells.set(position, new Rect(x, y, x + sx, y + sy));
        return true;
    }

    // ===================== 测量与布局 =====================//

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // A pending populate runs before sizing, so measuring always sees the current children.
        ensurePopulated();
        // The grid takes the size the parent offers, or its minimum, rather than sizing to its
        // children. Each placed child is then measured exactly to its cell, and children without a
        // cell are not measured.
        int width = getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec);
        int height = getDefaultSize(getSuggestedMinimumHeight(), heightMeasureSpec);
        setMeasuredDimension(width, height);
        Rect r = new Rect();
        for (int i = 0; i < originOrderedChild.size(); i++) {
            View child = originOrderedChild.get(i);
            if (getCellBounds(i, width, height, r)) {
                child.measure(MeasureSpec.makeMeasureSpec(r.width(), MeasureSpec.EXACTLY),
                        MeasureSpec.makeMeasureSpec(r.height(), MeasureSpec.EXACTLY));
            }
        }
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        Rect rect = new Rect();
        for (int i = 0; i < originOrderedChild.size(); i++) {
            View child = originOrderedChild.get(i);
            // Uses the same cellToBounds math as onMeasure, so given the same width and height,
            // each child is placed at the size it was measured to.
            if (getCellBounds(i, r - l, b - t, rect)) {
                child.layout(rect.left, rect.top, rect.right, rect.bottom);
            } else {
                // no free cell left for this child
                child.layout(0, 0, 0, 0);
            }
        }
    }

    /**
     * Returns {left, right, top, bottom}. If the adapter's array has any non-zero value, that
     * array itself is returned. Otherwise, if the adapter opts in and a selector drawable is set,
     * the drawable's padding is used; failing both, all four are zero.
     */
    private int[] getEdgePadding() {
        int[] set = mAdapter.edgeItemPadding;
        for (int i = 0; set != null && i < set.length; i++) {
            if (set[i] != 0) {
                return set;
            }
        }
        int[] p = new int[4];
        if (mAdapter.autoSetEdgeItemPadding() && selectorDrawable != null) {
            Rect sp = new Rect();
            selectorDrawable.getPadding(sp);
            p[0] = sp.left;
            p[1] = sp.right;
            p[2] = sp.top;
            p[3] = sp.bottom;
        }
        return p;
    }

    /**
     * 计算位置的子View在本View中的区域
     */
    protected boolean getCellBounds(int position, int width, int height, Rect out) {
        // Returns false and leaves out untouched when the position has no cell (out of range or
        // not placed) or when there is no adapter.
        Rect cell = position < cells.size() ? cells.get(position) : null;
        if (cell == null || mAdapter == null) {
            return false;
        }
        cellToBounds(cell, width, height, out);
        return true;
    }

    /**
     * 各列(行)按权重均分去掉内边距、边缘留白与间距后的空间
     */
    private void cellToBounds(Rect cell, int width, int height, Rect out) {
        // Pixel edges are rounded from cell multiples of (cell size + space), and the trailing
        // space is subtracted from right and bottom. Example: width 330, no padding, xSize 3,
        // xSpace 15 gives cw = (330 - 30) / 3 = 100. A cell spanning columns 1 to 3 then gets left
        // 115 and right round(3 * 115 - 15) = 330.
        int[] edge = getEdgePadding();
        int left = getPaddingLeft() + edge[0];
        // The length checks let the adapter's array hold only the left and right values, with top
        // and bottom then taken as 0.
        int top = getPaddingTop() + (edge.length > 2 ? edge[2] : 0);
        float w = width - left - getPaddingRight() - edge[1];
        float h = height - top - getPaddingBottom() - (edge.length > 3 ? edge[3] : 0);
        int xSpace = mAdapter.getXSpace();
        int ySpace = mAdapter.getYSpace();
        float cw = (w - (xSize - 1) * xSpace) / xSize;
        float ch = (h - (ySize - 1) * ySpace) / ySize;
        out.set(left + Math.round(cell.left * (cw + xSpace)), top + Math.round(cell.top * (ch + ySpace)),
                left + Math.round(cell.right * (cw + xSpace) - xSpace), top + Math.round(cell.bottom * (ch + ySpace) - ySpace));
    }

    // ===================== 位置与焦点 =====================//

    public View getChildByOriginPosition(int position) {
        // Returns null for out-of-range positions, including -1.
        ensurePopulated();
        if (position < 0 || position >= originOrderedChild.size()) {
            return null;
        }
        return originOrderedChild.get(position);
    }

    /**
     * @param v 子View或其后代
     * @return 所在子View在适配器中的位置，不是本View的后代时返回-1
     */
    public int getOriginPositionFor(View v) {
        // Walks up the parent chain until it reaches a direct child of this grid. Null, views
        // outside the grid and the grid itself all end with v null and give -1.
        while (v != null && v.getParent() != this) {
            v = v.getParent() instanceof View ? (View) v.getParent() : null;
        }
        return v == null ? -1 : originOrderedChild.indexOf(v);
    }

    public boolean requestFocusByPosition(int position) {
        View v = getChildByOriginPosition(position);
        return v != null && v.requestFocus();
    }

    /**
     * Returns the first child in position order that is selected, visible and has something
     * focusable, or -1 if there is none.
     */
    private int getSelectedPosition() {
        for (int i = 0; i < originOrderedChild.size(); i++) {
            View v = originOrderedChild.get(i);
            if (v.isSelected() && v.getVisibility() == VISIBLE && v.hasFocusable()) {
                return i;
            }
        }
        return -1;
    }

    @Override
    public void addFocusables(ArrayList<View> views, int direction, int focusableMode) {
        // While focus is still outside the grid, only the selected child's focusables are offered,
        // so the framework's search can land nowhere else. Once the grid holds focus, or
        // addFocusForAllChild is set, or no child qualifies, all children are offered.
        if (focusOnSelectedChildFirst && !addFocusForAllChild && !hasFocus()) {
            int selected = getSelectedPosition();
            if (selected != -1) {
                originOrderedChild.get(selected).addFocusables(views, direction, focusableMode);
                return;
            }
        }
        super.addFocusables(views, direction, focusableMode);
    }

    @Override
    protected boolean onRequestFocusInDescendants(int direction, Rect previouslyFocusedRect) {
        // Children must exist before focus can be placed in them.
        ensurePopulated();
        if (focusOnSelectedChildFirst) {
            int selected = getSelectedPosition();
            if (selected != -1 && originOrderedChild.get(selected).requestFocus(direction, previouslyFocusedRect)) {
                return true;
            }
        }
        // Forward, down and right scan children from position 0 upward, and every other direction
        // scans from the last position back. Focus goes to the first visible child that accepts
        // it.
        boolean forward = (direction & FOCUS_FORWARD) != 0 || direction == FOCUS_DOWN || direction == FOCUS_RIGHT;
        int count = originOrderedChild.size();
        for (int i = forward ? 0 : count - 1; forward ? i < count : i >= 0; i += forward ? 1 : -1) {
            View child = originOrderedChild.get(i);
            if (child.getVisibility() == VISIBLE && child.requestFocus(direction, previouslyFocusedRect)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // A disabled grid skips both the adapter hook and the arrow handling.
        if (!isEnabled()) {
            return super.dispatchKeyEvent(event);
        }
        // 先交给监听器处理，再按正常流程分发
        if (mAdapter instanceof OnKeyDispatchListener && ((OnKeyDispatchListener) mAdapter).onDispatchKey(event)) {
            return true;
        }
        // Children get the key before the grid's own arrow handling, so a focused child that
        // consumes an arrow key keeps it.
        if (super.dispatchKeyEvent(event)) {
            return true;
        }
        // Only key-down events move focus. Other events not consumed above return false.
        if (disableFocusSearch || event.getAction() != KeyEvent.ACTION_DOWN) {
            return false;
        }
        switch (event.getKeyCode()) {
            case KeyEvent.KEYCODE_DPAD_UP:
                return arrowScroll(FOCUS_UP);
            case KeyEvent.KEYCODE_DPAD_DOWN:
                return arrowScroll(FOCUS_DOWN);
            case KeyEvent.KEYCODE_DPAD_LEFT:
                return arrowScroll(FOCUS_LEFT);
            case KeyEvent.KEYCODE_DPAD_RIGHT:
                return arrowScroll(FOCUS_RIGHT);
            default:
                return false;
        }
    }

    /**
     * 在网格内按方向移动焦点，没有下一个子View时交给适配器的{@link OnUnhandledFocusDirectionListener}
     */
    public boolean arrowScroll(int direction) {
        ensurePopulated();
        View currentFocused = findFocus();
        // The grid itself counts as no current focus, so FocusFinder starts a search with no
        // current view.
        if (currentFocused == this) {
            currentFocused = null;
        }
        boolean handled = false;
        // The search runs within this grid only. At the grid's edge it finds nothing, and the
        // adapter decides if it implements the listener.
        View nextFocused = FocusFinder.getInstance().findNextFocus(this, currentFocused, direction);
        if (nextFocused != null && nextFocused != currentFocused) {
            handled = nextFocused.requestFocus(direction);
        }
        if (handled) {
            invalidate();
            // The sound plays only for moves made inside the grid, not for directions the adapter
            // handles.
            playSoundEffect(SoundEffectConstants.getContantForFocusDirection(direction));
        } else if (mAdapter instanceof OnUnhandledFocusDirectionListener) {
            handled = ((OnUnhandledFocusDirectionListener) mAdapter).onUnhandledDirection(direction);
        }
        return handled;
    }

    // ===================== 分隔线 =====================//

    /**
     * @param hDivider 行间的横线
     * @param vDivider 列间的竖线
     */
    public void setDivider(Drawable hDivider, Drawable vDivider) {
        this.hDivider = hDivider;
        this.vDivider = vDivider;
        setWillNotDraw(false);
        invalidate();
    }

    /**
     * 是否在网格的外边缘也画分隔线
     */
    public void setDrawDividerOnParentEdge(boolean draw) {
        this.drawDividerOnParentEdge = draw;
        invalidate();
    }

    /**
     * 是否为没有子View的空格子画分隔线
     */
    public void setDrawEmptyCellDivider(boolean draw) {
        this.drawEmptyCellDivider = draw;
        invalidate();
    }

    /**
     * 分隔线画在格子之间的间距中央(间距为0时画在边界上)，粗细取图片的固有大小，至少1像素
     */
    protected void drawDividers(Canvas canvas) {
        if (mAdapter == null || (hDivider == null && vDivider == null)) {
            return;
        }
        // When the adapter returns true, the grid draws none of its own dividers.
        if (mAdapter.drawCustomDivider(this, canvas, hDivider, vDivider)) {
            return;
        }
        // Rebuilds a used-cell map from the placed children, using the sizes cached by the last
        // computeCells. With drawEmptyCellDivider on, each free cell is added as a 1x1 rect so it
        // gets dividers too.
        List<Rect> drawCells = new ArrayList<Rect>();
        boolean[] used = new boolean[xSize * ySize];
        for (Rect cell : cells) {
            if (cell != null) {
                drawCells.add(cell);
                for (int y = cell.top; y < cell.bottom; y++) {
                    for (int x = cell.left; x < cell.right; x++) {
                        used[y * xSize + x] = true;
                    }
                }
            }
        }
        if (drawEmptyCellDivider) {
            for (int i = 0; i < used.length; i++) {
                if (!used[i]) {
                    drawCells.add(new Rect(i % xSize, i / xSize, i % xSize + 1, i / xSize + 1));
                }
            }
        }
        // Thickness is the drawable's intrinsic size, which is -1 for drawables that have none,
        // hence the floor of 1.
        int hThick = hDivider != null ? Math.max(1, hDivider.getIntrinsicHeight()) : 0;
        int vThick = vDivider != null ? Math.max(1, vDivider.getIntrinsicWidth()) : 0;
        int xSpace = mAdapter.getXSpace();
        int ySpace = mAdapter.getYSpace();
        Rect r = new Rect();
        for (Rect cell : drawCells) {
            cellToBounds(cell, getWidth(), getHeight(), r);
            if (hDivider != null) {
                if (cell.bottom < ySize || drawDividerOnParentEdge) {
                    int y = r.bottom + ySpace / 2 - hThick / 2;
                    hDivider.setBounds(r.left, y, r.right, y + hThick);
                    hDivider.draw(canvas);
                }
                if (cell.top == 0 && drawDividerOnParentEdge) {
                    hDivider.setBounds(r.left, r.top - hThick, r.right, r.top);
                    hDivider.draw(canvas);
                }
            }
            if (vDivider != null) {
                if (cell.right < xSize || drawDividerOnParentEdge) {
                    int x = r.right + xSpace / 2 - vThick / 2;
                    vDivider.setBounds(x, r.top, x + vThick, r.bottom);
                    vDivider.draw(canvas);
                }
                if (cell.left == 0 && drawDividerOnParentEdge) {
                    vDivider.setBounds(r.left - vThick, r.top, r.left, r.bottom);
                    vDivider.draw(canvas);
                }
            }
        }
    }

    //===================== 选择器 =====================//

    protected ViewGroupSelector mViewGroupSelector = new ViewGroupSelector(this);
    /**
     * Set only through the override below, and read in dispatchDraw.
     */
    private boolean clipToPadding;
    /**
     * The canvas save level taken in dispatchDraw, or -1 when none is outstanding. drawChild may
     * restore it early; otherwise dispatchDraw restores it.
     */
    private int saveCount = -1;

    public void setSelector(Drawable d) {
        selectorDrawable = d;
        mViewGroupSelector.setSelector(d);
    }

    public void setDrawSelectorOnTop(boolean drawSelectorOnTop) {
        mViewGroupSelector.setDrawSelectorOnTop(drawSelectorOnTop);
    }

    @Override
    public ViewGroupSelector getViewGroupSelector() {
        return mViewGroupSelector;
    }

    /**
     * The previous selector is released before it is replaced. dispatchDraw, drawChild and the
     * window callbacks skip the selector while it is null.
     */
    public void setViewGroupSelector(ViewGroupSelector vgs) {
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

    @Override
    protected void dispatchDraw(Canvas canvas) {
        // The order is: dividers, then the selector's pre-draw step inside a saved canvas, then
        // the children, then the selector's post-draw step, and last the restore, unless drawChild
        // already did it.
        drawDividers(canvas);
        if (mViewGroupSelector != null) {
            saveCount = canvas.save();
            // The early restore in drawChild happens only when the grid has focus, does not clip
            // to padding, and the selector brings focus to the front. Otherwise the save spans all
            // children.
            mViewGroupSelector.useBeforeDrawFocus = hasFocus() && !clipToPadding && mViewGroupSelector.isBringFocusToFront();
            mViewGroupSelector.beforeDispatchDraw(canvas);
        }
        super.dispatchDraw(canvas);
        if (mViewGroupSelector != null) {
            mViewGroupSelector.afterDispatchDraw(canvas);
        }
        if (saveCount != -1) {
            canvas.restoreToCount(saveCount);
            saveCount = -1;
        }
    }

    @Override
    protected boolean drawChild(Canvas canvas, View child, long drawingTime) {
        // When the flag is on, the save from dispatchDraw is undone just before the child holding
        // focus is drawn, and then beforeDrawFocus runs. Resetting saveCount limits this to once
        // per frame and stops dispatchDraw from restoring again.
        if (mViewGroupSelector != null && mViewGroupSelector.useBeforeDrawFocus && child.hasFocus() && saveCount != -1) {
            canvas.restoreToCount(saveCount);
            saveCount = -1;
            mViewGroupSelector.beforeDrawFocus(canvas);
        }
        return super.drawChild(canvas, child, drawingTime);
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
            // A window that stops being visible is reported to the selector as losing window
            // focus.
            mViewGroupSelector.onWindowFocusChanged(visibility == VISIBLE);
        }
    }

    @Override
    public boolean requestSendAccessibilityEvent(View child, AccessibilityEvent event) {
        // A child's selection event is passed to the selector as a focus change before the event
        // goes on up.
        if (mViewGroupSelector != null && event != null && event.getEventType() == AccessibilityEvent.TYPE_VIEW_SELECTED) {
            mViewGroupSelector.notifyFocusChanged();
        }
        return super.requestSendAccessibilityEvent(child, event);
    }

    private final AdapterObserver mObserver = new AdapterObserver(this);

    /**
     * Holds the grid weakly, so an adapter that outlives the grid does not keep it reachable. Once
     * the grid is collected, changes are ignored.
     */
    private static class AdapterObserver extends DataSetObserver {
        final WeakReference<WeightGridLayout> ref;

        AdapterObserver(WeightGridLayout layout) {
            ref = new WeakReference<WeightGridLayout>(layout);
        }

        @Override
        public void onChanged() {
            WeightGridLayout layout = ref.get();
            if (layout != null) {
                layout.dataSetChanged();
            }
        }

        @Override
        public void onInvalidated() {
            // Invalidation is handled like a change: the grid repopulates from whatever the
            // adapter now reports.
            onChanged();
        }
    }

    /**
     * 网格适配器：网格共getXSize()列、getYSize()行，每个位置的子View占getChildXSize × getChildYSize格
     */
    public static abstract class WeightGridAdapter extends BaseAdapter {
        /**
         * 网格内容区四边额外的留白{左, 右, 上, 下}，全为0时按{@link #autoSetEdgeItemPadding()}决定
         */
        protected int[] edgeItemPadding = new int[4];

        public abstract int getXSize();

        public abstract int getYSize();

        /**
         * Sizes below 1 are treated as 1. A span that does not fit anywhere leaves the child
         * unplaced.
         */
        public abstract int getChildXSize(int position);

        public abstract int getChildYSize(int position);

        /**
         * The gap in pixels between columns. cellToBounds subtracts it between cells, and vertical
         * dividers are centered in it.
         */
        public int getXSpace() {
            return 0;
        }

        public int getYSpace() {
            return 0;
        }

        /**
         * 指定位置所在的列，-1表示按顺序自动放置
         */
        public int getChildXPos(int position) {
            return -1;
        }

        /**
         * A position is explicit only when both this and getChildXPos are non-negative; otherwise
         * it is placed automatically.
         */
        public int getChildYPos(int position) {
            return -1;
        }

        /**
         * 自动放置的顺序：ORIENTATION_HORIZONTAL为先列后行(逐列填充)，其他为逐行填充
         */
        public int getOrientation() {
            return ArrayLoopWeightGridAdapter.ORIENTATION_VERTICAL;
        }

        /**
         * edgeItemPadding全为0时，是否按焦点框图片的padding留出边缘，使边缘的焦点框不被裁剪
         */
        public boolean autoSetEdgeItemPadding() {
            return true;
        }

        /**
         * 自行绘制分隔线
         * @return true表示已绘制，网格不再绘制
         */
        public boolean drawCustomDivider(WeightGridLayout grid, Canvas canvas, Drawable hDivider, Drawable vDivider) {
            return false;
        }

        /**
         * 子View被移出网格
         */
        public void onChildViewDetached(View child) {
        }
    }

    public interface OnUnhandledFocusDirectionListener {
        /**
         * 网格内没有该方向的下一个焦点
         * @return true表示已处理(如改变了偏移)
         */
        boolean onUnhandledDirection(int direction);
    }

    /**
     * The adapter sees every key the enabled grid dispatches before its children do. Returning
     * true consumes the key.
     */
    public interface OnKeyDispatchListener {
        boolean onDispatchKey(KeyEvent event);
    }
}
