/*
 * Shows a "channel not purchased" notice over the live player, optionally as theme buttons, and
 * handles a free trial. onShow sizes the message container according to whether the GQCX UI
 * fragment is added and picks the hint view, either the plain text or a themed button. If the
 * playing channel has trial time and free trial is on, the hint stays hidden, the trial hint
 * shows, and message 1 is scheduled for when the trial ends. That message stops live play and
 * swaps the trial hint for the hint; onHide cancels it.
 */
package com.melsadex.join.topway.homed.live.ui;

import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.melsadex.android.LogHelper;
import cn.melsadex.android.reflect.SysUtils;

import com.melsadex.join.homed.stb.BusinessConfig;
import com.melsadex.join.homed.stb.R;
import com.melsadex.join.homed.stb.StringConfig;
import com.melsadex.join.homed.stbportal.ThemeManager;
import com.melsadex.join.homed.stbportal.ThemeWidgetBuilder;
import com.melsadex.join.topway.homed.live.base.BaseFragment;
import com.melsadex.join.topway.homed.live.datasource.AbsChannel;
import com.melsadex.join.topway.homed.live.manager.UIManager;

public class ChannelNotPurchasedFragment extends BaseFragment {
	protected TextView msg;
	/**
	 * Points at msg by default, or at the themed button when one is configured; it is the view
	 * shown once no trial applies.
	 */
	protected View hint;
	protected View trialHint;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup root) {
		View v = inflater.inflate(R.layout.live_frag_channel_not_purchased, root, false);
		msg = (TextView) v.findViewById(R.id.msg);
		return v;
	}

	@Override
	public void onShow() {
		// The message's parent must be a FrameLayout whose params are RelativeLayout params, or
		// these casts throw.
		RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams)((FrameLayout)msg.getParent()).getLayoutParams();
		if (getUIManager().isFragmentAdded(UIManager.ID_UI_SHANDONG_GQCX)) {
			LogHelper.i(TAG + " --1");
			params.width = SysUtils.dp2px(697);
			params.height = SysUtils.dp2px(375);
			params.leftMargin = SysUtils.dp2px(64);
			params.topMargin = SysUtils.dp2px(158);
		} else {
			LogHelper.i(TAG + " --2");
			// A value of -1 is MATCH_PARENT, so without the GQCX fragment the container fills its
			// parent with no margins.
			params.width = -1;
			params.height = -1;
			params.leftMargin = 0;
			params.topMargin = 0;
		}
		((FrameLayout) msg.getParent()).setLayoutParams(params);
		msg.setText(StringConfig.sLiveChannelNotPurchased);
		hint = msg;
		ThemeManager.ButtonItem item = ThemeManager.getButton("live_channel_not_purchased");
        if(item != null) {
            ThemeManager.Theme theme = ThemeManager.forContext(getActivity());
            // The themed button replaces the text as the hint, so msg is hidden; it is made
            // non-focusable so it cannot take key focus.
            hint = ThemeWidgetBuilder.buildButton(getActivity(), theme, theme.textDp30);
            ((ViewGroup)getView()).addView(hint);
            msg.setVisibility(View.GONE);
            item.focusable = false;
            ThemeWidgetBuilder.setButtonStyle(hint, theme, item, 0);
            ThemeWidgetBuilder.setButtonText(hint, item);
        }

        ThemeManager.ButtonItem itemHint = ThemeManager.getButton("live.channel.trial");
        if(itemHint != null) {
            ThemeManager.Theme theme = ThemeManager.forContext(getActivity());
            View view = ThemeWidgetBuilder.buildButton(getActivity(), theme, 24);
            ((ViewGroup)getView()).addView(view);
            itemHint.focusable = false;
            ThemeWidgetBuilder.setButtonStyle(view, theme, itemHint, 0);
            ThemeWidgetBuilder.setButtonText(view, itemHint);
			this.trialHint = view;
        }

		AbsChannel channel = getLiveActivity().getStationManager().getPlayChannel();
		// For example, a trial time of 60000 ms with sLiveFreeTrial 1 sends message 1 one minute
		// later.
		if(channel != null && channel.getTrialWatchTimeMs() > 0 && BusinessConfig.sLiveFreeTrial == 1) {
			mHandler.sendEmptyMessageDelayed(1, channel.getTrialWatchTimeMs());
			hint.setVisibility(View.INVISIBLE);
			if(trialHint != null)
				trialHint.setVisibility(View.VISIBLE);
		} else {
			hint.setVisibility(View.VISIBLE);
			if(trialHint != null)
				trialHint.setVisibility(View.INVISIBLE);
		}
	}

	@Override
	public void handleFragmentMessage(Message msg) {
		// Message 1 marks the end of the trial: playback stops and the purchase hint replaces the
		// trial hint.
		if(msg.what == 1) {
			getLiveActivity().getStationManager().stopLivePlay();
			hint.setVisibility(View.VISIBLE);
			if(trialHint != null)
				trialHint.setVisibility(View.INVISIBLE);
		} else
			super.handleFragmentMessage(msg);
	}

	@Override
	public void onRefresh() {
		
	}

	@Override
	public void onHide() {
		// Cancels a pending trial end so a hidden fragment cannot stop playback later.
		mHandler.removeMessages(1);
	}

	@Override
	public void onDataChange(int type, Object data) {
	}
}
