/*
 * Variant of the base WatchFragment that, after each base refresh, looks up the pause icon and
 * hides it.
 */
package com.melsadex.join.homed.operator.ui;

import android.view.View;
import android.widget.ImageView;

import com.melsadex.join.homed.stb.R;

public class WatchFragment extends com.melsadex.join.topway.homed.vod.ui.WatchFragment {
    protected ImageView mPause;

    @Override
    public void onRefresh() {
        super.onRefresh();
        mPause = (ImageView) getView().findViewById(R.id.pause);
        mPause.setVisibility(View.GONE);
    }
}
