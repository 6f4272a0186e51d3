package com.melsadex.join.homed.lib.data.product.meal;

import com.melsadex.join.homed.lib.data.BaseResponse;

public class ResponsePackageidList extends BaseResponse {
}
