/*
 * Adapts a server Event to AbsEPGEvent. It turns the event's second-based times into milliseconds
 * and lets a given channel id override the event's own.
 */
package com.melsadex.join.topway.homed.live.datasource.homed;

import com.melsadex.join.homed.lib.data.media.Event;
import com.melsadex.join.topway.homed.live.datasource.AbsEPGEvent;

/**
 * An EPG event of the Homed server; the server's times are in seconds, the event's in ms.
 */
public class HomedEvent extends AbsEPGEvent {
    private static final long serialVersionUID = -2254926120786632103L;

    public Event event;
    protected String channelId;

    /**
     * Leaves event null, so it must be set before any getter is used.
     */
    public HomedEvent() {
    }

    public HomedEvent(String channelId, Event event) {
        this.channelId = channelId;
        this.event = event;
    }

    @Override
    public String getEventId() {
        return String.valueOf(event.event_id);
    }

    @Override
    public String getChannelId() {
        // The id given at construction or by setChannelId wins; the event's chnl_id is used only
        // when that id is null.
        return channelId != null ? channelId : String.valueOf(event.chnl_id);
    }

    @Override
    public void setChannelId(String ch_id) {
        channelId = ch_id;
    }

    @Override
    public long getStartTime() {
        // A start_time of 3600 seconds gives 3600000 ms.
        return event.start_time * 1000;
    }

    @Override
    public long getEndTime() {
        return event.end_time * 1000;
    }

    @Override
    public long getSeriesId() {
        return event.series_id;
    }

    @Override
    public String getName() {
        return event.event_name;
    }
}
