/*
 * Shows a single Bitmap in a RenderImageView instead of decoding media, while imitating a player's
 * state machine through the base class's updateState and submitPlayerEvent. setDataSource with a
 * bitmap draws it and moves the state from 1 to 2. If no view is bound yet, it keeps the bitmap as
 * pendingBitmap for setDisplay to draw later. start and pause record the request in playState even
 * when the current state forbids the change, and setDataSource replays that request once the image
 * is shown. Duration comes from the data source, and isPlaying is true whenever a data source is
 * held.
 */
package com.kk.taurus.playerbase.player;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.util.Log;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.View;
import android.widget.FrameLayout;

import com.kk.taurus.playerbase.entity.DataSource;
import com.kk.taurus.playerbase.entity.DecoderPlan;
import com.kk.taurus.playerbase.log.PlayerBaseLog;
import com.kk.taurus.playerbase.render.IRender;
import com.kk.taurus.playerbase.render.RenderImageView;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * 内部的图片播放器
 */
public class ImagePlayer extends BaseInternalPlayer {
    public static final int PLAYER_IMAGE = 1;
    private RenderImageView renderView;
    private Bitmap pendingBitmap;
    /**
     * Last playback request: 0 after release, 3 after start, 4 after pause; setDataSource reads it
     * to replay the request.
     */
    private final AtomicInteger playState = new AtomicInteger(0);

    /**
     * 注册图片播放器的解码方案
     * @param context   context
     */
    public static void addDecoderPlan(Context context) {
        // Registered under PLAYER_IMAGE with this class's name, so the plan points at this class.
        DecoderPlan decoderPlan = new DecoderPlan(
                PLAYER_IMAGE, ImagePlayer.class.getName(), "ImagePlayer", 2, false);
        com.kk.taurus.playerbase.config.PlayerConfig.addDecoderPlan(decoderPlan);
    }

    @Override
    public void setAspectRatio(com.kk.taurus.playerbase.render.AspectRatio aspectRatio) {

    }

    @Override
    public void destroy() {
        PlayerBaseLog.debug("ImagePlayer", "destroy: ");
        // Unlike release, this also tears down the render view but leaves playState as it is, so a
        // later setDataSource still replays the last start or pause.
        updateState(-2);
        if (renderView != null) {
            renderView.destroy();
        }

        pendingBitmap = null;
        dataSource = null;

        submitPlayerEvent(-99009, null);
    }

    @Override
    public void setDataSource(DataSource dataSource) {

    }

    @Override
    public void setDataSource(DataSource dataSource, Bitmap bitmap) {
        // Kept even when bitmap is null, so getDuration and isPlaying reflect it although nothing
        // is drawn.
        this.dataSource = dataSource;
        PlayerBaseLog.debug("ImagePlayer", "setDataSource: bitmap=" + bitmap + ", renderImageView=" + renderView);
        if (bitmap == null) return;
        if (renderView != null) {
            updateState(1);
            Log.d("ImagePlayer", "setDataSource: imageView.getVisibility()="
                    + renderView.getVisibility());
            renderView.setVisibility(View.VISIBLE);
            BitmapDrawable drawable = new BitmapDrawable(bitmap);
            renderView.setBitmapDrawable(drawable);

            // The same bundle, which carries the data source under "serializable_data", goes with
            // both events -99001 and -99018.
            Bundle bundle = com.kk.taurus.playerbase.event.EventBundles.create();
            bundle.putSerializable("serializable_data", this.dataSource);
            submitPlayerEvent(-99001, bundle);

            updateState(2);
            submitPlayerEvent(-99018, bundle);

            // Replays the stored request. For example, a start called earlier while the state was
            // 0 changed nothing but set playState to 3; now, with the state at 2, start moves it
            // to 3 and submits -99004.
            if (playState.get() == 3) {
                start();
            } else if (playState.get() == 4) {
                pause();
            } else if (playState.get() == 5) {
                stop();
            }
        } else {
            // 还没有绑定渲染view，保存需要显示的bitmap
            pendingBitmap = bitmap;
        }
    }

    @Override
    public void attachContainer(FrameLayout container) {

    }

    @Override
    public void setDisplay(SurfaceHolder surfaceHolder) {

    }

    @Override
    public void setDisplay(IRender render) {
        PlayerBaseLog.debug("ImagePlayer", "setDisplay: render=" + render);
        if (render instanceof RenderImageView) {
            renderView = (RenderImageView) render;
            // Only draws the deferred bitmap; no state change or event is submitted here, because
            // those happen only in setDataSource when the view is already bound.
            if (pendingBitmap != null) {
                renderView.setVisibility(View.VISIBLE);
                BitmapDrawable drawable = new BitmapDrawable(pendingBitmap);
                renderView.setBitmapDrawable(drawable);
                pendingBitmap = null;
            }
        }
    }

    @Override
    public void setSurface(Surface surface) {

    }

    @Override
    public void start(int msc) {
        start();
    }

    @Override
    public void start() {
        PlayerBaseLog.debug("ImagePlayer", "start: ");
        try {
            // Only states 2, 4 and 7 move to 3; from any other state the call just records the
            // request below.
            if (getState() == 2 || getState() == 4 || getState() == 7) {
                PlayerBaseLog.debug("ImagePlayer", "start: ------");
                updateState(3);
                submitPlayerEvent(-99004, null);
            }
        } catch (Exception ignored) {
        }
        playState.set(3);
    }

    @Override
    public void pause() {
        PlayerBaseLog.debug("ImagePlayer", "pause");
        try {
            int state = getState();
            // Pauses only from states outside this list, such as 2, 3 or 7; for example, state 3
            // becomes 4 and -99005 is submitted.
            if (state != -2 && state != -1 && state != 0 && state != 1 && state != 4 && state != 5
                    && getState() != 6) {
                updateState(4);
                submitPlayerEvent(-99005, null);
            }
        } catch (Exception ignored) {
        }
        playState.set(4);
    }

    @Override
    public void resume() {
        start();
    }

    @Override
    public void stop() {
        int state = getState();
        PlayerBaseLog.debug("ImagePlayer", "stop: state=" + state);
        // Clearing dataSource here makes isPlaying false. playState is left unchanged.
        if (state == 2 || state == 3 || state == 4 || state == 7) {
            PlayerBaseLog.debug("ImagePlayer", "stop---");
            pendingBitmap = null;
            dataSource = null;
            if (renderView != null) {
                renderView.destroy();
            }

            updateState(5);
            submitPlayerEvent(-99007, null);
        }
    }

    @Override
    public void reset() {

    }

    @Override
    public void seekTo(int timeMs) {

    }

    @Override
    public void setVolume(float left, float right) {

    }

    @Override
    public void setSpeed(float speed) {

    }

    @Override
    public int getCurrentPosition() {
        return 0;
    }

    @Override
    public int getDuration() {
        if (dataSource != null) {
            return dataSource.getDuration();
        }
        return 0;
    }

    @Override
    public int getAudioSessionId() {
        return 0;
    }

    @Override
    public int getVideoWidth() {
        return 0;
    }

    @Override
    public int getVideoHeight() {
        return 0;
    }

    @Override
    public boolean isPlaying() {
        // True whenever a data source is held, whatever the state, so it turns false only after
        // stop, destroy or release clears it.
        return dataSource != null;
    }

    @Override
    public void release() {
        PlayerBaseLog.debug("ImagePlayer", "release: ");
        // Resets playState to 0 so no earlier start or pause is replayed, but unlike destroy it
        // leaves the render view untouched.
        updateState(-2);
        playState.set(0);

        pendingBitmap = null;
        dataSource = null;

        submitPlayerEvent(-99009, null);
    }
}
