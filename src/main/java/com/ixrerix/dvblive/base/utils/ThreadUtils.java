/*
 * Network tasks passed to execute share one executor. It is created once when the class loads and
 * is also public for direct use.
 */
package com.ixrerix.dvblive.base.utils;

import java.util.concurrent.ExecutorService;

/**
 * The SDK's shared pool for network work.
 */
public class ThreadUtils {

    public static final ExecutorService executorService =
            cn.melsadex.android.util.ThreadUtils.newExecutor(4, 4, "LiveSdk-net");

    public static void execute(Runnable runnable) {
        executorService.execute(runnable);
    }
}
