/*
 * Plain data holder for one account, with an int balance and an int currency.
 */
package com.melsadex.join.homed.stb.user.jx.bean;

public class Account {
	public int balance;
	public int currency;
}
