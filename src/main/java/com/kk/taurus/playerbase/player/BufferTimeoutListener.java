/*
 * Listener with one no-argument method, onBufferTimeout, for reacting to a timeout signal.
 */
package com.kk.taurus.playerbase.player;

public interface BufferTimeoutListener {
    void onBufferTimeout();
}
