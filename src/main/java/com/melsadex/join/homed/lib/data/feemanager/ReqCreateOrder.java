package com.melsadex.join.homed.lib.data.feemanager;

/**
 * Order request of the fee manager. Its recharge item, a top-up of an account, is what the pay
 * module's own order request sends as its recharge.
 */
public class ReqCreateOrder {

	public static class RechargeItem {
		/** The device id (accounttype 1) or the user id that is topped up. */
		public String account;
		public int accounttype;
		/** In fen. */
		public long amount;
	}
}
