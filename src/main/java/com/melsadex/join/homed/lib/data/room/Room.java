/*
 * Describes one room: owner user_id, title and name, description, posters, live stream URLs with a
 * play token, online and view counts, status, limit and subtype.
 */
package com.melsadex.join.homed.lib.data.room;

import com.melsadex.join.homed.lib.data.BaseResponse;
import com.melsadex.join.homed.lib.data.PosterList;

public class Room extends BaseResponse {

    /**
     * UID
     */
    private static final long serialVersionUID = 1L;
    public long user_id;
    public String title;
    public String room_name;
    public String room_desc;
    public PosterList poster_list;
    public String[] live_url;
    public String playtoken;
    public int online_num;
    public long view_num;
    public int status;
    public int limit_num;
    public String sub_type;
}
