/*
 * String constants the login module uses to label results: a two-digit prefix for each failing
 * operation, an empty-data message, and the success code and text.
 */
package com.ixrerix.dvblive.login.utils;

/**
 * 登录模块错误码前缀，出现异常时可通过前缀定位问题，所有前缀在此区分管理。
 */
public interface ErrorCode {
    String DATA_EMPTY = "empty data";
    String LOGIN_TYPE = "";
    String LOGIN_INFO = "05";

    /**
     * 获取登录二维码失败
     */
    String ERROR_LOGIN_QR_CODE = "41";
    /**
     * 查询用户信息失败
     */
    String ERROR_USERINFO = "42";
    /**
     * 获取用户Token失败
     */
    String ERROR_GET_USER_TOKEN = "40";
    /**
     * 用户登出错误
     */
    String ERROR_LOGOUT = "43";
    String SUCCESS = "0000";
    String SUCCESS_DESC = "success";
}
