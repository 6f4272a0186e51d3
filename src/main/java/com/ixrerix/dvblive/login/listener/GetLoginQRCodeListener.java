package com.ixrerix.dvblive.login.listener;

/**
 * 获取登录二维码监听
 */
public interface GetLoginQRCodeListener {
    /**
     * 获取登录二维码回调
     *
     * @param qrUrl     二维码url
     * @param errorCode 返回错误码
     * @param desc      描述
     */
    void onGetLoginQRCode(String qrUrl, String errorCode, String desc);
}
