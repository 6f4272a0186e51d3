package com.melsadex.join.topway.homed.live.base;

import android.view.KeyEvent;

import com.melsadex.join.topway.homed.live.LiveActivity;

/**
 * Base of the live overlays: the live twin of vod.BaseFragment.
 */
public abstract class BaseFragment extends UIFragment {

    protected final int DEFAULT_ANIMATION_TIME = 400;
    /** Used when the last overlay leaves, so the picture is free again sooner. */
    protected final int DEFAULT_EXIT_ANIMATION_TIME = 200;

    public LiveActivity getLiveActivity() {
        return (LiveActivity) getActivity();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Any key press restarts the hide timer.
        resetHideTimer();
        return super.onKeyDown(keyCode, event);
    }
}
