package com.melsadex.join.homed.lib.data.application.weather;

import com.melsadex.join.homed.lib.data.BaseResponse;

public class RespWeatherList2 extends BaseResponse {
}
