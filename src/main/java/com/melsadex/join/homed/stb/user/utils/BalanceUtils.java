/*
 * Converts between yuan and fen, truncating fen to tenths of a yuan or formatting all digits.
 */
package com.melsadex.join.homed.stb.user.utils;

public class BalanceUtils {
	/**
	 * 元转分
	 */
	public static final long yuanToFen(long num) {
		return num * 100;
	}

	public static float fenToYuan(double num) {

		// For 1234 fen: l=12, r=3, result 12.3; the last fen digit is dropped.
		int l = (int) (num / 100);
		int r = (int) ((num % 100) / 10);
		float result = l + r * 0.1f;
		return result;
	}

	public static String fenToYuanWithFen(double num) {
		int l = (int) (num / 100);
		int r = (int) ((num % 100) / 10);
		int b = (int) ((num % 100) % 10);
		return String.format("%d.%d%d", l, r, b);
	}
}
