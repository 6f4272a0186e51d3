package com.melsadex.join.homed.lib.data.feemanager;

import java.io.Serializable;

/**
 * Price item of the fee manager; its usable duration is the ordered duration of a purchase.
 */
public class PriceItem {

	public static class UsabelDuration implements Serializable {
		private static final long serialVersionUID = 1L;

		/** 1 times, 2 days, 3 months, 4 years. */
		public int unit;
		public long value;
	}
}
