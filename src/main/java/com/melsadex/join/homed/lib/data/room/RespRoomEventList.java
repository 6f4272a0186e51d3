/*
 * Response holding RoomEvent entries; total is a long, so counts past int range still fit.
 */
package com.melsadex.join.homed.lib.data.room;

import com.melsadex.join.homed.lib.data.BaseResponse;

import java.util.List;

public class RespRoomEventList extends BaseResponse {

    /**
     * UID
     */
    private static final long serialVersionUID = 1L;

    public long total;
    public List<RoomEvent> event_list;
}
