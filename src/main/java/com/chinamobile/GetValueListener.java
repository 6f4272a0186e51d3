package com.chinamobile;

/**
 * 设备信息查询回调
 */
public interface GetValueListener {

    /**
     * 设备信息查询回调
     *
     * @param value 设备信息value
     */
    void onResponse(String value);
}
