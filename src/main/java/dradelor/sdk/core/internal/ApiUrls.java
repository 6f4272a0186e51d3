/*
 * Builds the HTTP endpoints the SDK calls by appending fixed paths to a base URL: the configured
 * custom server or a built-in default for API calls, and a separate custom or default host for
 * event tracking.
 */
package dradelor.sdk.core.internal;

import android.text.TextUtils;

import dradelor.sdk.core.utils.CommonUtils;

public class ApiUrls {
    public static String getTvInfoUrl() {
        return getBaseUrl() + "/v1/client/tvinfo";
    }

    public static String getAppInfoUrl() {
        return getBaseUrl() + "/v1/client/appinfo";
    }

    /**
     * The custom server string is concatenated as-is, so a trailing slash in it produces a double
     * slash in every URL built from it.
     */
    public static String getBaseUrl() {
        String baseUrl = EsContext.get().getCustomServer();
        if (!TextUtils.isEmpty(baseUrl)) {
            return baseUrl;
        }
        return "http://api.tv-platform.example";
    }

    /**
     * Only the plugin and so URLs use this prefix. For example, with the flag present getSoUrl
     * gives <base>/extscreenapi/api/extend_screen/v2/so/getSo, while the tvinfo, appinfo and
     * tvinit URLs stay on /v1 regardless.
     */
    private static String getApiPath() {
        boolean secretKey = CommonUtils.isContainsFlag(EsContext.get().getSdkFlags(), 32);
        return secretKey ? "/v2" : "/v1";
    }

    public static String getPluginUrl() {
        return getBaseUrl() + "/extscreenapi/api/extend_screen" + getApiPath() + "/plugin/getPlugin";
    }

    public static String getSoUrl() {
        return getBaseUrl() + "/extscreenapi/api/extend_screen" + getApiPath() + "/so/getSo";
    }

    public static String getTrackEventUrl() {
        return getTrackBaseUrl() + "/rp/api/v2/zero/event/track";
    }

    public static String getTrackBaseUrl() {
        String customTrackServer = EsContext.get().getCustomTrackServer();
        if (!TextUtils.isEmpty(customTrackServer)) {
            return customTrackServer;
        }
        return "http://track.tv-platform.example";
    }

    public static String getTvInitUrl() {
        return getBaseUrl() + "/v1/client/tvinit";
    }
}
