/*
 * Declares the player handed to apps using the SDK: calls to set a source and a surface, prepare,
 * control playback and read size and position, plus one listener interface per event. Each
 * listener gets this player back as its first argument, so one listener can serve several players.
 */
package com.melsadex.join.homed.stb.sdk;

import android.view.Surface;

import java.io.IOException;

/**
 * The player the USB-live SDK gives other apps (like android.media.MediaPlayer).
 */
public interface IPNPlayer {

    interface OnPreparedListener {
        void onPrepared(IPNPlayer mp);
    }

    interface OnCompletionListener {
        void onCompletion(IPNPlayer mp);
    }

    interface OnErrorListener {
        boolean onError(IPNPlayer mp, int what, int extra);
    }

    interface OnInfoListener {
        /**
         * info carries the player's extra text for the event; it can be null when the event has
         * none.
         */
        boolean onInfo(IPNPlayer mp, int what, int extra, String info);
    }

    interface OnVideoSizeChangedListener {
        void onVideoSizeChanged(IPNPlayer mp, int width, int height);
    }

    interface OnBufferingUpdateListener {
        void onBufferingUpdate(IPNPlayer mp, int percent);
    }

    void setDataSource(String url) throws IOException;

    void setSurface(Surface surface);

    void prepareAsync() throws IOException;

    void start();

    void pause();

    void stop();

    void release();

    void seekTo(long ms);

    long getDuration();

    long getCurrentPosition();

    int getVideoWidth();

    int getVideoHeight();

    void setVolume(float left, float right);

    void setOnPreparedListener(OnPreparedListener l);

    void setOnCompletionListener(OnCompletionListener l);

    void setOnErrorListener(OnErrorListener l);

    void setOnInfoListener(OnInfoListener l);

    void setOnVideoSizeChangedListener(OnVideoSizeChangedListener l);

    void setOnBufferingUpdateListener(OnBufferingUpdateListener l);
}
