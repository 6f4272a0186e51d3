package com.melsadex.join.homed.lib.data.account;

import com.melsadex.join.homed.lib.data.BaseResponse;

public class RespIconList extends BaseResponse {
}
