/*
 * Finds a mounted storage path by calling the StorageManager methods getVolumePaths and
 * getVolumeState through reflection. It returns the first mounted volume whose path lacks
 * "emulated" and contains "mnt" or "storage".
 */
package com.melsadex.join.homed.stb.util;

import android.content.Context;
import android.os.Environment;
import android.os.storage.StorageManager;
import android.util.Log;

import java.lang.reflect.Method;

public class EnvUtils {
    static final String TAG = EnvUtils.class.getSimpleName();

    public static  String getUSBPath(Context con) {
        String USBPath = null;
        StorageManager storageManager = (StorageManager) con.getSystemService(Context.STORAGE_SERVICE);
        try {
            // Any reflection or invocation failure is caught below and yields null, the same
            // result as when no volume qualifies.
            Method getVolumePaths = StorageManager.class.getMethod("getVolumePaths", new Class[0]);
            String[] paths = (String[]) getVolumePaths.invoke(storageManager);
            for (String path : paths) {
                Method getVolumeState = StorageManager.class.getMethod("getVolumeState", new Class[]{String.class});
                String state = (String) getVolumeState.invoke(storageManager, path);
                if (state.equals(Environment.MEDIA_MOUNTED)
                        && !path.contains("emulated")) {
                    // Every mounted non-emulated path is logged, including ones skipped by the
                    // next check.
                    Log.i(TAG, "path: " + path);
                    if (path.contains("mnt")
                            || path.contains("storage")) {
                        USBPath = path;
                        return USBPath;
                    }
                }
            }
        } catch(Exception e){
                e.printStackTrace();
            }
            return null;
        }

}
