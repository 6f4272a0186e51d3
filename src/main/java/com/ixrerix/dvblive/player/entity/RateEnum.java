/*
 * Defines six fixed rate levels. Each pairs an int rate with a display name and a value string,
 * and all three are read only through getters.
 */
package com.ixrerix.dvblive.player.entity;

/**
 * @Package com.ixrerix.dvblive.player.entity
 */
public enum RateEnum {

    /**
     * Rates run 1 to 6 in declaration order, so ordinal() + 1 always equals getRate(); for
     * example, RATE_HD has ordinal 2 and rate 3. There is no lookup by rate, so callers find a
     * constant by looping over values().
     */
    RATE_SMOOTH(1, "流畅", "RES_SMOOTH"),
    RATE_SD(2, "标清", "RES_SD"),
    RATE_HD(3, "高清", "RES_HD"),
    RATE_BLUE(4, "蓝光", "RES_BLUE_RAY"),
    RATE_2K(5, "2K", "RES_2K"),
    RATE_4K(6, "4K", "RES_4K");
    int rate;
    String rateName;
    String rateValue;

    RateEnum(int rate, String rateName, String rateValue) {
        this.rate = rate;
        this.rateName = rateName;
        this.rateValue = rateValue;
    }

    public int getRate() {
        return rate;
    }

    public String getRateName() {
        return rateName;
    }

    public String getRateValue() {
        return rateValue;
    }
}
