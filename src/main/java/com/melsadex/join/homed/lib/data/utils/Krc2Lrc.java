/*
 * Reads a lyrics file whole. A file that starts with the four bytes "krc1" has the rest XORed with
 * a repeating key, inflated with zlib and read as UTF-8; any other file is read in the given
 * charset. Each "[start,duration]text" line then becomes an LRC time tag followed by its text with
 * word timing tags removed, and other lines pass through unchanged.
 */
package com.melsadex.join.homed.lib.data.utils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.InflaterInputStream;

/**
 * Turns KRC lyrics (word-timed, as music services deliver them) into plain LRC lines
 * "[mm:ss.xx]text". A file that is not KRC is returned as it is.
 */
public class Krc2Lrc {
	/**
	 * The XOR key is used cyclically, so body byte i uses KRC_KEY[i % 16].
	 */
	private static final byte[] KRC_KEY = {64, 71, 97, 119, 94, 50, 116, 71, 81, 54, 49, 45, (byte) 206, (byte) 210, 110, 105};
	private static final Pattern LINE = Pattern.compile("^\\[(\\d+),(\\d+)\\](.*)$");
	/**
	 * Matches the per-word timing tags, three comma-separated numbers in angle brackets, which are
	 * deleted from the line text.
	 */
	private static final Pattern WORD = Pattern.compile("<\\d+,\\d+,\\d+>");

	public static String convertToLrc(String path, String charset) throws IOException {
		byte[] data = readAll(new FileInputStream(new File(path)));
		String text;
		if (data.length > 4 && data[0] == 'k' && data[1] == 'r' && data[2] == 'c' && data[3] == '1') {
			byte[] body = new byte[data.length - 4];
			for (int i = 0; i < body.length; i++) {
				body[i] = (byte) (data[i + 4] ^ KRC_KEY[i % KRC_KEY.length]);
			}
			text = new String(readAll(new InflaterInputStream(new java.io.ByteArrayInputStream(body))), "UTF-8");
		} else {
			text = new String(data, charset);
		}
		StringBuilder sb = new StringBuilder();
		for (String line : text.split("\r?\n")) {
			Matcher m = LINE.matcher(line.trim());
			if (m.matches()) {
				long ms = Long.parseLong(m.group(1));
				// For example, a start of 83450 ms gives 83450/60000 = 1 minute, 83 % 60 = 23
				// seconds and 8345 % 100 = 45 hundredths, so the tag is [01:23.45].
				sb.append(String.format("[%02d:%02d.%02d]", ms / 60000, ms / 1000 % 60, ms / 10 % 100))
						.append(WORD.matcher(m.group(3)).replaceAll(""));
			} else {
				sb.append(line);
			}
			sb.append('\n');
		}
		return sb.toString();
	}

	private static byte[] readAll(InputStream in) throws IOException {
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buf = new byte[8192];
			int n;
			// The loop ends when read returns 0 or -1; the finally block closes the stream even
			// when reading throws.
			while ((n = in.read(buf)) > 0) {
				out.write(buf, 0, n);
			}
			return out.toByteArray();
		} finally {
			in.close();
		}
	}
}
