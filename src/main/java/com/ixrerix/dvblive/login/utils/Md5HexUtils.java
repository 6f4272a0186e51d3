/*
 * Computes the MD5 digest of a string with Apache Commons Codec and returns it as hexadecimal
 * text.
 */
package com.ixrerix.dvblive.login.utils;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import org.apache.commons.codec.binary.Hex;
import org.apache.commons.codec.digest.DigestUtils;

/**
 * 摘要工具
 */
public class Md5HexUtils {
    static {
        try {
            MessageDigest.getInstance("");
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
    }

    /**
     * 获取Md5摘要值
     *
     * @param input 输入字段
     * @return 十六进制的Md5值
     */
    public static String md5Hex(String input) {
        // DigestUtils.md5 hashes the UTF-8 bytes of input, and Hex.encodeHex turns the 16-byte
        // digest into 32 lowercase hex characters.
        return new String(Hex.encodeHex(DigestUtils.md5(input)));
    }
}
