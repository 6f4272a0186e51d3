/*
 * Shows one icon for the sound track setting and swaps its image to match the setting manager's
 * index on every refresh.
 */
package com.melsadex.join.topway.homed.live.ui;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.melsadex.join.homed.stb.R;
import com.melsadex.join.topway.homed.live.base.BaseFragment;

public class SoundTrackFragment extends BaseFragment {
	/**
	 * Indexes 0, 1 and 2 select the solid, left and right icons. getSoundTrackIndex must return
	 * one of these, or the array lookup throws.
	 */
	int[] flag_res = new int[] { R.drawable.live_icon_channel_solid,
			R.drawable.live_icon_channel_left, R.drawable.live_icon_channel_right };
	ImageView mTrackIcon;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup root) {
		mTrackIcon = (ImageView) inflater.inflate(R.layout.live_frag_soundtrack, root, false);
		return mTrackIcon;
	}

	@Override
	public void onRefresh() {
		int index = getSettingManager().getSoundTrackIndex();
		mTrackIcon.setImageResource(flag_res[index]);
	}

}
