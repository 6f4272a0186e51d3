package com.melsadex.join.homed.stb.devices;

import android.preference.PreferenceManager;

import com.melsadex.join.homed.stb.KVStore;
import com.melsadex.join.homed.stb.StbApp;

/**
 * States of attached devices that other parts (and other processes) read from the app store.
 */
public class DeviceStateUtils {
    public static final String KEY_SOUND_BOX = "homed.sound_box";

    /**
     * Publishes the "sound box attached" developer setting as the app value "homed.sound_box"
     * ("true" or "false").
     */
    public static void notifySoundBoxState() {
        boolean on = PreferenceManager.getDefaultSharedPreferences(StbApp.sApp).getBoolean(KEY_SOUND_BOX, false);
        KVStore.defaultStore().setAppKV(KEY_SOUND_BOX, String.valueOf(on));
    }
}
