package com.melsadex.join.homed.lib.data.config.tag;

import com.melsadex.join.homed.lib.data.BaseResponse;

public class RespTagList extends BaseResponse {
}
