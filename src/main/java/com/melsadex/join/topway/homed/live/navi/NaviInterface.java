package com.melsadex.join.topway.homed.live.navi;

import java.util.List;

/**
 * The DVB SI data the navigator has loaded.
 */
public interface NaviInterface {
    List<DatabaseObjects.LiveGroup> getGroups();

    /**
     * The channels in channel number order.
     */
    List<DatabaseObjects.LiveChannel> getNumberedChannels();
}
