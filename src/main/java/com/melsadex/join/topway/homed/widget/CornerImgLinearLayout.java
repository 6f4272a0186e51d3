/*
 * LinearLayout that forwards layout and draw events to a CornerImgHelper, so corner images are
 * positioned after layout and painted over the children.
 */
package com.melsadex.join.topway.homed.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.widget.LinearLayout;

public class CornerImgLinearLayout extends LinearLayout implements CornerImgHelper.ICornerImg {
	
	public CornerImgLinearLayout(Context context) {
		this(context, null);
	}

	public CornerImgLinearLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	protected final CornerImgHelper cornerImg = new CornerImgHelper(this);

	@Override
	public void setWillNotDraw(boolean willNotDraw) {
		// Keeps drawing on while any corner image exists; cornerImg is still null if the
		// superclass constructor calls this, since field initializers run after it.
		super.setWillNotDraw(willNotDraw && (cornerImg == null || !cornerImg.hasDrawable()));
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		super.onLayout(changed, l, t, r, b);
		if (changed) {
			cornerImg.updateBounds();
		}
	}
	
	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		cornerImg.onDraw(canvas);
	}
	
	@Override
	public CornerImgHelper getCornerImg() {
		return cornerImg;
	}

}
