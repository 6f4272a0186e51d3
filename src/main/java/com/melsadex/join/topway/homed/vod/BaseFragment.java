/*
 * Base class for VOD player fragments. It gives typed access to the host activity, a key filter,
 * and empty defaults for the UIFragment callbacks. onKeyDown restarts the hide timer on every key
 * press before the base handling runs.
 */
package com.melsadex.join.topway.homed.vod;

import android.view.KeyEvent;

import com.melsadex.join.topway.homed.live.base.UIFragment;

public abstract class BaseFragment extends UIFragment {

    protected final int DEFAULT_ANIMATION_TIME = 400;

    /**
     * Throws ClassCastException if the host is not a VideoPlayerActivity.
     */
    public VideoPlayerActivity getVodActivity() {
        return (VideoPlayerActivity)getActivity();
    }

	/**
	 * Only reports whether a key belongs to the common set (navigation, back, volume, mute, menu,
	 * rewind and fast forward, plus the listed numeric codes); it takes no action itself.
	 */
	public boolean generalKeyHandle(int keyCode, KeyEvent event) {
		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:
		case KeyEvent.KEYCODE_DPAD_UP:
		case KeyEvent.KEYCODE_DPAD_DOWN:
		case KeyEvent.KEYCODE_DPAD_LEFT:
		case KeyEvent.KEYCODE_DPAD_RIGHT:
		case KeyEvent.KEYCODE_DPAD_CENTER:
        case KeyEvent.KEYCODE_VOLUME_UP:
		case KeyEvent.KEYCODE_VOLUME_DOWN:
        case KeyEvent.KEYCODE_MENU:
		case KeyEvent.KEYCODE_MEDIA_REWIND:
		case KeyEvent.KEYCODE_MEDIA_FAST_FORWARD:
		case KeyEvent.KEYCODE_MUTE:
		case 133:
        case KeyEvent.KEYCODE_VOLUME_MUTE:
		// device-specific key codes
		case 516:
		case 517:
		case 540:
		case 1180:
			return true;
		}
		return false;
	}
	
	@Override
	public void onRefresh() {
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Any key press keeps the fragment visible by restarting its hide timer.
		resetHideTimer();
		return super.onKeyDown(keyCode, event);
	}
	
	@Override
	public void onDataChange(int changeType, Object data) {}
	
	@Override
	public void onHide () {};
	
	@Override
	public void onShow() {};
}
