package com.melsadex.join.topway.homed.live.datasource.homed;

import com.melsadex.join.homed.lib.data.homed.ProgramType;
import com.melsadex.join.topway.homed.live.datasource.AbsChannelGroup;

/**
 * A channel group from a child of the live column; channels name it in their label.
 */
public class HomedGroup extends AbsChannelGroup {
    private static final long serialVersionUID = 1808717398562286734L;

    public ProgramType homedGroup;

    public HomedGroup(ProgramType type) {
        this.homedGroup = type;
    }

    @Override
    public String getGroupId() {
        return String.valueOf(homedGroup.id);
    }

    @Override
    public String getGroupName() {
        return homedGroup.name;
    }
}
