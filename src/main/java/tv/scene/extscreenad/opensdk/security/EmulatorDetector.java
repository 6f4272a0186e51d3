/*
 * Reports signs that the app runs on an emulator or alongside the Xposed framework. hasXposed
 * checks whether the Xposed bridge class can be loaded. isEmulator tests the primary CPU ABI and
 * then a chain of Build field patterns, writing the field that matched into the caller's JSON
 * object so it can be reported.
 */
package tv.scene.extscreenad.opensdk.security;

import android.os.Build;

import org.json.JSONObject;

/**
 * 模拟器监测
 *
 */
public class EmulatorDetector {

    /**
     * Class.forName finds the class only if it is reachable from this app's class loader; failures
     * other than ClassNotFoundException are not caught here.
     */
    private static final boolean isXposedInstalled() {
        try {
            Class.forName("de.robv.android.xposed.XposedBridge");
        } catch (ClassNotFoundException e) {
            return false;
        }
        return true;
    }

    public static final boolean hasXposed() {

        if (isXposedInstalled()) {
            return true;
        }


        return false;
    }

    /**
     * 监测是否是模拟器
     */
    public static final boolean isEmulator(JSONObject params) {
        boolean isEmulator = false;
        try {
            // An x86 primary ABI returns at once under the key deviceAbnormalInfo. The other rules
            // form an else-if chain, so only the first match writes device_abnormal_info, prefixed
            // with the matched field's name.
            if (isCheckAbi()) {
                params.put("deviceAbnormalInfo", "abi-abnormal");
                return true;
            }
            if (Build.FINGERPRINT.startsWith("generic")) {
                isEmulator = true;
                params.put("device_abnormal_info", "FINGERPRINT-" + Build.FINGERPRINT);
            } else if (Build.FINGERPRINT.toLowerCase().contains("vbox")) {
                //vbox86
                isEmulator = true;
                params.put("device_abnormal_info", "FINGERPRINT-" + Build.FINGERPRINT);
            } else if (Build.MODEL.contains("google_sdk")
                    || Build.MODEL.contains("Emulator")
                    || Build.MODEL.contains("Android SDK built for x86")) {
                isEmulator = true;
                params.put("device_abnormal_info", "MODEL-" + Build.MODEL);//有可能模拟器都这么处理
            } else if (Build.MODEL.contains("MuMu")) {
                isEmulator = true;
                params.put("device_abnormal_info", "MODEL-" + Build.MODEL);//mumu模拟
            } else if (Build.SERIAL.equalsIgnoreCase("android")) {
                isEmulator = true;
                params.put("device_abnormal_info", "SERIAL-" + Build.SERIAL);//夜神模拟器
            } else if (Build.MANUFACTURER.contains("Genymotion")) {
                isEmulator = true;
                params.put("device_abnormal_info", "MANUFACTURER-" + Build.MANUFACTURER);
            } else if (Build.MANUFACTURER.contains("Netease")) {
                isEmulator = true;
                params.put("device_abnormal_info", "MANUFACTURER-" + Build.MANUFACTURER);//网易
            } else if (Build.BRAND.startsWith("generic") && Build.DEVICE.startsWith("generic")) {
                isEmulator = true;
                params.put("device_abnormal_info", "BRAND-" + Build.BRAND);
            } else if ("google_sdk".equals(Build.PRODUCT)) {
                isEmulator = true;
                params.put("device_abnormal_info", "PRODUCT-" + Build.PRODUCT);
            }
        } catch (Exception e) {
            // Any exception, such as a JSONException from put, makes the result false even if a
            // rule had already matched.
            isEmulator = false;
        }
        return isEmulator;
    }

    //部分模拟器存在x86的cpu abi，据此可以判断
    private static boolean isCheckAbi() {
        boolean checkAbi = false;
        // Only the first entry of SUPPORTED_ABIS is tested, so an ARM device that also lists x86
        // is not flagged, while a primary x86_64 is. Before API 21 the older CPU_ABI field is
        // used.
        if (android.os.Build.VERSION.SDK_INT >= 21) {
            if (Build.SUPPORTED_ABIS.length > 0) {
                String cupAbi = Build.SUPPORTED_ABIS[0];
                checkAbi = cupAbi.contains("x86");
            }
        } else {
            checkAbi = Build.CPU_ABI.contains("x86");
        }
        return checkAbi;

    }

}
