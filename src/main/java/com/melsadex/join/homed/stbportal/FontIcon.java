package com.melsadex.join.homed.stbportal;

import android.content.Context;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.widget.TextView;

/**
 * The icon font of the theme (image file "font_icons"), used to draw channel and corner icons given
 * as font characters. Until the theme's file is cached the default typeface stands in.
 */
public class FontIcon {

    public static Typeface getNormal(Context context) {
        Typeface typeface = ThemeManager.mainTheme == null ? null
                : ThemeManager.getFont(ThemeManager.mainTheme.getImgFile("font_icons"));
        return typeface != null ? typeface : Typeface.DEFAULT;
    }

    public static void applyTypeface(TextView textView) {
        if (textView != null) {
            textView.setTypeface(getNormal(textView.getContext()));
        }
    }

    public static void applyTypeface(Context context, Paint paint) {
        if (paint != null) {
            paint.setTypeface(getNormal(context));
        }
    }
}
