/*
 * Builds thread pools and schedulers whose threads carry a given name and a running number, plus
 * two Looper helpers. Pools with equal core and max sizes get an unbounded queue. Other pools get
 * a queue of fifteen slots per extra thread; when that queue and all max threads are full, the
 * oldest queued task is dropped to admit the new one.
 */
package cn.melsadex.android.util;

import android.os.Build;
import android.os.HandlerThread;
import android.os.Looper;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

public class ThreadUtils {

    public static ThreadFactory getFactory(String name) {
        return new NamedThreadFactory(name);
    }

    public static class NamedThreadFactory implements ThreadFactory {
        private final AtomicInteger mCount = new AtomicInteger(1);
        private String prefix;

        public NamedThreadFactory(String prefix) {
            this.prefix = prefix;
        }

        @Override
        public Thread newThread(Runnable r) {
            // Threads are named "name #1", "name #2" and so on, counting from 1 for each factory.
            return new Thread(r, prefix + " #" + mCount.getAndIncrement());
        }
    }

    public static ExecutorService newSingleThreadExecutor(String name) {
        // A keep-alive of 0 keeps the single thread alive until shutdown, because core timeout is
        // never enabled.
        return newExecutor(1, 1, name, 0);
    }

    public static ExecutorService newExecutor(int core, int max, String name) {
        return newExecutor(core, max, name, 60); // default 60 seconds for keep alive
    }

    public static ExecutorService newExecutor(int core, int max, String name, long keepAliveSeconds) {
        // Equal sizes are split off because the bounded queue would get capacity 0, which
        // LinkedBlockingQueue rejects with IllegalArgumentException.
        if (core == max) {
            ThreadPoolExecutor executor = new ThreadPoolExecutor(
                    core,
                    max,
                    keepAliveSeconds,
                    TimeUnit.SECONDS,
                    new LinkedBlockingQueue<Runnable>(),
                    getFactory(name),
                    new ThreadPoolExecutor.DiscardOldestPolicy());
            // allowCoreThreadTimeOut throws with a zero keep-alive, hence the check; once enabled,
            // idle threads, core ones included, end after keepAliveSeconds.
            if (keepAliveSeconds > 0) {
                executor.allowCoreThreadTimeOut(true);
            }
            return executor;
        }
        // Core 2 and max 4 give a queue of 30, while a max below core gives a negative capacity
        // and an IllegalArgumentException.
        ThreadPoolExecutor executor = new ThreadPoolExecutor(
                core,
                max,
                keepAliveSeconds,
                TimeUnit.SECONDS,
                // threads beyond core are only created once 15*(max-core) works are queued
                new LinkedBlockingQueue<Runnable>(15 * (max - core)),
                getFactory(name),
                new ThreadPoolExecutor.DiscardOldestPolicy());
        if (keepAliveSeconds > 0) {
            executor.allowCoreThreadTimeOut(true);
        }
        return executor;
    }

    public static ScheduledExecutorService newScheduledExecutor(int core, String name) {
        return new ScheduledThreadPoolExecutor(core, getFactory(name));
    }

    public static boolean isMainThread() {
        return Looper.myLooper() == Looper.getMainLooper();
    }

    /**
     * quitSafely exists from API 18 and is looked up by reflection. Any failure falls back to
     * quit(), which returns false when the thread has no looper yet.
     */
    public static boolean tryQuitSafely(HandlerThread thread) {
        if (Build.VERSION.SDK_INT >= 18) {
            try {
                return (Boolean) thread.getClass().getMethod("quitSafely").invoke(thread);
            } catch (Exception ignored) {
            }
        }
        return thread.quit();
    }
}
