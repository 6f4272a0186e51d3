/*
 * Wraps a VideoSurface behind VideoPlayerListener. start stores the url and resume position.
 * onVideoPrepared seeks there and starts a 500 ms tick on a main-looper handler. Each tick reports
 * the position, may signal the coming end and checks the trial limit. Player callbacks and key
 * seeking update playState, which decides whether ticking goes on. Fast-forward and rewind keys
 * build up a pending target that is applied only on key release.
 */
package com.melsadex.join.topway.homed.vod.video;

import android.graphics.Rect;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;

import com.melsadex.join.homed.lib.data.MarkInfo;
import com.melsadex.join.homed.lib.data.ad.AdListResp;
import com.melsadex.join.homed.lib.data.media.Video;
import com.melsadex.join.homed.stb.BusinessConfig;
import com.melsadex.join.mediaplayer.IMediaPlayer;
import com.melsadex.join.mediaplayer.VideoSurface;
import com.melsadex.join.topway.homed.vod.VideoPlayerActivity;

/**
 * Plays the VOD player's url in its VideoSurface and reports to the activity: the resume position,
 * the time ticks, the approaching end, the end and the errors. An unpaid video (is_purchased 0, not
 * free_trial_type 2) is paused at the end of its free trial (free_trial_time seconds) and the
 * try-watch-over UI is shown; it cannot be sought past that point.
 */
public class VideoPlayerControl implements VideoPlayerListener {
    static final String TAG = "VideoPlayerControl";
    public static final int STATE_IDLE = 0;
    public static final int STATE_PLAYING = 1;
    public static final int STATE_PAUSED = 2;
    public static final int STATE_COMPLETED = 3;
    static final int MSG_TICK = 1;
    static final int MSG_RETRY = 2;
    static final long TICK_MS = 500;

    protected final VideoPlayerActivity activity;
    protected final VideoSurface video;
    protected VideoPlayerControlListener listener;
    /**
     * Ticks reschedule themselves only while this is STATE_PLAYING.
     */
    protected int playState = STATE_IDLE;
    protected String url;
    protected long startPosition;
    /**
     * Target of an ongoing key seek, or -1 when there is none; while it is set, getCurrentPosition
     * returns it instead of the player's position.
     */
    protected long pendingSeek = -1;
    /**
     * Steps taken in the current key seek; it selects the step size.
     */
    protected int seekRepeat;
    protected boolean seeking;
    /**
     * Makes willEndPlay fire once per start.
     */
    protected boolean willEndNotified;
    /**
     * Kept so a newly prepared video gets the same speed.
     */
    protected float playRate = 1f;
    protected MarkInfo markInfo;
    protected int programFlag;

    /**
     * Bound to the main looper, so ticks and retries reach the player and activity on the UI
     * thread, whatever thread schedules them.
     */
    private final Handler mHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_TICK:
                    onTick();
                    break;
                case MSG_RETRY:
                    // Retries from the position at the moment the retry fires.
                    restartOriginVideo(getCurrentPosition());
                    break;
            }
        }
    };

    public VideoPlayerControl(VideoPlayerActivity activity, VideoSurface video) {
        this.activity = activity;
        this.video = video;
        video.setOnPreparedListener(new IMediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(IMediaPlayer mp) {
                onVideoPrepared();
            }
        });
        video.setOnCompletionListener(new IMediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(IMediaPlayer mp) {
                Log.d(TAG, "onCompletion");
                setPlayState(STATE_COMPLETED);
                mHandler.removeMessages(MSG_TICK);
                // Passing the duration makes any trial ending at or before the end count as over,
                // so the trial UI replaces the end screen; a trial longer than the video still
                // shows the end screen.
                if (!stopIfTrialOver(getDuration())) {
                    activity.showEndFragment();
                }
            }
        });
        video.setOnErrorListener(new IMediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(IMediaPlayer mp, int what, int extra) {
                Log.d(TAG, "onError what=" + what + ", extra=" + extra);
                mHandler.removeMessages(MSG_TICK);
                setPlayState(STATE_IDLE);
                activity.showPlayError("播放失败(" + what + ")", what, extra);
                return true;
            }
        });
    }

    @Override
    public void setVideoPlayerControlListener(VideoPlayerControlListener listener) {
        this.listener = listener;
    }

    private void notifyState(int state) {
        if (listener != null) {
            listener.notifyPlayerStateChanged(state);
        }
    }

    /**
     * Plays the url (the second argument; the player activity passes its programme type first). False when the
     * url can not be played (empty or without a scheme).
     */
    @Override
    public boolean start(String type, String videoUrl, long startPosition) {
        Log.d(TAG, "start type=" + type + ", url=" + videoUrl + ", position=" + startPosition);
        // A bare file path has no scheme and is refused.
        if (TextUtils.isEmpty(videoUrl) || Uri.parse(videoUrl).getScheme() == null) {
            return false;
        }
        // A resume point at or past the trial end would stop at once, so playback restarts from 0:
        // with a 300 s trial, 320,000 ms becomes 0.
        if (startPosition > 0 && isTrialLimited() && startPosition >= getTrialEnd()) {
            startPosition = 0;
        }
        this.url = videoUrl;
        this.startPosition = startPosition;
        willEndNotified = false;
        pendingSeek = -1;
        // Resetting to idle makes onVideoPrepared switch to playing; a leftover paused state would
        // keep the new video paused.
        setPlayState(STATE_IDLE);
        video.setVideoURI(Uri.parse(videoUrl));
        video.start();
        return true;
    }

    protected void onVideoPrepared() {
        Log.d(TAG, "onPrepared startPosition=" + startPosition);
        activity.clearPlayError();
        // The resume position is applied once and reported; zeroing it keeps a later prepare from
        // seeking again.
        if (startPosition > 0) {
            video.seekTo(startPosition);
            activity.onFirstSeek(startPosition);
            startPosition = 0;
        }
        if (playRate != 1f) {
            video.setPlaySpeed(playRate);
        }
        // A pause made before preparation stays in force.
        if (playState != STATE_PAUSED) {
            setPlayState(STATE_PLAYING);
        }
        notifyState(VideoPlayerControlListener.STATE_DURATION_INFO);
        // Removing first keeps a single tick chain, even if prepare fires again.
        mHandler.removeMessages(MSG_TICK);
        mHandler.sendEmptyMessage(MSG_TICK);
    }

    protected void onTick() {
        long pos = getCurrentPosition();
        // Checked before reporting, so no time past the trial end reaches the activity; once over,
        // ticking stops.
        if (stopIfTrialOver(pos)) {
            return;
        }
        activity.onTimeTick(pos);
        long duration = getDuration();
        // With sWillEndPlayMaxTime at 30,000 and a 3,600,000 ms video, the notice fires once, on
        // the first tick at or after 3,570,000 ms.
        if (BusinessConfig.sEnableVodNeedWillEndPlay && !willEndNotified && duration > 0
                && duration - pos <= BusinessConfig.sWillEndPlayMaxTime) {
            willEndNotified = true;
            activity.willEndPlay();
        }
        // Paused, completed or idle playback ends the chain; playOrPause and onVideoPrepared start
        // it again.
        if (playState == STATE_PLAYING) {
            mHandler.sendEmptyMessageDelayed(MSG_TICK, TICK_MS);
        }
    }

    /**
     * Whether the playing video is unpaid and plays only for its trial.
     */
    protected boolean isTrialLimited() {
        Video v = activity.vodInfo;
        // free_trial_type 2 exempts a video; without video info nothing is limited.
        return v != null && v.is_purchased == 0 && v.free_trial_type != 2;
    }

    /**
     * The end (ms) of the free trial.
     */
    protected long getTrialEnd() {
        // Seconds to ms: 120 gives 120,000. Every caller checks isTrialLimited first, which
        // ensures vodInfo is set.
        return activity.vodInfo.free_trial_time * 1000;
    }

    /**
     * At or past the trial end of an unpaid video, pauses it and shows the try-watch-over UI.
     */
    protected boolean stopIfTrialOver(long position) {
        // With a 120 s trial, 119,999 plays on and 120,000 stops.
        if (!isTrialLimited() || position < getTrialEnd()) {
            return false;
        }
        Log.d(TAG, "trial over at " + position);
        mHandler.removeMessages(MSG_TICK);
        // The UI is shown only while the activity's trialWatchOver is false.
        if (!activity.trialWatchOver) {
            activity.showTryWatchOverFragment();
        }
        // Avoids a second pause and a second notification when already paused.
        if (playState != STATE_PAUSED) {
            pause();
        }
        return true;
    }

    @Override
    public void setPlayState(int state) {
        playState = state;
    }

    @Override
    public int getPlayState() {
        return playState;
    }

    /**
     * Pauses a playing video, or plays a paused one (not past the trial end). Returns true when
     * there is nothing to toggle.
     */
    @Override
    public boolean playOrPause() {
        if (playState == STATE_PLAYING) {
            pause();
            return false;
        } else if (playState == STATE_PAUSED) {
            // Resuming here would only be stopped by the next tick, so the trial UI shows and the
            // video stays paused.
            if (isTrialLimited() && getCurrentPosition() >= getTrialEnd()) {
                activity.showTryWatchOverFragment();
                return true;
            }
            video.resume();
            setPlayState(STATE_PLAYING);
            notifyState(VideoPlayerControlListener.STATE_PLAY);
            // Restarts the ticking that pause stopped.
            mHandler.removeMessages(MSG_TICK);
            mHandler.sendEmptyMessage(MSG_TICK);
            return false;
        }
        return true;
    }

    @Override
    public void pause() {
        video.pause();
        setPlayState(STATE_PAUSED);
        mHandler.removeMessages(MSG_TICK);
        notifyState(VideoPlayerControlListener.STATE_PAUSE);
    }

    @Override
    public void replay() {
        if (url != null) {
            start(null, url, 0);
        }
    }

    @Override
    public void stop() {
        // Drops pending ticks and retries, so neither fires after the stop.
        mHandler.removeCallbacksAndMessages(null);
        video.stopPlayback();
        setPlayState(STATE_IDLE);
        notifyState(VideoPlayerControlListener.STATE_STOP);
    }

    @Override
    public int volumeAdd() {
        activity.getSettingManager().changeVolume(true);
        return activity.getSettingManager().getCurrentVoluome();
    }

    @Override
    public int volumeMin() {
        activity.getSettingManager().changeVolume(false);
        return activity.getSettingManager().getCurrentVoluome();
    }

    @Override
    public void setProgramFlag(int flag) {
        programFlag = flag;
    }

    /**
     * Seeks to time (ms), but not past the end of an unpaid video's trial.
     */
    @Override
    public void seek(long time) {
        if (isTrialLimited() && time >= getTrialEnd()) {
            stopIfTrialOver(time);
            return;
        }
        seeking = true;
        // Negative targets are clamped to 0.
        video.seekTo(Math.max(0, time));
        seeking = false;
        notifyState(VideoPlayerControlListener.STATE_SEEK_COMPLETE);
    }

    /**
     * The step of the n-th repeated seek key: fixed 10 s, the first configured step, or a share of
     * the duration at the configured speed.
     */
    protected long seekStep() {
        if (BusinessConfig.sEnableVodSeekStep) {
            return 10 * 1000;
        }
        // The configured first step applies only to the first press of a run.
        if (seekRepeat == 0 && BusinessConfig.sVodFirstSeekStep > 0) {
            return BusinessConfig.sVodFirstSeekStep;
        }
        int[] idx = BusinessConfig.sVodSeekSpeedIndex;
        // Repeats past the index table reuse its last entry. A speed of 2 on a 3,600,000 ms video
        // gives 2/200 of it, which is 36,000 ms; any step under 5,000 ms is raised to 5,000.
        float speed = BusinessConfig.sVodSeekSpeedArray[idx[Math.min(seekRepeat, idx.length - 1)]];
        return Math.max(5 * 1000, Math.round(speed / 200.0 * getDuration()));
    }

    private long moveSeek(int sign) {
        // The first press of a run starts from the real position and resets the count.
        if (pendingSeek < 0) {
            pendingSeek = getCurrentPosition();
            seekRepeat = 0;
        }
        // Clamped to [0, duration]: from 10,000 ms, a 30,000 ms rewind lands on 0. While the
        // duration is still 0, every target becomes 0.
        pendingSeek = Math.max(0, Math.min(getDuration(), pendingSeek + sign * seekStep()));
        seekRepeat++;
        notifyState(sign > 0 ? VideoPlayerControlListener.STATE_FASTWARD : VideoPlayerControlListener.STATE_BACKWARD);
        return pendingSeek;
    }

    private long commitSeek() {
        // A release with no prior press commits the current position.
        long target = pendingSeek >= 0 ? pendingSeek : getCurrentPosition();
        // Cleared before seek, so the trial check and getCurrentPosition use the real position
        // again.
        pendingSeek = -1;
        seekRepeat = 0;
        seek(target);
        return target;
    }

    @Override
    public long backward() {
        return moveSeek(-1);
    }

    @Override
    public long backwardUp() {
        return commitSeek();
    }

    @Override
    public long fastward() {
        return moveSeek(1);
    }

    @Override
    public long fastwardUp() {
        return commitSeek();
    }

    @Override
    public long getCurrentPosition() {
        // Lets the progress display follow a key seek before it is applied.
        return pendingSeek >= 0 ? pendingSeek : video.getCurrentPosition();
    }

    @Override
    public long getDuration() {
        return video.getDuration();
    }

    @Override
    public float getPlayRate() {
        return playRate;
    }

    @Override
    public boolean setPlayRate(float rate) {
        // Zero or negative rates are refused and the speed stays as it was.
        if (rate <= 0) {
            return false;
        }
        playRate = rate;
        video.setPlaySpeed(rate);
        return true;
    }

    @Override
    public void setDisplay(Rect frame) {
        video.setVideoBounds(frame);
    }

    @Override
    public void setVolume(float leftVolume, float rightVolume) {
        video.setVolume(leftVolume, rightVolume);
    }

    @Override
    public void onDestroy() {
        stop();
    }

    /**
     * Plays the url again from playTime (ms), e.g. after an error.
     */
    @Override
    public void restartOriginVideo(long playTime) {
        if (url != null) {
            start(null, url, playTime);
        }
    }

    @Override
    public void scheduleErrorRetry(long millis, int msg) {
        // Only one retry waits at a time; a new schedule replaces the old one.
        mHandler.removeMessages(MSG_RETRY);
        mHandler.sendEmptyMessageDelayed(MSG_RETRY, millis);
    }

    @Override
    public boolean isSeeking() {
        // Also true while a key seek is building up, not only inside seek.
        return seeking || pendingSeek >= 0;
    }

    @Override
    public void setMarkInfo(MarkInfo markInfo) {
        this.markInfo = markInfo;
    }

    /**
     * No preview or ad is played through this control.
     */
    @Override
    public Video.PreviewMediaInfo getPlayingPreview() {
        return null;
    }

    @Override
    public AdListResp.AdItem getPlayingAd() {
        return null;
    }

    @Override
    public void playPreview(Video.PreviewMediaInfo adInfo) {
    }

    /**
     * Seeks to the start, or to just before the end.
     */
    @Override
    public void replayWithStartOrEnd(boolean seekStart) {
        // For a 600,000 ms video this seeks to 595,000; videos of 5 s or less go to 0. The trial
        // limit in seek still applies.
        seek(seekStart ? 0 : Math.max(0, getDuration() - 5000));
    }

    @Override
    public void setSameVideoSwitch(boolean isSwitch, int position) {
        video.setSameVideoSwitch(isSwitch, position);
    }

    @Override
    public boolean isPlayingAd() {
        return false;
    }

    @Override
    public String getProp(int id) {
        return video.getProp(id);
    }
}
