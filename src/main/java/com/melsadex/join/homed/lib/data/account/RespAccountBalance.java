package com.melsadex.join.homed.lib.data.account;

import com.melsadex.join.homed.lib.data.BaseResponse;

/**
 * The balance of the account.
 */
public class RespAccountBalance extends BaseResponse {
	private static final long serialVersionUID = 1L;
	public long balance;
}
