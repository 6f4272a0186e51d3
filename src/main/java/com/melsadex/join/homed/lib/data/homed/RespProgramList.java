package com.melsadex.join.homed.lib.data.homed;

import com.melsadex.join.homed.lib.data.BaseResponse;

public class RespProgramList extends BaseResponse {
}
