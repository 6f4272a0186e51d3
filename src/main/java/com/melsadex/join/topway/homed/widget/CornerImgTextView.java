/*
 * TextView that holds up to four corner images itself, keyed lt, rt, lb and rb, and places them by
 * the same rules as CornerImgHelper. setDrawable stores an image and makes this view its callback.
 * onLayout recomputes the bounds when the layout changes, and onDraw paints the images after the
 * text so they sit on top.
 */
package com.melsadex.join.topway.homed.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.TextView;

import cn.melsadex.android.net.imgcache.IDrawableHost;

/**TextView with corner drawables.*/
public class CornerImgTextView extends TextView implements IDrawableHost {
	@SuppressWarnings("unused")
	private static final String TAG = CornerImgTextView.class.getSimpleName();
	private static final boolean DEBUG = false;

	public CornerImgTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	public CornerImgTextView(Context context) {
		this(context, null);
	}

	protected Drawable lt;
	protected Drawable rt;
	protected Drawable lb;
	protected Drawable rb;
	
	/**
	 * Shared inset for every corner; each per-corner Rect adds to it and is read only on the sides
	 * that touch its own corner.
	 */
	protected Rect cornerOffset = new Rect();
	public Rect cornerOffsetLT = new Rect();
	public Rect cornerOffsetRT = new Rect();
	public Rect cornerOffsetLB = new Rect();
	public Rect cornerOffsetRB = new Rect();
	
	/**设置角标区域到各自边界的偏移量.统一偏移.*/
	public void setCornerOffset(Rect offset) {
		// Kept by reference; this call only redraws, and bounds pick up the new value at the next
		// layout change or new image.
		cornerOffset = offset;
		invalidate();
	}
	
	/**
	 * @param type - LT/RT/LB/RB
	 */
	@Override
	public Drawable getDrawable(String type) {
		if (LT.equals(type)) {
			return lt;
		} else if (RT.equals(type)) {
			return rt;
		} else if (LB.equals(type)) {
			return lb;
		} else if (RB.equals(type)) {
			return rb;
		}
		return null;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		// The text is drawn first so that the corner images cover it.
		super.onDraw(canvas);
		maybeDraw(canvas, lt);
		maybeDraw(canvas, rt);
		maybeDraw(canvas, lb);
		maybeDraw(canvas, rb);
	}

	protected void maybeDraw(Canvas canvas, Drawable d) {
		if (d != null) {
			// Matches each image's state to this view's, so stateful images track focus and press.
			d.setState(getDrawableState());
			d.draw(canvas);
		}
	}
	
	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		super.onLayout(changed, left, top, right, bottom);
		if (changed) {
			// Bounds depend on the current width and height, so they are recomputed only when
			// layout reports a change.
			updateBounds();
		}
	}
	
	public static final String LT = "lt";
	public static final String LB = "lb";
	public static final String RT = "rt";
	public static final String RB = "rb";

	/**
	 * Unknown keys and re-setting the current image are ignored; a replaced image has its callback
	 * cleared so it no longer invalidates this view.
	 */
	@Override
	public void setDrawable(String type, Drawable drawable) {
		if (LT.equals(type)) {
			if (lt != drawable) {
				if (lt != null) {
					lt.setCallback(null);
				}
				lt = drawable;
				onNewDrawable(drawable);
			}
		} else if (RT.equals(type)) {
			if (rt != drawable) {
				if (rt != null) {
					rt.setCallback(null);
				}
				rt = drawable;
				onNewDrawable(drawable);
			}
		} else if (LB.equals(type)) {
			if (lb != drawable) {
				if (lb != null) {
					lb.setCallback(null);
				}
				lb = drawable;
				onNewDrawable(drawable);
			}
		} else if (RB.equals(type)) {
			if (rb != drawable) {
				if (rb != null) {
					rb.setCallback(null);
				}
				rb = drawable;
				onNewDrawable(drawable);
			}
		}
	}
	
	public void clearAll() {
		setDrawable(LT, null);
		setDrawable(RT, null);
		setDrawable(LB, null);
		setDrawable(RB, null);
	}
	
	/**
	 * A null image only forces a redraw so the removed corner disappears; a real one is placed now
	 * and gets this view as callback for its own redraw requests.
	 */
	private void onNewDrawable(Drawable newDrawable) {
		if (newDrawable != null) {
			updateBounds();
			newDrawable.setCallback(this);
		}
		invalidate();
	}
	
	private void updateBounds() {
		if (lt == null && lb == null && rt == null && rb == null) {
			return;
		}
		
		int w = getWidth();
		int h = getHeight();
		
		// Zero size means no layout has happened yet; onLayout calls this again once the view is
		// sized.
		if (w <= 0 || h <= 0) {
			return;
		}

		if (lt != null) {
			lt.setBounds(cornerOffset.left+cornerOffsetLT.left, 
					cornerOffset.top+cornerOffsetLT.top,
					cornerOffset.left+cornerOffsetLT.left + lt.getIntrinsicWidth(),
					cornerOffset.top+cornerOffsetLT.top + lt.getIntrinsicHeight());
		}
		if (rt != null) {
			rt.setBounds(w-cornerOffset.right-cornerOffsetRT.right - rt.getIntrinsicWidth(),
					cornerOffset.top+cornerOffsetRT.top,
					w-cornerOffset.right-cornerOffsetRT.right,
					cornerOffset.top+cornerOffsetRT.top+rt.getIntrinsicHeight());
		}
		if (lb != null) {
			lb.setBounds(cornerOffset.left+cornerOffsetLB.left,
					h-lb.getIntrinsicHeight() - cornerOffset.bottom-cornerOffsetLB.bottom,
					cornerOffset.left+cornerOffsetLB.left + lb.getIntrinsicWidth(),
					h-cornerOffset.bottom-cornerOffsetLB.bottom);
		}
		if (rb != null) {
			// With w=100, h=60, zero shared insets, cornerOffsetRB right 2 and bottom 1, and a
			// 20x10 image, the bounds are 78,49 to 98,59.
			rb.setBounds(w-cornerOffset.right-cornerOffsetRB.right - rb.getIntrinsicWidth(),
					h-rb.getIntrinsicHeight() - cornerOffset.bottom-cornerOffsetRB.bottom,
					w-cornerOffset.right-cornerOffsetRB.right,
					h-cornerOffset.bottom-cornerOffsetRB.bottom);
		}
	}

}
