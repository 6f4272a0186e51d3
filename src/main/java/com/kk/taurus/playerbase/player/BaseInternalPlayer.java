/*
 * Engines extend this class. The subclass does the playing and calls updateState,
 * submitPlayerEvent and submitErrorEvent, while this class holds the state and the two listeners
 * that an owner such as AVPlayer installs. The package-private handle methods are the entry points
 * for queued commands, and they forward to the abstract operations.
 */
package com.kk.taurus.playerbase.player;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.widget.FrameLayout;

import com.kk.taurus.playerbase.entity.DataSource;
import com.kk.taurus.playerbase.event.OnErrorEventListener;
import com.kk.taurus.playerbase.event.OnPlayerEventListener;

/**
 * An engine that plays one DataSource at a time. States: -2 released, -1 error, 0 idle,
 * 1 initialized, 2 prepared, 3 started, 4 paused, 5 stopped, 7 completed. Engines report through
 * updateState(state) and submitPlayerEvent(event, bundle), and errors through submitErrorEvent.
 */
public abstract class BaseInternalPlayer implements DisplayTarget {

    /**
     * The source being played.
     */
    protected DataSource dataSource;
    /**
     * Starts at 0 (idle) and changes only through updateState.
     */
    private int state = 0;
    private OnPlayerEventListener onPlayerEventListener;
    private OnErrorEventListener onErrorEventListener;

    public void setOnPlayerEventListener(OnPlayerEventListener listener) {
        this.onPlayerEventListener = listener;
    }

    public void setOnErrorEventListener(OnErrorEventListener listener) {
        this.onErrorEventListener = listener;
    }

    /**
     * Updates the state.
     */
    protected final void updateState(int state) {
        this.state = state;
    }

    public int getState() {
        return state;
    }

    /**
     * Reports a player event.
     */
    protected final void submitPlayerEvent(int eventCode, Bundle bundle) {
        // The listener is read once into a local so a concurrent swap cannot make it null at the
        // call, and an event is dropped when no listener is set.
        OnPlayerEventListener listener = onPlayerEventListener;
        if (listener != null) {
            listener.onPlayerEvent(eventCode, bundle);
        }
    }

    protected final void submitErrorEvent(int eventCode, Bundle bundle) {
        OnErrorEventListener listener = onErrorEventListener;
        if (listener != null) {
            listener.onErrorEvent(eventCode, bundle);
        }
    }

    // Commands run by PlayerHandler on its looper.

    void handleSetDataSource(DataSource dataSource, int sessionId) {
        // The session number is not used here; the source goes straight to setDataSource.
        setDataSource(dataSource);
    }

    void handleStop() {
        stop();
    }

    void handleReset() {
        reset();
    }

    void handleRelease() {
        release();
    }

    void handleSetVolume(DataSource dataSource, float left, float right) {
        // The volume applies only when no source is named, or when the named one is the very
        // object this engine is playing. For example, a request made while source A played that
        // arrives after source B was set finds A != B, so it is dropped.
        if (dataSource == null || dataSource == this.dataSource) {
            setVolume(left, right);
        }
    }

    /**
     * Does nothing by default, and an engine may override it.
     */
    public void setAspectRatio(com.kk.taurus.playerbase.render.AspectRatio aspectRatio) {
    }

    public void destroy() {
        // Here, destroying is the same as release.
        release();
    }

    public abstract void setDataSource(DataSource dataSource);

    /**
     * Engines that play no images play the source and ignore the bitmap.
     */
    public void setDataSource(DataSource dataSource, Bitmap bitmap) {
        setDataSource(dataSource);
    }

    /**
     * Empty by default, and an engine that needs a view container can override it.
     */
    public void attachContainer(FrameLayout container) {
    }

    public abstract void start(int msc);

    public abstract void start();

    public abstract void pause();

    public abstract void resume();

    public abstract void stop();

    public abstract void reset();

    public abstract void seekTo(int timeMs);

    public abstract void setVolume(float left, float right);

    public abstract void setSpeed(float speed);

    public abstract int getCurrentPosition();

    public abstract int getDuration();

    public abstract int getAudioSessionId();

    public abstract int getVideoWidth();

    public abstract int getVideoHeight();

    public abstract boolean isPlaying();

    public abstract void release();
}
