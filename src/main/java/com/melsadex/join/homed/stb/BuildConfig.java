package com.melsadex.join.homed.stb;

/**
 * Build constants of the app (what the Android build would generate). Optional build switches
 * (DEVICE_AUTO_AUTH, PRIVACY_ENFORCE, SDK_VERIFY_TOKEN …) are read by name through
 * BusinessConfig.getBuildConfig and are absent from this build.
 */
public final class BuildConfig {
    public static final boolean DEBUG = false;
    public static final String APPLICATION_ID = "com.melsadex.join.homed.stb";
    public static final String BUILD_TYPE = "release";
    public static final String FLAVOR = "smarttv2ProxyAp_demo";
    public static final String FLAVOR_operator = "demo";
    public static final int VERSION_CODE = 20000;
    public static final String VERSION_NAME = "2.0.0-20250829150409";
    public static final String RELEASEID = "20250829150409";
    /**
     * Empty: the home page is the portal's MainActivity unless the theme or app.home names one.
     */
    public static final String HOME_ACTIVITY = "";
    /**
     * Null: the default theme is read from asset:///theme.
     */
    public static final String PORTAL_OFFLINE_FOLDER = null;
    public static final String PROXY_HOST_REGEX = null;
    public static final String HOMED_COLLECT_REGION = "";
    public static final String HOMED_COLLECT_USER = "";
    public static final String HOMED_COLLECT_VER = "1.0";
}
