/*
 * Response holding RoomUser entries in user_list with an int total beside the inherited
 * BaseResponse fields.
 */
package com.melsadex.join.homed.lib.data.room;

import com.melsadex.join.homed.lib.data.BaseResponse;

import java.util.List;

public class RespRoomUserList extends BaseResponse {
    /**
     * UID
     */
    private static final long serialVersionUID = 1L;

    public int total;
    public List<RoomUser> user_list;
}
