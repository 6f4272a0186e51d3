package com.melsadex.join.homed.lib.data.monitor;

import com.melsadex.join.homed.lib.data.BaseResponse;

public class MonitorChannel extends BaseResponse {
}
