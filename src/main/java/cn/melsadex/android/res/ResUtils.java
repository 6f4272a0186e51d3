/*
 * Builds ColorStateList and StateListDrawable objects that map the focused state, optionally the
 * selected state, and every remaining state to a colour or drawable. The int and resource-id
 * overloads wrap their inputs in ColorDrawable or load them through Resources, then delegate to
 * the two Drawable overloads, so the state order is set in one place. Entries are matched first to
 * last, so focused wins over selected, and the empty state set at the end catches everything else.
 * tintAlpha rescales only a colour's alpha byte.
 */
package cn.melsadex.android.res;

import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;

/**
 * Colour and drawable state lists for D-pad focus: the focused value, optionally a selected
 * value, and the value of every other state.
 */
public class ResUtils {
    private static final int[] STATE_FOCUSED = {android.R.attr.state_focused};
    private static final int[] STATE_SELECTED = {android.R.attr.state_selected};
    /**
     * An empty state set matches any state, so it must stay the last entry; placed earlier it
     * would hide every entry after it.
     */
    private static final int[] STATE_OTHER = {};

    public static ColorStateList getColorList(int focus, int normal) {
        return new ColorStateList(new int[][]{STATE_FOCUSED, STATE_OTHER}, new int[]{focus, normal});
    }

    /**
     * As getColorList(int, int), from colour strings such as "#FFFFFF".
     */
    public static ColorStateList getColorList(String focus, String normal) {
        return getColorList(Color.parseColor(focus), Color.parseColor(normal));
    }

    /**
     * A view that is both focused and selected gets the focus colour, because the focused row is
     * checked first.
     */
    public static ColorStateList getColorList(int focus, int selected, int normal) {
        return new ColorStateList(new int[][]{STATE_FOCUSED, STATE_SELECTED, STATE_OTHER},
                new int[]{focus, selected, normal});
    }

    public static StateListDrawable getDrawableList(int focus, int normal) {
        return getDrawableList(new ColorDrawable(focus), new ColorDrawable(normal));
    }

    public static StateListDrawable getDrawableList(int focus, int selected, int normal) {
        return getDrawableList(new ColorDrawable(focus), new ColorDrawable(selected), new ColorDrawable(normal));
    }

    /**
     * As getDrawableList(Drawable, Drawable), from drawable resource ids.
     */
    public static StateListDrawable getDrawableList(Resources res, int focusId, int normalId) {
        return getDrawableList(res.getDrawable(focusId), res.getDrawable(normalId));
    }

    public static StateListDrawable getDrawableList(Drawable focus, Drawable normal) {
        StateListDrawable sld = new StateListDrawable();
        // Order of addState calls is the match order: focused must precede the catch-all entry
        // added next.
        sld.addState(STATE_FOCUSED, focus);
        sld.addState(STATE_OTHER, normal);
        return sld;
    }

    public static StateListDrawable getDrawableList(Drawable focus, Drawable selected, Drawable normal) {
        StateListDrawable sld = new StateListDrawable();
        sld.addState(STATE_FOCUSED, focus);
        sld.addState(STATE_SELECTED, selected);
        sld.addState(STATE_OTHER, normal);
        return sld;
    }

    /**
     * @return color with its alpha multiplied by alpha, e.g. (0.4f, 0xFFFFFFFF) gives 0x66FFFFFF
     */
    public static int tintAlpha(float alpha, int color) {
        // Math.round of a float gives an int; with alpha above 1 the product can pass 255, e.g. 2f
        // on alpha 0x80 gives 256, and a negative alpha gives below 0, hence the clamp on the next
        // line.
        int a = Math.round(Color.alpha(color) * alpha);
        // The clamped alpha goes into bits 24 to 31 and the RGB bits are kept as they are, e.g.
        // 0x80 with 0x123456 gives 0x80123456.
        return (Math.max(0, Math.min(255, a)) << 24) | (color & 0x00FFFFFF);
    }
}
