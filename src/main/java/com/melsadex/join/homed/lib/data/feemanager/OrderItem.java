package com.melsadex.join.homed.lib.data.feemanager;

/**
 * An order of the user.
 */
public class OrderItem {
	public String order_id;
	/** What was ordered (the product's name). */
	public String order_desc;
	/** In fen. */
	public int amount;
	/** Epoch seconds. */
	public long create_time;
	/** 1 paid, else unpaid (as query_order_status's order_status). */
	public int status;
}
