/*
 * Turns a stream of integer player event codes into a repeating callback on the main thread.
 * onEvent tracks two flags and starts the timer once it has seen both code -99018 and one of
 * -99004 or -99006, in either order. Another set of codes, onReset, or setEnabled(false) stops it.
 * While it runs, the main-looper Handler calls the TimeoutCallback and reposts itself every
 * delayMillis.
 */
package com.kk.taurus.playerbase.player;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

public class BufferTimeoutTimer {
    private final int delayMillis;
    private boolean bufferStarted = false;
    private boolean bufferEnded = false;
    private boolean enabled = true;
    private boolean suppressed = false;
    private TimeoutCallback callback;
    public interface TimeoutCallback {
        void onTimeout();
    }

    public BufferTimeoutTimer(int delayMillis) {
        this.delayMillis = delayMillis;
    }

    /**
     * Enabling starts the timer directly without checking the buffer flags. Disabling stops it and
     * turns startTimer into a no-op until the timer is enabled again.
     */
    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
        if (!enabled) stopTimer(); // 立即停止并取消任何待执行任务
        else startTimer();
    }


    public void onEvent(int code, Bundle bundle) {
        switch (code) {
            case -99018:
                bufferEnded = true;
                if (bufferStarted) startTimer();
                break;

            case -99004:
            case -99006:
                bufferStarted = true;
                if (bufferEnded) startTimer();
                break;

            case -99008:
            case -99005:
            case -99016:
            case -99009:
            case -99007:
            case -99001:
                // Only bufferStarted is cleared, so a later -99004 or -99006 restarts the timer at
                // once because bufferEnded stays true; onReset clears both flags.
                bufferStarted = false;
                stopTimer(); // 立即停止并取消任何待执行任务
                break;

            default: break;
        }
    }

    public void startTimer() {
        if(!enabled){
            return;
        }
        suppressed = false;
        cancelTimeout();
        // Posted with no delay, so the first callback runs on the next main-loop pass and only the
        // later ones wait delayMillis.
        handler.sendEmptyMessage(1);
    }

    public void setCallback(TimeoutCallback callback) {
        this.callback = callback;
    }

    public void onReset(int code, Bundle bundle) {
        bufferStarted = bufferEnded = false;
        stopTimer(); // 立即停止并取消任何待执行任务
    }

    public void stopTimer() {
        // Checked in handleMessage, which then neither calls back nor reschedules; startTimer
        // clears it again.
        suppressed = true;
        cancelTimeout();
    }

    private void scheduleTimeout() {
        cancelTimeout(); // 避免重复调度
        handler.sendEmptyMessageDelayed( 1, delayMillis);
    }

    private void cancelTimeout() {
        handler.removeMessages(1);
    }

    private final Handler handler = new Handler(Looper.getMainLooper()){
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (msg.what == 1) {
                if (!enabled) return;
                if (suppressed) return; // 取消发生
                if (callback != null) callback.onTimeout();
                // 重新调度下一次超时（除非被取消）
                scheduleTimeout();
            }
        }
    };
}
