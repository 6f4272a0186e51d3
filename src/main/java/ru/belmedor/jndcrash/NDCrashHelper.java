/*
 * Helpers for NDCrash: starting the out-of-process daemon passes straight through, while
 * initialization calls NDCrash's private nativeInitializeOutOfProcess by reflection with a socket
 * name built from the package name.
 */
package ru.belmedor.jndcrash;

import android.content.Context;

import cn.melsadex.android.Log;

import java.lang.reflect.Method;

public class NDCrashHelper {

    public static NDCrashError startOutOfProcessDaemon(Context context, String crashReportPath,
                                                       NDCrashUnwinder unwinder, NDCrash.OnCrashCallback callback) {
        return NDCrash.startOutOfProcessDaemon(context, crashReportPath, unwinder, callback);
    }


    public static NDCrashError initializeOutOfProcess(Context context) {
        try {
            Method method = NDCrash.class.getDeclaredMethod("nativeInitializeOutOfProcess", String.class);
            method.setAccessible(true);
            int ret = (int) method.invoke(null, getSocketName(context));
            // The native int result is used as an NDCrashError ordinal, so its codes must follow
            // the enum order; an out-of-range value throws and ends up as
            // error_service_start_failed.
            return NDCrashError.values()[ret];
        }catch (Throwable t){
            Log.w("NativeHandler", t);
            return NDCrashError.error_service_start_failed;
        }
    }

    public static String getSocketName(Context context) {
        // For package com.example.app this gives com.example.app.ndcrash.
        return context.getPackageName() + ".ndcrash";
    }
}
