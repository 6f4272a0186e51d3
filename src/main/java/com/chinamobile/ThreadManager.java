/*
 * Provides one process-wide fixed pool of three worker threads, on which the implementations run
 * service calls and listener callbacks.
 */
package com.chinamobile;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * 多线程管理类
 */
public class ThreadManager {
    private static final int MAX_THREAD = 3;//最大的线程数
    private static ExecutorService mExecutorService;
    private static ThreadManager mInstance;


    public static ThreadManager getInstance() {
        // Both fields are checked, so the pool is still created under the lock if only the
        // instance exists. Callers reach runOnWorkThread through getInstance, which guarantees the
        // executor is set.
        if (mInstance == null || mExecutorService == null) {
            synchronized (ThreadManager.class) {
                if (mInstance == null) {
                    mInstance = new ThreadManager();
                }
                if (mExecutorService == null) {
                    mExecutorService = Executors.newFixedThreadPool(MAX_THREAD);
                }
            }
        }
        return mInstance;
    }

    /**
     * 执行一个任务
     */
    public void runOnWorkThread(Runnable runnable) {
        // With all three threads busy, a fourth task waits in the pool's queue until one finishes.
        mExecutorService.execute(runnable);
    }
}
