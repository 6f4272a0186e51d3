package com.melsadex.join.homed.stb.util;

import android.widget.TextView;

import com.melsadex.join.homed.stb.StringConfig;

/**
 * Resource helpers of this package; the state lists are cn.melsadex.android.res.ResUtils.
 */
public class ResUtils {

    /**
     * Sets text in the largest size from maxDp down to minDp that fits widthDp.
     */
    public static void fitTextWidth(TextView tv, int maxDp, int minDp, String text, int widthDp) {
        StringConfig.fitText(tv, text, maxDp, widthDp, minDp);
    }
}
