/*
 * An IRender that shows still bitmaps instead of video frames by crossfading between two full-size
 * ImageViews stacked in this FrameLayout. The first view is built in every constructor. The second
 * view is built lazily the first time an image must replace a shown one. Each setBitmapDrawable
 * call fades the new drawable into the idle view and fades the shown one out. When that fade-out
 * ends, the faded view is emptied, hidden and its bitmap recycled.
 */
package com.kk.taurus.playerbase.render;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.FrameLayout;
import android.widget.ImageView;

public class RenderImageView extends FrameLayout implements IRender {
    private ImageView primaryImageView;
    private ImageView secondaryImageView;
    private Animation fadeInAnimation;
    private Animation fadeOutAnimation;

    // 0 = nothing shown yet, 1 = primary view shown, 2 = secondary view shown
    private int activeSlot = 0;


    public RenderImageView(Context context) {
        super(context);
        initPrimaryView(context);
    }

    public RenderImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initPrimaryView(context);
    }

    public RenderImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initPrimaryView(context);
    }

    /**
     * The null check makes repeat calls harmless. FIT_XY with MATCH_PARENT stretches every image
     * to fill the whole view, ignoring its aspect ratio.
     */
    private void initPrimaryView(Context context) {
        if (primaryImageView == null) {
            primaryImageView = new ImageView(context);
            primaryImageView.setScaleType(ImageView.ScaleType.FIT_XY);
            addView(primaryImageView, new LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT));
        }
    }

    /**
     * Both animations are created once on first use and shared by both image views, each lasting
     * 200 ms.
     */
    private void initFadeInAnimation() {
        if (fadeInAnimation == null) {
            fadeInAnimation = new AlphaAnimation(0.0f, 1.0f);
            fadeInAnimation.setDuration(200);
        }
    }

    private void initFadeOutAnimation() {
        if (fadeOutAnimation == null) {
            fadeOutAnimation = new AlphaAnimation(1.0f, 0.0f);
            fadeOutAnimation.setDuration(200);
        }
    }

    /**
     * Detaches the bitmaps from both views and stops their animations, but does not recycle them.
     * The container is set GONE so it takes no layout space. Children and activeSlot are left as
     * they are, so a later setBitmapDrawable continues the same alternation.
     */
    public void destroy() {
        if (primaryImageView != null) {
            primaryImageView.setImageBitmap(null);
            primaryImageView.clearAnimation();
        }
        if (secondaryImageView != null) {
            secondaryImageView.setImageBitmap(null);
            secondaryImageView.clearAnimation();
        }
        if (getVisibility() == View.VISIBLE) {
            setVisibility(View.GONE);
        }
    }

    @Override
    public void setRenderCallback(IRenderCallback callback) {
        if (callback != null) {
            // There is no real surface, so creation is reported at once with zero width and
            // height. The callback gets a holder that can bind a player to this view.
            callback.onSurfaceCreated(new PlayerBinder(this), 0, 0);
        }
    }

    @Override
    public void setVideoRotation(int degree) {

    }

    @Override
    public void setVideoSampleAspectRatio(int videoSarNum, int videoSarDen) {

    }

    @Override
    public void updateVideoSize(int width, int height) {

    }

    @Override
    public void updateAspectRatio(com.kk.taurus.playerbase.render.AspectRatio aspectRatio) {

    }

    @Override
    public void release() {

    }

    @Override
    public boolean isReleased() {
        return false;
    }

    @Override
    public View getRenderView() {
        return this;
    }

    public void attachContainer(ViewGroup container) {

    }

    public int getRenderType() {
        return 2;
    }

    public void setBitmapDrawable(BitmapDrawable bitmapDrawable) {
        // Views alternate per call: slot 0 shows primary and becomes 1. Slot 1 builds secondary if
        // needed, fades primary out and becomes 2. Slot 2 fades secondary out, shows primary and
        // becomes 1 again.
        if (activeSlot == 0 || activeSlot == 2) {
            if (activeSlot == 2 && secondaryImageView != null) {
                initFadeOutAnimation();
                startFadeOut(secondaryImageView);
            }
            // The shared fade-in must exist before showDrawable starts it on either branch.
            initFadeInAnimation();
            activeSlot = 1;
            showDrawable(primaryImageView, bitmapDrawable);
        } else {
            // Added after the primary view, so it draws on top of it.
            if (secondaryImageView == null) {
                secondaryImageView = new ImageView(getContext());
                secondaryImageView.setScaleType(ImageView.ScaleType.FIT_XY);
                addView(secondaryImageView, new LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.MATCH_PARENT));
            }
            if (activeSlot == 1) {
                initFadeOutAnimation();
                startFadeOut(primaryImageView);
            }
            activeSlot = 2;
            showDrawable(secondaryImageView, bitmapDrawable);
        }
    }

    /**
     * An earlier fade-out may have left this view INVISIBLE, so visibility is restored before the
     * new drawable fades in.
     */
    private void showDrawable(ImageView imageView, BitmapDrawable drawable) {
        imageView.setVisibility(View.VISIBLE);
        imageView.setImageDrawable(drawable);
        imageView.startAnimation(fadeInAnimation);
    }

    private void startFadeOut(final ImageView imageView) {
        // The single fade-out animation holds one listener, so each call replaces it. The listener
        // acts on the view passed to this call.
        fadeOutAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                Drawable drawable = null;
                if (imageView.getDrawable() != null) {
                    drawable = imageView.getDrawable();
                }
                // The drawable is detached before its bitmap is recycled, so the view never draws
                // a recycled bitmap.
                imageView.setImageDrawable(null);
                imageView.setVisibility(INVISIBLE);
                com.kk.taurus.playerbase.log.PlayerBaseLog.debug("RenderImageView", "drawable=" + drawable);
                if (drawable instanceof BitmapDrawable) {
                    Bitmap bitmap = ((BitmapDrawable) drawable).getBitmap();
                    com.kk.taurus.playerbase.log.PlayerBaseLog.debug("RenderImageView", "bitmap=" + bitmap);
                    // Skips a missing bitmap and one already recycled, because recycling twice is
                    // not allowed.
                    if (bitmap != null && !bitmap.isRecycled()) {
                        bitmap.recycle();
                        com.kk.taurus.playerbase.log.PlayerBaseLog.debug("RenderImageView", "bitmap recycle" + bitmap);
                    }
                }
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });
        imageView.startAnimation(fadeOutAnimation);
    }

    /**
     * Handed to the render callback. It passes the wrapped view to a player as its display until
     * release() clears the reference.
     */
    private static final class PlayerBinder implements
            IRenderHolder {
        private IRender renderView;

        public PlayerBinder(IRender renderView) {
            this.renderView = renderView;
        }

        /**
         * Binds only while a view is held. After release() clears it, this does nothing.
         */
        @Override
        public void bindPlayer(com.kk.taurus.playerbase.player.DisplayTarget binder) {
            com.kk.taurus.playerbase.log.PlayerBaseLog.debug("RenderImageView", "bindPlayer, player=" + binder);
            if (binder != null) {
                // Reads the field once, so the null check and the setDisplay call use the same
                // reference.
                IRender render = renderView;
                if (render != null) {
                    binder.setDisplay(render);
                }
            }
        }

        @Override
        public void release() {
            renderView = null;
        }
    }
}
