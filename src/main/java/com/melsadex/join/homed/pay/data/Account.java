/*
 * Pairs one currency type with that currency's balance for an account.
 */
package com.melsadex.join.homed.pay.data;

public class Account {
    /**
     * 货币类型.
     */
    public int currency;

    /**
     * 代表对应货币类型的气球数量或金额（如果是金额，以“分”为单位）
     */
    public int balance;
}
