/*
 * Shows the characters of one keyboard key as a 3×3 cross and turns a D-pad or OK press into one
 * chosen character passed to onSelect. setText supplies the characters and text size, and
 * setColors supplies the theme colours and corner radius; both redraw the view. onKeyDown and
 * onDraw use the same index mapping. Character i goes to entry i of KEYS and CELLS, and the last
 * character goes to the centre cell and the OK keys.
 */
package com.melsadex.join.homed.search;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.KeyEvent;
import android.view.View;

import cn.melsadex.android.reflect.SysUtils;

import com.melsadex.join.homed.stbportal.ThemeManager;

/**
 * The characters of a T9 key on a cross: the last one in the middle (OK), the others left, up, right and down (the
 * arrow keys pick them at once).
 */
public abstract class CrossSelectView extends View {
    /**
     * The order matches CELLS: index 0 is left, 1 is up, 2 is right and 3 is down.
     */
    private static final int[] KEYS = {KeyEvent.KEYCODE_DPAD_LEFT, KeyEvent.KEYCODE_DPAD_UP,
            KeyEvent.KEYCODE_DPAD_RIGHT, KeyEvent.KEYCODE_DPAD_DOWN};
    /**
     * Column and row of each of the first four characters, e.g. {2, 1} is the right cell of the
     * middle row; the centre {1, 1} is drawn separately for the last character.
     */
    private static final float[][] CELLS = {{0, 1}, {1, 0}, {2, 1}, {1, 2}};
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * While empty, nothing is drawn and every key is passed on.
     */
    private String chars = "";
    private int textColor;
    private int focusColor;
    private int focusTextColor;
    private float corner;

    public CrossSelectView(Context context) {
        super(context);
        paint.setTextAlign(Paint.Align.CENTER);
    }

    public abstract void onSelect(char ch);

    public void setColors(ThemeManager.Theme theme, int corner) {
        textColor = theme.primaryTextColor;
        focusColor = theme.primaryFocusColor;
        focusTextColor = theme.primaryTextFocusColor;
        this.corner = corner;
        invalidate();
    }

    public void setText(String chars, int textDp) {
        this.chars = chars;
        // textDp is converted to pixels here, so callers pass dp.
        paint.setTextSize(SysUtils.dp2px(textDp));
        invalidate();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (chars.isEmpty()) {
            return super.onKeyDown(keyCode, event);
        }
        if (keyCode == KeyEvent.KEYCODE_DPAD_CENTER || keyCode == KeyEvent.KEYCODE_ENTER) {
            onSelect(chars.charAt(chars.length() - 1));
            return true;
        }
        // The last character is left out because it belongs to the centre. With "abc", LEFT gives
        // 'a' and UP gives 'b', while RIGHT and DOWN fall through to super.
        for (int i = 0; i < KEYS.length && i < chars.length() - 1; i++) {
            if (KEYS[i] == keyCode) {
                onSelect(chars.charAt(i));
                return true;
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (chars.isEmpty()) {
            return;
        }
        // A third of the smaller padded side keeps the grid square, e.g. 300×240 px with no
        // padding gives 80 px cells.
        float cell = Math.min(getWidth() - getPaddingLeft() - getPaddingRight(), getHeight() - getPaddingTop() - getPaddingBottom()) / 3f;
        drawCell(canvas, chars.charAt(chars.length() - 1), 1, 1, cell, true);
        for (int i = 0; i < CELLS.length && i < chars.length() - 1; i++) {
            drawCell(canvas, chars.charAt(i), CELLS[i][0], CELLS[i][1], cell, false);
        }
    }

    private void drawCell(Canvas canvas, char ch, float col, float row, float cell, boolean focused) {
        float left = getPaddingLeft() + col * cell;
        float top = getPaddingTop() + row * cell;
        if (focused) {
            paint.setColor(focusColor);
            canvas.drawRoundRect(new RectF(left, top, left + cell, top + cell), corner, corner, paint);
        }
        paint.setColor(focused ? focusTextColor : textColor);
        // Subtracting half of (descent + ascent) moves the baseline so the glyph is centred
        // vertically, because ascent is negative.
        canvas.drawText(String.valueOf(ch), left + cell / 2, top + cell / 2 - (paint.descent() + paint.ascent()) / 2, paint);
    }
}
