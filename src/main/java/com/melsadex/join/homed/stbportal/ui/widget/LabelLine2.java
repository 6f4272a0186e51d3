package com.melsadex.join.homed.stbportal.ui.widget;

import android.content.Context;

/**
 * A line whose items are labels (sub-columns) shown in its pager; SubTabLine fills it.
 */
public class LabelLine2 extends BaseLine {
    public LabelLine2(Context context, int layoutId) {
        super(context, layoutId);
    }
}
