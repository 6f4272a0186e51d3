package com.ixrerix.dvblive.player.util;

import android.util.Base64;

import java.nio.charset.StandardCharsets;

/**
 * URL-safe Base64 without padding or line breaks, for ids that go into URL paths and for the
 * stored DRM serial.
 */
public class ContentIdCodec {

    private static final int FLAGS = Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING;

    public static String encode(String text) {
        if (text == null) {
            return null;
        }
        return Base64.encodeToString(text.getBytes(StandardCharsets.UTF_8), FLAGS);
    }

    /**
     * Text that is not Base64 comes back unchanged.
     */
    public static String decode(String text) {
        if (text == null) {
            return null;
        }
        try {
            return new String(Base64.decode(text, FLAGS), StandardCharsets.UTF_8);
        } catch (IllegalArgumentException e) {
            PlayerLog.warn("ContentIdCodec", "decode: not Base64, " + text);
            return text;
        }
    }
}
