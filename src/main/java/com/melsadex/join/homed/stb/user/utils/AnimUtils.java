/*
 * Fire-and-forget property animations on any target: a two-axis move, a vertical move with an
 * optional end listener, a fade and a uniform scale, each started at once with no handle returned
 * to the caller. Durations are based on 240 ms, doubled for the fade. textAnim drives a value from
 * 0 to 1 and applies it by hand to a view's translation, vertical scale and alpha together.
 */
package com.melsadex.join.homed.stb.user.utils;

import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.util.Log;
import android.view.View;

public class AnimUtils {
    public static final int ANIM_DURATION = 240;
    private static ObjectAnimator sAnimator;

    /**
     * Animates from the target's current translations to the given ones, with X and Y running
     * together over 240 ms.
     */
    public static final void translation(Object target, float translationX, float translationY) {
        ObjectAnimator moveX = ObjectAnimator.ofFloat(target, "translationX", translationX);
        ObjectAnimator moveY = ObjectAnimator.ofFloat(target, "translationY", translationY);
        AnimatorSet set = new AnimatorSet();
        set.play(moveX).with(moveY);
        set.setDuration(ANIM_DURATION);
        set.start();
    }

    public static final void translationY(Object target, float translationY, AnimatorListenerAdapter listener) {
        // A single-value array gives only the end value; the start is read from the target's
        // current translationY.
        ObjectAnimator moveY = ObjectAnimator.ofFloat(target, "translationY", new float[]{translationY});
        moveY.setDuration(240);
        if (listener != null) {
            moveY.addListener(listener);
        }
        moveY.start();
    }

    public static final void alpha(Object target, float from, float to) {
        ObjectAnimator alpha = ObjectAnimator.ofFloat(target, "alpha", new float[]{from, to});
        // Runs for 480 ms, twice the move and scale duration.
        alpha.setDuration(2 * 240);
        alpha.start();
    }

    public static final void scale(Object target, float from, float to) {
        ObjectAnimator scaleX = ObjectAnimator.ofFloat(target, "scaleX", new float[]{from, to});
        ObjectAnimator scaleY = ObjectAnimator.ofFloat(target, "scaleY", new float[]{from, to});
        AnimatorSet set = new AnimatorSet();
        set.play(scaleX).with(scaleY);
        set.setDuration(ANIM_DURATION);
        set.start();
    }

    public static final void textAnim(final View target) {
        Log.d("panxq", "textAnim " + target.getHeight());
        // The animated value is consumed in the update listener below rather than through a setter
        // on target.
        ObjectAnimator anim = ObjectAnimator.ofFloat(target, "123", new float[]{0.0f, 1.0f});
        anim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                float value = (float) animation.getAnimatedValue();
                // At value 0 the view sits one full measured height lower, flattened and
                // transparent; with height 100 and value 0.5 it is 50 px down at half scale and
                // half alpha; at 1 it is in place and fully shown.
                target.setTranslationY((1.0f - value) * target.getMeasuredHeight());
                target.setScaleY(value);
                target.setAlpha(value);
            }
        });
        AnimatorSet set = new AnimatorSet();
        set.play(anim);
        set.setDuration(ANIM_DURATION);
        set.start();
    }
}
