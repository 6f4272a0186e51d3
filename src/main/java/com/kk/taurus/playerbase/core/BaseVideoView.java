/*
 * FrameLayout that owns one AVPlayer and at most one render view. It creates the render lazily
 * before a source is set and puts it at child index 0, so other children draw above it. The render
 * reports surfaces to an internal callback, which binds the holder to the player before forwarding
 * to the caller's callback and unbinds it before forwarding a destroy. Player events pass to the
 * caller's listener after one event has been used to resize the render. renderType and the aspect
 * ratio survive render rebuilds, while the holder is dropped each time.
 */
package com.kk.taurus.playerbase.core;

import android.content.Context;
import android.os.Bundle;
import android.view.Gravity;
import android.widget.FrameLayout;

import com.kk.taurus.playerbase.entity.DataSource;
import com.kk.taurus.playerbase.event.OnErrorEventListener;
import com.kk.taurus.playerbase.event.OnPlayerEventListener;
import com.kk.taurus.playerbase.player.AVPlayer;
import com.kk.taurus.playerbase.render.IRender;
import com.kk.taurus.playerbase.render.RenderImageView;
import com.kk.taurus.playerbase.render.RenderSurfaceView;

/**
 * Video view: an AVPlayer drawing on a render (0 surface, 2 image) that this view holds. The
 * render's surface events are passed on to the render callback.
 */
public class BaseVideoView extends FrameLayout {

    /**
     * Final and created with the view, so the same player serves every source and render;
     * stopPlayback releases it but never replaces it.
     */
    private final AVPlayer player = new AVPlayer();
    private IRender render;
    /**
     * -1 until a render is first made, which makes ensureRender fall back to the default plan's
     * render type.
     */
    private int renderType = -1;
    private IRender.IRenderHolder renderHolder;
    private IRender.IRenderCallback renderCallback;
    private OnPlayerEventListener onPlayerEventListener;
    private OnErrorEventListener onErrorEventListener;
    /**
     * Kept here so each new render gets the last ratio set instead of a default.
     */
    private com.kk.taurus.playerbase.render.AspectRatio aspectRatio = com.kk.taurus.playerbase.render.AspectRatio.AspectRatio_MATCH_PARENT;

    /**
     * The holder is bound in the player before the caller's callback runs, so the player can
     * already draw when the caller hears of the surface; on destroy the player is unbound before
     * the caller is told.
     */
    private final IRender.IRenderCallback internalRenderCallback = new IRender.IRenderCallback() {
        @Override
        public void onSurfaceCreated(IRender.IRenderHolder holder, int format, int width) {
            renderHolder = holder;
            player.bindRenderHolder(holder);
            if (renderCallback != null) renderCallback.onSurfaceCreated(holder, format, width);
        }

        @Override
        public void onSurfaceChanged(IRender.IRenderHolder holder, int format, int width, int height) {
            if (renderCallback != null) renderCallback.onSurfaceChanged(holder, format, width, height);
        }

        @Override
        public void onSurfaceDestroy(IRender.IRenderHolder holder) {
            renderHolder = null;
            player.bindRenderHolder(null);
            if (renderCallback != null) renderCallback.onSurfaceDestroy(holder);
        }
    };

    public BaseVideoView(Context context) {
        super(context);
        player.setOnPlayerEventListener(new OnPlayerEventListener() {
            @Override
            public void onPlayerEvent(int eventCode, Bundle bundle) {
                // Event -99017 is the one whose bundle's int_arg1 and int_arg2 go to
                // updateVideoSize on the render; the guards skip this step without a bundle or
                // render, and the relay below runs for every event.
                if (eventCode == -99017 && bundle != null && render != null) {
                    render.updateVideoSize(bundle.getInt("int_arg1"), bundle.getInt("int_arg2"));
                }
                if (onPlayerEventListener != null) onPlayerEventListener.onPlayerEvent(eventCode, bundle);
            }
        });
        player.setOnErrorEventListener(new OnErrorEventListener() {
            @Override
            public void onErrorEvent(int eventCode, Bundle bundle) {
                if (onErrorEventListener != null) onErrorEventListener.onErrorEvent(eventCode, bundle);
            }
        });
    }

    public void setRenderCallback(IRender.IRenderCallback callback) {
        this.renderCallback = callback;
    }

    public void setOnPlayerEventListener(OnPlayerEventListener listener) {
        this.onPlayerEventListener = listener;
    }

    public void setOnErrorEventListener(OnErrorEventListener listener) {
        this.onErrorEventListener = listener;
    }

    public void setDataSource(DataSource dataSource) {
        // The render is set up before the source reaches the player, so its view is in place to
        // create a surface.
        ensureRender();
        player.setDataSource(dataSource);
    }

    /**
     * Plays a source that the provider resolves first.
     */
    public void setDataSource(DataSource dataSource, com.kk.taurus.playerbase.provider.BaseDataProvider provider) {
        ensureRender();
        player.setDataSource(dataSource, provider);
    }

    private void ensureRender() {
        // A released render counts as missing, so one released elsewhere is rebuilt here.
        if (render == null || render.isReleased()) {
            // Example: before any setRenderType, renderType is -1, so the default plan's type is
            // used; after setRenderType(2) it stays 2 across releases, because releaseRender
            // leaves renderType alone.
            setRenderType(renderType >= 0 ? renderType : com.kk.taurus.playerbase.config.PlayerConfig.getDefaultPlan().getRenderType());
        }
    }

    /**
     * Makes a render of the type (2 image, otherwise surface) unless one of that type is held.
     */
    public void setRenderType(int type) {
        // Same type and still live: keep it, so repeated calls don't tear down the surface.
        if (render != null && !render.isReleased() && type == renderType) {
            return;
        }
        // The old render and holder go first, which leaves the player unbound until the new
        // surface reports in.
        releaseRender();
        renderType = type;
        // Any type other than 2, including -1 or an unknown value, gets a surface view.
        render = type == 2 ? new RenderImageView(getContext()) : new RenderSurfaceView(getContext());
        render.updateAspectRatio(aspectRatio);
        // Index 0 puts the render behind any children already added.
        addView(render.getRenderView(), 0, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, Gravity.CENTER));
        render.setRenderCallback(internalRenderCallback);
    }

    private void releaseRender() {
        if (render != null) {
            render.release();
            removeView(render.getRenderView());
            render = null;
        }
        // The field is cleared only by the destroy callback or here, so the holder is released
        // even when no destroy event arrived.
        if (renderHolder != null) {
            renderHolder.release();
            renderHolder = null;
        }
        // The player is unbound in every case, even when renderHolder was already null.
        player.bindRenderHolder(null);
    }

    public int getState() {
        return player.getState();
    }

    public int getDuration() {
        return player.getDuration();
    }

    public int getCurrentPosition() {
        return player.getCurrentPosition();
    }

    public AVPlayer getPlayer() {
        return player;
    }

    public IRender getRender() {
        return render;
    }

    /**
     * Whether the player is buffering.
     */
    public boolean isBuffering() {
        return player.isBuffering();
    }

    /**
     * Whether a source is prepared (prepared, started, paused or completed).
     */
    public boolean isInPlaybackState() {
        return player.isInPlaybackState();
    }

    public boolean isPlaying() {
        return player.isPlaying();
    }

    /**
     * Pause.
     */
    public void pause() {
        player.pause();
    }

    /**
     * Resume when paused, else start.
     */
    public void start() {
        // State 4 takes the resume path, and every other state calls start().
        if (player.getState() == 4) {
            player.resume();
        } else {
            player.start();
        }
    }

    /**
     * Seek to msc.
     */
    public void seekTo(int msc) {
        player.seekTo(msc);
    }

    /**
     * Start at msc.
     */
    public void start(int msc) {
        player.start(msc);
    }

    /**
     * Stop.
     */
    public void stop() {
        player.stop();
    }

    /**
     * Release the render; the next source makes a new one.
     */
    public void destroyRender() {
        releaseRender();
    }

    /**
     * Stop playback: release the player and the render.
     */
    public void stopPlayback() {
        // The player is released while its surface still exists, and then the render goes.
        player.release();
        releaseRender();
    }

    /**
     * Renew the render, so a fresh surface is made.
     */
    public void updateRender() {
        // releaseRender runs first because setRenderType alone, with the same live type, returns
        // early; if renderType is still -1, setRenderType(-1) makes a surface view.
        int type = renderType;
        releaseRender();
        setRenderType(type);
    }

    /**
     * Volume, 0 to 1.
     */
    public void setVolume(float left, float right) {
        player.setVolume(left, right);
    }

    public void setAspectRatio(com.kk.taurus.playerbase.render.AspectRatio aspectRatio) {
        this.aspectRatio = aspectRatio;
        // Applied to a live render now, and a later render picks it up in setRenderType from the
        // stored field.
        if (render != null) render.updateAspectRatio(aspectRatio);
        player.setAspectRatio(aspectRatio);
    }

    public void setSpeed(float speed) {
        player.setSpeed(speed);
    }
}
