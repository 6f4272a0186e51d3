package com.melsadex.join.homed.lib.data.ad;

import com.melsadex.join.homed.lib.data.BaseResponse;

public class RespAdList2 extends BaseResponse {
}
