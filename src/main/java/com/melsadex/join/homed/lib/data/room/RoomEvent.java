/*
 * Describes a room event: id, name, posters, on-demand URLs, and its timing held as the longs
 * times, start_time and end_time.
 */
package com.melsadex.join.homed.lib.data.room;

import com.melsadex.join.homed.lib.data.BaseResponse;
import com.melsadex.join.homed.lib.data.PosterList;

public class RoomEvent extends BaseResponse {

    /**
     * UID
     */
    private static final long serialVersionUID = 1L;
    public int event_id;
    public String event_name;
    public PosterList poster_list;
    public String[] demand_url;
    public long times;
    public long start_time;
    public long end_time;
}
