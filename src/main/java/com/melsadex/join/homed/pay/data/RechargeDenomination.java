/*
 * Mutable pair of a recharge denomination and its float price, set by the constructor and
 * changeable through the setters.
 */
package com.melsadex.join.homed.pay.data;

public class RechargeDenomination {
    private long denomination;
    private float price;

    public RechargeDenomination(long denomination, float price) {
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
