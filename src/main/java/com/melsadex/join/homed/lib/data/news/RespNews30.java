package com.melsadex.join.homed.lib.data.news;

import com.melsadex.join.homed.lib.data.BaseResponse;

public class RespNews30 extends BaseResponse {
}
