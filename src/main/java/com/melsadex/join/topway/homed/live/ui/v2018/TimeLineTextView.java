/*
 * Draws a horizontal timeline with three text slots and highlights the stretch around a selected
 * slot. The layout is fixed in dp: a 35 lead-in, a 60-wide slot, a 52 gap, a slot, a gap, a slot
 * and an 85 tail, 404 dp in all. The rest up to the view width is a solid line, or a dotted one
 * when offset is positive. A slot with empty text is drawn as a line segment instead. Each setter
 * stores its value and calls invalidate, so onDraw repaints with it.
 */
package com.melsadex.join.topway.homed.live.ui.v2018;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.text.TextPaint;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;

import cn.melsadex.android.reflect.SysUtils;

public class TimeLineTextView extends View {
    TextPaint paint,textPaint;
    String text1,text2,text3;
    int colorNormal = Color.parseColor("#f0f0f0");
    int colorNormalLine = Color.parseColor("#80f0f0f0");
    int colorSelect = Color.parseColor("#2882F9");
	/**
	 * -1 highlights nothing; 0, 1 and 2 select a slot.
	 */
	int index = -1;
	int offset = 0;
	int lineHeight = SysUtils.dp2px(3);
    int startSpace = SysUtils.dp2px(35);
    int gapSpace = SysUtils.dp2px(52);
    int endSpace = SysUtils.dp2px(85);
    int textWidth = SysUtils.dp2px(60);

	/**
	 * A 0.01-long dash drawn with the round cap set in onDraw renders as dots spaced 7 dp apart.
	 */
	DashPathEffect dashPathEffect = new DashPathEffect(new float[]{0.01f, SysUtils.dp2px(7)}, 0);
	Path dashPath = new Path();

	public TimeLineTextView(Context context) {
        super(context);
        init();
    }

    public TimeLineTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public TimeLineTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

	private void init(){
        paint = new TextPaint();
        paint.setTextSize(SysUtils.dp2px(20));
        paint.setTextAlign(Paint.Align.CENTER);
        paint.setStyle(Paint.Style.FILL);
		
		textPaint = new TextPaint();
		textPaint.setTextSize(SysUtils.dp2px(20));
        textPaint.setTextAlign(Paint.Align.CENTER);
        textPaint.setStyle(Paint.Style.FILL);
	}
	
	public void setTexts(String text1,String text2,String text3){
        this.text1 = text1;
        this.text2 = text2;
        this.text3 = text3;
        invalidate();
	}

	public void setIndex(int index){
		this.index = index;
		invalidate();
	}
	
	public void setOffset(int offset){
        this.offset = offset;
        invalidate();
    }

	@Override
    protected void onDraw(Canvas canvas) {
		// paint is reset on every draw because the dotted tail leaves a path effect and a round
		// cap on it.
		paint.setStyle(Paint.Style.STROKE);
		paint.setStrokeCap(Paint.Cap.BUTT);
        paint.setStrokeWidth(lineHeight);
		paint.setPathEffect(null);
		int x = 0;
		int y = getHeight()/2;
		// Centers the text vertically: ascent is negative, so subtracting the mean of descent and
		// ascent puts the baseline below the middle. paint's metrics stand in for textPaint's,
		// since both use a 20 dp size.
		int tY = (int)(canvas.getHeight() / 2 - (paint.descent() + paint.ascent()) / 2);
		paint.setColor(colorNormalLine);
		canvas.drawLine(x, y, x + startSpace, y, paint);
		x += startSpace;
        // Highlighting runs as follows: index 0 colors slot 1, the first gap and slot 2; index 1
        // colors slot 2, the second gap and slot 3; index 2 colors slot 3 and the tail. The color
        // set here also paints the first gap, since paint is not changed before it.
        paint.setColor(index == 0? colorSelect:colorNormalLine);
        if (TextUtils.isEmpty(text1)) {
            canvas.drawLine(x, y, x + textWidth, y, paint);
            x += textWidth;
        } else {
            textPaint.setColor(index == 0? colorSelect:colorNormal);
            // Text is centered on the slot's midpoint because textPaint aligns to CENTER; x still
            // advances by the full slot width.
            canvas.drawText(text1, x + textWidth/2, tY, textPaint);
            x += textWidth;
        }
		
		
		canvas.drawLine(x, y, x + gapSpace, y, paint);
        x += gapSpace;
        if (TextUtils.isEmpty(text2)) {
            paint.setColor(index == 0 || index == 1 ? colorSelect : colorNormalLine);
            canvas.drawLine(x, y, x + textWidth, y, paint);
            x += textWidth;
        } else {
            textPaint.setColor(index == 0 || index == 1 ? colorSelect : colorNormal);
            canvas.drawText(text2, x + textWidth / 2, tY, textPaint);
            x += textWidth;
        }

        // Reset explicitly because the slot-2 branch that draws text leaves paint's color as it
        // was.
        paint.setColor(index == 1 ? colorSelect : colorNormalLine);
		canvas.drawLine(x, y, x + gapSpace, y, paint);
		x += gapSpace;
        if (TextUtils.isEmpty(text3)) {
            paint.setColor(index == 1 || index == 2 ? colorSelect : colorNormalLine);
            canvas.drawLine(x, y, x + textWidth, y, paint);
            x += textWidth;
        } else {
            textPaint.setColor(index == 1 || index == 2 ? colorSelect : colorNormal);
            canvas.drawText(text3, x + textWidth / 2, tY, textPaint);
            x += textWidth;
        }
		
		paint.setColor(index == 2 ? colorSelect : colorNormalLine);
		canvas.drawLine(x, y, x + endSpace, y, paint);
		x += endSpace;
		paint.setColor(colorNormalLine);
		// The tail starts at x = 404 dp and runs to the right edge; only the sign of offset
		// matters here.
		if (offset>0) {
            dashPath.reset();
            dashPath.moveTo(x, y);
            dashPath.lineTo(getWidth(), y);
            paint.setPathEffect(dashPathEffect);
            paint.setStrokeCap(Paint.Cap.ROUND);
            canvas.drawPath(dashPath, paint);
        } else {
            canvas.drawLine(x, y, getWidth(), y, paint);
        }
	}
}
