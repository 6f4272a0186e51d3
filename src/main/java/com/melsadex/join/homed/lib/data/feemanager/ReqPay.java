package com.melsadex.join.homed.lib.data.feemanager;

import com.melsadex.join.homed.lib.data.BaseRequest;

public class ReqPay extends BaseRequest {
}
