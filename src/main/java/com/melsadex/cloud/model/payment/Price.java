package com.melsadex.cloud.model.payment;

import com.melsadex.cloud.model.CornerTag;

import java.io.Serializable;
import java.util.List;

/**
 * One price tier of a Package, with integer price and origin_price; tags and pay_types list its
 * corner tags and the payment methods it accepts.
 */
public class Price implements Serializable {
    public String id;
    public String name;
    public String desc;
    public String intro;
    public int price;
    public int currency;
    public int origin_price;
    public List<CornerTag> tags;
    // 支付方式
    public List<PayType> pay_types;
    public int type;
    public int balance;
}
