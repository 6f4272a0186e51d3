/*
 * Shows the fragment's value as the message text, set again on every refresh; the other lifecycle
 * hooks do nothing.
 */
package com.melsadex.join.topway.homed.live.ui;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.melsadex.join.homed.stb.R;
import com.melsadex.join.topway.homed.live.base.BaseFragment;

public class ChannelMsgFragment extends BaseFragment {
	protected TextView msg;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup root) {
		View v = inflater.inflate(R.layout.live_frag_channel_msg, root, false);
		msg = (TextView) v.findViewById(R.id.msg);
		return v;
	}

	@Override
	public void onShow() {
		
	}

	@Override
	public void onRefresh() {
		// The value must be a CharSequence or null, or the cast throws.
		msg.setText((CharSequence)getValue());
	}

	@Override
	public void onHide() {
		
	}

	@Override
	public void onDataChange(int type, Object data) {
	}
}
