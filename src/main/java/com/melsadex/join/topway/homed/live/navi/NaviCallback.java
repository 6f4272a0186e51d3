package com.melsadex.join.topway.homed.live.navi;

import velririx.toolkit.db.DatabaseObjectification;

/**
 * Told by the DVB navigator of new data; called on the main thread.
 */
public interface NaviCallback {
    void onNaviUpdated();

    void onGuideUpdated(DatabaseObjectification.ChannelKey key);

    void onPresentFollowUpdated();

    void onShiftUpdated();

    void onCommitGroupError(String error);
}
