/*
 * A vertical pager that paints a selector drawable centred on the current page. Depending on the
 * selector type it goes under the pages (in onDraw) or over them (after dispatchDraw). The
 * drawable is registered for callbacks and kept in step with the view's drawable state. The page
 * transformer is reapplied each time the pager gains or loses focus.
 */
package com.melsadex.join.topway.homed.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.support.v4.view.VerticalViewPager2;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;

public class MyVPager extends VerticalViewPager2 {

	public enum SelectorType {
		BOTTOM, TOP
	}

	private SelectorType mSelectorType = SelectorType.BOTTOM;

	public MyVPager(Context context) {
		this(context, null);
	}

	public MyVPager(Context context, AttributeSet attrs) {
		super(context, attrs);
		// Each gain or loss of focus reapplies the page transformer, so pages can be restyled for
		// both states.
		setOnFocusChangeListener(new OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				applyPageTransformer();
			}
		});
	}

	public void setSelectorType(SelectorType type) {
		mSelectorType = type;
		invalidate();
	}

	public void setSelector(int resId) {
		setSelector(getResources().getDrawable(resId));
	}

	@Override
	public void setSelector(Drawable d) {
		// The old drawable is detached so its invalidations stop reaching this view.
		// setWillNotDraw(false) is needed for onDraw to run, which the BOTTOM selector relies on.
		if (mSelector != null) {
			mSelector.setCallback(null);
		}
		mSelector = d;
		if (d != null) {
			setWillNotDraw(false);
			d.setCallback(this);
			if (d.isStateful()) {
				d.setState(getDrawableState());
			}
		}
	}

	@Override
	protected boolean verifyDrawable(Drawable who) {
		// Lets the selector's own invalidate and animation callbacks be accepted.
		return super.verifyDrawable(who) || who == mSelector;
	}

	@Override
	protected void drawableStateChanged() {
		super.drawableStateChanged();
		if (mSelector != null && mSelector.isStateful()) {
			mSelector.setState(getDrawableState());
		}
	}

	private Drawable mSelector;

	@Override
	protected void onDraw(Canvas canvas) {
		if (mSelectorType == SelectorType.BOTTOM) {
			drawSelector(canvas);
		}
		super.onDraw(canvas);
	}

	@Override
	protected void dispatchDraw(Canvas canvas) {
		super.dispatchDraw(canvas);
		if (mSelectorType == SelectorType.TOP) {
			drawSelector(canvas);
		}
	}

	int ajust;

	public void setAjsut(int just) {
		ajust = just;
	}

	private void drawSelector(Canvas canvas) {
		if (mSelector == null)
			return;

		if (getAdapter() != null && getAdapter().getCount() > 0) {
			int w = getWidth();
			int h = getHeight();
			// The band height is the view height scaled by the current page's width fraction,
			// unless setAjsut gave a positive fixed height. For example, h = 600 with a fraction
			// of 0.25 gives sh = 150.
			int sh = (int) (h * getAdapter().getPageWidth(getCurrentItem()));
			if (ajust > 0)
				sh = ajust;
			// Adding getScrollY keeps the band centred in the visible area while scrolled. With h
			// = 600, sh = 150 and no scroll, it spans 225 to 375.
			mSelector.setBounds(0, getScrollY() + (h - sh) / 2, w, getScrollY() + (h + sh) / 2);
			Log.d("", "selector bounds= " + mSelector.getBounds().toShortString());
		}
		// With no adapter or no pages, the selector draws with whatever bounds it last had.
		mSelector.draw(canvas);
	}

}
