package com.melsadex.cloud.model.payment;

/**
 * Price breakdown of an order or product line, held entirely as integer amounts.
 */
public class PriceInfo {
    public String price_id;
    public int fees;
    public int org_fees;
    public int deposit;
    public int balance;
    public int carriage;
    public int preferential;
    public int services;
}
