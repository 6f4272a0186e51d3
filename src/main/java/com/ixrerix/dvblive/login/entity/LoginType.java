/*
 * String codes for how a user logged in; CONCENTRATE_INTRANET uses "11" rather than the next free
 * code.
 */
package com.ixrerix.dvblive.login.entity;

public interface LoginType {

    /**
     * 微信登录
     */
    String WX = "1";
    /**
     * 支付宝登录
     */
    String ZFB = "2";
    /**
     * 第三方登录
     */
    String THIRD = "3";
    /**
     * 局域网登录
     */
    String INTRANET = "4";

    /**
     * 汇聚台局域网登录
     */
    String CONCENTRATE_INTRANET = "11";

}
