/*
 * A RelativeLayout that can swap the order in which its children are drawn without changing their
 * indexes in the view tree. Every constructor turns on custom drawing order. getChildDrawingOrder
 * looks up each drawing slot in indexMap, and the swap and clear methods rewrite that map and then
 * request a layout and a redraw.
 */
package com.melsadex.join.topway.homed.vod;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.RelativeLayout;

import java.util.HashMap;
import java.util.Map;

public class OrderedRelativeLayout extends RelativeLayout {

	/**
	 * Maps a drawing position to the child index drawn at that position; any position missing from
	 * the map draws its own index.
	 */
	protected Map<Integer, Integer> indexMap = new HashMap<Integer, Integer>();

	public OrderedRelativeLayout(Context context) {
		super(context);
		setChildrenDrawingOrderEnabled(true);
	}

	public OrderedRelativeLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		setChildrenDrawingOrderEnabled(true);
	}

	public OrderedRelativeLayout(Context context, AttributeSet attrs,
			int defStyle) {
		super(context, attrs, defStyle);
		setChildrenDrawingOrderEnabled(true);
	}

	@Override
	protected int getChildDrawingOrder(int childCount, int i) {
		Integer index = indexMap.get(i);
		// An entry that points past the current child count, for example one left after children
		// were removed, falls back to the default order.
		if (index != null && index < childCount)
			return super.getChildDrawingOrder(childCount, index);
		return super.getChildDrawingOrder(childCount, i);
	}

	public void clearChildOrderMap() {
		indexMap.clear();
		requestLayout();
		invalidate();
	}

	public void switchChildOrder(int index1, int index2) {
		// Both current mappings are read before either is written, so repeated swaps compose:
		// swapping 0 and 1 once gives 0→1 and 1→0, and swapping them again gives 0→0 and 1→1.
		Integer child1 = indexMap.remove(index1);
		Integer child2 = indexMap.remove(index2);
		indexMap.put(index1, child2 != null ? child2 : index2);
		indexMap.put(index2, child1 != null ? child1 : index1);
		requestLayout();
		invalidate();
	}

	public void switchChildOrder(View child1, View child2) {
		int index1 = indexOfChild(child1);
		int index2 = indexOfChild(child2);
		// indexOfChild returns -1 for a view that is not a direct child, and then no swap happens.
		if (index1 != -1 && index2 != -1)
			switchChildOrder(index1, index2);
	}
}
