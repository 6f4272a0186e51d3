/*
 * Throttles a task so that it runs at most once per limit milliseconds. runTask either runs the
 * task at once or replaces any pending delayed message with the newest task. The main-looper
 * callback later runs that task and records the time.
 */
package com.melsadex.join.homed.stb.util;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;

import cn.melsadex.android.Log;
import cn.melsadex.android.util.WeakRefHandler;

/**
 * 该类是减少任务执行频率
 * <p>
 * 在限制时间内多次提交任务的时候，只会执行最后一次提交的任务，
 * 该任务会延迟到距离上次执行满限制时间后再执行。
 * <p>
 * 一般适用那些快速变化数值的控件，例如：拖动条等，执行复杂任务场景中使用。
 */
public class TaskRateLimiter {
    static final String TAG = TaskRateLimiter.class.getSimpleName();
    private Handler handler;

    public TaskRateLimiter() {
        // Field initializers run before this body, so callback is already set here. Delayed tasks
        // run on the main thread, while immediate ones run on the caller's thread.
        handler = new WeakRefHandler(Looper.getMainLooper(), callback);
    }

    private Handler.Callback callback = new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            if (msg.what == 0) {
                Runnable runnable = (Runnable) msg.obj;
                runnable.run();
                lastRunTime = SystemClock.elapsedRealtime();
            }
            return true;
        }
    };

    /**
     * Stays null until the first run, so the first call always runs immediately.
     */
    private Long lastRunTime;

    /**
     * 运行任务
     *
     * @param limit    限制时间
     * @param runnable 任务
     */
    public void runTask(int limit, Runnable runnable) {
        long current = SystemClock.elapsedRealtime();

        // Dropping the pending message keeps only the newest task.
        handler.removeMessages(0);

        Log.d(TAG, "runTask limit = " + limit
                + ", lastRunTime = " + lastRunTime + ", current = " + current);

        if (lastRunTime != null && (current - lastRunTime) < limit) {
            // 此次执行时间距离上次时间太短，可以选择排队模式或者最新覆盖模式
            // 排队模式需要自己维护一个队列。本类采用的是最新覆盖模式。
            long dur = limit - (current - lastRunTime);
            Message message = handler.obtainMessage(0, runnable);
            handler.sendMessageDelayed(message, dur);
        } else {
            // 图省事，直接执行
            runnable.run();
            lastRunTime = current;
        }
    }

    /**
     * 清除所有任务
     */
    public void clearTask() {
        // Only pending tasks are dropped; lastRunTime is left as it is.
        handler.removeCallbacksAndMessages(null);
    }
}
