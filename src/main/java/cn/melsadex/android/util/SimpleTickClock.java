/*
 * Counts elapsed milliseconds scaled by a rate: on each main-looper tick, every delayMs, it
 * samples the realtime clock and clamps the total to between 0 and max. A pending message 0 on
 * tickHandler marks the clock as running; pause removes it and start posts it. The setters first
 * fold the time since the last sample into elapsed, then restart sampling from now so that span is
 * not counted twice.
 */
package cn.melsadex.android.util;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;

public class SimpleTickClock {
    protected int delayMs = 500;
    protected float rate = 1;
    protected long elapsed = 0;
    protected long lastSampleTime;
    protected long max = Long.MAX_VALUE;

    public SimpleTickClock() {
        lastSampleTime = SystemClock.elapsedRealtime();
    }

    protected Handler tickHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            long ns = SystemClock.elapsedRealtime();
            // With rate 1.5 and 500 ms between samples, elapsed grows by 750, and a negative rate
            // counts down, stopping at 0.
            elapsed += rate * (ns - lastSampleTime);
            elapsed = Math.min(max, Math.max(0, elapsed));
            lastSampleTime = ns;
            sendEmptyMessageDelayed(0, delayMs);
        }
    };

    public void start() {
        // When the clock is already running, returning here keeps lastSampleTime, so the span
        // since the last tick is not lost.
        if (tickHandler.hasMessages(0)) {
            return;
        }
        lastSampleTime = SystemClock.elapsedRealtime();
        tickHandler.removeCallbacksAndMessages(null);
        tickHandler.sendEmptyMessageDelayed(0, delayMs);
    }

    public void pause() {
        fixFraction();
        tickHandler.removeCallbacksAndMessages(null);
    }

    /**
     * tryResume restarts ticking only if the clock was running, so a paused clock stays paused
     * with the new value.
     */
    public void sync(long elapsed) {
        this.elapsed = elapsed;
        tryResume();
    }
    
    protected void tryResume() {
        if (tickHandler.hasMessages(0)) {
            tickHandler.removeCallbacksAndMessages(null);
            start();
        }
    }

    public void setDelayMs(int delayMs) {
        if (delayMs <= 0) {
            throw new IllegalArgumentException("delayMs must greater than 0.");
        }
        fixFraction();
        this.delayMs = delayMs;
        tryResume();
    }

    public void setRate(float rate) {
        fixFraction();
        this.rate = rate;
        tryResume();
    }

    public float getRate() {
        return rate;
    }

    public void setMax(long max) {
        this.max = max;
    }

    protected void fixFraction() {
        if (tickHandler.hasMessages(0)) {
            long ns = SystemClock.elapsedRealtime();
            elapsed += rate * (ns - lastSampleTime);
            elapsed = Math.min(max, Math.max(0, elapsed));
        }
    }

    public long getElapsed() {
        return elapsed;
    }

    public void reset() {
        reset(0);
    }

    /**
     * Also restores the default rate and max, but delayMs is kept.
     */
    public void reset(long start) {
        pause();
        elapsed = start;
        max = Long.MAX_VALUE;
        rate = 1;
    }
}
