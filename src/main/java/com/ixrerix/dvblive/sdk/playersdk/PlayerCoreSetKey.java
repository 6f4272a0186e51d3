package com.ixrerix.dvblive.sdk.playersdk;

/** Key name for player property configuration.  */
public interface PlayerCoreSetKey {

    /**
     * 默认清晰度
     */
    int DEFAULT_RESOLUTION = 1;

    /**
     * 支持的最高清晰度
     */
    int MAX_RESOLUTION = 2;

    /**
     * 播放器是否支持H265视频
     */
    int SUPPORT_H265 = 4;

    /**
     * 是否是全屏的比例
     */
    int FULL_SCREEN = 5;

    /**
     * 默认字幕
     */
    int DEFAULT_SUBTITLE = 6;

    /**
     * 打印的日志级别
     */
    int LOG_LEVEL = 3;


    /**
     * 默认KEY打开机顶盒设备ID请求
     */
    int OPEN_DEVICE_ID = 7;
}
