package com.melsadex.join.homed.stb.sdk;

/**
 * The answer to SdkInf.authorize: code 0 and the URL to play, or a negative code (not ready, not
 * authorized …); tick marks the play it belongs to.
 */
public interface OnAuthorizeResultListener {
    void onAuthorized(int code, long tick, String playUrl);
}
