package com.melsadex.join.homed.lib.data.feemanager;

import com.melsadex.join.homed.lib.data.BaseRequest;

/**
 * Pays the order orderid by paymentmode.
 */
public class ReqPay extends BaseRequest {
	public String orderid;
	public int paymentmode;
	public PaymentInfo paymentinfo;
	/** The discount of a credit payment, shown to the user; not sent. */
	public transient int _credit_discount;

	public static class PaymentInfo {
		public String tradetype;
	}

	/**
	 * A QR code payment ("NATIVE") unless a trade type was set.
	 */
	public void setTradeType() {
		if (paymentinfo == null) {
			paymentinfo = new PaymentInfo();
		}
		if (paymentinfo.tradetype == null) {
			paymentinfo.tradetype = "NATIVE";
		}
	}
}
