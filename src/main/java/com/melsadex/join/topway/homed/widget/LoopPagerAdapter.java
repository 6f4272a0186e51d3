/*
 * Pager adapter base that also makes subclasses report a real item count separate from getCount.
 */
package com.melsadex.join.topway.homed.widget;

import android.support.v4.view.PagerAdapter;

public abstract class LoopPagerAdapter extends PagerAdapter {

	public abstract int getRealCount();

}
