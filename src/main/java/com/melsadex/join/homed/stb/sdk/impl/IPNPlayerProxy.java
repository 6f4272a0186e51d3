/*
 * Adapts one IMediaPlayer to the SDK's IPNPlayer interface. Playback calls go straight to the
 * wrapped player with the same arguments, and its exceptions pass through. Each listener setter
 * wraps the SDK listener in the matching IMediaPlayer listener, which reports this proxy instead
 * of the inner player, so SDK code never sees the app's player type. Apart from the wrapped
 * player, the proxy keeps no state of its own.
 */
package com.melsadex.join.homed.stb.sdk.impl;

import android.view.Surface;

import com.melsadex.join.homed.stb.sdk.IPNPlayer;
import com.melsadex.join.mediaplayer.IMediaPlayer;

import java.io.IOException;

/**
 * The SDK's player over one of the app's players.
 */
public class IPNPlayerProxy implements IPNPlayer {
    /**
     * The wrapped player; every call and every event goes through it, so its state is the proxy's
     * state.
     */
    private final IMediaPlayer mp;

    public IPNPlayerProxy(IMediaPlayer mp) {
        this.mp = mp;
    }

    @Override
    public void setDataSource(String url) throws IOException {
        mp.setDataSource(url);
    }

    @Override
    public void setSurface(Surface surface) {
        mp.setSurface(surface);
    }

    @Override
    public void prepareAsync() throws IOException {
        mp.prepareAsync();
    }

    @Override
    public void start() {
        mp.start();
    }

    @Override
    public void pause() {
        mp.pause();
    }

    @Override
    public void stop() {
        mp.stop();
    }

    @Override
    public void release() {
        // Releases the wrapped player itself; the proxy holds nothing else to free.
        mp.release();
    }

    @Override
    public void seekTo(long ms) {
        mp.seekTo(ms);
    }

    @Override
    public long getDuration() {
        return mp.getDuration();
    }

    @Override
    public long getCurrentPosition() {
        return mp.getCurrentPosition();
    }

    @Override
    public int getVideoWidth() {
        return mp.getVideoWidth();
    }

    @Override
    public int getVideoHeight() {
        return mp.getVideoHeight();
    }

    @Override
    public void setVolume(float left, float right) {
        mp.setVolume(left, right);
    }

    @Override
    public void setOnPreparedListener(final OnPreparedListener l) {
        // A null listener is passed on as null and clears the player's listener. Otherwise each
        // call builds a new wrapper that replaces the previous one.
        mp.setOnPreparedListener(l == null ? null : new IMediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(IMediaPlayer p) {
                l.onPrepared(IPNPlayerProxy.this);
            }
        });
    }

    @Override
    public void setOnCompletionListener(final OnCompletionListener l) {
        mp.setOnCompletionListener(l == null ? null : new IMediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(IMediaPlayer p) {
                l.onCompletion(IPNPlayerProxy.this);
            }
        });
    }

    @Override
    public void setOnErrorListener(final OnErrorListener l) {
        mp.setOnErrorListener(l == null ? null : new IMediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(IMediaPlayer p, int what, int extra) {
                // The SDK listener's return value goes back to the player unchanged.
                return l.onError(IPNPlayerProxy.this, what, extra);
            }
        });
    }

    @Override
    public void setOnInfoListener(final OnInfoListener l) {
        // The extended info listener is used so the player's extra text can reach the SDK
        // listener; both overloads forward to the same listener.
        mp.setOnInfoListener(l == null ? null : new IMediaPlayer.OnExtInfoListener() {
            @Override
            public boolean onInfo(IMediaPlayer p, int what, int extra) {
                // The plain callback has no text, so info arrives as null.
                return l.onInfo(IPNPlayerProxy.this, what, extra, null);
            }

            @Override
            public boolean onInfo(IMediaPlayer p, int what, int extra, String ext) {
                return l.onInfo(IPNPlayerProxy.this, what, extra, ext);
            }
        });
    }

    @Override
    public void setOnVideoSizeChangedListener(final OnVideoSizeChangedListener l) {
        mp.setOnVideoSizeChangedListener(l == null ? null : new IMediaPlayer.OnVideoSizeChangedListener() {
            @Override
            public void onVideoSizeChanged(IMediaPlayer p, int width, int height) {
                l.onVideoSizeChanged(IPNPlayerProxy.this, width, height);
            }
        });
    }

    @Override
    public void setOnBufferingUpdateListener(final OnBufferingUpdateListener l) {
        mp.setOnBufferingUpdateListener(l == null ? null : new IMediaPlayer.OnBufferingUpdateListener() {
            @Override
            public void onBufferingUpdate(IMediaPlayer p, int percent) {
                l.onBufferingUpdate(IPNPlayerProxy.this, percent);
            }
        });
    }
}
