/*
 * Paints up to four corner images over a host View, keyed lt, rt, lb and rb. setDrawable stores an
 * image, links it to the host for redraws and turns host drawing on, and updateBounds places each
 * image at its intrinsic size inside its corner. The host must call updateBounds after layout and
 * onDraw from its own onDraw, because the helper receives no view events itself.
 */
package com.melsadex.join.topway.homed.widget;

import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.view.View;

import cn.melsadex.android.net.imgcache.IDrawableHost;

/**为一般View提供角标绘制能力.*/
public class CornerImgHelper implements IDrawableHost {

	private static final String TAG = CornerImgHelper.class.getSimpleName();
	private static final boolean DEBUG = false;

	/**
	 * Lets a view hand out its helper so callers can set corner images without knowing the view's
	 * type.
	 */
	public static interface ICornerImg {
		CornerImgHelper getCornerImg();
	}

	public CornerImgHelper(View host) {
		this.host = host;
	}

	public View host;
	protected Drawable lt;
	protected Drawable rt;
	protected Drawable lb;
	protected Drawable rb;
	
	/**
	 * Shared inset for every corner; each per-corner Rect below adds to it, and only the sides
	 * touching that corner are read, so RT uses right and top.
	 */
	protected Rect cornerOffset = new Rect();
	public Rect cornerOffsetLT = new Rect();
	public Rect cornerOffsetRT = new Rect();
	public Rect cornerOffsetLB = new Rect();
	public Rect cornerOffsetRB = new Rect();
	
	/**设置角标区域到各自边界的偏移量.统一偏移.*/
	public void setCornerOffset(Rect offset) {
		// The Rect is kept by reference, so later edits to it move the corners too; this call only
		// redraws, and the new bounds apply at the next updateBounds.
		cornerOffset = offset;
		host.invalidate();
	}
	
	public boolean hasDrawable() {
		return lt != null || lb != null || rt != null || rb != null;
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

	public void onDraw(Canvas canvas) {
		maybeDraw(canvas, lt);
		maybeDraw(canvas, rt);
		maybeDraw(canvas, lb);
		maybeDraw(canvas, rb);
	}
	
	public static final String LT = "lt";
	public static final String LB = "lb";
	public static final String RT = "rt";
	public static final String RB = "rb";
	
	private void maybeDraw(Canvas canvas, Drawable d) {
		if (d != null) {
			// Copies the host's state so stateful images follow its focus or press state.
			d.setState(host.getDrawableState());
			d.draw(canvas);
		}
	}

	/**
	 * Unknown keys and re-setting the current image are ignored; the replaced image has its
	 * callback cleared so it stops invalidating the host.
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
	
	@Override
	public Resources getResources() {
		return host.getResources();
	}
	
	public void clearAll() {
		setDrawable(LT, null);
		setDrawable(RT, null);
		setDrawable(LB, null);
		setDrawable(RB, null);
	}
	
	/**
	 * Null only forces a redraw; a real image is placed, gets the host as callback, and turns
	 * drawing on, which ViewGroup hosts skip by default.
	 */
	private void onNewDrawable(Drawable newDrawable) {
		if (newDrawable != null) {
			updateBounds();
			newDrawable.setCallback(host);
			host.setWillNotDraw(false);
		}
		host.invalidate();
	}
	
	public void updateBounds() {
		if (lt == null && lb == null && rt == null && rb == null) {
			return;
		}
		
		int w = host.getWidth();
		int h = host.getHeight();
		
		// Before the first layout the size is zero, so nothing is placed until the host's layout
		// calls this again.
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
			// With w=100, cornerOffset.right=4, cornerOffsetRT.right=2 and intrinsic width 20, the
			// image spans x 74 to 94.
			rt.setBounds(w-cornerOffset.right-cornerOffsetRT.right - rt.getIntrinsicWidth(),
					cornerOffset.top+cornerOffsetRT.top,
					w-cornerOffset.right-cornerOffsetRT.right,
					cornerOffset.top+cornerOffsetRT.top+rt.getIntrinsicHeight());
		}
		if (lb != null) {
			// Bottom corners measure up from h: with h=60, bottom insets 3 and 1 and height 10,
			// the image spans y 46 to 56.
			lb.setBounds(cornerOffset.left+cornerOffsetLB.left,
					h-lb.getIntrinsicHeight() - cornerOffset.bottom-cornerOffsetLB.bottom,
					cornerOffset.left+cornerOffsetLB.left + lb.getIntrinsicWidth(),
					h-cornerOffset.bottom-cornerOffsetLB.bottom);
		}
		if (rb != null) {
			rb.setBounds(w-cornerOffset.right-cornerOffsetRB.right - rb.getIntrinsicWidth(),
					h-rb.getIntrinsicHeight() - cornerOffset.bottom-cornerOffsetRB.bottom,
					w-cornerOffset.right-cornerOffsetRB.right,
					h-cornerOffset.bottom-cornerOffsetRB.bottom);
		}
	}

}
