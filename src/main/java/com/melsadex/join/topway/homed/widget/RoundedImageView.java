/*
 * An image view with rounded corners of a set radius, using one of two methods depending on the
 * platform level. From Lollipop on, an outline provider clips the view to a rounded rectangle.
 * Below that, draw renders into an offscreen layer and then paints a corner mask with a
 * Porter-Duff paint whose mode setRadius picks. setLayer turns a hardware layer on or off for
 * those older levels.
 */
package com.melsadex.join.topway.homed.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Outline;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewOutlineProvider;
import android.widget.ImageView;

import cn.melsadex.android.net.imgcache.ImageWorker;

import com.melsadex.join.homed.stb.BusinessConfig;

public class RoundedImageView extends ImageView {

	public RoundedImageView(Context context) {
		super(context);
	}

	public RoundedImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	private float radius;
	private Paint mClipPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

	public void setRadius(float radius) {
		this.radius = radius;
		// The radius takes effect only through this call; a radius of 0 from Lollipop on removes
		// the outline and the clipping.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			setupOutline();
		} else {
			setLayer();
			// In this branch the level test always holds, so sCornerClipType alone chooses the
			// mode. DST_IN keeps pixels only where the mask is drawn, and DST_OUT erases them
			// there; draw paints the matching shape for each mode.
			if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.O_MR1 && BusinessConfig.sCornerClipType != 1) {
				mClipPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_IN));
			} else {
				mClipPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_OUT));
			}
			invalidate();
		}
	}

	@Override
	public void setImageDrawable(Drawable drawable) {
		super.setImageDrawable(drawable);
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
			setLayer();
		}
	}

	public void setLayer() {
		// A hardware layer is used only when the config flag is 1, the radius is positive and the
		// image worker reports the drawable as loaded; otherwise there is no layer.
		if (BusinessConfig.sCornerLayerType == 1 && radius > 0 && ImageWorker.isLoadedDrawable(this.getDrawable()))
			setLayerType(LAYER_TYPE_HARDWARE, null);
		else
			setLayerType(LAYER_TYPE_NONE, null);
	}

	/**
	 * Reused across draw calls so each frame does not allocate a new path and rectangle.
	 */
	Path clipPath = new Path();
	RectF rect = new RectF();

	@Override
	public void draw(Canvas canvas) {
		if (radius > 0 && Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
			int left = getPaddingLeft();
			int top = getPaddingTop();
			int w = getWidth() - getPaddingRight();
			int h = getHeight() - getPaddingBottom();
			// The layer covers the padded content box, so the mask blends only with what
			// super.draw put there.
			int cornerSave = canvas.saveLayer(left, top, w, h, null, Canvas.ALL_SAVE_FLAG);
			super.draw(canvas);
			clipPath.reset();
			rect.set(left, top, w, h);
			clipPath.addRoundRect(rect, radius, radius, Path.Direction.CW);
			// DST_IN case: drawing the rounded rectangle keeps its inside and clears the corners.
			if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.O_MR1 && BusinessConfig.sCornerClipType != 1) {
				canvas.drawPath(clipPath, mClipPaint);
			} else {
				// DST_OUT case: the shape drawn is the content box minus the rounded rectangle,
				// which is just the four corners, and the mode erases them.
				Path path1 = new Path();
				path1.addRect(new RectF(left, top, w, h), Path.Direction.CW);
				path1.op(clipPath, Path.Op.DIFFERENCE);
				canvas.drawPath(path1, mClipPaint);
			}
			canvas.restoreToCount(cornerSave);
		} else {
			super.draw(canvas);
		}
	}

	private void setupOutline() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			if (radius > 0) {
				setOutlineProvider(new ViewOutlineProvider() {

					@Override
					public void getOutline(View view, Outline outline) {
						// The outline is computed from the current size each time it is queried,
						// and it covers the whole view rather than the padded box.
						outline.setRoundRect(0, 0, view.getWidth(), view.getHeight(), radius);
					}
				});
				setClipToOutline(true);
			} else {
				setOutlineProvider(null);
				setClipToOutline(false);
			}
		}
	}
}
