package com.ixrerix.dvblive.login.listener;

import com.ixrerix.dvblive.login.entity.UserAuthInfo;

/**
 * 获取用户Token监听
 */
public interface OnGetUserTokenListener {
    /**
     * 获取用户Token回调
     *
     * @param data      用户Token
     * @param errorCode 错误码
     * @param desc      错误描述
     */
    void onGetUserToken(UserAuthInfo data, String errorCode, String desc);
}
