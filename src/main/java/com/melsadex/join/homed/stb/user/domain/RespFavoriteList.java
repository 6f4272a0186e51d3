/*
 * Response wrapper that adds a total count and a list of favorite items to the base response.
 */
package com.melsadex.join.homed.stb.user.domain;

import com.melsadex.join.homed.lib.data.BaseResponse;

import java.util.List;

public class RespFavoriteList extends BaseResponse {
    private static final long serialVersionUID = 4667287972587501799L;
    public int total;
    public List<FavoriteItem> favorite_list;
}
