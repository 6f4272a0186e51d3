package com.melsadex.join.homed.lib.data.message;

import com.melsadex.join.homed.lib.data.BaseResponse;

public class RespNoticesList extends BaseResponse {
}
