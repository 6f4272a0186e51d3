package com.melsadex.join.homed.stb.devices;

import android.content.Context;
import android.content.SharedPreferences;
import android.view.InputDevice;

import com.melsadex.join.homed.stb.StbApp;

import java.util.Map;

/**
 * Bluetooth remotes bound to family members: each user name maps to the descriptor of the remote
 * that belongs to that user, kept across restarts.
 */
public class BTRemoteUtils {
    static final String PREFS = "bt_remote_bindings";

    static SharedPreferences prefs() {
        return StbApp.sApp.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    /**
     * The remote bound to the user, or null.
     */
    public static String getByUserName(String userName) {
        return prefs().getString(userName, null);
    }

    /**
     * Binds the remote to the user; a remote belongs to one user only. A null remote binds nothing.
     */
    public static void addBinding(String userName, String remoteId) {
        if (remoteId == null) {
            return;
        }
        SharedPreferences.Editor editor = prefs().edit();
        for (Map.Entry<String, ?> e : prefs().getAll().entrySet()) {
            if (remoteId.equals(e.getValue())) {
                editor.remove(e.getKey());
            }
        }
        editor.putString(userName, remoteId).apply();
    }

    public static void removeBindingByUserName(String userName) {
        prefs().edit().remove(userName).apply();
    }

    /**
     * The descriptor of the most recently attached external (Bluetooth or USB) keyboard input,
     * i.e. the remote just paired; null when there is none.
     */
    public static String getLastRemoteId() {
        String last = null;
        for (int id : InputDevice.getDeviceIds()) {
            InputDevice device = InputDevice.getDevice(id);
            if (device != null && !device.isVirtual() && device.isExternal()
                    && (device.getSources() & InputDevice.SOURCE_KEYBOARD) == InputDevice.SOURCE_KEYBOARD) {
                last = device.getDescriptor();
            }
        }
        return last;
    }
}
