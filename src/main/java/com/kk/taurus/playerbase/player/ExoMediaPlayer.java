/*
 * Wraps one ExoPlayer, which is made on the first setDataSource and reused for each later source
 * until release, and turns its callbacks into the library's events and states. The prepared and
 * buffering flags let the listener tell the first READY (the -99018 prepared event) apart from a
 * READY after a stall (-99011), and they keep stalls before preparation from being reported. A
 * surface or holder set before the ExoPlayer exists is stored and attached in setDataSource.
 * Transport methods check the state kept in the base class before calling ExoPlayer, so calls made
 * in the wrong state do nothing.
 */
package com.kk.taurus.playerbase.player;

import android.content.Context;
import android.os.Bundle;
import android.view.Surface;
import android.view.SurfaceHolder;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.ExoPlayer;
import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.PlaybackException;
import com.google.android.exoplayer2.PlaybackParameters;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.source.DefaultMediaSourceFactory;
import com.google.android.exoplayer2.upstream.DefaultDataSource;
import com.google.android.exoplayer2.upstream.DefaultHttpDataSource;
import com.google.android.exoplayer2.video.VideoSize;
import com.kk.taurus.playerbase.entity.DataSource;
import com.kk.taurus.playerbase.entity.DecoderPlan;
import com.kk.taurus.playerbase.log.PlayerBaseLog;
import com.kk.taurus.playerbase.render.IRender;

/**
 * Plan 6: ExoPlayer. It is built on the application context given to the library init, on the
 * looper of the thread that first plays.
 */
public class ExoMediaPlayer extends BaseInternalPlayer {

    public static final int PLAN_ID = 6;
    private static final String TAG = "ExoMediaPlayer";

    private ExoPlayer player;
    private SurfaceHolder surfaceHolder;
    private Surface surface;
    /**
     * False from each setDataSource until the first STATE_READY.
     */
    private boolean prepared;
    /**
     * True between a reported -99010 and its matching -99011.
     */
    private boolean buffering;

    public static void addDecoderPlan(Context context) {
        // Registers this engine as plan 6 with render type 0 and video output, and the context
        // argument is not used here.
        com.kk.taurus.playerbase.config.PlayerConfig.addDecoderPlan(new DecoderPlan(PLAN_ID, ExoMediaPlayer.class.getName(), "ExoPlayer", 0, true));
    }

    private final Player.Listener listener = new Player.Listener() {
        @Override
        public void onPlaybackStateChanged(int playbackState) {
            // A stall is reported only once the source is prepared and only once per stall, so the
            // initial buffering while preparing gives no -99010.
            if (playbackState == Player.STATE_BUFFERING && prepared && !buffering) {
                buffering = true;
                submitPlayerEvent(-99010, null);
            } else if (playbackState == Player.STATE_READY) {
                // The first READY after a source is set means prepared (state 2, -99018), and any
                // later READY ends a reported stall.
                if (!prepared) {
                    prepared = true;
                    updateState(2);
                    submitPlayerEvent(-99018, null);
                } else if (buffering) {
                    buffering = false;
                    submitPlayerEvent(-99011, null);
                }
            } else if (playbackState == Player.STATE_ENDED) {
                // State 7 (completed) is what start() later treats as a replay from 0.
                updateState(7);
                submitPlayerEvent(-99016, null);
            }
        }

        @Override
        public void onRenderedFirstFrame() {
            submitPlayerEvent(-99015, null);
        }

        @Override
        public void onVideoSizeChanged(VideoSize videoSize) {
            Bundle bundle = com.kk.taurus.playerbase.event.EventBundles.create();
            bundle.putInt("int_arg1", videoSize.width);
            bundle.putInt("int_arg2", videoSize.height);
            submitPlayerEvent(-99017, bundle);
        }

        @Override
        public void onPositionDiscontinuity(Player.PositionInfo oldPosition, Player.PositionInfo newPosition, int reason) {
            // Only jumps caused by a seek count as seek complete, and other discontinuities are
            // ignored.
            if (reason == Player.DISCONTINUITY_REASON_SEEK) {
                submitPlayerEvent(-99014, null);
            }
        }

        @Override
        public void onPlayerError(PlaybackException error) {
            // State -1 makes inPlaybackState false, so transport calls do nothing until a new
            // source is set.
            updateState(-1);
            Bundle bundle = com.kk.taurus.playerbase.event.EventBundles.create();
            bundle.putString("error_message", error.getErrorCodeName() + ": " + error.getMessage());
            submitErrorEvent(errorEvent(error.errorCode), bundle);
        }
    };

    private static int errorEvent(int errorCode) {
        // ExoPlayer groups error codes by thousands: the 2000s cover input and output, the 3000s
        // parsing, and the 4000s decoding. The connection timeout is itself a 2000s code, so it is
        // checked first. For example, a connection timeout gives -88018, any other 2000s code
        // gives -88015, 3001 gives -88016, and a 1000s code falls through to -88011.
        if (errorCode == PlaybackException.ERROR_CODE_IO_NETWORK_CONNECTION_TIMEOUT) {
            return -88018;
        } else if (errorCode >= 2000 && errorCode < 3000) {
            return -88015;
        } else if (errorCode >= 3000 && errorCode < 4000) {
            return -88016;
        } else if (errorCode >= 4000 && errorCode < 5000) {
            return -88017;
        }
        return -88011;
    }

    @Override
    public void setDataSource(DataSource dataSource) {
        this.dataSource = dataSource;
        Context context = com.kk.taurus.playerbase.config.PlayerLibrary.getAppContext();
        // Without the application context from the library's init no ExoPlayer can be built, so
        // the source fails with -88011 and state -1.
        if (context == null) {
            Bundle bundle = com.kk.taurus.playerbase.event.EventBundles.create();
            bundle.putString("error_message", "player library not initialized");
            updateState(-1);
            submitErrorEvent(-88011, bundle);
            return;
        }
        // Built lazily on first use and kept, so later sources reuse it.
        if (player == null) {
            player = new ExoPlayer.Builder(context).build();
            player.addListener(listener);
        }
        // A display set earlier is attached now, and the holder wins when both a holder and a
        // surface were set.
        if (surfaceHolder != null) {
            player.setVideoSurfaceHolder(surfaceHolder);
        } else if (surface != null) {
            player.setVideoSurface(surface);
        }
        // Both flags are cleared for every source, so the next READY is read as prepared.
        prepared = false;
        buffering = false;
        DefaultHttpDataSource.Factory httpFactory = new DefaultHttpDataSource.Factory().setAllowCrossProtocolRedirects(true);
        // A timeout above 0 sets both the connect and read timeouts, while 0 or less keeps the
        // factory defaults. Cross-protocol redirects let an http link redirect to https and back.
        if (dataSource.getTimeout() > 0) {
            httpFactory.setConnectTimeoutMs(dataSource.getTimeout()).setReadTimeoutMs(dataSource.getTimeout());
        }
        player.setMediaSource(new DefaultMediaSourceFactory(new DefaultDataSource.Factory(context, httpFactory))
                .createMediaSource(MediaItem.fromUri(String.valueOf(dataSource.getData()))));
        // The source is prepared but does not play until start() is called.
        player.setPlayWhenReady(false);
        updateState(1);
        Bundle bundle = com.kk.taurus.playerbase.event.EventBundles.create();
        // The -99001 event carries the source itself under serializable_data and is sent before
        // prepare begins.
        bundle.putSerializable("serializable_data", dataSource);
        submitPlayerEvent(-99001, bundle);
        player.prepare();
    }

    private boolean inPlaybackState() {
        int state = getState();
        // Requires an ExoPlayer and one of the prepared, started, paused or completed states.
        return player != null && (state == 2 || state == 3 || state == 4 || state == 7);
    }

    @Override
    public void setDisplay(IRender render) {
    }

    @Override
    public void setDisplay(SurfaceHolder holder) {
        // Stored so the next setDataSource can attach it to a newly built ExoPlayer.
        surfaceHolder = holder;
        if (player != null) {
            player.setVideoSurfaceHolder(holder);
        }
    }

    @Override
    public void setSurface(Surface surface) {
        this.surface = surface;
        if (player != null) {
            player.setVideoSurface(surface);
        }
    }

    @Override
    public void start(int msc) {
        // Only a positive position seeks first, so 0 or less starts from wherever the player is.
        if (msc > 0) {
            seekTo(msc);
        }
        start();
    }

    @Override
    public void start() {
        int state = getState();
        // Starting twice does nothing, and from completed (7) it seeks to 0 first so playback
        // restarts. It sends -99006 when resuming from pause and -99004 otherwise; for example,
        // paused (4) leads to play, state 3 and -99006, while prepared (2) leads to -99004.
        if (inPlaybackState() && state != 3) {
            if (state == 7) {
                player.seekTo(0);
            }
            player.play();
            updateState(3);
            submitPlayerEvent(state == 4 ? -99006 : -99004, null);
        }
    }

    @Override
    public void pause() {
        if (getState() == 3) {
            player.pause();
            updateState(4);
            submitPlayerEvent(-99005, null);
        }
    }

    @Override
    public void resume() {
        // Only a paused engine resumes, and start then sends -99006.
        if (getState() == 4) {
            start();
        }
    }

    @Override
    public void stop() {
        if (inPlaybackState()) {
            player.stop();
            updateState(5);
            submitPlayerEvent(-99007, null);
        }
    }

    @Override
    public void reset() {
        if (player != null) {
            // The ExoPlayer is stopped and emptied but kept, so the next setDataSource reuses it.
            player.stop();
            player.clearMediaItems();
            updateState(0);
            submitPlayerEvent(-99008, null);
        }
    }

    @Override
    public void seekTo(int timeMs) {
        if (inPlaybackState()) {
            player.seekTo(timeMs);
        }
    }

    @Override
    public void setVolume(float left, float right) {
        if (player != null) {
            // ExoPlayer takes one volume for all channels, so only left is applied.
            player.setVolume(left);
        }
    }

    @Override
    public void setSpeed(float speed) {
        if (player != null) {
            // PlaybackParameters built from one argument sets the speed and leaves the pitch at 1.
            player.setPlaybackParameters(new PlaybackParameters(speed));
        }
    }

    @Override
    public int getCurrentPosition() {
        return inPlaybackState() ? (int) player.getCurrentPosition() : 0;
    }

    @Override
    public int getDuration() {
        // C.TIME_UNSET means the duration is not known yet, and it is reported as 0.
        if (!inPlaybackState() || player.getDuration() == C.TIME_UNSET) {
            return 0;
        }
        return (int) player.getDuration();
    }

    @Override
    public int getAudioSessionId() {
        return player != null ? player.getAudioSessionId() : 0;
    }

    @Override
    public int getVideoWidth() {
        return player != null ? player.getVideoSize().width : 0;
    }

    @Override
    public int getVideoHeight() {
        return player != null ? player.getVideoSize().height : 0;
    }

    @Override
    public boolean isPlaying() {
        // Also requires playWhenReady, which play() sets and pause() clears.
        return player != null && getState() == 3 && player.getPlayWhenReady();
    }

    @Override
    public void release() {
        if (player != null) {
            // The listener is removed before release, so no callback arrives for a released
            // player.
            player.removeListener(listener);
            player.release();
            player = null;
        }
        PlayerBaseLog.debug(TAG, "release");
        surfaceHolder = null;
        surface = null;
        // State -2 and -99009 are reported even when no ExoPlayer existed.
        updateState(-2);
        submitPlayerEvent(-99009, null);
    }
}
