/*
 * Callback through which PayResultManager delivers a payment recharge message.
 */
package com.melsadex.join.homed.pay;

import com.melsadex.join.homed.lib.data.websocket.MsgPayRecharge;

public interface OnPayResultLinstener {
	public void onPayResult(MsgPayRecharge msgPayRecharge);
}
