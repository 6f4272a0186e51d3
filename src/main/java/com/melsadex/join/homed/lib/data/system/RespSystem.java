package com.melsadex.join.homed.lib.data.system;

import com.melsadex.join.homed.lib.data.BaseResponse;

public class RespSystem extends BaseResponse {
}
