package com.melsadex.join.homed.stb.account.admin;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;

import cn.melsadex.android.otto.OttoUtils;

/**
 * Parental play-time limit: the time played today against the daily limit, and the time played
 * since the last parental check against the single-session limit. Players call onPlayStart (which
 * refuses once a limit is reached) and onPlayStop; while playing, reaching a limit posts
 * OttoAccountPlayTimeReached and the players stop. AccountAdminManager sets the limits from the
 * server's restrictions and posts OttoAccountPlayTimeLockEnd when they are lifted.
 */
public class AccountPlayTimeTracker {
    static final String TAG = AccountPlayTimeTracker.class.getSimpleName();

    public static final int LOCK_NONE = 0;
    public static final int LOCK_DAILY = 1;
    public static final int LOCK_SINGLE = 2;

    public static final AccountPlayTimeTracker sMe = new AccountPlayTimeTracker();

    public static class OttoAccountPlayTimeReached {
    }

    public static class OttoAccountPlayTimeLockEnd {
    }

    private long dailyUsed;
    private long dailyLimit;
    private long singleUsed;
    private long singleLimit;
    /**
     * elapsedRealtime when the current play started, -1 while nothing plays.
     */
    private long playStart = -1;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable checkReached = new Runnable() {
        @Override
        public void run() {
            if (playStart >= 0 && isPlayTimeReached()) {
                Log.d(TAG, "play time reached, daily = " + getPlayTime() + "/" + dailyLimit
                        + ", single = " + getSingleTime() + "/" + singleLimit);
                onPlayStop();
                OttoUtils.postOnUiThread(new OttoAccountPlayTimeReached());
            } else {
                schedule();
            }
        }
    };

    AccountPlayTimeTracker() {
    }

    private long running() {
        return playStart >= 0 ? SystemClock.elapsedRealtime() - playStart : 0;
    }

    /**
     * Time played today, in ms.
     */
    public synchronized long getPlayTime() {
        return dailyUsed + running();
    }

    synchronized long getSingleTime() {
        return singleUsed + running();
    }

    /**
     * Sets the daily time already used and the daily limit (ms); a limit of 0 lifts it.
     */
    public synchronized void reset(long used, long limit) {
        boolean playing = playStart >= 0;
        onPlayStop();
        dailyUsed = used;
        dailyLimit = limit;
        if (playing) {
            resume();
        }
    }

    /**
     * Sets the single-session time used and its limit (ms); a limit of 0 lifts it.
     */
    public synchronized void resetSingle(long used, long limit) {
        boolean playing = playStart >= 0;
        onPlayStop();
        singleUsed = used;
        singleLimit = limit;
        if (playing) {
            resume();
        }
    }

    /**
     * A new session starts (after the parents' check): the single-session time counts from 0.
     */
    public synchronized void clearSingle() {
        boolean playing = playStart >= 0;
        onPlayStop();
        singleUsed = 0;
        if (playing) {
            resume();
        }
    }

    public synchronized boolean hasDailyLock() {
        return dailyLimit > 0;
    }

    public synchronized boolean hasSingleLock() {
        return singleLimit > 0;
    }

    public synchronized boolean isDailyPlaytimeReached() {
        return dailyLimit > 0 && getPlayTime() >= dailyLimit;
    }

    public synchronized boolean isSinglePlayTimeReached() {
        return singleLimit > 0 && getSingleTime() >= singleLimit;
    }

    public synchronized boolean isPlayTimeReached() {
        return isDailyPlaytimeReached() || isSinglePlayTimeReached();
    }

    /**
     * Which limit holds: LOCK_DAILY, LOCK_SINGLE or LOCK_NONE.
     */
    public synchronized int getLockType() {
        if (isDailyPlaytimeReached()) return LOCK_DAILY;
        if (isSinglePlayTimeReached()) return LOCK_SINGLE;
        return LOCK_NONE;
    }

    /**
     * A play starts. Returns false, and counts nothing, when a limit is already reached: the
     * caller must not play.
     */
    public synchronized boolean onPlayStart(Object media) {
        if (isPlayTimeReached()) {
            Log.d(TAG, "onPlayStart refused, lock type = " + getLockType() + ", media = " + media);
            return false;
        }
        if (playStart < 0) {
            resume();
        }
        return true;
    }

    public synchronized void onPlayStop() {
        handler.removeCallbacks(checkReached);
        if (playStart >= 0) {
            long delta = running();
            dailyUsed += delta;
            singleUsed += delta;
            playStart = -1;
        }
    }

    private void resume() {
        playStart = SystemClock.elapsedRealtime();
        schedule();
    }

    private synchronized void schedule() {
        handler.removeCallbacks(checkReached);
        long next = Long.MAX_VALUE;
        if (dailyLimit > 0) next = Math.min(next, dailyLimit - getPlayTime());
        if (singleLimit > 0) next = Math.min(next, singleLimit - getSingleTime());
        if (next != Long.MAX_VALUE) {
            handler.postDelayed(checkReached, Math.max(0, next));
        }
    }
}
