/*
 * Receives an expandable child view together with a rectangle.
 */
package cn.melsadex.android.widget;

import android.graphics.Rect;

public interface IExpandViewGroup {
	void expandChild(IExpandView view, Rect rect);
}
