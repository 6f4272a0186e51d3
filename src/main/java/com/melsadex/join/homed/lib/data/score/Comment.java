/*
 * One user comment as listed in RespCommentList: author id and name, time, praise count, icon URL
 * map, source, id, text, delete flag, quoted comment and an own-comment flag.
 */
package com.melsadex.join.homed.lib.data.score;

import com.melsadex.join.homed.lib.data.BaseResponse;

import java.util.Map;

public class Comment extends BaseResponse {
    /**
     * UID
     */
    private static final long serialVersionUID = -3232586916766808413L;

    public long time;
    public int user_id;
    public String user_name;
    public long praise_num;
    /**
     * Maps an icon key to its URL, so the URL is read by key rather than as a plain string.
     */
    public Map<String, String> icon_url; //URL, eg: {"icon":"http://xxxx"}
    public int comment_source;
    public String comment_id;
    public String comment;
    public String delete_flag;
    public String quote_comment;
    public int is_my_comment ; //0-不是 1-是  标识是否是我的评论
}
