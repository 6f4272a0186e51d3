/*
 * Holds a page of Music entries with the total count of matching items.
 */
package com.melsadex.join.homed.lib.data.media;

import com.melsadex.join.homed.lib.data.BaseResponse;

import java.util.List;

public class RespMusicList extends BaseResponse {
    private static final long serialVersionUID = -907701051649609892L;

    public int total;
    public List<Music> list;
}
