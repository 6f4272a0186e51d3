package com.melsadex.join.homed.stb;

import android.view.KeyEvent;

import java.lang.reflect.Field;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowKeyEvent;

/**
 * Robolectric names a key code by its number; KeyConfigManager.matchKey compares names ("Q" of KEYCODE_Q) as a
 * device gives them.
 */
@Implements(KeyEvent.class)
public class ShadowKeyCodeNames extends ShadowKeyEvent {
    @Implementation
    protected static String nativeKeyCodeToString(int keyCode) throws IllegalAccessException {
        for (Field f : KeyEvent.class.getFields()) {
            if (f.getName().startsWith("KEYCODE_") && f.getType() == int.class && f.getInt(null) == keyCode) {
                return f.getName().substring(8);
            }
        }
        return null;
    }
}
