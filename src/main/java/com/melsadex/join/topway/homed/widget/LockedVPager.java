/*
 * A horizontal pager that keeps left and right focus searches from entering it unless focus is
 * already inside, so arrow keys cannot move onto its pages from outside.
 */
package com.melsadex.join.topway.homed.widget;

import android.content.Context;
import android.support.v4.view.ViewPager2;
import android.util.AttributeSet;
import android.view.View;

import java.util.ArrayList;

public class LockedVPager extends ViewPager2 {

	public LockedVPager(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public LockedVPager(Context context) {
		super(context);
	}

	@Override
	public void addFocusables(ArrayList<View> views, int direction, int focusableMode) {
		// Adding no views hides the whole pager from that search; other directions, and moves
		// within the pager, work as usual.
		if (!hasFocus() && (direction == View.FOCUS_LEFT || direction == View.FOCUS_RIGHT))
			return;

		super.addFocusables(views, direction, focusableMode);
	}
}
