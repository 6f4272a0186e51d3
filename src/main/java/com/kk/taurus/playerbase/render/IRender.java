package com.kk.taurus.playerbase.render;

import android.view.View;

import com.kk.taurus.playerbase.player.DisplayTarget;

/**
 * A view the player draws on. It reports its surface through IRenderCallback, handing out an
 * IRenderHolder that binds a player to it.
 */
public interface IRender {

    interface IRenderCallback {
        void onSurfaceCreated(IRenderHolder holder, int format, int width);

        void onSurfaceChanged(IRenderHolder holder, int format, int width, int height);

        void onSurfaceDestroy(IRenderHolder holder);
    }

    interface IRenderHolder {
        /**
         * Binds the player to the surface.
         */
        void bindPlayer(DisplayTarget player);

        /**
         * Drops the render; later binds do nothing.
         */
        void release();
    }

    void setRenderCallback(IRenderCallback callback);

    void setVideoRotation(int degree);

    void setVideoSampleAspectRatio(int videoSarNum, int videoSarDen);

    void updateVideoSize(int width, int height);

    void updateAspectRatio(AspectRatio aspectRatio);

    void release();

    boolean isReleased();

    View getRenderView();
}
