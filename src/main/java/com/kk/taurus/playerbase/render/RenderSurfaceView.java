/*
 * Draws video on a SurfaceView and passes the surface's lifecycle to the IRenderCallback set on
 * it, wrapping each SurfaceHolder in a new Holder that a player binds to. updateVideoSize and
 * updateAspectRatio store their values and request a layout, and onMeasure turns them into the
 * view's size. After release() no callback is kept, so later surface events reach no one.
 */
package com.kk.taurus.playerbase.render;

import android.content.Context;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;

import com.kk.taurus.playerbase.player.DisplayTarget;

/**
 * Video render on a SurfaceView, sized to the video by its aspect ratio.
 */
public class RenderSurfaceView extends SurfaceView implements IRender {

    private IRenderCallback renderCallback;
    private boolean released;
    private int videoWidth;
    private int videoHeight;
    private AspectRatio aspectRatio = AspectRatio.AspectRatio_MATCH_PARENT;

    public RenderSurfaceView(Context context) {
        super(context);
        getHolder().addCallback(new SurfaceHolder.Callback() {
            @Override
            public void surfaceCreated(SurfaceHolder holder) {
                if (renderCallback != null) {
                    // Format and width are not known at creation and are passed as 0;
                    // surfaceChanged reports the actual format and size.
                    renderCallback.onSurfaceCreated(new Holder(holder), 0, 0);
                }
            }

            @Override
            public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
                if (renderCallback != null) {
                    renderCallback.onSurfaceChanged(new Holder(holder), format, width, height);
                }
            }

            @Override
            public void surfaceDestroyed(SurfaceHolder holder) {
                if (renderCallback != null) {
                    renderCallback.onSurfaceDestroy(new Holder(holder));
                }
            }
        });
    }

    @Override
    public void setRenderCallback(IRenderCallback callback) {
        this.renderCallback = callback;
    }

    @Override
    public void setVideoRotation(int degree) {
    }

    @Override
    public void setVideoSampleAspectRatio(int videoSarNum, int videoSarDen) {
    }

    @Override
    public void updateVideoSize(int width, int height) {
        videoWidth = width;
        videoHeight = height;
        requestLayout();
    }

    @Override
    public void updateAspectRatio(AspectRatio aspectRatio) {
        this.aspectRatio = aspectRatio;
        requestLayout();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // getDefaultSize returns the spec's size under AT_MOST or EXACTLY, and the video's own
        // size only under UNSPECIFIED. MATCH_PARENT stops here, which stretches the video to that
        // box.
        int width = getDefaultSize(videoWidth, widthMeasureSpec);
        int height = getDefaultSize(videoHeight, heightMeasureSpec);
        if (videoWidth > 0 && videoHeight > 0 && aspectRatio == AspectRatio.AspectRatio_FILL_PARENT) {
            // the side that falls short grows until the view is covered
            if ((long) videoWidth * height > (long) width * videoHeight) {
                width = (int) ((long) height * videoWidth / videoHeight);
            } else {
                height = (int) ((long) width * videoHeight / videoWidth);
            }
        }
        setMeasuredDimension(width, height);
    }

    @Override
    public void release() {
        released = true;
        renderCallback = null;
    }

    @Override
    public boolean isReleased() {
        return released;
    }

    @Override
    public View getRenderView() {
        return this;
    }

    /**
     * A new Holder is made for each surface event. Its release() clears only its own
     * SurfaceHolder, after which bindPlayer on it does nothing.
     */
    private static final class Holder implements IRenderHolder {
        private SurfaceHolder surfaceHolder;

        Holder(SurfaceHolder surfaceHolder) {
            this.surfaceHolder = surfaceHolder;
        }

        @Override
        public void bindPlayer(DisplayTarget player) {
            if (player != null && surfaceHolder != null) {
                player.setDisplay(surfaceHolder);
            }
        }

        @Override
        public void release() {
            surfaceHolder = null;
        }
    }
}
