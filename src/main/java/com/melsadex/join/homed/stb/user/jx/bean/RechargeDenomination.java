/*
 * Pairs a recharge denomination, held as a long, with its price as a float. The constructor sets
 * both, and setters can change them later.
 */
package com.melsadex.join.homed.stb.user.jx.bean;

/**充值面额**/
public class RechargeDenomination {
	private long denomination;
	private float price;

	public RechargeDenomination(long denomination, float price) {
		super();
		this.denomination = denomination;
		this.price = price;
	}

	public long getDenomination() {
		return denomination;
	}

	public void setDenomination(long denomination) {
		this.denomination = denomination;
	}

	public float getPrice() {
		return price;
	}

	public void setPrice(float price) {
		this.price = price;
	}

}
