package com.melsadex.join.homed.stb.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.SeekBar;

/**
 * The progress bar of the players: a seek bar that can draw a label above the progress position
 * (e.g. the played share or time) and one above the secondary progress (e.g. the live edge).
 */
public class LiveSeekBar extends SeekBar {
    final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    String progressText;
    int progressTextColor = Color.WHITE;
    String secondProgressText;

    public LiveSeekBar(Context context) {
        this(context, null);
    }

    public LiveSeekBar(Context context, AttributeSet attrs) {
        this(context, attrs, android.R.attr.seekBarStyle);
    }

    public LiveSeekBar(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        textPaint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 18,
                context.getResources().getDisplayMetrics()));
        textPaint.setTextAlign(Paint.Align.CENTER);
    }

    public void setProgressText(String text, int color) {
        progressText = text;
        progressTextColor = color;
        invalidate();
    }

    public void setSecondProgressText(String text) {
        secondProgressText = text;
        invalidate();
    }

    /**
     * The played share of a live event, in percent of the bar.
     */
    public void setLiveProgress(int percent) {
        setProgress(getMax() * Math.max(0, Math.min(100, percent)) / 100);
    }

    @Override
    protected synchronized void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        drawLabel(canvas, progressText, progressTextColor, getProgress());
        drawLabel(canvas, secondProgressText, Color.WHITE, getSecondaryProgress());
    }

    void drawLabel(Canvas canvas, String text, int color, int value) {
        if (TextUtils.isEmpty(text) || getMax() <= 0) {
            return;
        }
        int left = getPaddingLeft();
        int width = getWidth() - left - getPaddingRight();
        float x = left + width * (float) value / getMax();
        float half = textPaint.measureText(text) / 2;
        x = Math.max(half, Math.min(getWidth() - half, x));
        textPaint.setColor(color);
        canvas.drawText(text, x, -textPaint.ascent(), textPaint);
    }
}
