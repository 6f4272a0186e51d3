/*
 * The state is keyed on started and paused. setData resets per-source counters, delayPlay stamps
 * the request time, and start sends START once and RESUME after a pause. stop or completion ends
 * the session until the next start. Played time accumulates in playedMillis from slices begun at
 * playStartTime, measured with elapsedRealtime; the send timestamp comes from the server-synced
 * TimeUtils clock. Fields are not guarded, so callers should stay on one thread.
 */
package com.ixrerix.dvblive.player.protobuf;

import android.content.Context;
import android.os.SystemClock;

import com.ixrerix.dvblive.base.utils.TimeUtils;
import com.ixrerix.dvblive.player.PlayerStatus2;
import com.ixrerix.dvblive.player.auth.PlayAuthManager;
import com.ixrerix.dvblive.player.protobuf.data.PlayDvbMessageBody;
import com.ixrerix.dvblive.player.protobuf.data.VideoStreamMessageBody;
import com.ixrerix.dvblive.player.protobuf.rule.PlayType;
import com.ixrerix.dvblive.player.util.PlayPingBackUtils;
import com.ixrerix.dvblive.player.util.PlayerLog;

/**
 * Turns the player's life into play pingbacks: start (with the time from request to start),
 * pause, resume, seek, stalls and the resume after them (with the stall's length), stop,
 * completion and errors. Every pingback carries the time played so far.
 */
public class PingBackPlayerListener {

    private static final String TAG = "PingBackPlayerListener";

    private final Context context;
    private final PlayerStatus2 status;
    private PingbackInfo info;
    /**
     * Counts setData calls, so each source gets the next number, starting at 1.
     */
    private int playOrder;
    /**
     * Set by delayPlay and not cleared by setData, so a START without a fresh delayPlay measures
     * from the last one.
     */
    private long requestTime;
    /**
     * Start of the running unpaused slice; 0 means no slice has begun.
     */
    private long playStartTime;
    private long playedMillis;
    /**
     * Zero while no stall is open. A nonzero value marks a BLOCK still waiting for its
     * RESUME_AFTER_BLOCK.
     */
    private long blockStartTime;
    private boolean started;
    private boolean paused;

    public PingBackPlayerListener(Context context, PlayerStatus2 status) {
        this.context = context;
        this.status = status;
    }

    /**
     * A new source: counters start again.
     */
    public void setData(PingbackInfo info) {
        this.info = info;
        // Incremented for the new source, e.g. the third setData sends playOrder 3.
        playOrder++;
        started = false;
        paused = false;
        playedMillis = 0;
        playStartTime = 0;
        blockStartTime = 0;
    }

    /**
     * The source is about to be handed to the player.
     */
    public void delayPlay() {
        requestTime = SystemClock.elapsedRealtime();
    }

    public void onPrepared(Object player) {
        PlayerLog.debug(TAG, "onPrepared: " + player);
    }

    public void start() {
        long now = SystemClock.elapsedRealtime();
        if (!started) {
            started = true;
            playStartTime = now;
            PlayDvbMessageBody body = buildBody(PlayType.START);
            // Start latency in ms, e.g. delayPlay at 10 000 and start at 10 850 gives 850. Without
            // any delayPlay, -99 is sent.
            body.setRealTime(requestTime > 0 ? now - requestTime : -99);
            send(body);
        } else if (paused) {
            paused = false;
            // A new slice opens here, so the time spent paused is never counted.
            playStartTime = now;
            send(buildBody(PlayType.RESUME));
        }
    }

    public void pause() {
        if (started && !paused) {
            // The running slice is closed before paused is set, because countPlayed adds nothing
            // once paused is true.
            countPlayed();
            paused = true;
            send(buildBody(PlayType.PAUSE));
        }
    }

    public void seekTo(int position) {
        if (started) {
            send(buildBody(PlayType.SEEK));
        }
    }

    public void onBufferingStart(boolean fromPlayer) {
        // Only one stall can be open at a time; another buffering start is ignored until the stop.
        if (started && blockStartTime == 0) {
            blockStartTime = SystemClock.elapsedRealtime();
            PlayDvbMessageBody body = buildBody(PlayType.BLOCK);
            body.setBlockType(1);
            send(body);
        }
    }

    public void onBufferingStop(boolean fromPlayer) {
        // There is no started check, so a stall opened before stop still gets its
        // RESUME_AFTER_BLOCK. The duration is measured from the block's start, e.g. a block at 5
        // 000 and a stop at 6 200 give 1200 ms.
        if (blockStartTime > 0) {
            PlayDvbMessageBody body = buildBody(PlayType.RESUME_AFTER_BLOCK);
            body.setBlockType(1);
            body.setBlockDuration(SystemClock.elapsedRealtime() - blockStartTime);
            blockStartTime = 0;
            send(body);
        }
    }

    public void stop() {
        if (started) {
            // Brings playedMillis up to date so the STOP carries the full played time.
            countPlayed();
            send(buildBody(PlayType.STOP));
            // Cleared after the send. A later start sends a new START but keeps the played time,
            // since only setData zeroes it.
            started = false;
        }
    }

    public void onCompletion(Object player) {
        if (started) {
            countPlayed();
            send(buildBody(PlayType.COMPLETE));
            started = false;
        }
    }

    public void onError(String error) {
        // Sent whether or not playback started; the error string goes in the trit field.
        PlayDvbMessageBody body = buildBody(PlayType.ERROR);
        body.setTrit(error);
        send(body);
    }

    private void countPlayed() {
        // Adds the slice since playStartTime and opens a new one at now, e.g. a slice from 2 000
        // to 7 000 adds 5000 ms. Nothing is added while paused or before the first start.
        if (!paused && playStartTime > 0) {
            playedMillis += SystemClock.elapsedRealtime() - playStartTime;
            playStartTime = SystemClock.elapsedRealtime();
        }
    }

    private PlayDvbMessageBody buildBody(PlayType playType) {
        // Each pingback folds in the running slice first, so its play duration is current.
        if (started && !paused && playStartTime > 0) {
            countPlayed();
        }
        PlayDvbMessageBody body = new PlayDvbMessageBody();
        body.setPlayType(playType);
        body.setPlayOrder(playOrder);
        body.setPlayDuration(playedMillis);
        // The duration field carries the player state, or -99 when no status was given.
        body.setDuration(status != null ? status.getState() : -99);
        // Before any setData, only the play fields are filled and no stream body is attached.
        if (info != null) {
            body.setVideoType(info.getVideoType());
            body.setAccesstoken(info.getAccessToken());
            body.setContentid(info.getContentId());
            body.setExtinfo(info.getExtraInfo());
            body.setStreamtype(info.getIsDrm());
            body.setIsH265(info.getIsH265());
            body.setIsPreview(info.getIsPreview());
            VideoStreamMessageBody stream = new VideoStreamMessageBody();
            stream.setContentId(info.getContentId());
            stream.setAccessToken(info.getAccessToken());
            stream.setMediaInfo(info.getMediaInfo());
            stream.setExtraInfo(info.getExtraInfo());
            body.setVideoStreamMessageBody(stream);
        }
        return body;
    }

    private void send(PlayDvbMessageBody body) {
        // Stamped with the server-synced clock and the user id held by PlayAuthManager.
        PlayPingBackUtils.sendPlayPingBackForUser(context, body, TimeUtils.currentTimeMillis(), 0,
                PlayAuthManager.accessUserId);
    }
}
