package com.melsadex.join.topway.homed.live.manager;

/**
 * The data side of the player managers; data sources report to it through CallBack.
 */
public interface DataManager {

    interface CallBack {
    }
}
