/*
 * Holds a list of Event entries, a total and the channel modify time. Like RespChannelList, it
 * gives fcc_switch a default of -1.
 */
package com.melsadex.join.homed.lib.data.media;

import com.melsadex.join.homed.lib.data.BaseResponse;

import java.util.List;

public class RespEventList extends BaseResponse {
    private static final long serialVersionUID = 6963328976325146583L;
    public long chnl_modify_time;
    public List<Event> event_list;
    public int total;
    public int fcc_switch = -1;
}
