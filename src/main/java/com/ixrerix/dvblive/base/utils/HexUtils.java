package com.ixrerix.dvblive.base.utils;

public class HexUtils {

    /**
     * "0aff" gives {0x0a, 0xff}. A trailing odd digit is dropped.
     */
    public static byte[] hexToBytes(String hex) {
        if (hex == null) {
            return new byte[0];
        }
        byte[] bytes = new byte[hex.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
        }
        return bytes;
    }
}
