/*
 * Collects a numeric password from the remote to lock or unlock the playing channel, and closes
 * when the business source reports success. onShow registers on the Otto bus, clears the input and
 * reads the channel's lock state. For a locked channel it first shows a hint and opens the input
 * only when OK is pressed; for an unlocked channel the input opens at once. Enter sends the digits
 * to unlockChannel or lockChannel, and the answer returns as one of three bus events, all handled
 * alike. onHide unregisters, so results only arrive between onShow and onHide.
 */
package com.melsadex.join.topway.homed.live.ui.v2018;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.TextView;

import cn.melsadex.android.otto.OttoUtils;
import cn.melsadex.android.res.ResUtils;

import com.melsadex.join.homed.stb.R;
import com.melsadex.join.homed.stb.StbApp;
import com.melsadex.join.homed.stb.StringConfig;
import com.melsadex.join.topway.homed.live.base.BaseFragment;
import com.melsadex.join.topway.homed.live.datasource.AbsChannel;
import com.melsadex.join.topway.homed.live.datasource.BussinessDataSource;
import com.melsadex.join.topway.homed.live.otto.OttoLiveChannelUnlockResult;
import com.squareup.otto.Subscribe;

public class PswInputFragment extends BaseFragment implements OnClickListener {
	TextView input,info;
	View enter,cancel;
	/**
	 * Set from bds.isChannelLocked in onShow; it picks unlock or lock in onClick and changes what
	 * Back, OK and cancel do.
	 */
	boolean isLocked = false;
	/**
	 * Count of digits in pwd; addChar, deleteLast and clearInput keep it equal to pwd's length.
	 */
	int index = 0;
	StringBuffer pwd = new StringBuffer();
	
	AbsChannel channel;
	BussinessDataSource bds;
	View inputWrap;
	View hintWrap;
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container) {
		View convertView = inflater.inflate(R.layout.live_fragment_psw_input, container, false);
		input = (TextView) convertView.findViewById(R.id.input);
		input.setBackgroundDrawable(ResUtils.getDrawableList(convertView.getResources().getDrawable(R.drawable.live_book_focus),new ColorDrawable(0x26000000)));
		input.setTextColor(ResUtils.getColorList(Color.WHITE,Color.GRAY));
		input.setHintTextColor(ResUtils.getColorList(0xffcccccc,Color.GRAY));
		// The input starts unfocusable; activeInput makes it focusable and takes focus.
		input.setFocusable(false);
		input.setPadding(StbApp.dp2px(20), 0, StbApp.dp2px(20), 0);
		info = (TextView) convertView.findViewById(tvkit.item.R.id.info);
		enter = convertView.findViewById(R.id.enter);
		cancel = convertView.findViewById(R.id.cancel);
		enter.setOnClickListener(this);
		cancel.setOnClickListener(this);
		inputWrap = convertView.findViewById(R.id.input_wrap);
		hintWrap = convertView.findViewById(R.id.lock_hint_wrap);
		
		TextView vod_try_watch_tip_text = (TextView) convertView.findViewById(R.id.vod_try_watch_tip_text);
		vod_try_watch_tip_text.setText(StringConfig.sParentsControlPressOk);
		return convertView;
	}

	@Override
	public void onShow() {
		OttoUtils.getBus().register(this);
		clearInput();
		bds = getLiveActivity().getDataManager().getBusinessSource();
		channel = getLiveActivity().getStationManager().getPlayChannel();
		isLocked = bds.isChannelLocked(channel);
		// A locked channel shows only the hint with every control unfocusable, until OK calls
		// activeInput.
		if (isLocked){
			deactiveInput();
			input.setHint(StringConfig.sInputParentsPwd);
			info.setText(StringConfig.sInputPwdUnlock);
		} else{
			activeInput();
			input.setHint(StringConfig.sInputPwd);
			info.setText(StringConfig.sParentsPwd);
		}
	}
	
	protected void deactiveInput() {
		input.setFocusable(false);
		enter.setFocusable(false);
		cancel.setFocusable(false);
		hintWrap.setVisibility(View.VISIBLE);
		inputWrap.setVisibility(View.INVISIBLE);
	}

	protected void activeInput() {
		hintWrap.setVisibility(View.INVISIBLE);
		inputWrap.setVisibility(View.VISIBLE);
		input.setFocusable(true);
		enter.setFocusable(true);
		cancel.setFocusable(true);
		input.requestFocus();
	}

	@Override
	public void onRefresh() {
	}
	
	/**
	 * Any failure, including a null event, shows the wrong-password message, empties the input and
	 * refocuses it for another try; success closes the fragment. The two handlers below treat
	 * their event types the same way.
	 */
	@Subscribe
	public void onPasswordResult(OttoLiveChannelUnlockResult result) {
		if (result == null || !result.success){
			getLiveActivity().showMessage(R.string.wrong_password);
			clearInput();
			input.requestFocus();
		} else { 
			getUIManager().hideFragment(this);
		}
	}
	
	@Subscribe
	public void onPasswordResult(BussinessDataSource.OttoChannelUnlockedEvent result) {
		if (result == null || !result.success){
			getLiveActivity().showMessage(R.string.wrong_password);
			clearInput();
			input.requestFocus();
		} else { 
			getUIManager().hideFragment(this);
		}
	}
	
	@Subscribe
	public void onPasswordResult(BussinessDataSource.OttoChannelLockEvent result) {
		if (result == null || !result.success){
			getLiveActivity().showMessage(R.string.wrong_password);
			clearInput();
			input.requestFocus();
		} else { 
			getUIManager().hideFragment(this);
		}
	}

	@Override
	public void onHide() {
		OttoUtils.getBus().unregister(this);
	}

	@Override
	public void onDataChange(int what, Object obj) {
		 
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		switch (keyCode) {
		case KeyEvent.KEYCODE_0:
		case KeyEvent.KEYCODE_1:
		case KeyEvent.KEYCODE_2:
		case KeyEvent.KEYCODE_3:
		case KeyEvent.KEYCODE_4:
		case KeyEvent.KEYCODE_5:
		case KeyEvent.KEYCODE_6:
		case KeyEvent.KEYCODE_7:
		case KeyEvent.KEYCODE_8:
		case KeyEvent.KEYCODE_9:
			// Digits count only while the input holds focus, otherwise they pass to the base
			// class; the digit key codes are consecutive, so KEYCODE_7 minus KEYCODE_0 gives "7".
			if (input.hasFocus()){
				String val = String.valueOf(keyCode - KeyEvent.KEYCODE_0);
				addChar(val);
				return true;
			}
			break;
		case KeyEvent.KEYCODE_ESCAPE:
		case KeyEvent.KEYCODE_BACK:
			// Back closes the fragment when the channel is unlocked; when locked, the first Back
			// returns from the input to the hint and a second one falls through to the base class.
			if (!isLocked)
			{
				getUIManager().hideFragment(this);
				return true;
			} else if (inputWrap.getVisibility() == View.VISIBLE)
			{
				deactiveInput();
				return true;
			}
			break;
		case KeyEvent.KEYCODE_DPAD_LEFT:
		case KeyEvent.KEYCODE_DPAD_RIGHT:
			// While the input shows, left and right move between it and its buttons.
			if (inputWrap.getVisibility() == View.VISIBLE) {
				changeFocus(keyCode);
				return true;
			}
			break;
		case KeyEvent.KEYCODE_DPAD_CENTER:
		case KeyEvent.KEYCODE_ENTER:
			// OK only matters on a locked channel, where it opens the input from the hint.
			if (isLocked){
				activeInput();
				return true;
			}
			break;
		}
		return super.onKeyDown(keyCode, event);
	}
	

	private void addChar(String string) {
		// At most eight digits are kept: after "12345678" a ninth digit key changes nothing.
		if (index>=8)
			return;
		input.setText(pwd.append(string).toString());
		index ++;
	}
	
	private void deleteLast(){
		if (index > 0){
			input.setText(pwd.deleteCharAt(--index).toString());
		}
	}
	
	private void clearInput(){
		index = 0;
		pwd.setLength(0);
		input.setText("");
	}

	@Override
	public void onClick(View v) {
		if(v == enter){
			// The trimmed text of the input, which holds the same digits as pwd.
			String strPsw = input.getText().toString().trim();
			if (isLocked)	bds.unlockChannel(channel, strPsw);
			else bds.lockChannel(channel, strPsw);
		} else if (v == cancel){
			// Cancel mirrors Back: on a locked channel it returns to the hint, otherwise it closes
			// the fragment.
			if (isLocked){
				deactiveInput();
			} else {
				getUIManager().hideFragment(this);
			}
		}
	}
}
