/*
 * Wraps a DatabaseObjects.LiveGroup as an AbsChannelGroup. Name and id come from the wrapped
 * group, while the channel list is filled later by DVBDataSourceManager.loadGroupChannels.
 */
package com.melsadex.join.topway.homed.live.datasource.dvb;

import com.melsadex.join.topway.homed.live.datasource.AbsChannel;
import com.melsadex.join.topway.homed.live.datasource.AbsChannelGroup;
import com.melsadex.join.topway.homed.live.navi.DatabaseObjects;

import java.util.ArrayList;
import java.util.List;

public class DVBGroup extends AbsChannelGroup {
    List<AbsChannel> channels = new ArrayList<>();
    final DatabaseObjects.LiveGroup liveGroup;

    public DVBGroup(DatabaseObjects.LiveGroup group) {
        liveGroup = group;
    }

    @Override
    public String getGroupName() {
        return liveGroup.getName();
    }

    @Override
    public String getGroupId() {
        // The numeric group id is exposed as a string.
        return "" + liveGroup.getId();
    }
}
