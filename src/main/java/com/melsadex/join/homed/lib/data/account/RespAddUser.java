package com.melsadex.join.homed.lib.data.account;

import com.melsadex.join.homed.lib.data.BaseResponse;

/**
 * Reply of adding a user to the home.
 */
public class RespAddUser extends BaseResponse {
	private static final long serialVersionUID = 1L;
	public long user_id;
}
