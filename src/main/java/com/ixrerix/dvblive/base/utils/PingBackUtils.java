/*
 * Builds the common header of each pingback and ships the serialized message. getBaseBuilder fills
 * device, build and session fields. sendPingBack serializes on the caller's thread and queues the
 * POST on pbExecutorService. getValue and isInvalid map missing strings to "_" and missing numbers
 * to -99, and recognize those markers again. init should run before getBaseBuilder so the province
 * is set.
 */
package com.ixrerix.dvblive.base.utils;

import android.os.Build;
import android.text.TextUtils;

import cn.ixrerix.dvblivesdk.android.Base;

import com.google.protobuf.Message;
import com.ixrerix.dvblive.base.SdkInitManager;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.ExecutorService;

/**
 * Common fields and transport of the protobuf pingbacks. A pingback is POSTed as the message's
 * bytes. The province is the one init was given ("_" before init).
 */
public class PingBackUtils {

    /**
     * Not used directly: each post passes it through resolveServerUrl first.
     */
    public static final String PINGBACK_URL = "http://pingback.example/api/v1/pingback.pb";

    public static final ExecutorService pbExecutorService =
            cn.melsadex.android.util.ThreadUtils.newSingleThreadExecutor("LiveSdk-pingback");

    /**
     * Marker for a missing number. The isInvalid overloads test against it, so a genuine value of
     * -99 also reads as invalid.
     */
    private static final int ERROR_INT = -99;

    /**
     * Written by init and read by getBaseBuilder, both synchronized on the class, so later builds
     * see the latest value.
     */
    private static String provinceName;

    public static synchronized void init(String provinceName) {
        PingBackUtils.provinceName = provinceName;
    }

    /**
     * The common Base fields for an SDK version and a timestamp.
     */
    public static synchronized Base.Builder getBaseBuilder(String versionName, long timestamp) {
        // Width and height are joined with an asterisk, e.g. 1920 and 1080 give "1920*1080". The
        // result does not go through getValue, so it never becomes "_".
        String resolution = SdkInitManager.getInstance().getWidth() + "*" + SdkInitManager.getInstance().getHeight();
        return Base.newBuilder()
                .setPV(Base.getDefaultInstance().getPV())
                .setMC(getValue(DeviceUtils.getMacAddress()))
                .setV(getValue(versionName))
                .setTS(String.valueOf(timestamp))
                .setLs(getValue(AuthHelper.getLoginState()))
                .setSTBID(getValue(DeviceUtils.getSerialNumber()))
                .setOs(getValue(Build.VERSION.RELEASE))
                .setHM(getValue(Build.MODEL))
                .setRe(resolution)
                .setProvince(getValue(provinceName))
                .setHardware(getValue(Build.HARDWARE))
                .setP("android");
    }

    /**
     * Sends on the pingback thread. With retry set, a failed send is tried once more.
     */
    public static void sendPingBack(final Message message, final boolean retry) {
        if (message == null) {
            return;
        }
        // Serialized on the calling thread, so the queued task holds only the bytes.
        final byte[] bytes = message.toByteArray();
        pbExecutorService.execute(new Runnable() {
            @Override
            public void run() {
                // With retry set, a failed first post is followed by exactly one more attempt, and
                // the second result is ignored. Without retry, a failure is only logged.
                if (!post(bytes) && retry) {
                    post(bytes);
                }
            }
        });
    }

    private static boolean post(byte[] bytes) {
        // Resolved on each attempt, so a retry resolves the URL again.
        String url = SdkInitManager.getInstance().resolveServerUrl(PINGBACK_URL);
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) new URL(url).openConnection();
            conn.setConnectTimeout(10000);
            conn.setReadTimeout(10000);
            conn.setRequestMethod("POST");
            conn.setRequestProperty("Content-Type", "application/x-protobuf");
            conn.setDoOutput(true);
            OutputStream out = conn.getOutputStream();
            out.write(bytes);
            out.close();
            int code = conn.getResponseCode();
            PLog.d("PingBackUtils", "sendPingBack: code=" + code);
            // Only a 2xx status counts as sent. Any other status, or any exception such as a 10 s
            // connect or read timeout, returns false and can trigger the retry.
            return code >= 200 && code < 300;
        } catch (Exception e) {
            PLog.w("PingBackUtils", "sendPingBack: " + e);
            return false;
        } finally {
            // The connection is dropped after every attempt, whether it succeeded or not.
            if (conn != null) {
                conn.disconnect();
            }
        }
    }

    /**
     * A null IntValue becomes -99, the marker that isInvalid checks for.
     */
    public static int getValue(IntValue value) {
        return value == null ? ERROR_INT : value.intValue();
    }

    /**
     * "_" stands for an empty value, as the message defaults do.
     */
    public static String getValue(String value) {
        return TextUtils.isEmpty(value) ? "_" : value;
    }

    /**
     * True for null, empty or the "_" placeholder that getValue writes.
     */
    public static boolean isInvalid(String value) {
        return TextUtils.isEmpty(value) || "_".equals(value);
    }

    public static boolean isInvalid(int value) {
        return value == ERROR_INT;
    }

    public static boolean isInvalid(long value) {
        return value == ERROR_INT;
    }

    public static int getErrorInt() {
        return ERROR_INT;
    }
}
