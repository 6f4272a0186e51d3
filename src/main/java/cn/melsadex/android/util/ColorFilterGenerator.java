/*
 * Builds one ColorMatrixColorFilter from four adjustments, each clamped to its range and skipped
 * at zero, by post-concatenating their matrices onto an identity ColorMatrix in the order hue,
 * contrast, brightness, saturation. postConcat applies the new matrix after those already in cm,
 * so this order is the order in which each pixel is transformed, and reordering the calls changes
 * the result.
 */
package cn.melsadex.android.util;

import android.graphics.ColorFilter;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;

/**
 * Colour-matrix filters for brightness, contrast, saturation and hue.
 */
public class ColorFilterGenerator {

    /**
     * @param brightness -100..100, added to each channel
     * @param contrast   -100..100, 0 keeps it
     * @param saturation -100..100, -100 gives grey
     * @param hue        -180..180 degrees of rotation
     */
    public static ColorFilter adjustColor(float brightness, float contrast, float saturation, float hue) {
        ColorMatrix cm = new ColorMatrix();
        adjustHue(cm, hue);
        adjustContrast(cm, contrast);
        adjustBrightness(cm, brightness);
        adjustSaturation(cm, saturation);
        return new ColorMatrixColorFilter(cm);
    }

    /**
     * Limits v to the range from -limit to limit, e.g. 150 with limit 100 gives 100.
     */
    private static float clamp(float v, float limit) {
        return Math.min(limit, Math.max(-limit, v));
    }

    static void adjustBrightness(ColorMatrix cm, float value) {
        value = clamp(value, 100);
        if (value == 0) return;
        // Adds value to red, green and blue on their 0 to 255 scale; the alpha row is identity.
        cm.postConcat(new ColorMatrix(new float[]{
                1, 0, 0, 0, value,
                0, 1, 0, 0, value,
                0, 0, 1, 0, value,
                0, 0, 0, 1, 0}));
    }

    static void adjustContrast(ColorMatrix cm, float value) {
        value = clamp(value, 100);
        if (value == 0) return;
        // Scale runs from 0 at -100 to 2 at 100; the offset keeps 128 fixed, e.g. 50 gives scale
        // 1.5, offset -64, so 200 becomes 236 and 128 stays 128.
        float scale = (value + 100f) / 100f;
        float offset = 128f * (1 - scale);
        cm.postConcat(new ColorMatrix(new float[]{
                scale, 0, 0, 0, offset,
                0, scale, 0, 0, offset,
                0, 0, scale, 0, offset,
                0, 0, 0, 1, 0}));
    }

    static void adjustSaturation(ColorMatrix cm, float value) {
        value = clamp(value, 100);
        if (value == 0) return;
        ColorMatrix s = new ColorMatrix();
        // -100 gives saturation 0, which is grey; 100 gives 2.
        s.setSaturation(1 + value / 100f);
        cm.postConcat(s);
    }

    static void adjustHue(ColorMatrix cm, float value) {
        // Degrees to radians, e.g. 90 gives pi/2.
        value = clamp(value, 180) / 180f * (float) Math.PI;
        if (value == 0) return;
        float cos = (float) Math.cos(value);
        float sin = (float) Math.sin(value);
        // Weights for red, green and blue; at angle 0 the matrix below is identity, which the
        // early return skips.
        float lr = 0.213f, lg = 0.715f, lb = 0.072f;
        cm.postConcat(new ColorMatrix(new float[]{
                lr + cos * (1 - lr) + sin * (-lr), lg + cos * (-lg) + sin * (-lg), lb + cos * (-lb) + sin * (1 - lb), 0, 0,
                lr + cos * (-lr) + sin * (0.143f), lg + cos * (1 - lg) + sin * (0.140f), lb + cos * (-lb) + sin * (-0.283f), 0, 0,
                lr + cos * (-lr) + sin * (-(1 - lr)), lg + cos * (-lg) + sin * (lg), lb + cos * (1 - lb) + sin * (lb), 0, 0,
                0, 0, 0, 1, 0}));
    }
}
