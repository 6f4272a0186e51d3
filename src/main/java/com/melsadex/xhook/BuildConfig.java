package com.melsadex.xhook;

/**
 * Build settings of the native log module.
 */
public final class BuildConfig {
    /**
     * "asan" builds install no native crash handler.
     */
    public static final String BUILD_TYPE = "release";
}
