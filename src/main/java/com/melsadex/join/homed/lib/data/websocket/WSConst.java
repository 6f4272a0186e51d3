package com.melsadex.join.homed.lib.data.websocket;

import android.view.KeyEvent;

/**
 * Codes of the Homed multi-screen protocol.
 */
public class WSConst {

	/**
	 * The text of the QR code a phone scans to log in on this box.
	 */
	public static String genMobileQRLogin(String homeId, String userId, String deviceNo, String deviceId, int deviceType) {
		return "homeid=" + homeId + ";userid=" + userId + ";deviceno=" + deviceNo + ";deviceid=" + deviceId
				+ ";devicetype=" + deviceType;
	}

	/**
	 * The Android key code of a remote key sent by a phone (the codes of the STB remote: digits
	 * 48-57, arrows 37-40, OK 13, back 8 ...), or KEYCODE_UNKNOWN.
	 */
	public static int toAndroidKeyCode(int keyCode) {
		if (keyCode >= 48 && keyCode <= 57) {
			return KeyEvent.KEYCODE_0 + keyCode - 48;
		}
		switch (keyCode) {
			case 37:
				return KeyEvent.KEYCODE_DPAD_LEFT;
			case 38:
				return KeyEvent.KEYCODE_DPAD_UP;
			case 39:
				return KeyEvent.KEYCODE_DPAD_RIGHT;
			case 40:
				return KeyEvent.KEYCODE_DPAD_DOWN;
			case 13:
				return KeyEvent.KEYCODE_DPAD_CENTER;
			case 8:
			case 27:
				return KeyEvent.KEYCODE_BACK;
			case 36:
				return KeyEvent.KEYCODE_HOME;
			case 18:
				return KeyEvent.KEYCODE_MENU;
			case 33:
				return KeyEvent.KEYCODE_PAGE_UP;
			case 34:
				return KeyEvent.KEYCODE_PAGE_DOWN;
			case 259:
				return KeyEvent.KEYCODE_VOLUME_UP;
			case 260:
				return KeyEvent.KEYCODE_VOLUME_DOWN;
			case 261:
				return KeyEvent.KEYCODE_VOLUME_MUTE;
			case 257:
				return KeyEvent.KEYCODE_CHANNEL_UP;
			case 258:
				return KeyEvent.KEYCODE_CHANNEL_DOWN;
			default:
				return KeyEvent.KEYCODE_UNKNOWN;
		}
	}
}
