package com.melsadex.join.homed.lib.data.application.portal;

import com.melsadex.join.homed.lib.data.BaseResponse;

public class RespPortalList extends BaseResponse {
}
