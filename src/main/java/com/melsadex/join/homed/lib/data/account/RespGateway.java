package com.melsadex.join.homed.lib.data.account;

import com.melsadex.join.homed.lib.data.BaseResponse;

/**
 * The gateway (business platform) state of the account.
 */
public class RespGateway extends BaseResponse {
	private static final long serialVersionUID = 1L;

	public SdpRet sdp_ret;

	public static class SdpRet {
		public String dueDate;
	}
}
