/*
 * Serializable entry for one room user, holding id, icon URL and nickname, as listed by
 * RespRoomUserList.
 */
package com.melsadex.join.homed.lib.data.room;

import java.io.Serializable;

public class RoomUser implements Serializable {

    /**
     * UID
     */
    private static final long serialVersionUID = 1L;
    public long user_id;
    public String icon_url;
    public String nick_name;


}
