/*
 * Wraps android.media.MediaPlayer, which is made on the first setDataSource and reset for each
 * later source until release. The listeners set in attachListeners move the state to prepared or
 * completed and forward info, buffering, size, seek and error callbacks as library events, while
 * start, pause and stop move the rest. Every transport call checks the base-class state first, so
 * calls made in the wrong state do nothing. A display set before the MediaPlayer exists is stored
 * and attached in setDataSource.
 */
package com.kk.taurus.playerbase.player;

import android.media.MediaPlayer;
import android.media.PlaybackParams;
import android.os.Build;
import android.os.Bundle;
import android.view.Surface;
import android.view.SurfaceHolder;

import com.kk.taurus.playerbase.entity.DataSource;
import com.kk.taurus.playerbase.log.PlayerBaseLog;
import com.kk.taurus.playerbase.render.IRender;

/**
 * Plan 0: the system android.media.MediaPlayer.
 */
public class SysMediaPlayer extends BaseInternalPlayer {

    public static final int PLAN_ID = 0;
    private static final String TAG = "SysMediaPlayer";

    private MediaPlayer mediaPlayer;
    private SurfaceHolder surfaceHolder;
    private Surface surface;

    @Override
    public void setDataSource(DataSource dataSource) {
        this.dataSource = dataSource;
        try {
            if (mediaPlayer == null) {
                mediaPlayer = new MediaPlayer();
            } else {
                // Reusing the instance needs reset() to bring it back to idle before a new source
                // can be set.
                mediaPlayer.reset();
            }
            // Listeners are set again for each source, and each setter replaces the one before.
            attachListeners(mediaPlayer);
            if (surfaceHolder != null) {
                mediaPlayer.setDisplay(surfaceHolder);
            } else if (surface != null) {
                // The holder wins when both a holder and a surface were set.
                mediaPlayer.setSurface(surface);
            }
            mediaPlayer.setDataSource(dataSource.getData());
            updateState(1);
            Bundle bundle = com.kk.taurus.playerbase.event.EventBundles.create();
            bundle.putSerializable("serializable_data", dataSource);
            submitPlayerEvent(-99001, bundle);
            // Preparation runs asynchronously, and the prepared listener then moves the state to 2
            // and sends -99018.
            mediaPlayer.prepareAsync();
        } catch (Exception ex) {
            // Any exception while setting the source ends as an input and output error, -88015,
            // with state -1.
            PlayerBaseLog.error(TAG, "setDataSource: " + ex);
            updateState(-1);
            Bundle bundle = com.kk.taurus.playerbase.event.EventBundles.create();
            bundle.putString("error_message", String.valueOf(ex.getMessage()));
            submitErrorEvent(-88015, bundle);
        }
    }

    private void attachListeners(MediaPlayer player) {
        player.setOnPreparedListener(mp -> {
            updateState(2);
            submitPlayerEvent(-99018, null);
        });
        player.setOnInfoListener((mp, what, extra) -> {
            // Buffering start, buffering end and the first rendered frame get their own events,
            // and every info, those included, is also sent as -99053 with what and extra.
            // Returning true marks the info as handled.
            if (what == MediaPlayer.MEDIA_INFO_BUFFERING_START) {
                submitPlayerEvent(-99010, null);
            } else if (what == MediaPlayer.MEDIA_INFO_BUFFERING_END) {
                submitPlayerEvent(-99011, null);
            } else if (what == MediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START) {
                submitPlayerEvent(-99015, null);
            }
            submitPlayerEvent(-99053, args(what, extra));
            return true;
        });
        // The percent goes into both int_arg1 and int_arg2.
        player.setOnBufferingUpdateListener((mp, percent) -> submitPlayerEvent(-99032, args(percent, percent)));
        player.setOnVideoSizeChangedListener((mp, width, height) -> submitPlayerEvent(-99017, args(width, height)));
        player.setOnSeekCompleteListener(mp -> submitPlayerEvent(-99014, null));
        player.setOnCompletionListener(mp -> {
            updateState(7);
            submitPlayerEvent(-99016, null);
        });
        player.setOnErrorListener((mp, what, extra) -> {
            updateState(-1);
            Bundle bundle = args(what, extra);
            bundle.putString("error_message", "MediaPlayer error what=" + what + ", extra=" + extra);
            // extra holds the detailed code and what the general one, so extra wins when it is
            // set. For example, what MEDIA_ERROR_UNKNOWN with extra MEDIA_ERROR_IO gives -88015,
            // and MEDIA_ERROR_SERVER_DIED with extra 0 gives -88013. Returning true keeps
            // MediaPlayer from also calling the completion listener.
            submitErrorEvent(errorEvent(extra != 0 ? extra : what), bundle);
            return true;
        });
    }

    private static Bundle args(int arg1, int arg2) {
        Bundle bundle = com.kk.taurus.playerbase.event.EventBundles.create();
        bundle.putInt("int_arg1", arg1);
        bundle.putInt("int_arg2", arg2);
        return bundle;
    }

    private static int errorEvent(int code) {
        switch (code) {
            case MediaPlayer.MEDIA_ERROR_NOT_VALID_FOR_PROGRESSIVE_PLAYBACK:
                return -88014;
            case MediaPlayer.MEDIA_ERROR_IO:
                return -88015;
            case MediaPlayer.MEDIA_ERROR_MALFORMED:
                return -88016;
            case MediaPlayer.MEDIA_ERROR_UNSUPPORTED:
                return -88017;
            case MediaPlayer.MEDIA_ERROR_TIMED_OUT:
                return -88018;
            case MediaPlayer.MEDIA_ERROR_SERVER_DIED:
                return -88013;
            // Any code not listed above, including unknown ones, maps to the common error -88011.
            default:
                return -88011;
        }
    }

    private boolean inPlaybackState() {
        int state = getState();
        return mediaPlayer != null && (state == 2 || state == 3 || state == 4 || state == 7);
    }

    @Override
    public void setDisplay(IRender render) {
    }

    @Override
    public void setDisplay(SurfaceHolder holder) {
        surfaceHolder = holder;
        if (mediaPlayer != null) {
            try {
                mediaPlayer.setDisplay(holder);
            } catch (Exception ex) {
                PlayerBaseLog.error(TAG, "setDisplay: " + ex);
            }
        }
    }

    @Override
    public void setSurface(Surface surface) {
        this.surface = surface;
        if (mediaPlayer != null) {
            mediaPlayer.setSurface(surface);
        }
    }

    @Override
    public void start(int msc) {
        if (msc > 0) {
            seekTo(msc);
        }
        start();
    }

    @Override
    public void start() {
        int state = getState();
        // Starting twice does nothing. It sends -99006 when resuming from pause and -99004
        // otherwise, and from completed (7) MediaPlayer plays again from the start.
        if (inPlaybackState() && state != 3) {
            mediaPlayer.start();
            updateState(3);
            submitPlayerEvent(state == 4 ? -99006 : -99004, null);
        }
    }

    @Override
    public void pause() {
        if (getState() == 3) {
            mediaPlayer.pause();
            updateState(4);
            submitPlayerEvent(-99005, null);
        }
    }

    @Override
    public void resume() {
        if (getState() == 4) {
            start();
        }
    }

    @Override
    public void stop() {
        if (inPlaybackState()) {
            mediaPlayer.stop();
            updateState(5);
            submitPlayerEvent(-99007, null);
        }
    }

    @Override
    public void reset() {
        if (mediaPlayer != null) {
            // The MediaPlayer is kept for reuse and goes back to idle.
            mediaPlayer.reset();
            updateState(0);
            submitPlayerEvent(-99008, null);
        }
    }

    @Override
    public void seekTo(int timeMs) {
        if (inPlaybackState()) {
            mediaPlayer.seekTo(timeMs);
        }
    }

    @Override
    public void setVolume(float left, float right) {
        if (mediaPlayer != null) {
            mediaPlayer.setVolume(left, right);
        }
    }

    @Override
    public void setSpeed(float speed) {
        // Speed needs API 23 and a prepared player, and older devices ignore the call.
        if (inPlaybackState() && Build.VERSION.SDK_INT >= 23) {
            PlaybackParams params = mediaPlayer.getPlaybackParams().setSpeed(speed);
            mediaPlayer.setPlaybackParams(params);
            // A nonzero speed set through setPlaybackParams also starts a prepared MediaPlayer, so
            // it is paused again unless the engine was already started. For example, a paused
            // engine given speed 1.5 gets the params and is then paused, so it stays paused at the
            // new speed.
            if (getState() != 3 && speed != 0) {
                mediaPlayer.pause();
            }
        }
    }

    @Override
    public int getCurrentPosition() {
        return inPlaybackState() ? mediaPlayer.getCurrentPosition() : 0;
    }

    @Override
    public int getDuration() {
        // Returns 0 until the source is prepared.
        return inPlaybackState() ? mediaPlayer.getDuration() : 0;
    }

    @Override
    public int getAudioSessionId() {
        return mediaPlayer != null ? mediaPlayer.getAudioSessionId() : 0;
    }

    @Override
    public int getVideoWidth() {
        return mediaPlayer != null ? mediaPlayer.getVideoWidth() : 0;
    }

    @Override
    public int getVideoHeight() {
        return mediaPlayer != null ? mediaPlayer.getVideoHeight() : 0;
    }

    @Override
    public boolean isPlaying() {
        // Requires both the started state and MediaPlayer's own playing flag.
        return getState() == 3 && mediaPlayer.isPlaying();
    }

    @Override
    public void release() {
        if (mediaPlayer != null) {
            mediaPlayer.release();
            mediaPlayer = null;
        }
        surfaceHolder = null;
        surface = null;
        // State -2 and -99009 are reported even when no MediaPlayer existed.
        updateState(-2);
        submitPlayerEvent(-99009, null);
    }
}
