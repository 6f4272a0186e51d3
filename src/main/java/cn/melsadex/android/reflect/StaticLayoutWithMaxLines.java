/*
 * Wraps StaticLayout.Builder so callers pass a flat, constructor-style argument list and also get
 * a cap on the line count.
 */
package cn.melsadex.android.reflect;

import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextDirectionHeuristics;
import android.text.TextPaint;
import android.text.TextUtils;

/**
 * A StaticLayout limited to maxLines lines, the last one ellipsized.
 */
public class StaticLayoutWithMaxLines {

    public static StaticLayout create(CharSequence source, int bufstart, int bufend, TextPaint paint, int outerwidth,
                                      Layout.Alignment align, float spacingmult, float spacingadd,
                                      boolean includepad, TextUtils.TruncateAt ellipsize, int ellipsisWidth,
                                      int maxLines) {
        // Negative widths are clamped to 0. setLineSpacing takes spacingadd before spacingmult,
        // the reverse of this method's order. Text direction is fixed to first-strong, falling
        // back to left to right.
        return StaticLayout.Builder.obtain(source, bufstart, bufend, paint, Math.max(0, outerwidth))
                .setAlignment(align)
                .setTextDirection(TextDirectionHeuristics.FIRSTSTRONG_LTR)
                .setLineSpacing(spacingadd, spacingmult)
                .setIncludePad(includepad)
                .setEllipsize(ellipsize)
                .setEllipsizedWidth(Math.max(0, ellipsisWidth))
                .setMaxLines(maxLines)
                .build();
    }
}
