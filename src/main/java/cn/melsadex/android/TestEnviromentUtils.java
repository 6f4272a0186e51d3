package cn.melsadex.android;

import android.text.TextUtils;

import cn.melsadex.android.reflect.SysUtils;

/**
 * Test-environment overrides for the device identity and the Homed host, read from system
 * properties; each falls back to the value the caller passes.
 */
public final class TestEnviromentUtils {
    public static final String PROP_DEVICE_NO = "persist.sys.homed.test.deviceno";
    public static final String PROP_DEVICE_TYPE = "persist.sys.homed.test.devicetype";
    public static final String PROP_HOST = "persist.sys.homed.test.host";
    public static final String PROP_DTV_UUID = "persist.sys.homed.test.dtvuuid";

    private TestEnviromentUtils() {
    }

    public static String getHomedDeviceNo(String mac) {
        return get(PROP_DEVICE_NO, mac);
    }

    public static String getHomedDeviceType(String def) {
        return get(PROP_DEVICE_TYPE, def);
    }

    public static String getHomedHost(String def) {
        return get(PROP_HOST, def);
    }

    public static String getDtvUUID(String def) {
        return get(PROP_DTV_UUID, def);
    }

    /**
     * The DTV test environment lifts purchase checks, so it is never assumed: no property turns
     * it on.
     */
    public static boolean isDtvTest() {
        return false;
    }

    private static String get(String key, String def) {
        String v = SysUtils.getSystemProperty(key, null);
        return TextUtils.isEmpty(v) ? def : v;
    }
}
