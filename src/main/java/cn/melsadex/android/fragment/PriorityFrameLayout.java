/*
 * A FrameLayout that draws its children ordered by the priority of the visible fragments that own
 * them, so higher-priority fragment views are drawn later and appear on top. After each layout
 * pass it rebuilds a list of child indexes, and getChildDrawingOrder serves from that list while
 * its size matches the child count. Priorities are only looked up when the Context is a
 * FragmentHolder; otherwise the default order is used.
 */
package cn.melsadex.android.fragment;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;

public class PriorityFrameLayout extends FrameLayout {
    final static String TAG = PriorityFrameLayout.class.getSimpleName();

    public PriorityFrameLayout(Context context) {
        super(context);
        init();

    }

    public PriorityFrameLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public PriorityFrameLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    private void init() {
        // Without this flag the framework never calls the getChildDrawingOrder override.
        setChildrenDrawingOrderEnabled(true);
    }

    /**
     * Child indexes in draw order; null means the default order is used.
     */
    List<Integer> drawingOrder = null;

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        // Rebuilt after every layout so added children or newly shown fragments are picked up.
        calcDrawingOrder();
    }

    // Sorts child indexes by the priority of the visible fragment owning each child view;
    // children without a visible fragment count as priority 0.
    private void calcDrawingOrder() {
        if (getContext() instanceof FragmentHolder) {
            FragmentHelper fh = ((FragmentHolder) getContext()).getFragmentHelper();
            List<BaseFragment<?>> flist = fh.getVisibleFragments();
            final int count = getChildCount();
            // Keyed by each fragment's root view, so only direct children that are a fragment's
            // view get a priority.
            final HashMap<View, Integer> viewIndexMap = new HashMap<View, Integer>(flist.size());
            for (int i = 0; i < flist.size(); i++) {
                BaseFragment<?> bf = flist.get(i);
                viewIndexMap.put(bf.getView(), bf.getPriority());
            }
            drawingOrder = new ArrayList<Integer>(count);
            for (int i = 0; i < count; i++) {
                drawingOrder.add(i);
            }
            // Collections.sort is stable, so equal priorities keep index order; children 0,1,2
            // with priorities 5,0,0 give order 1,2,0, drawing child 0 last.
            Collections.sort(drawingOrder, new Comparator<Integer>() {
                @Override
                public int compare(Integer lhs, Integer rhs) {
                    View lv = getChildAt(lhs);
                    View rv = getChildAt(rhs);

                    Integer lp = viewIndexMap.get(lv);
                    Integer rp = viewIndexMap.get(rv);
                    if (lp == null) lp = 0;
                    if (rp == null) rp = 0;
                    if (lp.equals(rp)) {
                        return 0;
                    } else if (lp < rp) {
                        return -1;
                    } else {
                        return 1;
                    }
                }
            });
        } else {
            drawingOrder = null;
        }
    }

    @Override
    protected int getChildDrawingOrder(int childCount, int i) {
        // The size check covers children added or removed since the last layout, when stored
        // indexes could be stale or out of range.
        if (drawingOrder == null || drawingOrder.size() != childCount) {
            return super.getChildDrawingOrder(childCount, i);
        } else {
            return drawingOrder.get(i);
        }
    }
}
