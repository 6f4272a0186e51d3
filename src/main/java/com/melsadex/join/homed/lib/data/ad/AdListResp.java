package com.melsadex.join.homed.lib.data.ad;

import com.melsadex.join.homed.lib.data.BaseResponse;

public class AdListResp extends BaseResponse {
}
