/*
 * Wraps an icon in a frame and, while focused, plays a ripple. A radial-gradient circle drawn
 * behind the icon grows from minRadius to maxRadius as its alpha falls from 255 to 0, while the
 * icon pulses to 1.15 scale and back. Colors, radii, timing and repeat behavior come from
 * BusinessConfig options read in init, in onLayout and on the first startAnimation(true).
 * startAnimation(false) stops the ripple and hides the icon. When repeating is enabled, each
 * finished run posts repeatAction, which restarts the set after rippleRepeatDelay milliseconds
 * unless the run was canceled.
 */
package com.melsadex.join.homed.stbportal.ui;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RadialGradient;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import cn.melsadex.android.Log;

import com.melsadex.join.homed.stb.BusinessConfig;

public class RippleViewWrapper extends FrameLayout {
    protected static final String TAG = RippleViewWrapper.class.getSimpleName();
    protected static final boolean DEBUG = true;
    protected ImageView iconImageView;
    protected Paint paint;
    protected AnimatorSet animatorSet;
    protected float curRadius = 0;
    protected float centerX;
    protected float centerY;
    protected float minRadius;
    protected float maxRadius;
    protected int lastImageWidth;
    protected int lastImageHeight;
    /**
     * Set by onAnimationCancel so that the onAnimationEnd following a cancel skips scheduling a
     * repeat; it is reset at the end of each run.
     */
    protected boolean isCanceled;
    protected boolean enableRepeatOnEnd;
    protected int rippleRepeatDelay;
    protected float stops[];
    /**
     * Gradient colors from the center outward, spread evenly because no stops are passed to the
     * shader.
     */
    protected int colors[];

    public RippleViewWrapper(Context context) {
        super(context);
        init(context);
    }

    public RippleViewWrapper(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public RippleViewWrapper(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    private void init(Context context) {
        iconImageView = new ImageView(context);
        addView(iconImageView);
        paint = new Paint();
        String stringColors = BusinessConfig.getExtOption("ripple_colors");
        Log.d(TAG, "init stringColors = " + stringColors);
        if (!TextUtils.isEmpty(stringColors)) {
            // Each comma-separated entry goes through Color.parseColor, which throws
            // IllegalArgumentException for an unrecognized color, so one bad entry aborts init.
            String colors[] = stringColors.split(",");
            this.colors = new int[colors.length];
            for (int i = 0; i < this.colors.length; i++) {
                this.colors[i] = Color.parseColor(colors[i]);
            }
        } else {
            this.colors = new int[] { Color.parseColor("#F0FF3030"), Color.parseColor("#FFFF4040"),
                    Color.parseColor("#FFFF3E96"), Color.parseColor("#FFFF34B3"), Color.parseColor("#FFFF6A6A"),
                    Color.parseColor("#F0CD5555") };
        }
        // Repeating is on unless the option is set to something other than 1, and the delay
        // defaults to 2000 ms.
        int enableRippleRepeat = BusinessConfig.getExtIntOption(1, "ripple_repeat_ability");
        int repeatDelay = BusinessConfig.getExtIntOption(2000, "ripple_repeat_delay");
        Log.d(TAG, "init rippleRepeatAbility = " + enableRippleRepeat + ", repeatDelay = " + repeatDelay);
        enableRepeatOnEnd = enableRippleRepeat == 1;
        rippleRepeatDelay = repeatDelay;
    }

    public void setDrawable(Drawable drawable) {
        iconImageView.setImageDrawable(drawable);
        // The icon stays hidden until startAnimation(true) shows it.
        iconImageView.setVisibility(View.INVISIBLE);
    }
    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        int width = getWidth();
        int height = getHeight();
        int imageWidth = iconImageView.getWidth();
        int imageHeight = iconImageView.getHeight();
        if ((width != lastImageWidth) || (height != lastImageHeight)) {
            lastImageWidth = imageWidth;
            lastImageHeight = imageHeight;
            // The ripple is centered on the whole frame, not on the icon.
            centerX = width / 2f;
            centerY = height / 2f;

            // These radii go straight into drawCircle and the gradient as pixel values.
            minRadius = BusinessConfig.getExtNumOption("ripple_min_radius", 50).intValue();
            maxRadius = BusinessConfig.getExtNumOption("ripple_max_radius", 80).intValue();
        }
        Log.d(TAG, "onLayout width = " + width + ", height = " + height + ", changed = " + changed + ", imageWidth = "
                + imageWidth + ", imageHeight = " + imageHeight + ", centerX = " + centerX + ", centerY = " + centerY
                + ", minRadius = " + minRadius + ", maxRadius = " + maxRadius + ", lastImageWidth = " + lastImageWidth
                + ", mLastImageHeight = " + lastImageHeight);

    }

    @Override
    protected void onDraw(Canvas canvas) {
        Log.d(TAG, "onDraw curRadius = " + curRadius + ", mCenterX = " + centerX);
        super.onDraw(canvas);
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        Log.d(TAG, "dispatchDraw curRadius = " + curRadius);
        // The circle is drawn before the children so it sits behind the icon; a zero radius means
        // no ripple is drawn.
        if (curRadius > 0) {
            canvas.drawCircle(centerX, centerY, curRadius, paint);
        }
        super.dispatchDraw(canvas);
    }

    @SuppressWarnings("unused")
    // Used via anim
    public void setRadius(float radius) {
        Log.d(TAG, "setRadius curRadius = " + curRadius + ", radius = " + radius);
        curRadius = radius;
        // A zero radius from the end or cancel callbacks builds no shader, and dispatchDraw then
        // skips the circle.
        if (radius > 0) {
            RadialGradient radialGradient = new RadialGradient(centerX, centerY, curRadius, colors, null,
                    Shader.TileMode.CLAMP);
            paint.setShader(radialGradient);
            postInvalidate();
        }
    }

    // alpha also set via anim
    @SuppressWarnings("unused")
    public void setAlpha(int alpha) {
        Log.d(TAG, "setAlpha alpha = " + alpha);
        // ObjectAnimator.ofInt on "alpha" resolves to this int overload, which fades only the
        // ripple paint and not the view itself.
        paint.setAlpha(alpha);
    }

    public void cancelAnimation() {
        // Does nothing until startAnimation(true) has built the set.
        if (animatorSet == null) {
            return;
        }
        animatorSet.cancel();
    }

    Runnable repeatAction = new Runnable() {

        @Override
        public void run() {
            Log.d(TAG, "repeatAction");
            startAnimation(true);
        }
    };

    public void startAnimation(boolean focus) {
        if (!focus) {
            // Losing focus first removes any pending repeat so it cannot restart the ripple after
            // the cancel.
            removeCallbacks(repeatAction);
            cancelAnimation();
            if (iconImageView.getVisibility() != View.INVISIBLE) {
                iconImageView.setVisibility(View.INVISIBLE);
            }
            Log.d(TAG, "startAnimation cancel end");
            return;
        }
        Log.d(TAG, "startAnimation animatorSet = " + animatorSet);
        // The set is built once and reused, so the config options and minRadius and maxRadius are
        // captured at the first focused start; later layout changes do not update the radius
        // range.
        if (animatorSet == null) {
            // A repeat count of 0 plays each animator once per start.
            int rippleRepeatCount = BusinessConfig.getExtNumOption("ripple_repeat_count", 0).intValue();
            int rippleRepeatMode = BusinessConfig.getExtNumOption("ripple_repeat_mode", ValueAnimator.RESTART).intValue();
            int rippleDuration = 600;
            int rippleDelay = 300;

            String option;
            // Duration or delay strings that fail to parse keep the defaults of 600 ms and 300 ms.
            if (!TextUtils.isEmpty((option = BusinessConfig.getExtOption("ripple_duration")))) {
                try {
                    rippleDuration = Integer.parseInt(option);
                } catch (Exception e) {

                }
            }
            if (!TextUtils.isEmpty((option = BusinessConfig.getExtOption("ripple_delay")))) {
                try {
                    rippleDelay = Integer.parseInt(option);
                } catch (NumberFormatException e) {

                }
            }

            ObjectAnimator alphaAnim = ObjectAnimator.ofInt(this, "alpha", 255, 0);
            alphaAnim.setRepeatCount(rippleRepeatCount);
            alphaAnim.setRepeatMode(rippleRepeatMode);

            ObjectAnimator radiusAnim = ObjectAnimator.ofFloat(this, "radius", minRadius, maxRadius);
            radiusAnim.setRepeatCount(rippleRepeatCount);
            radiusAnim.setRepeatMode(rippleRepeatMode);

            ObjectAnimator iconScaleXAnim = ObjectAnimator.ofFloat(iconImageView, "scaleX", 1.0f, 1.15f, 1.0f);
            iconScaleXAnim.setRepeatCount(rippleRepeatCount);
            iconScaleXAnim.setRepeatMode(rippleRepeatMode);

            ObjectAnimator iconScaleYAnim = ObjectAnimator.ofFloat(iconImageView, "scaleY", 1.0f, 1.15f, 1.0f);
            iconScaleYAnim.setRepeatCount(rippleRepeatCount);
            iconScaleYAnim.setRepeatMode(rippleRepeatMode);

            animatorSet = new AnimatorSet();
            animatorSet.setStartDelay(rippleDelay);
            animatorSet.setDuration(rippleDuration);
            // All four animators run together under the set's shared duration and start delay.
            animatorSet.play(alphaAnim).with(radiusAnim).with(iconScaleXAnim).with(iconScaleYAnim);
            animatorSet.addListener(new Animator.AnimatorListener() {

                @Override
                public void onAnimationStart(Animator animation) {
                    Log.d(TAG, "onAnimationStart");
                }

                @Override
                public void onAnimationRepeat(Animator animation) {
                    Log.d(TAG, "onAnimationRepeat");
                }

                @Override
                public void onAnimationEnd(Animator animation) {
                    Log.d(TAG, "onAnimationEnd isCanceled = " + isCanceled + ", enableRepeatOnEnd = "
                            + enableRepeatOnEnd);
                    // The AnimatorSet also calls onAnimationEnd after a cancel, so the isCanceled
                    // flag set in onAnimationCancel is what tells a natural end apart from a
                    // cancel here.
                    setRadius(0);
                    if (!isCanceled && enableRepeatOnEnd) {
                        // Any earlier pending repeat is removed first, so at most one is queued.
                        removeCallbacks(repeatAction);
                        postDelayed(repeatAction, rippleRepeatDelay);
                    }
                    isCanceled = false;

                }

                @Override
                public void onAnimationCancel(Animator animation) {
                    Log.d(TAG, "onAnimationCancel isCanceled = " + isCanceled);
                    isCanceled = true;
                    setRadius(0);
                    // Clears a repeat posted by an earlier run so that a canceled ripple stays
                    // stopped.
                    removeCallbacks(repeatAction);
                }
            });
        }
        if (iconImageView.getVisibility() != View.VISIBLE) {
            iconImageView.setVisibility(View.VISIBLE);
        }
        animatorSet.start();
    }
}
