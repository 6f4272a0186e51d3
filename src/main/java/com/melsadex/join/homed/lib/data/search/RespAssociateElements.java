/*
 * Response for keyword association that returns its data as a single string in elements.
 */
package com.melsadex.join.homed.lib.data.search;

import com.melsadex.join.homed.lib.data.BaseResponse;

public class RespAssociateElements extends BaseResponse {
	/**
	 * UID
	 */
	private static final long serialVersionUID = 3591054235296364896L;

	public String elements ; //返回数据
}
