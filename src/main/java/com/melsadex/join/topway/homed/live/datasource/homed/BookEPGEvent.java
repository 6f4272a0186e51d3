/*
 * Plain holder for a booking kept on the box, serving its fields through the AbsEPGEvent getters
 * so that rows read from live.db can be listed and matched like any other EPG event.
 */
package com.melsadex.join.topway.homed.live.datasource.homed;

import com.melsadex.join.topway.homed.live.datasource.AbsEPGEvent;

/**
 * A booked event kept on this box (times in ms).
 */
public class BookEPGEvent extends AbsEPGEvent {
    private static final long serialVersionUID = 6402011645322590387L;

    public String channelId;
    public int serviceId;
    public String eventId;
    public String name;
    public long startTime;
    public long endTime;

    public BookEPGEvent() {
    }

    public BookEPGEvent(String channelId, int serviceId, String eventId, String name, long startTime, long endTime) {
        this.channelId = channelId;
        this.serviceId = serviceId;
        this.eventId = eventId;
        this.name = name;
        this.startTime = startTime;
        this.endTime = endTime;
    }

    @Override
    public String getEventId() {
        return eventId;
    }

    @Override
    public String getChannelId() {
        return channelId;
    }

    @Override
    public void setChannelId(String ch_id) {
        channelId = ch_id;
    }

    @Override
    public long getStartTime() {
        return startTime;
    }

    @Override
    public long getEndTime() {
        return endTime;
    }

    @Override
    public String getName() {
        return name;
    }

    /**
     * The service id is an int here, as in BookData, and is turned into text only on read; 305
     * gives "305".
     */
    @Override
    public String getServiceId() {
        return String.valueOf(serviceId);
    }

    /**
     * Joins channel id and start time with '@'; channel "12" starting at 1000 ms gives "12@1000".
     */
    @Override
    public String getJumpUrl() {
        return channelId + "@" + startTime;
    }
}
