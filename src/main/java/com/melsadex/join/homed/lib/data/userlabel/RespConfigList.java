package com.melsadex.join.homed.lib.data.userlabel;

import com.melsadex.join.homed.lib.data.BaseResponse;

public class RespConfigList extends BaseResponse {
}
