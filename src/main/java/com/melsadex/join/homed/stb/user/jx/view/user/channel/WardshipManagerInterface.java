package com.melsadex.join.homed.stb.user.jx.view.user.channel;

import com.melsadex.join.homed.stb.user.jx.bean.EditChannel;

import java.util.List;

/**
 * The channel list of the DVB middleware with its user settings (lock, favourite, order, hidden), as the live
 * context hands it out (BaseLiveContext.initWardshipManager).
 */
public interface WardshipManagerInterface {

    interface ProgramDataListener {
        void onProgramInfoUpdated();

        void onEcmInfoUpdated();
    }

    /**
     * Whether the channel-lock password is asked.
     */
    boolean isPwdEnable();

    void addProgramDataListener(ProgramDataListener listener);

    /**
     * Loads the channels if they are not yet; the listeners are told when they are.
     */
    void ensureOnload();

    List<EditChannel> getPrograms();

    void updateWardship(List<EditChannel> channels);

    void updateFavorite(List<EditChannel> channels);

    void updatenumbered(List<EditChannel> channels);

    void updateHideState(List<EditChannel> channels);
}
