/*
 * Adapts a DatabaseObjects.LiveChannel to AbsChannel. Every getter reads the wrapped record, and
 * the number and present/following setters write back into it, so changes are visible to anything
 * else holding that record. The channel id is the channel key's string form, the same form
 * DVBEvent stores and DVBDataSourceManager uses to resolve group members.
 */
package com.melsadex.join.topway.homed.live.datasource.dvb;

import com.melsadex.join.topway.homed.live.datasource.AbsChannel;
import com.melsadex.join.topway.homed.live.datasource.AbsChannelGroup;
import com.melsadex.join.topway.homed.live.navi.DatabaseObjects;

import velririx.toolkit.db.DatabaseObjectification;

import java.util.LinkedHashSet;
import java.util.Set;

public class DVBChannel extends AbsChannel {
    public final DatabaseObjects.LiveChannel liveChannel;
    /**
     * Holds the groups this channel belongs to, in insertion order and without duplicates.
     * DVBDataSourceManager.loadGroupChannels adds to it, and
     * DVBChannelDataSource.getGroupForChannel copies it out.
     */
    Set<AbsChannelGroup> groups = new LinkedHashSet<>();

    public DVBChannel(DatabaseObjects.LiveChannel ch) {
        liveChannel = ch;
    }

    @Override
    public int getChannelNumber() {
        return liveChannel.getChannelNumber();
    }

    @Override
    public String getChannelName() {
        return liveChannel.getName();
    }

    @Override
    public int getTsId() {
        return liveChannel.getTsId();
    }

    @Override
    public long getFrequency() {
        return liveChannel.getChannelKey().getFrequency();
    }

    @Override
    public int getServiceId() {
        // The service id is the program field of the channel key.
        return liveChannel.getChannelKey().getProgram();
    }

    @Override
    public int getServiceType() {
        return liveChannel.getServiceType();
    }

    @Override
    public String getChannelId() {
        return liveChannel.getChannelKey().toString();
    }

    @Override
    public void setChannelNumber(int number) {
        liveChannel.setChannelNumber(number);
    }

    @Override
    public void setChannelTsTv(int is_tstv) {
    }

    @Override
    public String getChannelPrice() {
        return liveChannel.getPrice();
    }

    @Override
    public int getType() {
        return liveChannel.getType();
    }

    @Override
    public void setDvbPf(DatabaseObjectification.Program present, DatabaseObjectification.Program follow) {
        liveChannel.setPresent(present);
        liveChannel.setFollow(follow);
    }
}
