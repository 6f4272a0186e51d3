/*
 * Builds service URLs by appending fixed path templates to base URLs read from SdkInitManager on
 * every call, so nothing is cached here and each call reflects the current base. The path is
 * appended with no separator, so each base needs its own trailing slash. Most results are format
 * templates with %s slots, for example with String.format, and must be given one argument per slot
 * in order.
 */
package com.ixrerix.dvblive.player.auth;

import android.text.TextUtils;

import com.ixrerix.dvblive.base.SdkInitManager;

public class PlayUrls {
  /**
   * 获取频道信息
   * @return url
   */
  public static String getChannelInfoUrl() {
    return SdkInitManager.getInstance().getHttpsPreviewUrl()
        + "sglChnInfoSdk/%s/%s/0.json?";
  }

  /**
   * 获取drm的init地址
   * @return url
   */
  public static String getDrmInitUrl() {
    return SdkInitManager.getInstance().getHttpsDispatchUrl() + "get_drm_init_url";
  }

  /**
   * 获取频道播放地址
   * @return url
   */
  public static String getLiveUrl() {
    // Four slots: two path segments, then token and roProductDevice. The time-shift template adds
    // t for five, the history template adds start and end for six, VOD has three, channel info two
    // and channel list one.
    return SdkInitManager.getInstance().getHttpsDispatchUrl()
        + "gitv_live/%s/%s.m3u8?token=%s&roProductDevice=%s&platform=LIVE";
  }

  /**
   * 获取频道时移播放地址
   *
   * @return url
   */
  public static String getTimeShiftUrl() {
      return SdkInitManager.getInstance().getHttpsDispatchUrl()
              + "gitv_shift/%s/%s.m3u8?t=%s&token=%s&roProductDevice=%s&platform=LIVE";
  }

  /**
   * 获取频道追看的历史播放地址
   *
   * @return url
   */
  public static String getHistoryUrl() {
    return SdkInitManager.getInstance().getHttpsDispatchUrl()
            + "gitv_history/%s/%s.m3u8?start=%s&end=%s&token=%s&roProductDevice=%s&platform=LIVE";
  }

  /**
   * 获取频道列表
   * @return url
   */
  public static String getChannelListUrl() {
    return SdkInitManager.getInstance().getHttpsPreviewUrl() + "spChnsSdk/%s/0.json?";
  }

  /**
   * 获取snRecord地址
   * @return url
   */
  public static String getSnRecordUrl() {
    return SdkInitManager.getInstance().getHttpsDispatchUrl() + "snRecord?";
  }

  /**
   * 获取vod播放地址
   * @return url
   */
  public static String getVodUrl() {
    return SdkInitManager.getInstance().getHttpsVodDispatchUrl()
        + "gitv_vod/%s?token=%s&roProductDevice=%s&platform=VOD";
  }

  public static boolean isModelOne() {
    return TextUtils.equals("28","01");
  }

  public static boolean isModelTwoOrTwentyEight() {
    return TextUtils.equals("28","22")|| TextUtils.equals("28",28+"");
  }
}
