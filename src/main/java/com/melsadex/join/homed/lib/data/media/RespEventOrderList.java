/*
 * Holds a list of EventOrdered entries and a total, whose equals method compares only the channel
 * id, event id and start time.
 */
package com.melsadex.join.homed.lib.data.media;

import com.melsadex.join.homed.lib.data.BaseResponse;

import java.util.List;

public class RespEventOrderList extends BaseResponse {
    private static final long serialVersionUID = -1639639376706169806L;

    public List<EventOrdered> event_list;
    public int total;
}
