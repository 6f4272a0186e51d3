package com.ixrerix.dvblive.player.auth;

/**
 * Receives what the host's PlayerEngine decides for a paid channel.
 */
public interface PlaySource {
    void onPlayInfo(boolean result, String playUrl, String playType, String errorCode, String desc);

    void onViewByViewInfo(String contentId, String productIds);

    void onPayChannel(String contentId, String productIds);
}
