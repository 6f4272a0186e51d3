/*
 * Copies one DatabaseObjectification.Program into an AbsEPGEvent's own fields at construction. Its
 * channel id uses the channel key's string form, matching DVBChannel.getChannelId, so
 * EPGDataSource lookups compare equal.
 */
package com.melsadex.join.topway.homed.live.datasource.dvb;

import com.melsadex.join.topway.homed.live.datasource.AbsEPGEvent;

import velririx.toolkit.db.DatabaseObjectification;

public class DVBEvent extends AbsEPGEvent {
    private static final long serialVersionUID = -6298704949480180108L;
    String channelId, name, eventId;
    long start, end;

    public DVBEvent(DatabaseObjectification.Program event) {
        channelId = event.getChannelKey().toString();
        name = event.getName();
        // The id joins name, key and start time as text. For example, name "News" and start 1000
        // give "News", then the key string, then "1000".
        eventId = event.getName() + event.getChannelKey() + event.getStart();
        start = event.getStart();
        end = event.getEnd();
    }

    @Override
    public String getChannelId() {
        return channelId;
    }

    @Override
    public String getEventId() {
        return eventId;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public long getStartTime() {
        return start;
    }

    @Override
    public long getEndTime() {
        return end;
    }
}
