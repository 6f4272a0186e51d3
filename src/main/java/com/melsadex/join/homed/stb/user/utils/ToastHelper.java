package com.melsadex.join.homed.stb.user.utils;

import android.content.Context;
import android.text.TextUtils;
import android.widget.Toast;

/**
 * Short tips of the user centre. The level tells how a tip reads (success, warning, error); errors stay longer.
 */
public class ToastHelper {

    public enum ToastLevel {
        TOAST_LEVEL_SUCCESS, TOAST_LEVEL_WARNING, TOAST_LEVEL_ERROR
    }

    public static void showToast(Context context, ToastLevel level, String message) {
        if (context == null || TextUtils.isEmpty(message)) {
            return;
        }
        Toast.makeText(context, message, level == ToastLevel.TOAST_LEVEL_ERROR ? Toast.LENGTH_LONG : Toast.LENGTH_SHORT).show();
    }

    public static void showToast(Context context, Object message) {
        showToast(context, ToastLevel.TOAST_LEVEL_SUCCESS, String.valueOf(message));
    }
}
