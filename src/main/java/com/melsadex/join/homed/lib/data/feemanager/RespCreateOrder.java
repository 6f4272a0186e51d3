/*
 * Reply to creating an order, giving the new order id and the pay_later flag.
 */
package com.melsadex.join.homed.lib.data.feemanager;

import com.melsadex.join.homed.lib.data.BaseResponse;

public class RespCreateOrder extends BaseResponse {
	private static final long serialVersionUID = 1L;
	public String order_id;
	public int pay_later;
}
