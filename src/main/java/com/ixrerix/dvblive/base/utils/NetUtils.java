/*
 * Builds the common device and app query parameters attached to requests, and provides small
 * network helpers. getBaseParams reads Build fields and SdkInitManager settings, replaces missing
 * device values with DEFAULT and URL-encodes the rest through urlEncode. getHost, getInetAddress
 * and getInetAddresses chain to turn a URL into its list of resolved IP addresses, returning null
 * or an empty string instead of throwing. getNetSpeedBytes sums receive byte counters read from
 * /proc/net/dev.
 */
package com.ixrerix.dvblive.base.utils;

import android.os.Build;
import android.text.TextUtils;

import com.ixrerix.dvblive.base.SdkInitManager;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLEncoder;
import java.util.Arrays;

public class NetUtils {

    /**
     * Query key for the optional user id, appended only when one is given.
     */
    public static final String GITV_USER_ID = "gUserId";

    public static final String GITV_AREA_VALUE_CHN = "CHN";

    /**
     * Placeholder used for any missing device field, not only the app channel.
     */
    public static final String GITV_APP_CHANNEL_VALUE_DEFAULT = "DEFAULT";

    public static final String GITV_SOFT_TERM_VALUE_TERMINAL = "SDK";

    public static final String GITV_OS_TYPE_VALUE_ANDROID = "android";

    public static final String GITV_DOWNGRADE_VALUE_NONEMERGENCY = "NONEMERGENCY";


    public static String getBaseParams(int versionCode, String versionName, String userId) {
        return getBaseParams(versionCode, versionName, userId, null);
    }

    /**
     * Returns a query fragment that starts with "&", so it is meant to be appended to an existing
     * query. With no channel or partner code it begins
     * "&gAreaId=CHN&gAppChannel=DEFAULT&partnerCode=&gSoftTermId=SDK". Device fields that are
     * empty, "unknown" or "null" become DEFAULT. The channel, partner code, version name and user
     * id are appended without encoding.
     */
    public static String getBaseParams(int versionCode, String versionName, String userId, String stbId) {
        StringBuilder builder = new StringBuilder("");
        String manufacturer = Build.MANUFACTURER;
        if (TextUtils.isEmpty(manufacturer) || "unknown".equals(manufacturer) || "null".equals(manufacturer)) {
            manufacturer = GITV_APP_CHANNEL_VALUE_DEFAULT;
        } else {
            manufacturer = NetUtils.urlEncode(manufacturer);
        }
        String model = Build.MODEL;
        if (TextUtils.isEmpty(model) || "unknown".equals(model) || "null".equals(model)) {
            model = GITV_APP_CHANNEL_VALUE_DEFAULT;
        } else {
            model = NetUtils.urlEncode(model);
        }

        String strId = Build.SERIAL;
        if (TextUtils.isEmpty(strId) || "unknown".equals(strId) || "null".equals(strId)) {
            strId = GITV_APP_CHANNEL_VALUE_DEFAULT;
        } else {
            strId = NetUtils.urlEncode(strId);
        }

        String appChannel = SdkInitManager.getInstance().getChannelName();
        if (TextUtils.isEmpty(appChannel)) {
            appChannel = GITV_APP_CHANNEL_VALUE_DEFAULT;
        }

        String gPartnerCode = SdkInitManager.getInstance().getPartnerCode();
        if (TextUtils.isEmpty(gPartnerCode)) {
            gPartnerCode = "";
        }

        builder.append("&");
        builder.append("gAreaId");
        builder.append("=");
        builder.append(GITV_AREA_VALUE_CHN);

        builder.append("&");
        builder.append("gAppChannel");
        builder.append("=");
        builder.append(appChannel);

        builder.append("&");
        builder.append("partnerCode");
        builder.append("=");
        builder.append(gPartnerCode);

        builder.append("&");
        builder.append("gSoftTermId");
        builder.append("=");
        builder.append(GITV_SOFT_TERM_VALUE_TERMINAL);

        builder.append("&");
        builder.append("gManufacturer");
        builder.append("=");
        builder.append(manufacturer);

        builder.append("&");
        builder.append("gModel");
        builder.append("=");
        builder.append(model);

        builder.append("&");
        builder.append("gMac");
        builder.append("=");
        // The MAC address is appended as returned, without encoding.
        builder.append(DeviceUtils.getMacAddress());

        builder.append("&");
        builder.append("gStbId");
        builder.append("=");
        builder.append(strId);

        builder.append("&");
        builder.append("gOsType");
        builder.append("=");
        builder.append(GITV_OS_TYPE_VALUE_ANDROID);

        builder.append("&");
        builder.append("gOsVersion");
        builder.append("=");
        String osVersion = Build.VERSION.RELEASE;
        // The empty check comes first because urlEncode returns null for empty input, and that
        // null would be appended as the text "null".
        builder.append(TextUtils.isEmpty(osVersion) ? GITV_APP_CHANNEL_VALUE_DEFAULT : urlEncode(osVersion));

        builder.append("&");
        builder.append("gApiLevel");
        builder.append("=");
        builder.append(urlEncode(String.valueOf(Build.VERSION.SDK_INT)));

        builder.append("&");
        builder.append("gAppVersionCode");
        builder.append("=");
        builder.append(versionCode);

        builder.append("&");
        builder.append("gAppVersionName");
        builder.append("=");
        // A null versionName is appended by StringBuilder as the text "null".
        builder.append(versionName);

        builder.append("&");
        builder.append("gDowngrade");
        builder.append("=");
        builder.append(GITV_DOWNGRADE_VALUE_NONEMERGENCY);


        // A gUserId key appears only when userId is non-empty, so an absent user leaves no key at
        // all.
        if (!TextUtils.isEmpty(userId)) {
            builder.append("&");
            builder.append(GITV_USER_ID);
            builder.append("=");
            builder.append(userId);
        }

        return builder.toString();
    }


    /**
     * 获取域名
     *
     * @param URL URL
     */
    public static String getHost(String URL) {
        // Returns null for a malformed URL; URI.getHost also returns null when the string has no
        // host part, such as a relative path.
        try {
            URI uri = new URI(URL);
            return uri.getHost();
        } catch (URISyntaxException e) {
            e.printStackTrace();
        }
        return null;
    }


    /**
     * 获取ip地址
     */
    public static InetAddress[] getInetAddress(String URL) {
        // Every failure path (empty URL, no host, resolution error) returns null rather than an
        // empty array.
        if (TextUtils.isEmpty(URL))
            return null;
        try {
            String host = getHost(URL);
            if (TextUtils.isEmpty(host))
                return null;
            // getAllByName performs a DNS lookup and blocks until resolution completes or fails.
            InetAddress[] address = InetAddress.getAllByName(host);
            PLog.d("NetUtils", "getInetAddress " + Arrays.toString(address));
            return address;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }


    /**
     * Joins the resolved addresses with "|", e.g. two addresses give "a|b". Any failure yields an
     * empty string, never null.
     */
    public static String getInetAddresses(String url) {
        InetAddress[] inetAddress = getInetAddress(url);
        StringBuilder builder = new StringBuilder();
        if (inetAddress != null && inetAddress.length > 0) {
            for (int i = 0; i < inetAddress.length; i++) {
                builder.append(inetAddress[i].getHostAddress());
                if (i != (inetAddress.length - 1)) {
                    builder.append("|");
                }
            }
        }

        return builder.toString();
    }


    /**
     * For every rmnet, eth and wlan interface line, adds the first numeric column after the colon,
     * which in /proc/net/dev is the cumulative received byte count. The result is a running total,
     * not a rate, and is -1 if the file cannot be read.
     */
    public static long getNetSpeedBytes() {
        String path = "/proc/net/dev";
        FileReader fileReader = null;
        BufferedReader bufferReader = null;
        long speedInBytes = 0;

        try {
            fileReader = new FileReader(path);
            bufferReader = new BufferedReader(fileReader, 500);
            String str = null;
            while ((str = bufferReader.readLine()) != null) {
                str = str.trim();
                if (!str.startsWith("rmnet") && !str.startsWith("eth")
                        && !str.startsWith("wlan")) {
                    continue;
                }
                String[] tmpStrArr = str.split(":");
                // Splitting on single spaces leaves empty strings for runs of spaces; these fail
                // to parse and are skipped. For example, "eth0: 1234 56" gives ["", "1234", "56"]
                // and contributes 1234.
                String[] colArr = tmpStrArr[1].split(" ");

                // 取该行第一个可解析为整数的列
                for (int i = 0; i < colArr.length; i++) {
                    boolean isInt = false;
                    long temp = 0;

                    try {
                        temp = Long.parseLong(colArr[i]);
                        isInt = true;
                    } catch (Exception e) {
                    }

                    if (isInt) {
                        speedInBytes += temp;
                        break;
                    }
                }
            }
            bufferReader.close();
        } catch (IOException e) {
            return -1;
        }

        return speedInBytes;
    }

    /**
     * Encodes as UTF-8 form data, so spaces become "+". Returns null for empty input, and
     * "UNKNOWN" only if the UTF-8 charset is unavailable.
     */
    public static String urlEncode(String s) {
        try {
            if (TextUtils.isEmpty(s)) {
                return null;
            }
            return URLEncoder.encode(s, "utf-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            return "UNKNOWN";
        }
    }
}
