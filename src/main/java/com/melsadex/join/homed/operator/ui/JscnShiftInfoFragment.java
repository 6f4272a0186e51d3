/*
 * Drives a time-shift info overlay for live playback: it shows the current clock time, the
 * playback time, the programme name and a seek bar. While shown, a self-posted message every 500
 * ms calls onRefresh. onRefresh either redraws through calculateShow or, when the fragment value
 * is numeric, adds digits to a channel-number buffer and shows the number UI. Left/right key
 * presses start media dragging on key down and stop it on key up. The typed number is resolved to
 * a channel on the centre key or on message 999.
 */
package com.melsadex.join.homed.operator.ui;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import cn.melsadex.android.LogHelper;
import cn.melsadex.android.widget.SelectorFrameLayout;

import com.melsadex.join.homed.stb.BusinessConfig;
import com.melsadex.join.homed.stb.R;
import com.melsadex.join.homed.stb.StringConfig;
import com.melsadex.join.homed.stb.util.ShowHelper;
import com.melsadex.join.homed.stb.util.TimeHelper;
import com.melsadex.join.homed.stb.view.LiveSeekBar;
import com.melsadex.join.homed.stbportal.ThemeManager;
import com.melsadex.join.homed.stbportal.ThemeWidgetBuilder;
import com.melsadex.join.topway.homed.live.base.BaseFragment;
import com.melsadex.join.topway.homed.live.datasource.AbsChannel;
import com.melsadex.join.topway.homed.live.datasource.AbsEPGEvent;
import com.melsadex.join.topway.homed.live.datasource.EPGDataSource;
import com.melsadex.join.topway.homed.live.manager.StationManager;
import com.melsadex.join.topway.homed.live.manager.UIManager;
import com.melsadex.join.topway.homed.live.manager.impl.BaseStationManagerImpl;

import java.util.Map;

public class JscnShiftInfoFragment extends BaseFragment {
	/**
	 * The 500 ms self-refresh tick: onShow posts it, handleFragmentMessage reposts it after each
	 * call to onRefresh, and onHide removes it to end the loop.
	 */
	static final int MSG_REFRESH_SELF = 0x64;
	
	ImageView state;
	TextView currentEventName;
	TextView currentTime;
	TextView currentPlayTime;

	LiveSeekBar watch_progress;

	/**
	 * Channel-number input mode; it decides which key branch runs and what getShowChannelNumber
	 * returns.
	 */
	boolean mInput;
	SelectorFrameLayout mRoot;
	
	/**
	 * Digits typed so far; emptied when it reaches the maximum length, on hide, and after a jump
	 * through message 999.
	 */
	final StringBuffer inputBuf = new StringBuffer();
	
	/**
	 * Set true on a left/right key down and cleared on key up.
	 */
	boolean isDragSeek;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup root) {
		ViewGroup container = (ViewGroup) inflater.inflate(
				R.layout.live_frag_shift_info, root, false);

		mRoot = (SelectorFrameLayout) container.findViewById(R.id.root);

		state = (ImageView) container.findViewById(R.id.play_state);
		currentEventName = (TextView) container.findViewById(R.id.current_event_name);
		currentTime = (TextView) container.findViewById(R.id.current_time);
		currentPlayTime = (TextView) container.findViewById(R.id.current_play_time);

		watch_progress = (LiveSeekBar) container.findViewById(R.id.watch_progress);
		return container;
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
		ThemeManager.Theme theme = ThemeManager.mainTheme;
		ThemeWidgetBuilder.setDefaultTextStyle(theme, currentEventName,theme.textDp24);
		ThemeWidgetBuilder.setDefaultTextStyle(theme, currentTime,theme.textDp24);
		ThemeWidgetBuilder.setDefaultTextStyle(theme, currentPlayTime,theme.textDp24);
		
		Map<String, ThemeManager.GradientItem> detailsProgressDrawable = theme.detailsProgressDrawable;
		if (detailsProgressDrawable != null) {
			watch_progress.setProgressDrawable(ThemeManager.toProgressDrawable(detailsProgressDrawable));
		}
	}

	@Override
	public void onShow() {
		// Any non-null value counts as input here, while onRefresh accepts only numbers or
		// all-digit strings.
		mInput = getValue() != null;
		Log.d(TAG, "onShow mInput = " + mInput);
		if (mInput)
			calculateShow();
		currentTime.requestFocus();
		// Removing before posting keeps a single pending tick, so repeated onShow calls do not
		// start parallel refresh loops.
		mHandler.removeMessages(MSG_REFRESH_SELF);
		mHandler.sendEmptyMessageDelayed(MSG_REFRESH_SELF, 500);		
	}
	
	@Override
	public void onRefresh() {
		Object val = getValue();
		mInput = (val instanceof Number) || ((val instanceof String) && TextUtils.isDigitsOnly((String) getValue()));
		Log.d(TAG, "onRefresh value=" + val + ", mInput=" + mInput);
		if (!mInput) {
			calculateShow();
		} else {
			// A full buffer is cleared before appending, so the new digit starts a fresh number;
			// with a maximum of 3 and "123" buffered, typing 4 leaves "4".
			if (inputBuf.length() >= BusinessConfig.sChannelNumberInputMaxLength)
				inputBuf.setLength(0);
			inputBuf.append(getValue());
			Log.d(TAG, "input buffer = " + inputBuf.toString());
			// The 500 ms tick calls onRefresh again, so the value is cleared once its digit is in
			// the buffer.
			setValue(null);
			
			// show the typed channel number
			getUIManager().showUI(UIManager.ID_UI_LIVE_NUMBER, getShowChannelNumber());
		}
	}
	
	@Override
	public void onHide() {
		Log.d(TAG, "onHide");
		// Emptying the buffer and hiding the number UI makes the next show start with no typed
		// digits.
		clearInput();
		getUIManager().hideUI(UIManager.ID_UI_LIVE_NUMBER);
		
		mHandler.removeMessages(MSG_REFRESH_SELF);
		
	}

	@Override
	public void onDataChange(int msgType, Object dataType) {
		Log.d(TAG, "onDataChange type:" + msgType + ",data:" + dataType);
		// Type 0 always redraws; type 7 redraws only when the data equals the playing channel's
		// id.
		switch (msgType) {
		case 0:
			calculateShow();
			break;
		case 7:
			AbsChannel channel = getLiveActivity().getStationManager().getPlayChannel();
			if (dataType.equals(channel.getChannelId()))
				calculateShow();
			else
				Log.d(TAG, "not match key for pf refresh");
			break;
		default:
			break;
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		Log.d(TAG, "onKeyDown keyCode : " + keyCode + ", action : " + event.getAction() + ", mInput = " + mInput);
		// In input mode only BACK and centre are handled here, and both return to the live info
		// UI; other keys go to the base class.
		if (mInput) {
			switch(keyCode) {
			case KeyEvent.KEYCODE_BACK :{
				getUIManager().showUI(UIManager.ID_UI_LIVE_INFO, null);
				return true;
			}
			case KeyEvent.KEYCODE_DPAD_CENTER:
			{
				// An empty buffer cannot be parsed by getInputNumber (Integer.parseInt throws on
				// ""), so it just returns to the info UI.
				if (inputBuf.length() == 0) {
					getUIManager().showUI(UIManager.ID_UI_LIVE_INFO, null);
					return true;
				}
				AbsChannel play = getLiveActivity().getStationManager().getPlayChannel();
				// jumpToTarget resolves the typed number relative to the playing channel; a null
				// result shows the no-channel message instead of switching.
				AbsChannel input = getLiveActivity().getDataManager().jumpToTarget(play, getInputNumber());
				Log.d(TAG, "onKeyDown play = " + play + ", input = " + input);
				if (input == null) {
					getLiveActivity().showMessage(StringConfig.sNoChannel);
				} else {
					getLiveActivity().getStationManager().setPlayCircle(2147483642L);
					getLiveActivity().getStationManager().switchTVChannel(input);
				}
				getUIManager().showUI(UIManager.ID_UI_LIVE_INFO, null);
				return true;
			}
			}
		} else {
			// Outside input mode, left/right start a drag through the station manager (true for
			// right) and redraw; ENTER and centre return false without calling the base class.
			switch(keyCode) {
			case KeyEvent.KEYCODE_DPAD_LEFT :
			case KeyEvent.KEYCODE_DPAD_RIGHT :{
				if (!isDragSeek) {
					isDragSeek = true;
				}
				
				StationManager sm = getLiveActivity().getStationManager();
				sm.startDragMedia(keyCode == KeyEvent.KEYCODE_DPAD_RIGHT);
				calculateShow();
				return true;
			}
			case KeyEvent.KEYCODE_ENTER:				
			case KeyEvent.KEYCODE_DPAD_CENTER:
				return false;
			}
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		Log.d(TAG, "onKeyUp keyCode : " + keyCode + ", action : " + event.getAction());
		// Releasing left/right stops the drag and redraws whatever the input mode.
		switch(keyCode) {
		case KeyEvent.KEYCODE_DPAD_LEFT :
		case KeyEvent.KEYCODE_DPAD_RIGHT :{
			isDragSeek = false;
			getLiveActivity().getStationManager().stopDragMedia();
			calculateShow();
			return true;
		}
		}
		return super.onKeyUp(keyCode, event);
	}

	@Override
	public void handleFragmentMessage(Message msg) {
		Log.d(TAG, "handleFragmentMessage what = " + msg.what + ", mInput = " + mInput + ", length = " + inputBuf.length());
		// Because && binds tighter than ||, this reads (!mInput && empty) || what != 999. So 999
		// reaches the jump code only while input mode is on or digits are buffered. For example,
		// 999 with mInput false and "12" buffered jumps to 12.
		if (!mInput && inputBuf.length() == 0 || msg.what != 999) {
			
			if (msg.what == MSG_REFRESH_SELF) {
				onRefresh();
				mHandler.removeMessages(MSG_REFRESH_SELF);
				mHandler.sendEmptyMessageDelayed(MSG_REFRESH_SELF, 500);	
				return ;
			}
			super.handleFragmentMessage(msg);
			return ;
		}
		

		AbsChannel play = getLiveActivity().getStationManager().getPlayChannel();
		AbsChannel input = getLiveActivity().getDataManager().jumpToTarget(play, getInputNumber());
		// The buffer is cleared before acting. Unlike the centre key, this path starts play only
		// when the target differs from the playing channel, and it calls startLivePlay rather than
		// switchTVChannel.
		clearInput();
		if (input == null) {
			getLiveActivity().showMessage(StringConfig.sNoChannel);
		} else if (input != play){
			getLiveActivity().getStationManager().setPlayCircle(2147483642L);
			getLiveActivity().getStationManager().startLivePlay(input);
		}
		getUIManager().showUI(UIManager.ID_UI_LIVE_INFO, null);
	}
	
	/**
	 * In input mode this returns the parsed number without ShowHelper formatting, so "007" shows
	 * as "7". Otherwise it formats the playing channel's number, or 0 when none is playing.
	 */
	private String getShowChannelNumber() {
		int result = 0;
		if (mInput) {
			return "" + getInputNumber();
		} else {
			AbsChannel channel = getLiveActivity().getStationManager().getPlayChannel();
			if (channel != null)
				result = channel.getChannelNumber();
		}
		return ShowHelper.getShowChannel(result);
	}
	
	private void clearInput() {
		inputBuf.setLength(0);
	}
	
	private int getInputNumber() {
		return Integer.parseInt(inputBuf.toString());
	}

	/**
	 * The bar window is the head-shift programme's bounds in head-shift mode. Otherwise it is the
	 * min/max shift range, replaced by the EPG event at the play time when one is found. "now" is
	 * the clock shifted back by VEDIO_DISTANCE_LIVE.
	 */
	private void calculateShow() {
		Log.d(TAG, "calculateShow");
		StationManager sm = getLiveActivity().getStationManager();
		AbsChannel channel = sm.getPlayChannel();
		if (channel == null) {
			LogHelper.e("error state of empty channel");
			return ;
		}
		EPGDataSource eds = getLiveActivity().getDataManager().getEpgSource();
		AbsEPGEvent present = eds.getPresentEvent(channel);
		long play = getLiveActivity().getStationManager().getPlayTime();
		long p_start, p_end;
		long now = TimeHelper.currentTime() - BaseStationManagerImpl.VEDIO_DISTANCE_LIVE;
		if (getLiveActivity().getStationManager().isHeadShiftMode()) {
			p_start = getLiveActivity().getStationManager().getHeadShiftProgram().getStartTime();
			p_end = getLiveActivity().getStationManager().getHeadShiftProgram().getEndTime();
			Log.d(TAG, "calculateShow1");
		} else {
			p_start = getLiveActivity().getStationManager().getMinShiftTime();
			p_end = getLiveActivity().getStationManager().getMaxShiftTime();
			AbsEPGEvent current = eds.findEventByTime(channel, 0, play);
			if (current != null) {
				present = current;
				p_start = present.getStartTime();
				p_end = present.getEndTime();
			}
			Log.d(TAG, "calculateShow2");
		}
		currentTime.setText(TimeHelper.getHMSTime(now));
		currentPlayTime.setText(TimeHelper.getHMSTime(play));
		// Shows an empty name when no EPG event is known.
		if (present != null)
			currentEventName.setText(present.getName());
		else 
			currentEventName.setText("");
		// Progress is the play time's fraction of the window times the bar maximum: for a window
		// of 1000..4000, play 2500 and max 100, (1500/3000)*100 = 50.
		int p = (int) ((float)(play - p_start) / (float)(p_end - p_start) * watch_progress.getMax()); 
		watch_progress.setProgress(p);		
		
		// Secondary progress places "now" in the same window, marking how far playback could
		// advance.
		int sp = (int) ((float)(now - p_start) / (float)(p_end - p_start) * watch_progress.getMax());		
		
		Log.d(TAG, "calculateShow p_start = " + p_start + ", p_end = " + p_end + ", play = " + play + ", p = " + p + ", sp = " + sp);
		
		watch_progress.setSecondaryProgress(sp);
	}
	
	@Override
	public Animator onCreateAnimator(int transit, boolean enter, int nextAnim) {
		// Fades alpha from 0 to 1 when entering and from 1 to 0 when leaving, over
		// DEFAULT_ANIMATION_TIME.
		float from = enter ? 0.0f : 1.f;
		float to = enter ? 1.0f : 0.f;
		ObjectAnimator anim = ObjectAnimator.ofFloat(getView(), "alpha", from, to);
		anim.setDuration(DEFAULT_ANIMATION_TIME);
		return anim;
	}
}
