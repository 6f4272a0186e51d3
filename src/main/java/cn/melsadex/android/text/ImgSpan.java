/*
 * Draws a replaceable drawable inline in text at a fixed size given in dp, showing a transparent
 * placeholder until setDrawable supplies the real image. The span is the drawable's callback, so
 * invalidations from the image become layout and redraw requests on a weakly held view, and
 * scheduled runnables go to a main-thread handler. Once the view is gone, invalidation stops a GIF
 * instead of redrawing.
 */
package cn.melsadex.android.text;

import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.text.style.DynamicDrawableSpan;
import android.view.View;

import cn.melsadex.android.Log;
import cn.melsadex.android.gif2.GifDrawable;
import cn.melsadex.android.net.imgcache.IDrawableHost;
import cn.melsadex.android.reflect.SysUtils;

import java.lang.ref.WeakReference;

public class ImgSpan extends DynamicDrawableSpan implements
		IDrawableHost, Drawable.Callback {
	static final String TAG = ImgSpan.class.getSimpleName();
	private Drawable mDrawable;
	/**
	 * Held weakly so a span kept in a text buffer does not keep its view alive.
	 */
	private WeakReference<View> viewRef;
	/**
	 * Pixel sizes after dp conversion; when both are zero or less, setDrawable takes the image's
	 * intrinsic size instead.
	 */
	private int width;
	private int height;
	private int left;
	private int top;

	private Handler uiHandler = new Handler(Looper.getMainLooper());
	
	public ImgSpan(View view, int verticalAlignment, int left, int top, int width,
			int height) {
		super(verticalAlignment);
		this.width = SysUtils.dp2px(width);
		this.height = SysUtils.dp2px(height);
		this.left = SysUtils.dp2px(left);
		this.top = SysUtils.dp2px(top);
		this.viewRef = new WeakReference<View>(view);
		// Bounds are set now so getSize and draw work before any image arrives.
		mDrawable = new ColorDrawable(Color.TRANSPARENT);
		mDrawable.setBounds(0, 0, this.width, this.height);
	}

	public ImgSpan(View view, int left, int top, int width, int height) {
		this(view, ALIGN_BASELINE, left, top, width, height);
	}

	@Override
	public Drawable getDrawable() {
		return mDrawable;
	}

	@Override
	public Drawable getDrawable(String id) {
		return mDrawable;
	}

	@Override
	public void setDrawable(String id, final Drawable drawable) {
		// Skipping the same instance avoids registering the callback again and restarting its
		// animation.
		if (drawable == null || mDrawable == drawable)
			return;
		if (mDrawable != null)
			mDrawable.setCallback(null);
		int width = this.width;
		int height = this.height;
		
		// Intrinsic size is used only when both dimensions are unset; width 40 with height 0 keeps
		// bounds of 40 by 0.
		if (width <= 0 && height <= 0){
			width = drawable.getIntrinsicWidth();
			height = drawable.getIntrinsicHeight();
			this.width = width;
			this.height = height;
		}
		mDrawable = drawable;
		mDrawable.setBounds(0, 0, width, height);
		mDrawable.setCallback(this);
		Log.d(TAG, "setDrawable drawable=" + mDrawable + ", width=" + width + ", height=" + height);
		if (mDrawable instanceof AnimationDrawable) {
			// Posted with the drawable as token, so unscheduleDrawable for that drawable can
			// cancel the start.
			scheduleDrawable(mDrawable, new Runnable() {
				@Override
				public void run() {
					mDrawable.setVisible(true, true);
					((AnimationDrawable) mDrawable).start();
				}
			}, 100);
		} else if (mDrawable instanceof GifDrawable) {
			scheduleDrawable(mDrawable, new Runnable() {
				@Override
				public void run() {
					setGifActive(true);
				}
			}, 100);
		} else
			invalidate();
		
	}

	public void setGifActive(boolean active) {
		if (mDrawable instanceof GifDrawable) {
			GifDrawable gd = (GifDrawable) mDrawable;
			if (active)
				gd.start();
			else
				gd.stop();
		}
	}

	@Override
	public int getSize(Paint paint, CharSequence text, int start, int end,
			Paint.FontMetricsInt fm) {
		// fm is left untouched, so the span does not change the line height.
		return this.width;
	}

	@Override
	public void draw(Canvas canvas, CharSequence text, int start, int end,
			float x, int top, int y, int bottom, Paint paint) {
		Drawable b = mDrawable;
		canvas.save();
		// For ALIGN_BASELINE, bottom 60, image height 40 and descent 8 give 60 - 40 - 8 = 12,
		// putting the image's bottom on the baseline; ALIGN_CENTER with top 20, bottom 60 and
		// height 30 gives 20 + (40 - 30) / 2 = 25.
		int translateY = bottom - b.getBounds().bottom;
		if (mVerticalAlignment == ALIGN_BASELINE) {
			translateY -= paint.getFontMetricsInt().descent;
		} else if (mVerticalAlignment == ALIGN_CENTER) {
			translateY = top + (bottom - top - b.getBounds().height()) / 2;
		}
		canvas.translate(this.left + x, this.top + translateY);
		b.draw(canvas);
		canvas.restore();
	}
	
	public void invalidate(){
		if (viewRef != null){
			View view = viewRef.get();
			if (view != null) {
				// Layout is requested as well because the width can change when setDrawable takes
				// an intrinsic size.
				view.requestLayout();
				view.invalidate();
			} else {
				setGifActive(false);
			}
		} else {
			setGifActive(false);
		}
		
	}

	@Override
	public Resources getResources() {
		return SysUtils.currentApplication().getResources();
	}

	@Override
	public void invalidateDrawable(Drawable who) {
		invalidate();
	}

	@Override
	public void scheduleDrawable(Drawable who, Runnable what, long when) {
		uiHandler.postAtTime(what, who, when);
	}

	@Override
	public void unscheduleDrawable(Drawable who, Runnable what) {
		uiHandler.removeCallbacks(what, who);
	}
}
