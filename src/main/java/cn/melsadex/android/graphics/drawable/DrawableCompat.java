package cn.melsadex.android.graphics.drawable;

import android.content.res.ColorStateList;
import android.graphics.drawable.Drawable;

/**
 * Tinting helpers, and a wrapper that gives a drawable another intrinsic size.
 */
public class DrawableCompat {

    /**
     * @return a drawable that may be tinted without changing others loaded from the same resource
     */
    public static Drawable wrap(Drawable d) {
        return d.mutate();
    }

    /**
     * @param width  the intrinsic width to report, or -1 to keep the drawable's
     * @param height the intrinsic height to report, or -1 to keep the drawable's
     */
    public static Drawable wrap(Drawable d, final int width, final int height) {
        return new DrawableWrapperDonut(d.mutate()) {
            @Override
            public int getIntrinsicWidth() {
                return width >= 0 ? width : super.getIntrinsicWidth();
            }

            @Override
            public int getIntrinsicHeight() {
                return height >= 0 ? height : super.getIntrinsicHeight();
            }
        };
    }

    public static void setTint(Drawable d, int color) {
        d.setTint(color);
    }

    public static void setTintList(Drawable d, ColorStateList tint) {
        d.setTintList(tint);
    }
}
