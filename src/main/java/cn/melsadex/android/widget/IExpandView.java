/*
 * Lets a view store and return a rectangle as its expand offset.
 */
package cn.melsadex.android.widget;

import android.graphics.Rect;

public interface IExpandView {
	void setExpandOffset(Rect rect);
	Rect getExpandOffset();
	
}
