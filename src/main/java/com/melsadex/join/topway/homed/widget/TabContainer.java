/*
 * A FrameLayout that lets its children take focus before itself and decides whether a directional
 * focus move inside it counts as handled. Left and right moves are refused when their target sits
 * directly inside a child whose parent is a SimpleAdapterView. It can also search its first child
 * depth-first for the first or last focusable view.
 */
package com.melsadex.join.topway.homed.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.FocusFinder;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

/**
 * 选项卡内容容器，处理左右方向的焦点移动
 * 
 */
public class TabContainer extends FrameLayout {

	public TabContainer(Context context) {
		super(context);
		setDescendantFocusability(ViewGroup.FOCUS_AFTER_DESCENDANTS);
	}

	public TabContainer(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public TabContainer(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		setDescendantFocusability(ViewGroup.FOCUS_AFTER_DESCENDANTS);
	}

	/**
	 * Only reports whether a move would be handled and never moves focus itself; FocusFinder
	 * searches from the focused descendant, or from nothing when the container itself holds focus.
	 */
	public boolean arrowScroll(int direction) {
		// 获取当前聚焦view
		View currentFocused = findFocus();
		if (currentFocused == this)
			// 当前聚焦控件为无聚焦时
			currentFocused = null;

		// 获取要获取焦点的view
		View nextFocused = FocusFinder.getInstance().findNextFocus(this, currentFocused, direction);
		// Handled means a different target exists that is, or contains, something focusable.
		boolean handled = nextFocused != null && nextFocused != currentFocused && nextFocused.hasFocusable();

		Log.e("", "arrowScroll handled:" + handled + " view:"+nextFocused);
		// 如果要左右滑动viewpage 那么将不再继续向左右第二层移动焦点
		if (direction == View.FOCUS_RIGHT) {
			if (nextFocused != null && nextFocused.getParent() != null) {
				// The target's grandparent is checked, so a cell laid out inside a
				// SimpleAdapterView item returns false for left or right.
				View parent = (View) nextFocused.getParent().getParent();
				if (parent != null && parent instanceof SimpleAdapterView)
					handled = false;
			}

		} else if (direction == View.FOCUS_LEFT) {
			if (nextFocused != null && nextFocused.getParent() != null) {
				View parent = (View) nextFocused.getParent().getParent();
				if (parent != null && parent instanceof SimpleAdapterView)
					handled = false;
			}

		}

		Log.e("", "arrowScroll handled:" + handled + " view:"+nextFocused);
		return handled;
	}

	/**
	 * 选项卡跳转返回焦点给item
	 */
	public View refreshCreatefinished(boolean lr) {

		// The first child must exist and be a ViewGroup; the search runs within it.
		ViewGroup item = (ViewGroup) getChildAt(0);
		View to = null;
		if (lr) {
			to = getNextFocusView(item, true);
		} else {
			to = getNextFocusView(item, false);
		}
		if (to != null) {
			return to;
		} else
			return null;
	}

	/**
	 * Scans children forward when lr is true and backward otherwise, returning the first focusable
	 * match, so with [plain TextView, unfocusable group holding buttons A and B] true gives A and
	 * false gives B. A focusable group with FOCUS_AFTER_DESCENDANTS yields its own inner match if
	 * one exists, otherwise the group itself.
	 */
	public View getNextFocusView(ViewGroup item, boolean lr) {
		// 有控件 没有焦点 返回有焦点的控件 有焦点的控件获取不到或者没有焦点 返回焦点控件
		// 无控件 返回null
		int l = item.getChildCount();
		int descendantFocusability;
		if (lr) {
			for (int i = 0; i < l; i++) {
				View d = item.getChildAt(i);
				if (d instanceof ViewGroup) {
					descendantFocusability = ((ViewGroup) d).getDescendantFocusability();
					if (d.isFocusable()) {
						switch (descendantFocusability) {
						case FOCUS_AFTER_DESCENDANTS: {
							View tempf = getNextFocusView((ViewGroup) d, lr);
							if (tempf != null)
								d = tempf;
							break;
						}
						default:
							break;
						}
					} else {
						// An unfocusable group is replaced by its own search result, which may be
						// null and is then skipped.
						d = getNextFocusView((ViewGroup) d, lr);
					}

				}
				if (d != null && d.isFocusable())
					return d;
			}

		} else {
			for (int i = l - 1; i >= 0; i--) {
				View d = item.getChildAt(i);
				if (d instanceof ViewGroup) {
					descendantFocusability = ((ViewGroup) d).getDescendantFocusability();
					if (d.isFocusable()) {
						switch (descendantFocusability) {
						case FOCUS_AFTER_DESCENDANTS: {
							View tempf = getNextFocusView((ViewGroup) d, lr);
							if (tempf != null)
								d = tempf;
							break;
						}
						default:
							break;
						}

					} else {
						d = getNextFocusView((ViewGroup) d, lr);
					}
				}
				if (d != null && d.isFocusable())
					return d;
			}
		}
		return null;
	}
}
