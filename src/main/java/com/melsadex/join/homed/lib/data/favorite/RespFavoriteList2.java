package com.melsadex.join.homed.lib.data.favorite;

import com.melsadex.join.homed.lib.data.BaseResponse;

public class RespFavoriteList2 extends BaseResponse {
}
