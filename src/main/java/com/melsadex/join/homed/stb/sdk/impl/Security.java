package com.melsadex.join.homed.stb.sdk.impl;

import android.util.Log;

/**
 * Licence check of the USB-live SDK: the app using the SDK proves itself with its client id, app
 * id and app token, and play URLs then carry a play token. The verification is done by the
 * native library libsdklv.so of the SDK, which this build does not ship; without it no app can
 * be verified, so init always refuses and there is no play token. The check stays in force.
 */
public class Security {
    static final String TAG = "SdkSecurity";
    /**
     * init's answer when the verifier is not available.
     */
    public static final int ERROR_NO_VERIFIER = -100;

    private static volatile int sPlayTokenMode;

    /**
     * Verifies the app's credentials; 0 when they are valid. Always refuses here (see above).
     */
    public static int init(String clientId, String appId, String appToken) {
        Log.w(TAG, "verify refused: no verifier for client " + clientId + ", app " + appId);
        return ERROR_NO_VERIFIER;
    }

    /**
     * Play URLs carry a play token (mode 1) or not (0).
     */
    public static void enablePlayToken(int mode) {
        sPlayTokenMode = mode;
    }

    /**
     * The token for the next play URL; null while the SDK is not verified.
     */
    public static String getPlayToken() {
        return null;
    }
}
