package com.ixrerix.dvblive.login.listener;

import com.ixrerix.dvblive.login.entity.UserInstruction;

/**
 * 获取用户指令监听
 */
public interface GetUserInstructionListener {
    /**
     * 获取用户指令回调
     *
     * @param userInstruction 用户指令
     */
    void onGetUserInstruction(UserInstruction userInstruction);
}
