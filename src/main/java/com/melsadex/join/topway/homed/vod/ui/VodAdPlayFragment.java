/*
 * Shows a countdown of the remaining ad time over video playback, updated every 100 ms while
 * visible. updateText gets the remaining seconds from the ad list for the ad now playing. With no
 * ad item and player implementation 1, it uses the video view's property 7 instead, in
 * milliseconds. If neither gives a value, the text is hidden. onHide clears the handler so the
 * loop stops, and key handling consumes most keys while the ad plays.
 */
package com.melsadex.join.topway.homed.vod.ui;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.melsadex.join.homed.lib.data.ad.AdListResp;
import com.melsadex.join.homed.stb.R;
import com.melsadex.join.topway.homed.live.manager.UIManager;
import com.melsadex.join.topway.homed.vod.BaseFragment;
import com.melsadex.join.topway.homed.vod.VideoPlayerActivity;

public class VodAdPlayFragment extends BaseFragment
{
	public TextView textView;
	/**
	 * A main-looper handler that reposts itself after each update, so a single message keeps the
	 * loop running until onHide removes it.
	 */
	Handler uiHandler = new Handler(Looper.getMainLooper()) {
		@Override
		public void handleMessage(Message msg) {
			updateText();
			sendEmptyMessageDelayed(0, 100);
		}
	};
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container) {
		View view = inflater.inflate(R.layout.vod_frag_ad_play, null);
		textView = view.findViewById(tvkit.item.R.id.text);
		return view;
	}

	void updateText() {
		VideoPlayerActivity activity = getVodActivity();
		// Position and duration are cut to whole seconds, so 12500 ms becomes 12.
		long position = activity.videoPlayerControl.getCurrentPosition() / 1000;
		long duration = activity.videoPlayerControl.getDuration() / 1000;
		AdListResp.AdItem adItem = activity.videoPlayerControl.getPlayingAd();
		String remainTxt = null;
		if (adItem != null) {
			remainTxt = activity.adList.getRemainTime(adItem.insert_time, position, duration)+"";
		} else {
			if (activity.playerImpl == 1) {
				String durationTxt = activity.videoview.getProp(7);
				// "-1" or an empty value means no remaining time, so the text is hidden; "15000"
				// shows as 15.
				if (!"-1".equals(durationTxt) && !TextUtils.isEmpty(durationTxt)) {
					remainTxt = (Long.parseLong(durationTxt) / 1000)+"";
				}
			}
		}
		if (remainTxt != null) {
			textView.setVisibility(View.VISIBLE);
			textView.setText("广告剩余"+remainTxt+"秒");
		} else {
			textView.setVisibility(View.INVISIBLE);
			textView.setText("");
		}
	}
	
	@Override
	public void onShow() {
		// Without a player control there is nothing to count, so the fragment closes instead of
		// starting the loop.
		if (getVodActivity().videoPlayerControl == null) {
			getUIManager().hideFragment(this);
			return;
		}
		updateText();
		uiHandler.sendEmptyMessageDelayed(0, 100);
	}

	@Override
	public void onRefresh() {
	}

	@Override
	public void onHide() {
		uiHandler.removeCallbacksAndMessages(null);
	}

	@Override
	public void onDataChange(int what, Object v) {
	}

	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// While the details UI is current, returning false lets every key pass on to it.
		if (getUIManager().getCurrentUID() == UIManager.ID_UI_VOD_DETAILS) {
			return false;
		}

		// KEYCODE_BACK and KEYCODE_ESCAPE both finish the activity.
		if (keyCode == KeyEvent.KEYCODE_BACK || keyCode == KeyEvent.KEYCODE_ESCAPE) {
			getVodActivity().activityFinish();
			return true;
		}

		// Volume up, volume down, volume mute and mute pass through. Every other key is consumed.
		return keyCode != KeyEvent.KEYCODE_VOLUME_UP && keyCode != KeyEvent.KEYCODE_VOLUME_DOWN
				&& keyCode != KeyEvent.KEYCODE_VOLUME_MUTE && keyCode != KeyEvent.KEYCODE_MUTE;
	}	
}
