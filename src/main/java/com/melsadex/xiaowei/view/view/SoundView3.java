/*
 * Draws six rounded vertical bars, centred horizontally in the view, whose heights follow the
 * number passed to setVoiceNum. Each call to setVoiceNum stores the number and invalidates the
 * view, so onDraw recomputes every bar from it. initView fixes the bar width, the gap and the
 * total drawing width once. drawVoice shifts the canvas so that width sits in the middle, then
 * steps right by one bar plus one gap for each bar. The outer four bars grow as the number rises,
 * while the middle two shrink as it nears 30.
 */
package com.melsadex.xiaowei.view.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

public class SoundView3 extends View {
	private Paint mPaint;
	private Paint circlrPaint;

	private float[] voiceLength = { 0.7f, 0.9f, 1.3f, 1.3f, 0.9f, 0.7f };
	private int[] colorS = { -1, -14109733, -14310928, -14248464, -14310928, -14242320, -13713744 };

	// 声音矩形的宽度
	private int rect_width = 6;
	// 每个声音矩形之间的距离
	private int rect_distance;
	// 声音矩形的高度默认值
	private int rect_height_defaule;
	// 圆角半径
	private float radius;
	// 矩形声音控件的宽度
	private float widthRect;
	// 矩形之间的距离
	private float distanceRect;
	// 绘制区域的宽度
	private float drawWidth;
	// 平移距离
	private float transSize;
	// 控件的高度
	private int height;
	// 矩形声音的上边界
	private float height_up;
	// 矩形声音的下边界
	private float height_down;
	// 声音数据
	private int soundNum = 1;
	// 文字大小
	private int textSize = 18;
	// 文本语句
	private String text_desc = "请讲话";

	private RectF oval3;
	private boolean isRun = true;

	private int current_point = 0;
	private boolean isTranslate = false;

	public SoundView3(Context context) {
		this(context, null);
	}

	public SoundView3(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public SoundView3(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initView();
	}

	private void initView() {
		mPaint = new Paint();
		mPaint.setAntiAlias(true);
		mPaint.setStrokeCap(Paint.Cap.ROUND);
		mPaint.setDither(true); // 抗抖动
		mPaint.setStyle(Paint.Style.FILL);
		mPaint.setColor(colorS[0]);
		
		circlrPaint = new Paint();
		circlrPaint.setAntiAlias(true);
		circlrPaint.setStrokeCap(Paint.Cap.ROUND);
		circlrPaint.setDither(true); // 抗抖动

		rect_distance = rect_width;
		// With rect_width 6, the gap is 6 and the integer division gives a radius of 3. The six
		// bars take 36, the five gaps take 30, so drawWidth is 66.
		radius = rect_width / 2;
		widthRect = rect_width * voiceLength.length;
		distanceRect = rect_distance * (voiceLength.length - 1);
		drawWidth = widthRect + distanceRect;
		
		rect_height_defaule = rect_distance * 2;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		drawVoice(canvas);
	}

	public void setVoiceNum(int num) {
		isTranslate = false;
		soundNum = num;
		invalidate();
	}

	public void setTextView(String text) {
		text_desc = text;
	}

	private void drawVoice(Canvas canvas) {
		height_up = 0;

		height_down = 0;

		height = getHeight();
		// 平移画布，使绘制居中
		transSize = getWidth() / 2 - drawWidth / 2;
		canvas.translate(transSize, 0);
		// The save comes after the centring shift, so restore undoes only the per-bar steps.
		canvas.save();
		for (int i = 0; i < 6; i++) {
			if (i == 0 || i == 5) {
					// Example with height 100 and soundNum 10: the outer bars span 50 ± 0.7*10*2,
					// which is 36 to 64. The next pair spans 50 ± 9, and the middle pair spans 50
					// ± 1.3*20, which is 24 to 76.
					height_up = height / 2 - voiceLength[i] * soundNum * 2;
					height_down = height / 2 + voiceLength[i] * soundNum * 2;
			} else if (i == 1 || i == 4) {
					height_up = height / 2 - voiceLength[i] * soundNum;
					height_down = height / 2 + voiceLength[i] * soundNum;
			} else {
				// The middle bars scale with (30 - soundNum), so their half-height stays at zero
				// or above only while soundNum is at most 30.
				height_up = height / 2 - voiceLength[i] * (30 - soundNum);
				height_down = height / 2 + voiceLength[i] * (30 - soundNum);
			}

			// 绘制圆角矩形
			oval3 = new RectF(0, height_up, rect_width, height_down);
			canvas.drawRoundRect(oval3, radius, radius, mPaint);
			canvas.translate(rect_width + rect_distance, 0);
		}
		canvas.restore();
	}

}
