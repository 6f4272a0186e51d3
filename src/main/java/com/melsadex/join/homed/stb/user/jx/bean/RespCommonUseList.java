/*
 * BaseResponse extension with a total count and a list of CommonUseItem entries.
 */
package com.melsadex.join.homed.stb.user.jx.bean;

import com.melsadex.join.homed.lib.data.BaseResponse;

import java.util.List;

public class RespCommonUseList extends BaseResponse {
	public int total;
	public List<CommonUseItem> list;
}
