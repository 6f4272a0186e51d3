package com.melsadex.join.homed.stbportal.ui;

import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Shader;
import android.os.SystemClock;
import android.view.View;

/**
 * The focus shine of a poster: when the host gains focus a light band sweeps once across it. The
 * host calls draw from its own draw with the poster size.
 */
public class BlinkAnimation {
    static final long DURATION = 800;

    final View host;
    /**
     * 0 runs with the host's focus mode only, 1 in every mode.
     */
    public int mode = 0;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Matrix matrix = new Matrix();
    private LinearGradient shader;
    private int shaderWidth;
    private long startTime = -1;

    public BlinkAnimation(View host) {
        this.host = host;
    }

    public void onFocusChanged(boolean gainFocus) {
        startTime = gainFocus ? SystemClock.uptimeMillis() : -1;
        host.invalidate();
    }

    public void draw(Canvas canvas, int width, int height) {
        if (startTime < 0 || width <= 0 || height <= 0) {
            return;
        }
        float t = (SystemClock.uptimeMillis() - startTime) / (float) DURATION;
        if (t >= 1) {
            startTime = -1;
            return;
        }
        if (shader == null || shaderWidth != width) {
            shaderWidth = width;
            shader = new LinearGradient(0, 0, width / 3f, 0, new int[]{0x00ffffff, 0x66ffffff, 0x00ffffff},
                    null, Shader.TileMode.CLAMP);
            paint.setShader(shader);
        }
        matrix.setTranslate(-width / 3f + t * (width * 4 / 3f), 0);
        shader.setLocalMatrix(matrix);
        canvas.drawRect(0, 0, width, height, paint);
        host.postInvalidateOnAnimation();
    }
}
