package com.melsadex.join.homed.operator.msg;

import android.util.Log;

/**
 * Helpers shared by the EIT store.
 */
public class CommTools {

	/**
	 * Switches for the chatty per-event logs. A log call passes its switch to d_if, which writes
	 * the line only while that switch is false.
	 */
	public static class Debug {
		public static boolean closeDebug = true;
		public static boolean closeDebug4saveData = true;

		public static void d_if(boolean closed, String tag, String msg) {
			if (!closed) {
				Log.d(tag, msg);
			}
		}
	}
}
