package com.ixrerix.dvblive.base.utils;

import android.text.TextUtils;

import com.ixrerix.dvblive.base.SdkInitManager;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * Decrypts the province info fields (uuid, pkey). The key is the configured province info key
 * (hex); without one nothing can be decrypted.
 */
public class AesDecryptUtils {

    public static String decrypt(byte[] encrypted) throws GeneralSecurityException {
        String hexKey = SdkInitManager.getInstance().getProvinceInfoKey();
        if (TextUtils.isEmpty(hexKey)) {
            throw new GeneralSecurityException("province info key is not configured");
        }
        Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
        cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(HexUtils.hexToBytes(hexKey), "AES"));
        return new String(cipher.doFinal(encrypted), StandardCharsets.UTF_8);
    }
}
