/*
 * Turns failed network responses into error codes and reports faults to a remote pingback
 * endpoint. getErrorCode and getShortErrorCode classify a NetResponse by checking, in order, its
 * exception, its backend error code, a checksum failure and a 401 status. The short form comes
 * either from a fixed string per case or from shortenErrorCode. The sendErrorPingBack overloads
 * fill a PlayFaultData with device and SDK identity from SdkInitManager and hand it to
 * sendPingBack. sendPingBack serializes the data to JSON and posts it on the shared PingBackUtils
 * executor, so the HTTP post does not run on the caller's thread.
 */
package com.ixrerix.dvblive.base.utils;

import android.os.Build;
import android.text.TextUtils;

import com.ixrerix.dvblive.base.SdkInitManager;
import com.ixrerix.dvblive.base.entity.PlayFaultData;
import com.ixrerix.dvblive.base.net.HttpUtils2;
import com.ixrerix.dvblive.base.net.JsonParser;
import com.ixrerix.dvblive.base.net.NetResponse;
import com.ixrerix.dvblive.base.net.RequestConfig;

import java.io.EOFException;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.ConnectException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import javax.net.ssl.SSLException;
import javax.net.ssl.SSLPeerUnverifiedException;

import org.apache.http.conn.ConnectTimeoutException;

public class ErrorPingBackUtils {

    /**
     * Short code returned when there is nothing to classify: an empty backend code, or an
     * exception type that none of the branches in getShortErrorCode recognise.
     */
    public static final String UNKNOWN = "un00";

    public static final String A000000 = "A000000";
    /**
     * Same value as A000000; sendErrorPingBack(NetResponse, ...) compares against this name when
     * deciding whether to suppress payment errors.
     */
    public static final String SUCCESS = "A000000";
    public static final String A000001 = "A000001";
    public static final String A000004 = "A000004";
    /**
     * Suffix matched with endsWith against the payment error code passed to sendErrorPingBack; it
     * is not a full code on its own.
     */
    public static final String HW_0107 = "0107";

    /**
     * Default error code used by the three-argument sendErrorPingBack(url, message, chnCode).
     */
    public static final String CDN000009 = "CDN000009";

    public static final String E000003 = "E000003";
    public static final String E000004 = "E000004";
    public static final String E000005 = "E000005";
    public static final String E000006 = "E000006";
    public static final String E000007 = "E000007";
    public static final String E000011 = "E000011";

    public static final String H000001 = "H000001";
    public static final String H000002 = "H000002";

    public static final String VOD005 = "V005";
    public static final String VOD000005 = "VOD000005";

    /**
     * Explicit long-to-short table consulted first by shortenErrorCode; it is filled once in the
     * static block and only read afterwards. Entries here override the generic shortening rule,
     * e.g. P000012 becomes P014 rather than the P012 the rule would give.
     */
    private static final Map<String, String> errorCodeMap = new HashMap<String, String>();

    static {
        errorCodeMap.put("A000004", "A004");
        errorCodeMap.put("A000005", "A005");
        errorCodeMap.put("A000006", "A006");
        errorCodeMap.put("E000000", "E000");
        errorCodeMap.put("E000001", "E001");
        errorCodeMap.put("E000002", "E002");
        errorCodeMap.put("E000003", "E003");
        errorCodeMap.put("E000004", "E004"); // 401错误
        errorCodeMap.put("E000005", "E005"); // 校验和错误
        errorCodeMap.put("E000006", "E006");
        errorCodeMap.put("E000007", "E007");
        errorCodeMap.put("E000009", "E009");
        errorCodeMap.put("E000010", "E010");
        errorCodeMap.put("H000001", "H001");
        errorCodeMap.put("H000002", "H002");
        errorCodeMap.put("VOD000003", "V003");
        errorCodeMap.put("VOD000005", "V005");
        errorCodeMap.put("P000010", "P010");
        errorCodeMap.put("P000011", "P011");
        errorCodeMap.put("P000012", "P014");
        errorCodeMap.put("P000013", "P030");
        errorCodeMap.put("P000023", "P023");
    }

    /**
     * Derives a four-character code. A table hit is returned first. Otherwise the result is the
     * first character plus the last three ("X123456" -> "X456"), a four-character code is returned
     * unchanged, and shorter codes are right-padded with zeros ("AB" -> "AB00"). Empty or null
     * input yields UNKNOWN.
     */
    private static String shortenErrorCode(String origin) {
        if (TextUtils.isEmpty(origin)) {
            return UNKNOWN;
        }

        String ret = errorCodeMap.get(origin);
        if (!TextUtils.isEmpty(ret)) {
            return ret;
        }

        int len = origin.length();
        if (len > 4) {
            return origin.charAt(0) + origin.substring(len - 3, len);
        } else if (len == 4) {
            return origin;
        }

        StringBuilder originBuilder = new StringBuilder(origin);
        for (int i = len; i < 4; i++) {
            originBuilder.append("0");
        }
        return originBuilder.toString();
    }


    /**
     * Maps a response to a long-form code. A non-null exception wins over everything else, so a
     * backend error code is ignored when the request threw. After that, a non-empty backend code
     * is returned verbatim, then a checksum failure gives E000005, HTTP 401 gives E000004, and
     * anything else falls back to E000003.
     */
    public static String getErrorCode(NetResponse netResponse) {
        Exception e = netResponse.getException();
        String errorCode = netResponse.getErrorCode();
        int statusCode = netResponse.getStatusCode();

        String errorPbCode;
        if (e != null) {
            // java的异常
            if (e instanceof UnknownHostException) {
                errorPbCode = E000006;
            } else if ((e instanceof ConnectTimeoutException) || (e instanceof SocketTimeoutException)) {
                errorPbCode = E000007;
            } else if (e instanceof NullPointerException) {
                errorPbCode = VOD000005;
            } else if (e instanceof ConnectException) {
                errorPbCode = E000003;
            } else if (JsonParser.isJsonError(e, netResponse) ||
                    (e instanceof EOFException)) {
                errorPbCode = VOD000005;
            } else if (e instanceof SSLPeerUnverifiedException) {
                errorPbCode = H000002;  // 证书校验失败
            } else if (e instanceof SSLException) {
                errorPbCode = H000001; // SSL异常
            } else {
                // Any unrecognised exception type is reported as VOD000005 here, whereas
                // getShortErrorCode reports the same case as UNKNOWN.
                errorPbCode = VOD000005;
            }
        } else if (!TextUtils.isEmpty(errorCode)) {     // 后台返回的错误码
            errorPbCode = errorCode;
        } else if (netResponse.isCheckSumError()) {     // 校验和错误
            errorPbCode = E000005;
        } else if (statusCode == 401) {                 // 401错误
            errorPbCode = E000004;
        } else {
            errorPbCode = E000003;                      // 后台没有错误码的异常或请求错误
        }

        return errorPbCode;
    }


    /**
     * Mirrors getErrorCode branch for branch but yields four-character codes directly. Only a
     * backend error code goes through shortenErrorCode, so a backend "E000004" becomes "E004"
     * through the table.
     */
    public static String getShortErrorCode(NetResponse response) {
        Exception e = response.getException();
        String errorCode = response.getErrorCode();
        int statusCode = response.getStatusCode();

        String shortErrorPbCode;
        if (e != null) {
            if (e instanceof UnknownHostException) {
                shortErrorPbCode = "E006";
            } else if ((e instanceof ConnectTimeoutException) || (e instanceof SocketTimeoutException)) {
                shortErrorPbCode = "E007";
            } else if (e instanceof NullPointerException) {
                shortErrorPbCode = "V005";
            } else if (e instanceof ConnectException) {
                shortErrorPbCode = "E003";
            } else if (JsonParser.isJsonError(e, response) ||
                    (e instanceof EOFException)) {
                shortErrorPbCode = "V005";
            } else if (e instanceof SSLPeerUnverifiedException) {
                shortErrorPbCode = "H002";  // 证书校验失败
            } else if (e instanceof SSLException) {
                shortErrorPbCode = "H001"; // SSL异常
            } else {
                shortErrorPbCode = UNKNOWN;
            }
        } else if (!TextUtils.isEmpty(errorCode)) {
            shortErrorPbCode = shortenErrorCode(errorCode);
        } else if (response.isCheckSumError()) {
            shortErrorPbCode = "E005";
        } else if (statusCode == 401) {
            shortErrorPbCode = "E004";
        } else {
            shortErrorPbCode = "E003";
        }
        return shortErrorPbCode;
    }


    /**
     * Reports a fault that is not tied to a NetResponse, tagged CDN000009 and without stack
     * information.
     */
    public static void sendErrorPingBack(String url, String message, String chnCode) {
        sendErrorPingBack(url, CDN000009, message, chnCode);
    }

    public static void sendErrorPingBack(String url, String errorCode, String message, String chnCode) {
        sendErrorPingBack(url, errorCode, message, chnCode, null);
    }

    /**
     * Builds the report from caller-supplied fields only. The status code is fixed at 0 because
     * there is no HTTP response, and a stack trace is attached only when a throwable is given.
     */
    public static void sendErrorPingBack(String url, String errorCode, String message,
                                         String chnCode, Throwable throwable) {
        PlayFaultData playFaultData = new PlayFaultData();
        playFaultData.setErrorCode(errorCode);
        playFaultData.setPartnerCode(SdkInitManager.getInstance().getPartnerCode());
        playFaultData.setMac(DeviceUtils.getMacAddress());
        playFaultData.setUniqueDeviceId(SdkInitManager.getInstance().getUniqueDeviceId());
        playFaultData.setUuid(SdkInitManager.getInstance().getUuid());
        playFaultData.setPingbackType("SDKLIVE");
        playFaultData.setUrl(url);
        playFaultData.setMessage(message);
        playFaultData.setStatusCode(0);
        if (throwable != null) {
            playFaultData.setStackInfo(getStackTraceString(throwable));
        }
        playFaultData.setChannelName(SdkInitManager.getInstance().getChannelName());
        playFaultData.setTimestamp(formatTimestamp(System.currentTimeMillis()));
        // Falls back to a fixed version string when the host app's version name is empty.
        playFaultData.setVersion(TextUtils.isEmpty(SdkInitManager.getInstance().getHostVersionName()) ? "1.0.39"
                : SdkInitManager.getInstance().getHostVersionName());
        playFaultData.setDeviceModel(Build.MODEL);

        // The channel code fills both contentId and chnCode; an empty one leaves both unset.
        if (!TextUtils.isEmpty(chnCode)) {
            playFaultData.setContentId(chnCode);
            playFaultData.setChnCode(chnCode);
        }


        sendPingBack(playFaultData);
    }

    /**
     * Serializes on the calling thread, so the JSON reflects the data at call time, then posts
     * from the shared pingback executor. The outcome is only logged: a failed post is neither
     * retried nor reported back to the caller.
     */
    private static void sendPingBack(final PlayFaultData playFaultData) {
        PLog.d("ErrorCodeUtils", "sendErrorPingBack: ");
        final String json = JsonParser.parseObjectToString(playFaultData);
        PLog.i("ErrorCodeUtils", "errorPbUrl:");
        PingBackUtils.pbExecutorService.execute(new Runnable() {
            @Override
            public void run() {
                NetResponse netResponse = new NetResponse();
                HttpUtils2.doPost("http://pingback.example/api/v1/pingback.json", null, json, false, false, null, netResponse);
                PLog.d("ErrorCodeUtils", "run: netResponse: statusCode=" + netResponse.getStatusCode() + ", exception: " + netResponse.getException());
            }
        });
    }

    /**
     * Formats as yyyyMMddHHmmss in the device's default time zone, a 14-digit string. A new
     * SimpleDateFormat is created on each call because an instance holds mutable state and must
     * not be shared by concurrent callers.
     */
    private static String formatTimestamp(long currentTimeMillis) {
        String timeStr;
        Date date = new Date(currentTimeMillis);
        SimpleDateFormat dateF = new SimpleDateFormat("yyyyMMddHHmmss");
        timeStr = dateF.format(date);
        return timeStr;
    }


    public static void sendErrorPingBack(NetResponse response, RequestConfig config) {
        sendErrorPingBack(response, config, null);
    }

    /**
     * Reports a failed request described by response and config. A null response is ignored, but
     * config must be non-null because its version name and content id are read unconditionally.
     */
    public static void sendErrorPingBack(NetResponse response, RequestConfig config, String payErrorCode) {
        if (response == null) {
            return;
        }

        String errorCode = getErrorCode(response);

        PLog.d("ErrorCodeUtils", "packageErrorData: errorCode=" + errorCode + ", hwCode=" + payErrorCode);

        // Skips the report in two cases: the backend code is A000000 and the payment code ends in
        // 0107 (e.g. "XX0107"), or the code is A000004. getErrorCode returns a backend code only
        // when no exception occurred, so both cases need an exception-free response.
        if ((SUCCESS.equals(errorCode) && !TextUtils.isEmpty(payErrorCode)
                && payErrorCode.endsWith(HW_0107)) || A000004.equals(errorCode)) {
            // 支付错误时errorPbCode为A000000 或 A000004，不上报
            PLog.d("ErrorCodeUtils", "sendErrorData: pay error code = " + payErrorCode);
            return;
        }

        if (TextUtils.isEmpty(errorCode)) {
            errorCode = VOD000005;
        }

        PlayFaultData playFaultData = new PlayFaultData();
        playFaultData.setErrorCode(errorCode);
        playFaultData.setPartnerCode(SdkInitManager.getInstance().getPartnerCode());
        playFaultData.setMac(DeviceUtils.getMacAddress());
        playFaultData.setUniqueDeviceId(SdkInitManager.getInstance().getUniqueDeviceId());
        playFaultData.setUuid(SdkInitManager.getInstance().getUuid());
        playFaultData.setPingbackType("SDKLIVE");
        playFaultData.setUrl(response.getUrl());
        playFaultData.setStatusCode(response.getStatusCode());
        playFaultData.setMessage(response.getDesc());
        playFaultData.setBody(response.getBody());
        PLog.e("ErrorCodeUtils", "error body:" + response.getBody());
        playFaultData.setChannelName(SdkInitManager.getInstance().getChannelName());
        playFaultData.setTimestamp(formatTimestamp(TimeUtils.currentTimeMillis()));
        // Null when the response carries no exception; otherwise the trace is length-capped by
        // getStackTraceString.
        playFaultData.setStackInfo(getStackTraceString(response.getException()));
        playFaultData.setVersion(config.getVersionName());
        playFaultData.setDeviceModel(Build.MODEL);

        // Same pairing as the URL variant: a non-empty content id fills both contentId and
        // chnCode.
        String contentId = config.getContentId();
        if (!TextUtils.isEmpty(contentId)) {
            playFaultData.setContentId(contentId);
            playFaultData.setChnCode(contentId);
        }

        sendPingBack(playFaultData);
    }


    /**
     * Renders the full printStackTrace output, including causes, into a string. It keeps only the
     * first 10 * 1024 = 10240 characters to bound the report size, and returns null for a null
     * throwable.
     */
    private static String getStackTraceString(Throwable e) {
        if (e == null) {
            return null;
        }
        String ret = null;
        StringWriter sw = null;
        PrintWriter pw = null;
        try {
            sw = new StringWriter();
            pw = new PrintWriter(sw, true);
            e.printStackTrace(pw);
            pw.flush();
            sw.flush();
            final StringBuffer buffer = sw.getBuffer();
            if (buffer == null) {
                return null;
            }
            final int len = buffer.length();
            if (len > 10 * 1024) {
                ret = buffer.substring(0, 10 * 1024);
            } else {
                ret = buffer.toString();
            }
            return ret;
        } finally {
            try {
                if (sw != null) {
                    sw.close();
                }
                if (pw != null) {
                    pw.close();
                }
            } catch (IOException e1) {
                e1.printStackTrace();
            }
        }
    }

}
