/*
 * Response object that extends BaseResponse with a public list of Account entries.
 */
package com.melsadex.join.homed.stb.user.jx.bean;

import com.melsadex.join.homed.lib.data.BaseResponse;

import java.util.List;

public class AccountList extends BaseResponse {
	private static final long serialVersionUID = 1160147329557204306L;
	public List<Account> list;
}
