/*
 * Callback with one no-argument, no-result method that runs an action.
 */
package com.kk.taurus.playerbase.player;

public interface Action {
    void perform();
}
