package com.melsadex.join.homed.lib.data.top;

import com.melsadex.join.homed.lib.data.BaseResponse;

public class RespTopList extends BaseResponse {
}
