package cn.melsadex.android.util;

/**
 * Base64 with the names of commons-codec, on android.util.Base64.
 */
public class Base64 {

    public static byte[] decodeBase64(String s) {
        return android.util.Base64.decode(s, android.util.Base64.DEFAULT);
    }

    public static String encodeBase64String(byte[] data) {
        return encodeBase64String(data, false);
    }

    /**
     * @param chunked breaks the output into lines of 76 characters
     */
    public static String encodeBase64String(byte[] data, boolean chunked) {
        int flags = chunked ? android.util.Base64.CRLF : android.util.Base64.NO_WRAP;
        return android.util.Base64.encodeToString(data, flags);
    }

    public static String encodeBase64URLSafeString(byte[] data) {
        return android.util.Base64.encodeToString(data,
                android.util.Base64.URL_SAFE | android.util.Base64.NO_WRAP | android.util.Base64.NO_PADDING);
    }
}
