package com.ixrerix.dvblive.pay.sign;

import android.text.TextUtils;

import com.ixrerix.dvblive.base.utils.PLog;

import java.util.Map;
import java.util.TreeMap;

/**
 * Signs pay requests: HMAC-SHA1 under the pay key over the parameters in key order, as
 * "k1=v1&k2=v2...&token=...". Parameters with an empty name or a null value are left out.
 */
public class SignUtils {

    public static String sign(String token, String key, TreeMap<String, Object> params) {
        if (TextUtils.isEmpty(key)) {
            PLog.w("SignUtils", "sign: no pay key, request goes unsigned");
            return "";
        }
        StringBuilder text = new StringBuilder();
        for (Map.Entry<String, Object> entry : params.entrySet()) {
            if (TextUtils.isEmpty(entry.getKey()) || entry.getValue() == null) {
                continue;
            }
            text.append(entry.getKey()).append('=').append(entry.getValue()).append('&');
        }
        text.append("token=").append(token);
        return HmacUtil.hmacSha1(text.toString(), key);
    }
}
