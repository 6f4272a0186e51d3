package com.melsadex.join.topway.homed.live.ui;

import android.content.Context;
import android.util.AttributeSet;

/**
 * The live overlays' name of the players' progress bar, com.melsadex.join.homed.stb.view.LiveSeekBar.
 */
public class LiveSeekBar extends com.melsadex.join.homed.stb.view.LiveSeekBar {

    public LiveSeekBar(Context context) {
        super(context);
    }

    public LiveSeekBar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public LiveSeekBar(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }
}
