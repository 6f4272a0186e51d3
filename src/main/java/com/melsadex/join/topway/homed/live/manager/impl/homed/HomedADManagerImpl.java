/*
 * Holds the LiveActivity it is made with and adds no operation, matching ADManager, which declares
 * none.
 */
package com.melsadex.join.topway.homed.live.manager.impl.homed;

import com.melsadex.join.topway.homed.live.LiveActivity;
import com.melsadex.join.topway.homed.live.manager.ADManager;

/**
 * Ad manager of the Homed live player.
 */
public class HomedADManagerImpl implements ADManager {
    protected LiveActivity mActivity;

    public HomedADManagerImpl(LiveActivity activity) {
        mActivity = activity;
    }
}
