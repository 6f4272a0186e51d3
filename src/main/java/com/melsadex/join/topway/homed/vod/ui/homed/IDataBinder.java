/*
 * Lets each grid cell item create its own view and then fill it for a position.
 */
package com.melsadex.join.topway.homed.vod.ui.homed;

import android.content.Context;
import android.view.View;

import cn.melsadex.android.widget.WeightGridLayout;

public interface IDataBinder {
    void bindData(View itemView, int position);
    View createView(Context context, int position, WeightGridLayout parentGroup);
}
