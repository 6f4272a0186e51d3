/*
 * Computes an HMAC-SHA1 of a text under a key, encoding both as UTF-8, and returns the digest as
 * lowercase hex. toHex does the byte-to-hex step. Any exception from encoding or from the Mac API
 * is rethrown unchanged through sneakyThrow.
 */
package com.ixrerix.dvblive.pay.sign;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public class HmacUtil {

    /**
     * A null text or key fails in getBytes, and that exception is rethrown as is. The 20-byte
     * digest always becomes a 40-character hex string.
     */
    public static String hmacSha1(String text, String key)   {
        SecretKeySpec secretKeySpec = null;
        try {
            secretKeySpec = new SecretKeySpec(key.getBytes("UTF-8"), "HmacSHA1");
            Mac mac = Mac.getInstance("HmacSHA1");
            mac.init(secretKeySpec);
            return toHex(mac.doFinal(text.getBytes("UTF-8"))).toString();
        } catch (Throwable throwable) {
            // Uses throw so the method needs no return after the catch; sneakyThrow itself throws
            // before it can return.
            throw sneakyThrow(throwable);
        }
    }

    /**
     * Writes two lowercase hex digits per byte, so a byte of -1 becomes "ff" and a byte of 10
     * becomes "0a". A null array returns null, not an empty builder.
     */
    public static StringBuilder toHex(byte[] resultBytes) {
        if (resultBytes == null) {
            return null;
        }
        StringBuilder macStr = new StringBuilder();
        for (byte resultByte : resultBytes) {
            macStr.append(String.format("%02x", resultByte));
        }
        return macStr;
    }

    // Rethrows any throwable unchecked, without wrapping it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

}
