package com.chinamobile;

/**
 * 设备信息更新回调
 */
public interface UpdateListener {

    /**
     * 设备信息更新回调
     *
     * @param result 设备信息更新结果
     */
    void onResponse(int result);
}
