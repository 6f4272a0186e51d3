package com.melsadex.ai.voice.dui;

import java.security.SecureRandom;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * The voice cloud's product credentials and endpoints, and the helpers that sign its requests.
 * The credentials and endpoints belong to a deployment and are not part of the source: empty
 * here, so the handler stays unused.
 */
public class Config {
    public static final String API_KEY = "";
    public static final String Product_ID = "";
    public static final String Product_Key = "";
    public static final String Product_Secret = "";
    public static final String WS_URL = "";
    public static final String REGISTER_URL = "";
    /**
     * 0 connects with the API key; any other mode registers the device and signs with its secret.
     */
    public static final int INIT_DUI_MODE = 0;
    public static final String LETTER_AND_NUM = "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789";

    private static final SecureRandom random = new SecureRandom();

    public static String getRandomString(int length, String chars) {
        StringBuilder sb = new StringBuilder(length);
        for (int i = 0; i < length; i++) {
            sb.append(chars.charAt(random.nextInt(chars.length())));
        }
        return sb.toString();
    }

    /**
     * HMAC-SHA1 of content keyed with key, as lower-case hex.
     */
    public static String hmacsha1(String key, String content) throws Exception {
        Mac mac = Mac.getInstance("HmacSHA1");
        mac.init(new SecretKeySpec(key.getBytes("UTF-8"), "HmacSHA1"));
        StringBuilder sb = new StringBuilder();
        for (byte b : mac.doFinal(content.getBytes("UTF-8"))) {
            sb.append(String.format("%02x", b));
        }
        return sb.toString();
    }
}
