/*
 * Draws the wrapped drawable, then fills its padded content area with a solid color. It adds a
 * small downward triangle, 10 dp wide and 5 dp tall, centered below that area and extending into
 * the bottom padding.
 */
package com.melsadex.join.topway.homed.live.ui.wx;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

import cn.melsadex.android.graphics.drawable.DrawableWrapperDonut;
import cn.melsadex.android.reflect.SysUtils;

public class DownTriangleDrawable extends DrawableWrapperDonut{
	private Paint paint=new Paint(Paint.ANTI_ALIAS_FLAG);
	private Rect padding=new Rect();
	public DownTriangleDrawable(Drawable drawable,int color){
		super(drawable);
		paint.setStyle(Paint.Style.FILL);
		paint.setColor(color);
	}
	
	@Override
	public void draw(Canvas canvas) {
		super.draw(canvas);
		Rect bounds=getBounds();
		getPadding(padding);
		canvas.save();
		int w=bounds.width()-padding.left-padding.right;
		int h=bounds.height()-padding.top-padding.bottom;
		// Moves the origin to the top-left of the content area. The save and restore pair keeps
		// this translation from affecting later drawing.
		canvas.translate(bounds.left+padding.left, bounds.top+padding.top);
		canvas.drawRect(0, 0, w, h, paint);
		Path tri=new Path();
		float tw=SysUtils.dp2px(10);
		float th=SysUtils.dp2px(5);
		// The triangle's base lies on the content bottom edge, and its apex sits th pixels below
		// the center.
		tri.moveTo((w-tw)/2, h);
		tri.lineTo((w+tw)/2, h);
		tri.lineTo(w/2f, h+th);
		tri.close();
		canvas.drawPath(tri, paint);
		canvas.restore();
	}
}
