/*
 * Sizes the view from the height it is given alone, picking the width that keeps the drawable's
 * aspect ratio, and stretches the image to fill that box. The parent's width spec is ignored.
 */
package com.melsadex.join.topway.homed.widget;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;

public class FitHeightImageView extends ImageView {

	public FitHeightImageView(Context context) {
		this(context, null);
	}

	public FitHeightImageView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public FitHeightImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		this.setScaleType(ScaleType.FIT_XY);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

		Drawable d = getDrawable();
		int height = MeasureSpec.getSize(heightMeasureSpec);
		// The view stays square when there is no drawable or its intrinsic size is unknown. For
		// example, a height of 300 with a 400x200 image gives ceil(300*400/200) = 600 wide.
		int width = height;
		if (d != null && d.getIntrinsicWidth() > 0 && d.getIntrinsicHeight() > 0)
			width = (int) Math.ceil((float) height * d.getIntrinsicWidth() / d.getIntrinsicHeight());
		setMeasuredDimension(width, height);
	}

}
