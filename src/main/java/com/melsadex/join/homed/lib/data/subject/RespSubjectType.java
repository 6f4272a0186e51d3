package com.melsadex.join.homed.lib.data.subject;

import com.melsadex.join.homed.lib.data.BaseResponse;

public class RespSubjectType extends BaseResponse {
}
