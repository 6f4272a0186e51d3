package com.ixrerix.dvblive.login.listener;

/**
 * 初始化监听
 */
public interface OnInitListener {
    /**
     * 初始化回调
     *
     * @param result 返回数据
     */
    void onInitResult(boolean result);
}
