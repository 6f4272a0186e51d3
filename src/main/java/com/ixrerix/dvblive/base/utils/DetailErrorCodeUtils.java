/*
 * Groups four-character string result codes as interface constants, so the classes that use them
 * share one set of detail error codes.
 */
package com.ixrerix.dvblive.base.utils;

public interface DetailErrorCodeUtils {
    /**
     * 成功
     */
    String SUCCESS = "0000";
    /**
     * Auth解析错误，参数错误
     */
    String AUTH_PARSE_PARAM_ERROR = "0110";
    /**
     * 播放地址分发异常
     */
    String URL_SERVICE_EXCEPTION = "0105";
    /**
     * 用户未登陆或者跳过登录
     */
    String NO_ORDER_WITH_PREVIEW = "0100";
    /**
     * 直接禁播不给播放
     */
    String DETECT_NETWORK_FORBIDDEN = "0192";
}
