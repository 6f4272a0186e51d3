/*
 * Wraps device and platform calls that go through reflection or need newer API levels. System
 * properties are read through a cached SystemProperties.get lookup that is tried only once. Files
 * are copied from credential-protected app storage into device-protected storage on API 24 and up.
 * syncSP2DE builds the shared_prefs path and hands it to copyToDE. Failures are logged or printed
 * and turned into null or false rather than thrown.
 */
package tv.ipanel.util;

import android.content.Context;
import android.os.Build;
import android.os.Environment;
import android.os.storage.StorageManager;
import android.util.Log;

import cn.melsadex.android.util.IOUtils;

import java.io.File;
import java.lang.reflect.Method;

public class EnvUtils {

    static final String TAG = EnvUtils.class.getSimpleName();
    /**
     * Set to 1 once a lookup of SystemProperties.get has been tried.
     */
    private static int sSystemPropertiesGetState;
    private static Method sSystemPropertiesGet;

    /**
     * Returns the first mounted, non-emulated volume whose path contains "mnt" or "storage", or
     * null if there is none or reflection fails.
     */
    public static String getUSBPath(Context con) {
        StorageManager mStorageManager = (StorageManager) con
                .getSystemService(Context.STORAGE_SERVICE);
        String path_usb = null;
        try {
            // getVolumePaths and getVolumeState are not public SDK methods, hence reflection.
            Method getVolumePaths = StorageManager.class.getMethod("getVolumePaths");
            String[] paths = (String[]) getVolumePaths.invoke(mStorageManager);
            for (String path : paths) {
                Method getVolumeState = StorageManager.class.getMethod(
                        "getVolumeState", String.class);
                String state = (String) getVolumeState.invoke(mStorageManager, path);
                if (state.equals(Environment.MEDIA_MOUNTED)) {
                    if (path.contains("emulated")) {
                        continue;
                    }
                    Log.i(TAG, "path: " + path);
                    if (path.contains("mnt") || path.contains("storage")) {
                        path_usb = path;
                        break;
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return path_usb;
    }

    /**
     * 获取系统属性
     */
    public static String getSystemProperty(String key) {
        String v = null;
        try {
            if (sSystemPropertiesGet == null) {
                // The state flag is set before the lookup, so a failed lookup leaves the Method
                // null and every later call returns null without retrying.
                if (sSystemPropertiesGetState == 1) {
                    return v;
                }
                sSystemPropertiesGetState = 1;
                Class<?> clazz = Class.forName("android.os.SystemProperties");
                sSystemPropertiesGet = clazz.getMethod("get", String.class);
            }
            v = (String) sSystemPropertiesGet.invoke(null, key);
        } catch (Exception e) {
            Log.i(TAG, "failed to find SystemProperties.get " + e);
        }
        return v;
    }

    public static void setSystemProperty(String key, String value) {
        try {
            Class<?> SystemProperties = Class
                    .forName("android.os.SystemProperties");
            // Parameters Types
            @SuppressWarnings("rawtypes")
            Class[] paramTypes = {String.class, String.class};
            Method set = SystemProperties.getMethod("set", paramTypes);
            // Parameters
            Object[] params = {key, value};
            // The receiver is ignored because set is static.
            set.invoke(SystemProperties, params);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 能够把文件复制到Android N存储模式下的设备保护存储(DE)中
     */
    public static File copyToDE(Context c, String relativePath) {
        // Returns null when there is no separate device-protected area or the caller already uses
        // it.
        if (Build.VERSION.SDK_INT < 24 || c.isDeviceProtectedStorage()) {
            return null;
        }
        Context dec = getDEContext(c);
        if (dec != null && dec.isDeviceProtectedStorage()) {
            // Paths are relative to the app's data directory, the parent of files.
            File src = new File(c.getFilesDir().getParentFile(), relativePath);
            File dst = new File(dec.getFilesDir().getParentFile(), relativePath);
            try {
                File dstParent = dst.getParentFile();
                if(dstParent.exists() || dstParent.mkdirs())
                    IOUtils.fileCopy(src, dst);
            } catch (Exception e) {
                Log.w(TAG, "copyToDE failed for " + relativePath, e);
                // Null signals failure to the caller, as in syncSP2DE.
                dst = null;
            }
            return dst;
        }
        return null;
    }

    /**
     * 获取Android N存储模式下的设备保护存储(DE)的Context
     */
    public static Context getDEContext(Context c) {
        if (Build.VERSION.SDK_INT >= 24) {
            Context dec = c.createDeviceProtectedStorageContext();
            if (dec != null && dec.isDeviceProtectedStorage()) {
                return dec;
            }
        }
        return null;
    }

    /**
     * 同步sp文件到DE
     */
    public static boolean syncSP2DE(Context c, String name) {
        // Returns false below API 24 or when c is already device-protected; otherwise true only if
        // copyToDE returned a file.
        if (Build.VERSION.SDK_INT >= 24) {
            Log.d(TAG, "syncSP2DE name=" + name);
            if (c.isDeviceProtectedStorage()) {
                Log.d(TAG, "syncSP2DE skip isDeviceProtectedStorage context " + c);
                return false;
            }
            File dst = copyToDE(c, "shared_prefs/" + name + ".xml");
            Log.d(TAG, "syncSP2DE copyToDE dst=" + dst);
            return dst != null;
        }
        return false;
    }
}
