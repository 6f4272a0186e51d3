package com.melsadex.join.homed.lib.data.edtv;

import com.melsadex.join.homed.lib.data.BaseResponse;

public class RespInteraction extends BaseResponse {
}
