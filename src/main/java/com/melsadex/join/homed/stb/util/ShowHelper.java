package com.melsadex.join.homed.stb.util;

import android.view.KeyEvent;

import java.util.Locale;

/**
 * How live TV shows channel numbers and reads remote keys.
 */
public class ShowHelper {

    /**
     * The key code with the remotes' variants made one: number-pad digits as digits, the enter
     * keys as DPAD_CENTER.
     */
    public static int changeGlobalKeyCode(KeyEvent event) {
        int code = event.getKeyCode();
        if (code >= KeyEvent.KEYCODE_NUMPAD_0 && code <= KeyEvent.KEYCODE_NUMPAD_9) {
            return KeyEvent.KEYCODE_0 + (code - KeyEvent.KEYCODE_NUMPAD_0);
        }
        if (code == KeyEvent.KEYCODE_ENTER || code == KeyEvent.KEYCODE_NUMPAD_ENTER) {
            return KeyEvent.KEYCODE_DPAD_CENTER;
        }
        return code;
    }

    /**
     * A channel number as shown, three digits at least ("007").
     */
    public static String getShowChannel(int num) {
        return String.format(Locale.ROOT, "%03d", num);
    }
}
