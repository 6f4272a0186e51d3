package com.melsadex.join.homed.stb.util;

/**
 * What the VOD player plays now, for the trackers and error pages.
 */
public class PlayerStates {
    private static volatile String sVodPlayUrl;

    public static String getVodPlayUrl() {
        return sVodPlayUrl;
    }

    /**
     * Set by the VOD player when it starts a URL (null when it stops).
     */
    public static void setVodPlayUrl(String url) {
        sVodPlayUrl = url;
    }
}
