package com.melsadex.join.homed.detail2;

import android.app.Activity;

import com.melsadex.join.homed.lib.data.homed.Program;
import com.melsadex.join.homed.stb.AppICHelper;

/**
 * Reports of the detail pages.
 */
public class CollectUtils {
    /** Click type of an opened item. */
    static final String CLICK_OPEN = "1";

    /**
     * The user opened program from the detail page activity.
     */
    public static void collectStartData(Activity activity, Program program) {
        AppICHelper.me.trackProgram(program, 0, activity.getIntent().getStringExtra("sublemmaid"), CLICK_OPEN, false);
    }
}
