package cn.melsadex.android.text;

import android.text.SpannableStringBuilder;
import android.text.TextUtils;

/**
 * Highlighting helpers.
 */
public class SpanUtils {

    /**
     * Appends text to ssb and sets span on the first occurrence of match in it; without a match
     * the text is appended plain.
     */
    public static SpannableStringBuilder append(SpannableStringBuilder ssb, String text, String match, Object span,
                                                int flags) {
        if (text == null) {
            return ssb;
        }
        int start = ssb.length();
        ssb.append(text);
        if (!TextUtils.isEmpty(match)) {
            int idx = text.indexOf(match);
            if (idx != -1) {
                ssb.setSpan(span, start + idx, start + idx + match.length(), flags);
            }
        }
        return ssb;
    }
}
