package com.melsadex.join.homed.lib.data.playlist;

import com.melsadex.join.homed.lib.data.BaseResponse;

public class RespPlaylistList extends BaseResponse {
}
