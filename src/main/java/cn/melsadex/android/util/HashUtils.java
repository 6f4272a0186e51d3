package cn.melsadex.android.util;

import android.text.TextUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import cn.melsadex.android.Log;

/**
 * Digests of strings and files, and checks of downloads against an expected digest.
 */
public class HashUtils {
    static final String TAG = HashUtils.class.getSimpleName();

    public static String toHex(byte[] digest) {
        return StringUtils.toHex(digest);
    }

    /**
     * @return the lower-case hex MD5 of the UTF-8 bytes of s
     */
    public static String calcMD5(String s) {
        try {
            MessageDigest md = MessageDigest.getInstance("MD5");
            return toHex(md.digest(s.getBytes("UTF-8")));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    public static String calculateMD5(String s) {
        return calcMD5(s);
    }

    /**
     * @return the lower-case hex MD5 of the file, or null when it cannot be read
     */
    public static String calculateMD5(File file) {
        try {
            return calcHash("MD5", file);
        } catch (Exception e) {
            Log.w(TAG, "calculateMD5 " + file + ", " + e);
            return null;
        }
    }

    public static String calcHash(String algorithm, File file) throws IOException, NoSuchAlgorithmException {
        MessageDigest md = MessageDigest.getInstance(algorithm);
        InputStream in = new FileInputStream(file);
        try {
            byte[] buf = new byte[8192];
            int n;
            while ((n = in.read(buf)) != -1) {
                md.update(buf, 0, n);
            }
        } finally {
            IOUtils.closeSilently(in);
        }
        return toHex(md.digest());
    }

    public static boolean checkMD5(String md5, File file) {
        return checkHash(md5, "MD5", file);
    }

    /**
     * @param digest    the expected digest in hex, any case
     * @param algorithm a MessageDigest name such as "MD5" or "SHA-256"
     * @return true only when the file's digest equals the expected one
     */
    public static boolean checkHash(String digest, String algorithm, File file) {
        if (TextUtils.isEmpty(digest) || file == null || !file.isFile()) {
            Log.w(TAG, "checkHash nothing to check: digest=" + digest + ", file=" + file);
            return false;
        }
        try {
            String actual = calcHash(algorithm, file);
            boolean ok = digest.trim().equalsIgnoreCase(actual);
            if (!ok) {
                Log.w(TAG, "checkHash mismatch for " + file + ": expected " + digest + ", got " + actual);
            }
            return ok;
        } catch (Exception e) {
            Log.w(TAG, "checkHash " + algorithm + " of " + file + ", " + e);
            return false;
        }
    }
}
