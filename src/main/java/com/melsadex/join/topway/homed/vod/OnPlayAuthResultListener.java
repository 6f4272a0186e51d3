/*
 * Callback reporting whether playback authorization succeeded, with its message and error details.
 */
package com.melsadex.join.topway.homed.vod;

public interface OnPlayAuthResultListener {
    void onAuthResult(boolean success, AuthResult result);
    class AuthResult {
        public String message;
        public Object obj;
        public int what;
        public String errCode;
    }
}
