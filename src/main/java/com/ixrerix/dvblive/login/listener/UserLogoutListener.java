package com.ixrerix.dvblive.login.listener;

/**
 * 用户登出监听
 */
public interface UserLogoutListener {
    /**
     * 用户登出回调
     *
     * @param isSucceed 是否成功
     * @param errorCode 错误码
     * @param message   错误描述
     */
    void onUserLogout(boolean isSucceed, String errorCode, String message);
}
