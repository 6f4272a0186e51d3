/*
 * Answers channel and group queries from the lists and group map held by HomedDataSourceManager.
 * It reads them on each call, so a new publish is seen at once. Whole lists are returned as the
 * manager's own objects, not copies.
 */
package com.melsadex.join.topway.homed.live.datasource.homed;

import com.melsadex.join.topway.homed.live.datasource.AbsChannel;
import com.melsadex.join.topway.homed.live.datasource.AbsChannelGroup;
import com.melsadex.join.topway.homed.live.datasource.ChannelDataSource;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

/**
 * The merged channel list that HomedDataSourceManager publishes, with its groups.
 */
public class HomedChannelDataSource extends ChannelDataSource {
    protected final HomedDataSourceManager dsm;

    public HomedChannelDataSource(HomedDataSourceManager dsm) {
        this.dsm = dsm;
    }

    @Override
    public List<AbsChannel> getAllChannels() {
        return dsm.final_channels;
    }

    @Override
    public List<AbsChannel> getChannelByGroup(AbsChannelGroup group) {
        Set<AbsChannel> set = group != null ? dsm.groupChannelMap.get(group.getGroupId()) : null;
        // Returns a copy of the group's set, so callers may change it. A null group, or an id with
        // no set, gives the shared emptyChannels.
        return set != null ? new ArrayList<>(set) : emptyChannels;
    }

    @Override
    public List<AbsChannelGroup> getChannelGroups() {
        return dsm.channelGroups;
    }

    @Override
    public List<AbsChannelGroup> getGroupForChannel(AbsChannel channel) {
        List<AbsChannelGroup> groups = new ArrayList<>();
        // Groups come back in the order of channelGroups, and membership uses the set's own
        // equality.
        for (AbsChannelGroup group : dsm.channelGroups) {
            Set<AbsChannel> set = dsm.groupChannelMap.get(group.getGroupId());
            if (set != null && set.contains(channel)) {
                groups.add(group);
            }
        }
        return groups;
    }

    @Override
    public List<AbsChannel> getSpecialChannels() {
        return dsm.mHomedSpecialChannels;
    }

    @Override
    public List<AbsChannel> getRankChannels(int channelCount) {
        List<AbsChannel> rank = dsm.rankChannels;
        // With 20 ranked channels and a count of 10, this returns a view of the first 10 that is
        // backed by the manager's list.
        return rank.size() > channelCount ? rank.subList(0, channelCount) : rank;
    }
}
