/*
 * Adapts a booked server event to AbsEPGEvent. Its channel id always comes from the event, and its
 * times are multiplied by 1000 to go from seconds to milliseconds.
 */
package com.melsadex.join.topway.homed.live.datasource.homed;

import com.melsadex.join.homed.lib.data.media.EventOrdered;
import com.melsadex.join.topway.homed.live.datasource.AbsEPGEvent;

/**
 * An event booked on the Homed server (its order list; times in seconds there).
 */
public class HomedOrderedEvent extends AbsEPGEvent {
    private static final long serialVersionUID = -5189734210442018364L;

    public EventOrdered event;

    /**
     * Leaves event null, so every getter throws until it is set.
     */
    public HomedOrderedEvent() {
    }

    public HomedOrderedEvent(EventOrdered event) {
        this.event = event;
    }

    @Override
    public String getEventId() {
        return String.valueOf(event.event_id);
    }

    @Override
    public String getChannelId() {
        return String.valueOf(event.chnl_id);
    }

    @Override
    public long getStartTime() {
        // Converts seconds to ms; for example, 60 becomes 60000.
        return event.start_time * 1000;
    }

    @Override
    public long getEndTime() {
        return event.end_time * 1000;
    }

    @Override
    public String getName() {
        return event.event_name;
    }
}
