/*
 * Moves text up or down by an offset converted once by SysUtils.dp2px. The offset is added to
 * baselineShift during both measuring and drawing so the two agree, and nested spans add up.
 */
package cn.melsadex.android.text;

import android.text.TextPaint;
import android.text.style.MetricAffectingSpan;

import cn.melsadex.android.reflect.SysUtils;

public class BaseLineShiftSpan extends MetricAffectingSpan {

    private final int shift;

    public BaseLineShiftSpan(int shift) {
        this.shift = SysUtils.dp2px(shift);
    }


    @Override
    public void updateMeasureState(TextPaint p) {
        p.baselineShift += shift;
    }

    @Override
    public void updateDrawState(TextPaint tp) {
        tp.baselineShift += shift;
    }
}
