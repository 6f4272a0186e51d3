package cn.melsadex.android.util;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import cn.melsadex.android.Log;

import java.io.File;

public class PmUtils {
    static final String TAG = PmUtils.class.getSimpleName();

    /**
     * @param pm        PackageManager
     * @param pkg       origin package name
     * @param temp      new apk file
     * @param updateOld 1 means update. When update, new package must have same package name,
     *                  same sharedUserId, new version must greater than or equal to origin
     *                  version. All rules must followed by a valid signature match.
     * @return true mean valid apk
     */
    public static boolean verifyApk(PackageManager pm, String pkg, File temp, int updateOld) {
        PackageInfo opkg;
        try {
            opkg = pm.getPackageInfo(pkg, PackageManager.GET_SIGNATURES);
        } catch (PackageManager.NameNotFoundException e) {
            Log.w(TAG, e);
            return false;
        }
        PackageInfo npkg = pm.getPackageArchiveInfo(temp.getAbsolutePath(), PackageManager.GET_SIGNATURES);
        if (npkg == null) {
            Log.d(TAG, "failed to parse apk file: " + temp.getAbsolutePath() + ", len=" + temp.length());
            return false;
        }
        if (updateOld == 1) {
            Log.d(TAG, "New pkg: name =" + npkg.packageName + ", version=" + npkg.versionCode + ", signature=");

            if (!npkg.packageName.equals(pkg)) {
                Log.d(TAG, "wrong update package, origin=" + pkg + ", new=" + npkg.packageName);
                return false;
            }
            if (npkg.versionCode < opkg.versionCode) {
                Log.d(TAG, "wrong update pkg version, origin=" + opkg.versionCode + ", new=" + npkg.versionCode);
                return false;
            }
            if (StringUtils.compare(opkg.sharedUserId, npkg.sharedUserId) != 0) {
                Log.d(TAG, "wrong update pkg sharedUserId, origin=" + opkg.sharedUserId + ", new=" + npkg.sharedUserId);
                return false;
            }
        }
        if (opkg.signatures == null || npkg.signatures == null || npkg.signatures.length < opkg.signatures.length) {
            Log.d(TAG, "no signature found: origin=" + opkg.signatures + ", new=" + npkg.signatures);
            return false;
        }
        for (int i = 0; i < opkg.signatures.length; i++) {
            String oss = opkg.signatures[i].toCharsString();
            String nss = npkg.signatures[i].toCharsString();
            if (!oss.equals(nss)) {
                Log.d(TAG, "wrong signature, origin=" + oss + ", new=" + nss);
                return false;
            }
        }
        return true;
    }
}
