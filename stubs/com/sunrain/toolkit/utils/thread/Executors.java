// Stand-in for the vendor toolkit (com.sunrain.toolkit), which no registry serves: the members the
// ES SDK files call, written from their calls.
package com.sunrain.toolkit.utils.thread;

import java.util.concurrent.ExecutorService;

public final class Executors {
    private static final ExecutorService sPool = java.util.concurrent.Executors.newCachedThreadPool();

    public static ExecutorService get() {
        return sPool;
    }
}
