/*
 * Two stateless helpers: an HMAC-SHA1 over the UTF-8 bytes of the data with a UTF-8 key, and a
 * whitespace stripper.
 */
package com.ixrerix.dvblive.player.util;

import android.text.TextUtils;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * 加密相关的工具类
 */

public class CryptoUtils {

    /**
     * HmacSHA1签名
     *
     * @param data      签名的数据
     * @param secretKey 密钥
     */
    public static byte[] hmacSha1(String data, String secretKey) {


        try {
            byte[] key = secretKey.getBytes("UTF-8");

            SecretKeySpec signingKey = new SecretKeySpec(key, "HmacSHA1");
            Mac mac = Mac.getInstance("HmacSHA1");
            mac.init(signingKey);

            byte[] rawHmac = mac.doFinal(data.getBytes("UTF-8"));
            return rawHmac;

        } catch (Throwable e) {
            // sneakyThrow rethrows checked exceptions such as NoSuchAlgorithmException or
            // InvalidKeyException unchecked, so callers receive them without a throws clause; a
            // null argument surfaces as NullPointerException the same way.
            throw sneakyThrow(e);
        }
    }


    public static String removeWhitespace(String input) {

        if (!TextUtils.isEmpty(input)) {

            //匹配空格 换行 回车等
            String regEx = "\\s*|\\t|\\r|\\n";

            Pattern p = Pattern.compile(regEx);
            Matcher m = p.matcher(input);

            // The \s* alternative matches every whitespace run, so all whitespace is removed, not
            // only tab, CR and LF; for example "a b\n" becomes "ab".
            return m.replaceAll("");
        } else {
            // Null and empty input both give the empty string.
            return "";
        }
    }

    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable t) throws T {
        throw (T) t;
    }


}
