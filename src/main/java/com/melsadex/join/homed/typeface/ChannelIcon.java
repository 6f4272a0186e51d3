package com.melsadex.join.homed.typeface;

import android.graphics.Typeface;
import android.widget.TextView;

import cn.melsadex.android.Log;

import java.io.File;

/**
 * The icon font of channel logos and other glyphs (code points such as "\u6130"): the theme's
 * "font_icons" file once ThemeManager has loaded it. Until then text keeps its own typeface.
 */
public class ChannelIcon {
    static final String TAG = "ChannelIcon";
    private static Typeface sTypeface;
    private static int sVersion = -1;

    /**
     * Uses the font file at path; a file of the same version is not loaded again.
     */
    public static synchronized void setExternalFontPath(String path, int version) {
        if (sTypeface != null && version == sVersion) {
            return;
        }
        try {
            if (new File(path).length() > 0) {
                sTypeface = Typeface.createFromFile(path);
                sVersion = version;
            }
        } catch (RuntimeException e) {
            Log.w(TAG, "bad icon font " + path, e);
        }
    }

    public static synchronized Typeface getTypeface() {
        return sTypeface;
    }

    public static void applyTypeface(TextView tv) {
        Typeface tf = getTypeface();
        if (tv != null && tf != null) {
            tv.setTypeface(tf);
        }
    }
}
