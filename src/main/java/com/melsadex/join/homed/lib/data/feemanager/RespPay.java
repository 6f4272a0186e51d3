package com.melsadex.join.homed.lib.data.feemanager;

import com.melsadex.join.homed.lib.data.BaseResponse;

public class RespPay extends BaseResponse {
}
