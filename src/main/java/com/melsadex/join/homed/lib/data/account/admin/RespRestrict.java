package com.melsadex.join.homed.lib.data.account.admin;

import com.melsadex.join.homed.lib.data.BaseResponse;

public class RespRestrict extends BaseResponse {
}
