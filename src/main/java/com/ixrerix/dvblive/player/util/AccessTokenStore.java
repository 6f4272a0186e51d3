/*
 * Persists a single access token string under its own key in the "live_sdk_property" preferences
 * file, which DrmUtils also uses.
 */
package com.ixrerix.dvblive.player.util;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * 当前用户的accessToken
 */

public class AccessTokenStore {

    /**
     * Bound on first use to the context passed then; later contexts are used only if it is still
     * null.
     */
    private static SharedPreferences prefs;

    public static void saveAccessToken(Context context, String accessToken) {
        if (prefs == null) {
            prefs = context.getSharedPreferences("live_sdk_property", Context.MODE_PRIVATE);
        }

        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("gitv_access_token", accessToken);
        editor.apply();
    }

    public static String loadAccessToken(Context context) {

        if (prefs == null) {
            prefs = context.getSharedPreferences("live_sdk_property", Context.MODE_PRIVATE);
        }

        // Returns null when no token has ever been saved.
        return prefs.getString("gitv_access_token", null);
    }
}
