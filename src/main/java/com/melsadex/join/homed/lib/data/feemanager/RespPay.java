package com.melsadex.join.homed.lib.data.feemanager;

import com.melsadex.join.homed.lib.data.BaseResponse;

/**
 * Reply of starting a payment: the id of the payment and the url (or QR code content) to pay at.
 */
public class RespPay extends BaseResponse {
	private static final long serialVersionUID = 1L;
	public String pay_id;
	public String code_url;
}
