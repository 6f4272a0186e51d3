/*
 * Channel source for DVB that holds no data of its own. It reads the channel and group lists kept
 * by the DVBDataSourceManager given to its constructor, so its answers change whenever that
 * manager reloads.
 */
package com.melsadex.join.topway.homed.live.datasource.dvb;

import android.util.Log;

import com.melsadex.join.topway.homed.live.datasource.AbsChannel;
import com.melsadex.join.topway.homed.live.datasource.AbsChannelGroup;
import com.melsadex.join.topway.homed.live.datasource.ChannelDataSource;

import java.util.ArrayList;
import java.util.List;

public class DVBChannelDataSource extends ChannelDataSource {
    DVBDataSourceManager mDm;

    public DVBChannelDataSource(DVBDataSourceManager dm) {
        mDm = dm;
    }


    @Override
    public List<AbsChannel> getAllChannels() {
        return mDm.mFinalChannels;
    }

    @Override
    public List<AbsChannelGroup> getChannelGroups() {
        return mDm.mGroups;
    }

    @Override
    public List<AbsChannel> getChannelByGroup(AbsChannelGroup group) {
        Log.i("devtrace", "DVBChannelDataSource");
        if (group instanceof DVBGroup) {
            // Hands back the group's own list rather than a copy; groups of other types get a new
            // empty list.
            return ((DVBGroup) group).channels;
        }
        return new ArrayList<>();
    }

    @Override
    public List<AbsChannelGroup> getGroupForChannel(AbsChannel channel) {
        List<AbsChannelGroup> list = new ArrayList<>();
        if (channel instanceof DVBChannel) {
            // Copies the channel's group set, so changes to the returned list do not touch the
            // set.
            list.addAll(((DVBChannel) channel).groups);
        }
        return list;
    }

    @Override
    public List<AbsChannel> getRankChannels(int num) {
        // Always returns a new empty list, whatever num is.
        return new ArrayList<>();
    }
}
