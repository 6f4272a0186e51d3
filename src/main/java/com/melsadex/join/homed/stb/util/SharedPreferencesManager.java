/*
 * Keeps player and user-centre settings in one private preferences file behind a process-wide
 * singleton. Typed getters return fixed defaults for absent keys: null for strings, false, 0 and
 * -1f. Named helpers fix the keys for the child mode and the last live channel. Each put opens its
 * own editor and writes with apply, which does not wait for the disk.
 */
package com.melsadex.join.homed.stb.util;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The settings of the player and the user centre (last live channel, skip-intro switch, unlock
 * time …) in one preferences file.
 */
public class SharedPreferencesManager {
    static final String NAME = "homed_preferences";
    private static SharedPreferencesManager sInstance;

    private final SharedPreferences sp;

    private SharedPreferencesManager(Context ctx) {
        // The application context is preferred because the singleton outlives any activity passed
        // in; ctx itself is used only when it has no application context.
        sp = ctx.getApplicationContext() != null
                ? ctx.getApplicationContext().getSharedPreferences(NAME, Context.MODE_PRIVATE)
                : ctx.getSharedPreferences(NAME, Context.MODE_PRIVATE);
    }

    /**
     * The first caller's context builds the instance and later contexts are ignored; synchronized
     * so two first calls cannot create two instances.
     */
    public static synchronized SharedPreferencesManager getInstance(Context ctx) {
        if (sInstance == null) {
            sInstance = new SharedPreferencesManager(ctx);
        }
        return sInstance;
    }

    public String getValueString(String key) {
        return sp.getString(key, null);
    }

    public void putValueString(String key, String value) {
        sp.edit().putString(key, value).apply();
    }

    public boolean getValueBoolean(String key) {
        return sp.getBoolean(key, false);
    }

    public void putValueBoolean(String key, boolean value) {
        sp.edit().putBoolean(key, value).apply();
    }

    public long getValueLong(String key) {
        return sp.getLong(key, 0);
    }

    public void putValueLong(String key, long value) {
        sp.edit().putLong(key, value).apply();
    }

    public float getValueFloat(String key) {
        // The default is -1f rather than 0, so a caller can tell an absent value from a stored 0.
        return sp.getFloat(key, -1f);
    }

    public void putValueFloat(String key, float value) {
        sp.edit().putFloat(key, value).apply();
    }

    public void remove(String key) {
        sp.edit().remove(key).apply();
    }

    /**
     * Values are written as they are put; this only makes sure they reach the disk.
     */
    public void saveData() {
        sp.edit().apply();
    }

    public String getFirstChildMode() {
        return getValueString("first_child_mode");
    }

    public void saveFirstChildMode(String value) {
        putValueString("first_child_mode", value);
    }

    /**
     * The last live channel: name, number, frequency, service id and transport stream id.
     */
    public void saveChannelData(String name, int channel, long frequency, int program, int tsId) {
        // One editor carries all five values, so they are applied together instead of as five
        // separate writes.
        sp.edit().putString("channel_name", name).putInt("channel", channel).putLong("freq", frequency)
                .putInt("prog", program).putInt("tsid", tsId).apply();
    }

    public String getSaveChannelName() {
        // Gives an empty string, not null, before any channel is saved; the numeric channel
        // getters give 0.
        return sp.getString("channel_name", "");
    }

    public int getSaveChannel() {
        return sp.getInt("channel", 0);
    }

    public long getSaveFreq() {
        return sp.getLong("freq", 0);
    }

    public int getSaveProg() {
        return sp.getInt("prog", 0);
    }

    public String getSaveChannelId() {
        return sp.getString("channel_id", "");
    }
}
