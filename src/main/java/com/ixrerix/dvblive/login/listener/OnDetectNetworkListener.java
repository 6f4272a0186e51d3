package com.ixrerix.dvblive.login.listener;

import com.ixrerix.dvblive.base.entity.DetectNetworkInfo;

/**
 * 网络最优链接监听
 */
public interface OnDetectNetworkListener {

    /**
     * 获取最优链接回调
     * @param isSuccess 是否成功
     * @param networkInfo 链接实体
     * @param errorCode 错误码
     * @param desc 错误描述
     */
    void OnDetectNetworkLoad(boolean isSuccess, DetectNetworkInfo networkInfo, String errorCode, String desc);
}
