package cn.melsadex.android.util;

/**
 * String helpers.
 */
public class StringUtils {
    private static final char[] HEX = "0123456789abcdef".toCharArray();

    /**
     * Null-safe compare: null sorts before any string, two nulls are equal.
     */
    public static int compare(String a, String b) {
        if (a == b) return 0;
        if (a == null) return -1;
        if (b == null) return 1;
        return a.compareTo(b);
    }

    public static int compareIgnoreCase(String a, String b) {
        if (a == b) return 0;
        if (a == null) return -1;
        if (b == null) return 1;
        return a.compareToIgnoreCase(b);
    }

    public static String toHex(byte[] data) {
        return data == null ? null : toHex(data, 0, data.length);
    }

    /**
     * Lower-case hex of len bytes from off; len is cut to the bytes there are.
     */
    public static String toHex(byte[] data, int off, int len) {
        if (data == null) return null;
        int end = Math.min(data.length, off + len);
        StringBuilder sb = new StringBuilder(Math.max(0, end - off) * 2);
        for (int i = off; i < end; i++) {
            sb.append(HEX[(data[i] >> 4) & 0xF]).append(HEX[data[i] & 0xF]);
        }
        return sb.toString();
    }

    /**
     * @param from index of the opening character
     * @return index of the closing character that matches it, counting nested pairs, or -1
     */
    public static int findMatchingEnd(String s, char open, char close, int from) {
        int depth = 0;
        for (int i = from; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c == open) {
                depth++;
            } else if (c == close) {
                depth--;
                if (depth == 0) {
                    return i;
                }
            }
        }
        return -1;
    }

    public static boolean isCJK(char c) {
        Character.UnicodeBlock b = Character.UnicodeBlock.of(c);
        return b == Character.UnicodeBlock.CJK_UNIFIED_IDEOGRAPHS
                || b == Character.UnicodeBlock.CJK_UNIFIED_IDEOGRAPHS_EXTENSION_A
                || b == Character.UnicodeBlock.CJK_COMPATIBILITY_IDEOGRAPHS
                || b == Character.UnicodeBlock.CJK_SYMBOLS_AND_PUNCTUATION
                || b == Character.UnicodeBlock.HALFWIDTH_AND_FULLWIDTH_FORMS;
    }

    /**
     * @return whether s holds a CJK character
     */
    public static boolean isCJK(String s) {
        return getCJKCount(s) > 0;
    }

    public static int getCJKCount(String s) {
        int count = 0;
        if (s != null) {
            for (int i = 0; i < s.length(); i++) {
                if (isCJK(s.charAt(i))) count++;
            }
        }
        return count;
    }
}
