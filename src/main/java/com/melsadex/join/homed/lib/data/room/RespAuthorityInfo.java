/*
 * Response carrying only a play_token string beyond the fields inherited from BaseResponse.
 */
package com.melsadex.join.homed.lib.data.room;

import com.melsadex.join.homed.lib.data.BaseResponse;

public class RespAuthorityInfo extends BaseResponse {
	/**
	 * UID
	 */
	private static final long serialVersionUID = 1L;
	public String play_token;

}
