package com.melsadex.join.topway.homed.live.manager;

/**
 * The player's ad manager, reached through IManager.getADManager(). The ads themselves are shown
 * by the overlays (pause, exit and float ads), so it declares no operation of its own.
 */
public interface ADManager {
}
