// Stand-in for the vendor toolkit (com.sunrain.toolkit), which no registry serves: the members the
// ES SDK files call, written from their calls.
package com.sunrain.toolkit.utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.security.MessageDigest;

public final class EncryptUtils {
    /** The file's MD5 as upper-case hex, or "" when it can't be read. */
    public static String encryptMD5File2String(File file) {
        try (InputStream is = new FileInputStream(file)) {
            MessageDigest md = MessageDigest.getInstance("MD5");
            byte[] buf = new byte[8192];
            int n;
            while ((n = is.read(buf)) != -1) {
                md.update(buf, 0, n);
            }
            StringBuilder sb = new StringBuilder();
            for (byte b : md.digest()) {
                sb.append(String.format("%02X", b));
            }
            return sb.toString();
        } catch (Exception e) {
            return "";
        }
    }
}
