package com.ixrerix.dvblive.login.listener;

import com.ixrerix.dvblive.login.entity.UserInfo;

/**
 * 查询用户数据监听
 */
public interface CheckLoginStateListener {
    /**
     * 查询用户信息回调
     *
     * @param userInfo  用户信息
     * @param errorCode 返回错误码
     * @param desc      错误描述
     */
    void onUserInfo(UserInfo userInfo, String errorCode, String desc);
}
