package com.melsadex.join.homed.lib.data.feemanager;

/**
 * An order of the user.
 */
public class OrderItem {
	public String order_desc;
}
