package com.melsadex.join.homed.stbportal;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.view.KeyEvent;
import android.view.View;

import cn.melsadex.android.reflect.SysUtils;

/**
 * The "no way further" shake: when an arrow key finds no focus target, the container wobbles
 * toward that direction and back.
 */
public class AnimUtils {
    static final int SHAKE_DURATION = 300;

    /**
     * Cancels a running shake and shakes root along one axis; sign 1 starts toward left/up, -1
     * toward right/down. Returns the new animator, for the next call.
     */
    public static ValueAnimator startShakeAnimator(ValueAnimator running, final View root, View focus, int sign, final boolean horizontal) {
        if (running != null) {
            running.cancel();
        }
        final float d = sign * SysUtils.dp2px(8);
        ValueAnimator anim = ValueAnimator.ofFloat(0, -d, d * 0.6f, -d * 0.3f, 0);
        anim.setDuration(SHAKE_DURATION);
        anim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                float v = (Float) animation.getAnimatedValue();
                if (horizontal) {
                    root.setTranslationX(v);
                } else {
                    root.setTranslationY(v);
                }
            }
        });
        anim.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationCancel(Animator animation) {
                root.setTranslationX(0);
                root.setTranslationY(0);
            }
        });
        anim.start();
        return anim;
    }

    /**
     * Shakes on the arrow keys enabled in edges, indexed up, down, left, right (1 on, 0 off).
     */
    public static class ShakeAnimator {
        final int[] edges;
        ValueAnimator anim;

        public ShakeAnimator(int[] edges) {
            this.edges = edges;
        }

        public void onKey(View parent, View focus, int keyCode, int action) {
            int index = keyCode - KeyEvent.KEYCODE_DPAD_UP;
            if (parent == null || action != KeyEvent.ACTION_UP || index < 0 || index >= edges.length || edges[index] == 0) {
                return;
            }
            boolean horizontal = keyCode == KeyEvent.KEYCODE_DPAD_LEFT || keyCode == KeyEvent.KEYCODE_DPAD_RIGHT;
            int sign = keyCode == KeyEvent.KEYCODE_DPAD_LEFT || keyCode == KeyEvent.KEYCODE_DPAD_UP ? 1 : -1;
            anim = startShakeAnimator(anim, parent, focus, sign, horizontal);
        }

        public void cancel() {
            if (anim != null) {
                anim.cancel();
                anim = null;
            }
        }
    }
}
