package com.melsadex.join.homed.stb.util;

import android.animation.ValueAnimator;
import android.view.KeyEvent;
import android.view.View;
import android.view.animation.CycleInterpolator;

import com.melsadex.join.homed.stb.StbApp;

/**
 * The "cannot go further" feedback: the focused view shakes along the key's axis.
 */
public class AnimUtils {
    static final int SHAKE_DURATION = 300;
    static final int SHAKE_DP = 6;

    /**
     * Shakes target (sign 1 starts toward left/up, -1 toward right/down) horizontally or
     * vertically, after stopping last; root is redrawn on each frame so that a focus frame drawn by
     * it follows. Returns the new animator, to pass as last next time.
     */
    public static ValueAnimator startShakeAnimator(ValueAnimator last, final View root, final View target, int sign,
                                                   final boolean horizontal) {
        if (last != null) {
            last.cancel();
        }
        if (target == null) {
            return last;
        }
        final float distance = StbApp.dp2px(SHAKE_DP) * (sign < 0 ? 1 : -1);
        ValueAnimator anim = ValueAnimator.ofFloat(0, 1);
        anim.setDuration(SHAKE_DURATION);
        anim.setInterpolator(new CycleInterpolator(2));
        anim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                float v = (float) animation.getAnimatedValue() * distance;
                if (horizontal) {
                    target.setTranslationX(v);
                } else {
                    target.setTranslationY(v);
                }
                if (root != null) {
                    root.invalidate();
                }
            }
        });
        anim.start();
        return anim;
    }

    /**
     * Key listener that shakes the view at the edges marked in edges (left, up, right, down; 1
     * marks an edge) and keeps the key there.
     */
    public static class ShakeAnimator implements View.OnKeyListener {
        private final View root;
        private final int[] edges;
        private ValueAnimator anim;

        public ShakeAnimator(View root, int[] edges) {
            this.root = root;
            this.edges = edges;
        }

        @Override
        public boolean onKey(View v, int keyCode, KeyEvent event) {
            int idx;
            switch (keyCode) {
                case KeyEvent.KEYCODE_DPAD_LEFT: idx = 0; break;
                case KeyEvent.KEYCODE_DPAD_UP: idx = 1; break;
                case KeyEvent.KEYCODE_DPAD_RIGHT: idx = 2; break;
                case KeyEvent.KEYCODE_DPAD_DOWN: idx = 3; break;
                default: return false;
            }
            if (edges == null || idx >= edges.length || edges[idx] != 1) {
                return false;
            }
            if (event.getAction() == KeyEvent.ACTION_DOWN) {
                anim = startShakeAnimator(anim, root, v, idx < 2 ? 1 : -1, idx % 2 == 0);
            }
            return true;
        }
    }
}
