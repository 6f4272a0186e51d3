package com.melsadex.join.homed.lib.data.patchwall;

import com.melsadex.join.homed.lib.data.BaseResponse;

public class RespPatchwalList extends BaseResponse {
}
