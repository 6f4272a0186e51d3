/*
 * Holds one ordered event, tying a channel id and name, an event id and name, the time span,
 * posters and the original ids together. Its equals method compares only the channel id, the event
 * id and the start time.
 */
package com.melsadex.join.homed.lib.data.media;

import com.melsadex.join.homed.lib.data.BaseResponse;
import com.melsadex.join.homed.lib.data.PosterList;

public class EventOrdered extends BaseResponse {
    private static final long serialVersionUID = -6633165401324442644L;
    public long chnl_id;
    public long end_time;
    public long event_id;
    public String event_name;
    public long start_time;
    public String chnl_name;
    public PosterList poster_list;
    public String original_chnl_id;
    public String original_event_id;


    /**
     * Two EventOrdered objects are equal when chnl_id, event_id and start_time all match, even if
     * names or posters differ; any other kind of object falls back to the inherited comparison.
     */
    @Override
    public boolean equals(Object o) {
        if (o instanceof EventOrdered) {
            final EventOrdered event = (EventOrdered) o;
            return event.chnl_id == chnl_id && event.event_id == event_id
                    && event.start_time == start_time;
        }
        return super.equals(o);
    }
}
