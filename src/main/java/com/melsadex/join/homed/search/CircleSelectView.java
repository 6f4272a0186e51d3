/*
 * Draws a string's characters evenly round a circle and lets the remote move a highlight between
 * them; the character picked with OK goes to the subclass's onSelect. setText resets the highlight
 * to the first character, so the index stays in range of the new string.
 */
package com.melsadex.join.homed.search;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.KeyEvent;
import android.view.View;

import cn.melsadex.android.reflect.SysUtils;

import com.melsadex.join.homed.stbportal.ThemeManager;

/**
 * The characters of a T9 key on a circle: LEFT/UP and RIGHT/DOWN move the highlight round it, OK picks the
 * highlighted one.
 */
public abstract class CircleSelectView extends View {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private String chars = "";
    private int selected;
    private int textColor;
    private int focusColor;
    private int focusTextColor;

    public CircleSelectView(Context context) {
        super(context);
        paint.setTextAlign(Paint.Align.CENTER);
    }

    public abstract void onSelect(char ch);

    public void setColors(ThemeManager.Theme theme) {
        textColor = theme.primaryTextColor;
        focusColor = theme.primaryFocusColor;
        focusTextColor = theme.primaryTextFocusColor;
        invalidate();
    }

    public void setText(String chars, int textDp) {
        this.chars = chars;
        selected = 0;
        paint.setTextSize(SysUtils.dp2px(textDp));
        invalidate();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        int n = chars.length();
        // With no characters, every key goes to the default handling.
        if (n == 0) {
            return super.onKeyDown(keyCode, event);
        }
        switch (keyCode) {
            case KeyEvent.KEYCODE_DPAD_LEFT:
            case KeyEvent.KEYCODE_DPAD_UP:
                // Adding n before subtracting keeps the result non-negative: with 4 characters, 0
                // goes to 3, and RIGHT from 3 goes to 0.
                selected = (selected + n - 1) % n;
                invalidate();
                return true;
            case KeyEvent.KEYCODE_DPAD_RIGHT:
            case KeyEvent.KEYCODE_DPAD_DOWN:
                selected = (selected + 1) % n;
                invalidate();
                return true;
            case KeyEvent.KEYCODE_DPAD_CENTER:
            case KeyEvent.KEYCODE_ENTER:
                onSelect(chars.charAt(selected));
                return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int n = chars.length();
        float cx = getWidth() / 2f;
        float cy = getHeight() / 2f;
        // Radius is half the smaller padded side; the orbit sits one text size inside it so the
        // characters stay within the circle.
        float radius = Math.min(getWidth() - getPaddingLeft() - getPaddingRight(), getHeight() - getPaddingTop() - getPaddingBottom()) / 2f;
        float orbit = radius - paint.getTextSize();
        float dot = paint.getTextSize() * 0.8f;
        for (int i = 0; i < n; i++) {
            // Index 0 sits at the top (-90 degrees) and the rest follow clockwise, since screen y
            // grows downward: with 4 characters, the order is top, right, bottom, left.
            double angle = Math.PI * 2 * i / n - Math.PI / 2;
            float x = cx + (float) (orbit * Math.cos(angle));
            float y = cy + (float) (orbit * Math.sin(angle));
            if (i == selected) {
                paint.setColor(focusColor);
                canvas.drawCircle(x, y, dot, paint);
            }
            paint.setColor(i == selected ? focusTextColor : textColor);
            // Ascent is negative, so subtracting half of descent plus ascent lowers the baseline
            // to centre the glyph on the point; the highlight disc is drawn first, so the text
            // sits on top of it.
            canvas.drawText(String.valueOf(chars.charAt(i)), x, y - (paint.descent() + paint.ascent()) / 2, paint);
        }
    }
}
