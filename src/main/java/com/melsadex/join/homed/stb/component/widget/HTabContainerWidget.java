package com.melsadex.join.homed.stb.component.widget;

import android.content.Context;

/**
 * Tabs in a row at the top (tab_type 1001) with the content of the focused tab below.
 */
public class HTabContainerWidget extends VTabContainerWidget {

    public HTabContainerWidget(Context context) {
        super(context, true);
    }
}
