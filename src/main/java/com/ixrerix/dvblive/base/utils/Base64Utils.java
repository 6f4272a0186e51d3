package com.ixrerix.dvblive.base.utils;

import android.util.Base64;

import java.nio.charset.StandardCharsets;

public class Base64Utils {

    /**
     * Base64 of the UTF-8 bytes, with line breaks as android.util.Base64.DEFAULT writes them.
     */
    public static String encodeBase64(String text) {
        if (text == null) {
            return "";
        }
        return Base64.encodeToString(text.getBytes(StandardCharsets.UTF_8), Base64.DEFAULT);
    }
}
