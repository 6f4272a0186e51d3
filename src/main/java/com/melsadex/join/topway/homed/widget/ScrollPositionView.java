/*
 * A scroll position indicator that shows its image as a thumb, with the thumb's size and place set
 * through padding. Callers give config a visible extent, a total extent and an axis, then move the
 * thumb with setOffset. After each of these calls, and on any layout change, updatesize recomputes
 * the padding. The thumb is hidden with zero alpha when everything fits.
 */
package com.melsadex.join.topway.homed.widget;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageView;

import cn.melsadex.android.Log;
import cn.melsadex.android.reflect.SysUtils;

public class ScrollPositionView extends ImageView {

	static final String TAG = ScrollPositionView.class.getSimpleName();
	private int visible;
	private int max;
	private int offset;
	private int direction;
	/**
	 * The smallest thumb length, so a very long range still leaves a visible thumb.
	 */
	private int min = SysUtils.dp2px(5);

	public ScrollPositionView(Context context) {
		super(context);
	}

	public ScrollPositionView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public ScrollPositionView(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
	}

	public ScrollPositionView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
		super(context, attrs, defStyleAttr, defStyleRes);
	}

	public void config(int visible, int max, int direction) {
		this.visible = visible;
		this.max = max;
		this.direction = direction;
		// Clamps the previous offset into the new range; for example, visible 10 and max 50 limit
		// the offset to 40.
		if (max > visible && offset > max - visible)
			offset = max - visible;
		Log.d(TAG, "config visible = " + visible + ", max=" + max + ", offset=" + offset);
		updatesize();
	}

	public void setOffset(int offset) {
		if (this.offset != offset) {
			// The same upper clamp as config, so the thumb never runs past the end of the track.
			this.offset = Math.min(max - visible, offset);
			updatesize();
		}
	}

	public void updatesize() {
		// With a zero total nothing changes, which also keeps the division below from using it.
		if (max == 0)
			return;

		// This also keeps the max - visible divisor below positive.
		if (max <= visible) {
			setAlpha(0.0f);
			return;
		} else {
			setAlpha(1.0f);
		}

		android.graphics.drawable.Drawable drawable = getDrawable();
		// direction 0 moves the thumb vertically, anything else horizontally
		if (direction == 0) {
			int height = getHeight();
			// Skipped until the view has a size; onLayout calls this again once it does.
			if (height > 0) {
				// Worked case: height 200, visible 10, max 50 and offset 20 give h = max(min, 40)
				// = 40, top = 160*20/40 = 80, and bottom = 80.
				int h = Math.max(min, visible * height / max);
				int top = (height - h) * offset / (max - visible);
				int bottom = height - h - top;
				// The padding is set only when it differs, because setPadding asks for a new
				// layout.
				if (top != getPaddingTop() || bottom != getPaddingBottom()) {
					setPadding(0, top, 0, bottom);
					if (drawable != null) {
						drawable.setBounds(0, 0, getWidth() - getPaddingLeft() - getPaddingRight(),
								getHeight() - getPaddingTop() - getPaddingBottom());
						invalidate();
					}
				}
			}
		} else {
			int width = getWidth();
			if (width > 0) {
				int w = Math.max(min, visible * width / max);
				int left = (width - w) * offset / (max - visible);
				int right = width - w - left;
				if (left != getPaddingLeft() || right != getPaddingRight()) {
					setPadding(left, 0, right, 0);
					if (drawable != null) {
						drawable.setBounds(0, 0, getWidth() - getPaddingLeft() - getPaddingRight(),
								getHeight() - getPaddingTop() - getPaddingBottom());
						invalidate();
					}
				}
			}
		}
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		super.onLayout(changed, left, top, right, bottom);
		if (changed) {
			updatesize();
		}
	}
}
