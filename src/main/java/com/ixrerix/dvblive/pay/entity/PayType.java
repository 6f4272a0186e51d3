package com.ixrerix.dvblive.pay.entity;

/**
 * 支付类型，在支付时，使用哪种支付方式
 */
public interface PayType {


    /**
     * String codes. Int payMode fields elsewhere need converting before comparing with these.
     */
    String WX = "1";//微信支付
    String ZFB = "2";//支付宝支付
    String THIRD = "3";//第三方支付
}
