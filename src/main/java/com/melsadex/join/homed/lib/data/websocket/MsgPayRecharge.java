package com.melsadex.join.homed.lib.data.websocket;

/**
 * The WebSocket message of a payment result (message_type 10701).
 */
public class MsgPayRecharge extends BaseWSResp {
	private static final long serialVersionUID = 1L;
	public long order_id;
	public String package_id;
	public int result;
}
