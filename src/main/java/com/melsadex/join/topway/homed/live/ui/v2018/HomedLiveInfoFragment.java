/*
 * Drives the live-TV info overlay: it shows the current and next programme with times, a watch
 * progress bar, a seek time label with an optional preview thumbnail, and a row of past programmes
 * that can be opened. The show, refresh and hide callbacks decide between typed channel-number
 * input (an Integer value) and info/seek mode (a String value). Key handling either finishes the
 * number entry or drags the play position, and every change goes back through caculateShow to
 * redraw the text, progress and thumbnail. caculateShow rebuilds the past-programme row and
 * requests the series list when the present event changes; an offset scrolls the row.
 */
package com.melsadex.join.topway.homed.live.ui.v2018;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import cn.melsadex.android.LogHelper;
import cn.melsadex.android.net.http.RequestParams;
import cn.melsadex.android.net.imgcache.SharedImageFetcher;
import cn.melsadex.android.otto.OttoUtils;
import cn.melsadex.android.res.ResUtils;
import cn.melsadex.android.util.ViewGroupSelector;
import cn.melsadex.android.widget.SelectorFrameLayout;

import com.melsadex.join.homed.lib.data.HomedAPI;
import com.melsadex.join.homed.lib.data.media.RespSeriesEventList;
import com.melsadex.join.homed.stb.BusinessConfig;
import com.melsadex.join.homed.stb.HomedDataManager;
import com.melsadex.join.homed.stb.PosterSizeConfig;
import com.melsadex.join.homed.stb.StbApp;
import com.melsadex.join.homed.stb.StringConfig;
import com.melsadex.join.homed.stb.util.SeekImageWorker;
import com.melsadex.join.homed.stb.util.ShowHelper;
import com.melsadex.join.homed.stb.util.TimeHelper;
import com.melsadex.join.homed.stbportal.ThemeManager;
import com.melsadex.join.protocol.a7.ServiceHelper;
import com.melsadex.join.topway.homed.live.LiveICHelper;
import com.melsadex.join.topway.homed.live.base.BaseFragment;
import com.melsadex.join.topway.homed.live.datasource.AbsChannel;
import com.melsadex.join.topway.homed.live.datasource.AbsEPGEvent;
import com.melsadex.join.topway.homed.live.datasource.BussinessDataSource;
import com.melsadex.join.topway.homed.live.datasource.EPGDataSource;
import com.melsadex.join.topway.homed.live.datasource.homed.HomedEvent;
import com.melsadex.join.topway.homed.live.manager.StationManager;
import com.melsadex.join.topway.homed.live.manager.UIManager;
import com.melsadex.join.topway.homed.live.ui.LiveSeekBar;
import com.melsadex.join.topway.homed.live.ui.wx.DownTriangleDrawable;
import com.melsadex.join.ui.ext.R;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicInteger;

public class HomedLiveInfoFragment extends BaseFragment {
	/**
	 * Date pattern used as the folder segment of each preview thumbnail URL built in caculateShow.
	 */
	public static SimpleDateFormat FDT =new SimpleDateFormat("yyyyMMdd");
	/**
	 * Digits typed so far in number-input mode; onRefresh clears it once it reaches five
	 * characters and before the next value is appended, and clearInput empties it.
	 */
	private StringBuffer inputBuf=new StringBuffer();
	
	TextView pfTime0;
	TextView pfTime1;
	TextView pfTime2;
	TextView current_event;
	LiveSeekBar watch_progress;
	TextView next_event;
	TextView playTime;
	TextView channel_name;
	
	View btvItem0;
	View btvItem1;
	View btvItem2;
	View btvItem3;
	
	/**
	 * Only the three labelled past-programme slots; btvItem0 is left out, so indexOf gives the
	 * timeline indicator an index of 0 to 2, or -1 for btvItem0.
	 */
	List<View> focusItems;
	
	TimeLineTextView timeLine;
	SelectorFrameLayout btvSelector;
	ImageView ad;
	
	View shiftHint;
	View liveHint;
	TextView channelNum;
	
	ImageView iframeImage;

	/**
	 * Thumbnail URL prefix for the playing channel, refreshed by each caculateShow; when it is
	 * empty, no preview is loaded or shown while seeking.
	 */
	private String  IframeUrl;

	View iframeLayout;
	TextView iframePlayTime;
	private SeekImageWorker mSeekWorker;
	
	View seekThumb;
	
	/**
	 * when true, a channel number is being typed in
	 */
	boolean mInput;
	
	/**
	 * Set by onShow and cleared by onHide.
	 */
	boolean isShowing=false;
	
	/**
	 * Handler message that hides the preview after a delay; onKeyUp schedules it and onHide
	 * removes any pending one.
	 */
	static final int MSG_HIDE_IFRAME=1;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container)  {

		// The selector frame and seek thumb start invisible and only appear once seeking or the
		// preview needs them.
		ViewGroup root =(ViewGroup)inflater.inflate(R.layout.live_frag_2018_live_info, container,false);
		
		btvSelector=(SelectorFrameLayout)root.findViewById(R.id.btv_selector);
		
		next_event=(TextView)root.findViewById(R.id.next_event);
		current_event=(TextView)root.findViewById(R.id.current_event);
		channel_name=(TextView)root.findViewById(R.id.channel_name);
		
		pfTime0 = (TextView)root.findViewById(R.id.pf_time0);
		pfTime1 = (TextView)root.findViewById(R.id.pf_time1);
		pfTime2 = (TextView)root.findViewById(R.id.pf_time2);
		
		timeLine =(TimeLineTextView)root.findViewById(R.id.timeline);
		
		btvItem0=root.findViewById(R.id.item0);
		btvItem1=root.findViewById(R.id.item1);
		btvItem2=root.findViewById(R.id.item2);
		btvItem3=root.findViewById(R.id.item3);
		
		focusItems=Arrays.asList(btvItem1,btvItem2,btvItem3);
		
		shiftHint=root.findViewById(R.id.shift_hint);
		liveHint=root.findViewById(R.id.live_hint);
		
		playTime=(TextView)root.findViewById(R.id.play_time);
		iframeLayout=root.findViewById(R.id.play_time_image_layout);
		iframePlayTime=(TextView)root.findViewById(R.id.play_time_text);

		iframeImage=(ImageView)root.findViewById(R.id.play_time_image);
		channelNum = (TextView)root.findViewById(R.id.channel_num);
		
		ThemeManager.Theme theme = ThemeManager.mainTheme;
		Drawable up = root.getResources().getDrawable(R.drawable.seek_bg_normal);
		Drawable down = root.getResources().getDrawable(R.drawable.seek_bg_normal);
		// Two-state background and text colours from ResUtils; the first drawable adds a down
		// triangle in the theme focus colour. The same pattern is repeated for the preview box
		// below.
		playTime.setBackgroundDrawable(ResUtils.getDrawableList(
				new DownTriangleDrawable(up, theme.primaryFocusColor),
				down));
		playTime.setTextColor(ResUtils.getColorList(
				theme.primaryTextFocusColor, theme.secondaryTextFocusColor));
	
		up = root.getResources().getDrawable(R.drawable.seek_bg_normal);
		down = root.getResources().getDrawable(R.drawable.seek_bg_normal);
		iframeLayout.setBackgroundDrawable(ResUtils.getDrawableList(
				 new DownTriangleDrawable(up, theme.primaryFocusColor),
				 down));
		iframePlayTime.setTextColor(ResUtils.getColorList(
				theme.primaryTextFocusColor, theme.secondaryTextFocusColor));
		
		// Transparent selector drawn on top, with the focused child brought to the front and
		// zoomed by 0.1, so focus shows as a slight enlargement of the programme item.
		ViewGroupSelector vgs=btvSelector.getViewGroupSelector();
		vgs.setSelector(new ColorDrawable(Color.TRANSPARENT));
		vgs.setDrawSelectorOnTop(true);
		vgs.setBringFocusToFront(true);
		vgs.setFocusZoom(0.1f);
		
		// TextView needs the selected state to scroll a marquee when marquee ellipsizing is set on
		// it.
		channel_name.setSelected(true);
		
		watch_progress=(LiveSeekBar)root.findViewById(R.id.watch_progress);
		seekThumb=root.findViewById(R.id.seek_thumb);
		seekThumb.setVisibility(View.INVISIBLE);
		btvSelector.setVisibility(View.INVISIBLE);
		
		ad=(ImageView)root.findViewById(R.id.ad);
		
		return root;
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
		// The thumbnail loader is bound to the preview ImageView; caculateShow calls load on it
		// for each new play position.
		mSeekWorker =new SeekImageWorker(iframeImage);
	}

	@Override
	public void onShow() {
		isShowing=true;
		
		// Any series list from an earlier showing is dropped, so a response for an old programme
		// is not reused.
		seriesEventList=null;
		
		current_event.setVisibility(View.VISIBLE);
		watch_progress.setVisibility(View.VISIBLE);
		
		// A non-null value here means the fragment was opened with input, so the display is
		// recalculated at once.
		mInput     = (getValue()!=null);
		if(mInput){
			caculateShow();
		}
		
		if(getLiveActivity().getStationManager().isShiftMode()){
			hideIframeLayout();
		}
		
		// Subscribes to the Otto bus; onHide unregisters, so show and hide have to stay paired.
		OttoUtils.getBus().register(this);
	}

	@Override
	public void onRefresh() {
		// An Integer value is one piece of typed channel number; any other value is read below as
		// a String mode name.
		mInput=(getValue() instanceof Integer);
		present=null;
		LogHelper.d(TAG,"onRefresh mInput="+mInput);
		
		StationManager sm = getLiveActivity().getStationManager();
		BussinessDataSource bds = getLiveActivity().getDataManager()
				.getBusinessSource();
		// Whether the playing channel supports time shift; the seek label and focusable programme
		// items depend on it.
		final boolean isShiftChannel = bds.isShiftChannel(sm
				.getPlayChannel());
		// The live or shift hint matches the current mode, and the seek label and thumb are hidden
		// outside shift mode.
		if(!sm.isShiftMode()){
			seekThumb.setVisibility(View.INVISIBLE);
			playTime.setVisibility(View.INVISIBLE);
			liveHint.setVisibility(View.VISIBLE);
			shiftHint.setVisibility(View.INVISIBLE);
		}else{
			shiftHint.setVisibility(View.VISIBLE);
			liveHint.setVisibility(View.INVISIBLE);
		}

		if(!mInput){
			String val=(String)getValue();
			// An empty mode while already in shift mode is treated as "seek", so the seek label
			// stays on screen.
			if (TextUtils.isEmpty(val)) {
				if (sm.isShiftMode()) {
					val = "seek";
				}
			}
			// Focus moves to the seek label only when the mode value differs from the last one, so
			// repeated refreshes with the same mode do not steal focus from the programme row.
			if (val != null && !val.equals(pfMode) && isShiftChannel) {
				playTime.setVisibility(View.VISIBLE);
				seekThumb.setVisibility(View.VISIBLE);
				playTime.requestFocus();
			}
			pfMode=val;
			if (val != null && isShiftChannel) {
				// after pf mode , maybe shift seek mode
				if (iframeLayout.getVisibility() != View.VISIBLE){
					playTime.setVisibility(View.VISIBLE);
					seekThumb.setVisibility(View.VISIBLE);
				}
				// Past-programme items take focus only in shift mode, so outside it left and right
				// stay on the seek label.
				for (View vv : focusItems) {
					vv.setFocusable(getLiveActivity().getStationManager()
							.isShiftMode());
				}
			}
			caculateShow();
		}else{
			// Example: with "12345" in the buffer, the next value first empties it and then "6" is
			// appended. The hide timer is lengthened to 2500 ms and reset so the user has time to
			// type more.
			if(inputBuf.length()>=5){
				inputBuf.setLength(0);
			}
			inputBuf.append(getValue());
			getUIManager().getConfigUI(getUID()).setDuration(2500);
			resetHideTimer();
			// The value is consumed so the next refresh does not append the same digit again.
			setValue(null);
		}
		// show current channel number
		getUIManager().showUI(UIManager.ID_UI_LIVE_NUMBER, getShowChannelNumber());
	}

	@Override
	public void onHide(){
		isShowing=false;
		// Clears every piece of per-showing state, including the timeline scroll offset, so the
		// next showing starts from the newest past programmes.
		pfMode=null;
		
		bindEvents=null;
		offset=0;
		timeLine.setOffset(0);
		
		mHandler.removeMessages(MSG_HIDE_IFRAME);
		
		iframeLayout.setVisibility(View.INVISIBLE);
		
		LogHelper.d(TAG, "onHide");
		clearInput();
		getUIManager().hideUI(UIManager.ID_UI_LIVE_NUMBER);
		
		OttoUtils.getBus().unregister(this);
	}
	String pfMode;
	
	AbsEPGEvent present;
	RespSeriesEventList seriesEventList;
	@Override
	public void onDataChange(int type,Object data) {
		Log.d(TAG, "onDataChange type:"+type+",data:"+data);
		switch(type){
		// Both data types lead to a redraw; type 7 carries a channel id and redraws only if it
		// matches the playing channel, otherwise an error is logged.
		case 0:
			caculateShow();
			break;
		case 7:
			AbsChannel chl = getLiveActivity().getStationManager().getPlayChannel();
			if(!data.equals(chl.getChannelId())){
				LogHelper.e("not match key for pf refresh");
			}else{
				caculateShow();
			}
			break;
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		
		// In number-input mode only the centre key is handled here; it commits the typed number.
		if(mInput){
			switch(keyCode){
			case KeyEvent.KEYCODE_DPAD_CENTER:
				doChannelChange();
				return true;
			}
		}else{
			switch (keyCode) {
			case KeyEvent.KEYCODE_DPAD_LEFT:
			case KeyEvent.KEYCODE_DPAD_RIGHT:
				if(playTime.hasFocus() || iframeLayout.hasFocus()){
					StationManager sm = getLiveActivity().getStationManager();
					
					if(keyCode == KeyEvent.KEYCODE_DPAD_LEFT){
						// Dragging left to within 1000 ms of the earliest shift time hands focus
						// to the newest past-programme item instead of seeking further, and
						// cancels the pending seek.
						if(sm.getPlayTime() - sm.getMinShiftTime() <1000 && btvItem3.isFocusable() && btvItem3.getVisibility() == View.VISIBLE){
							
							btvItem3.requestFocus();
							sm.cancelPendingSeek();
							hideIframeLayout();
							return true;
						}
					}
					 
					// The play time moves in the key's direction; caculateShow then redraws the
					// label and thumbnail for the new position.
					sm.startDragMedia(keyCode == KeyEvent.KEYCODE_DPAD_RIGHT);
					
					caculateShow();
					
					// The preview is shown only when a thumbnail prefix exists and the position is
					// not past the current time, the newest moment a thumbnail can exist.
					if(TextUtils.isEmpty(IframeUrl) || sm.getPlayTime() >getMaxTSTime()){
						hideIframeLayout();
					}else{
						showIframeLayout();
					}
				}
				else if(pfMode!=null){
					// Outside seeking, an active mode lets left and right move focus; with no
					// mode, the key reopens this UI in seek mode.
					changeFocus(keyCode);
				}
				else{
					getUIManager().showUI(getUID(), "seek");
				}
				return true;
			}
		}
		return super.onKeyDown(keyCode, event);
	}
	
	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		
		switch (keyCode) {
		case KeyEvent.KEYCODE_DPAD_LEFT:
		case KeyEvent.KEYCODE_DPAD_RIGHT:
			if(playTime.hasFocus() || iframeLayout.hasFocus()){
				// Releasing the key ends the drag; if the preview has focus it is hidden 4000 ms
				// later, restarting any earlier timer.
				getLiveActivity().getStationManager().stopDragMedia();
				
				caculateShow();
				if(iframeLayout.hasFocus()){
					mHandler.removeMessages(MSG_HIDE_IFRAME);
					mHandler.sendEmptyMessageDelayed(MSG_HIDE_IFRAME,4000);
				}
				return true;
			}
			break;
		}
		
		return super.onKeyUp(keyCode, event);
	}
	
	protected void hideIframeLayout() {
		// Acts only when the seek label is hidden, meaning the preview currently stands in for it.
		// Focus passes back to the label, and the selector frame is hidden unless a programme item
		// has focus.
		if(playTime.getVisibility()!= View.VISIBLE){
			playTime.setVisibility(View.VISIBLE);
			if(iframeLayout.hasFocus()){
				playTime.requestFocus();
			}
			iframeLayout.setVisibility(View.INVISIBLE);
			if(!btvSelector.hasFocus()){
				btvSelector.setVisibility(View.INVISIBLE);
			}
		}
	}

	protected void showIframeLayout() {
		// Opposite of hideIframeLayout: the preview replaces the seek label and takes focus, and
		// in shift mode the programme row frame is shown with it.
		if(iframeLayout.getVisibility()!=View.VISIBLE){
			iframeLayout.setVisibility(View.VISIBLE);
			iframeLayout.requestFocus();
			playTime.setVisibility(View.INVISIBLE);
			if(getLiveActivity().getStationManager().isShiftMode()){
				btvSelector.setVisibility(View.VISIBLE);
			}
		}
	}

	@Override
	public void handleFragmentMessage(Message msg) {
		
		// A message with this code in number-input mode commits the typed number, the same as the
		// centre key.
		if(mInput && msg.what==0x3e7){
			doChannelChange();
			return;
		}
		
		switch (msg.what) {
		case MSG_HIDE_IFRAME:
			hideIframeLayout();
			break;
		}
		super.handleFragmentMessage(msg);
	}
	
	protected void doChannelChange(){
		AbsChannel play = getLiveActivity().getStationManager().getPlayChannel();
		Log.d(TAG,"current channel serviceType:"+play.getServiceType());
		// getInputNumber parses the buffer, so this expects at least one typed digit; jumpToTarget
		// maps the number against the playing channel.
		int inputNumber = getInputNumber();
		AbsChannel input =getLiveActivity().getDataManager().jumpToTarget(play,inputNumber);
		Log.d(TAG,"doChannelChange input="+inputNumber+", channel="+input);
		// Input is cleared before switching, so later refreshes show the real channel number
		// again.
		clearInput();
		if(input==null){
			// not found
			getLiveActivity().showMessage(StringConfig.sNoChannel);
		}else{
			// Entering the number of the channel already playing does not switch.
			if(input!=play){
				getLiveActivity().getStationManager().setPlayCircle(Integer.MAX_VALUE-5);
				getLiveActivity().getStationManager().switchTVChannel(input);
				
				LiveICHelper.me.trackChannelSwitch(3);
			}
		}
		
		// Reopens the info UI with the current mode, so the overlay stays up after the change.
		getUIManager().showUI(UIManager.ID_UI_LIVE_INFO,pfMode );

	}
	
	private String getShowChannelNumber(){
		if(mInput){
			// While typing, the partial number is shown; otherwise the playing channel's number is
			// formatted by ShowHelper, or 0 when no channel is playing.
			return ""+getInputNumber();
		}else{
			int num=0;
			AbsChannel channel = getLiveActivity().getStationManager().getPlayChannel();
			if(channel!=null){
				num = channel.getChannelNumber();
			}
			return ShowHelper.getShowChannel(num);
		}
	}
	
	private void clearInput(){
		inputBuf.setLength(0);
		// Also restores the hide duration that onRefresh lengthened for typing.
		getUIManager().getConfigUI(getUID()).resetDuration();
	}
	
	private int getInputNumber(){
		// Any text that is not a valid integer, including an empty buffer, makes parseInt throw
		// NumberFormatException.
		int input = Integer.parseInt(inputBuf.toString());
		return input;
	}
	
	/**
	 * Each new series request increments this counter; a response whose captured version no longer
	 * matches is dropped, so only the latest request can set seriesEventList.
	 */
	AtomicInteger requestVersion=new AtomicInteger();
	SimpleDateFormat ymd = new SimpleDateFormat("yyyyMMdd", Locale.CHINA);
	protected void getSeriesEventList(String name, String channelId) {
		String url = HomedAPI.MEDIA_SERIES_GET_EVENT_LIST;
		RequestParams req = HomedDataManager.getRequestParams();
		req.put("chnlid", channelId);
		req.put("name", name);
		// Asks for the series of the named programme on the given channel; the "isdesc" flag is
		// passed as "0".
		req.put("isdesc", "0");

		ServiceHelper sh = ServiceHelper.getHelper();

		sh.setRootUrl(url);
		sh.setSerializerType(ServiceHelper.SerializerType.JSON);
		final int ver = requestVersion.get();
		sh.callServiceAsync(getLiveActivity(), req, RespSeriesEventList.class,
				new ServiceHelper.ResponseHandlerT<RespSeriesEventList>() {

					@Override
					public void onResponse(boolean success,
							RespSeriesEventList result) {
						try {
							// a newer request has been sent meanwhile
							if (requestVersion.get() != ver) {
								LogHelper.i(TAG,"drop out of date response");
								return;
							}
							// Only a non-null result with ret 0 replaces the stored list; failures
							// keep the earlier value.
							if (result != null && result.ret == 0) {
								seriesEventList = result;
							}
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				});
	}

	/**
	 * Past events shown in the programme row, and how many of the newest ones are scrolled out of
	 * view.
	 */
	List<AbsEPGEvent> bindEvents=null;
	int offset = 0;
	private void caculateShow(){
		Log.d(TAG, "caculateShow");
		StationManager sm = getLiveActivity().getStationManager();
		AbsChannel channel = sm.getPlayChannel();
		if(channel==null){
			LogHelper.e("error state of empty channel");
			return;
		}
		// The prefix is re-read on each call, so the preview follows channel changes.
		IframeUrl = PosterSizeConfig.maybeHookUrl(channel.getIFrameUrl());
		getLiveActivity().getDataManager().getBusinessSource();
		channel_name.setText(channel.getChannelName());
		// Channel number zero-padded to three digits, e.g. 7 becomes "007".
		channelNum.setText(String.format("%03d", channel.getChannelNumber()));
		EPGDataSource eds = getLiveActivity().getDataManager().getEpgSource();
		AbsEPGEvent present = eds.getPresentEvent(channel);
		AbsEPGEvent follow = eds.getFollowEvent(channel);
		
		watch_progress.setProgress(0);
		watch_progress.setSecondaryProgress(0);

		long now = sm.getPlayTime();
		String pfT1 = "", pfT2 = "", pfT3 = "";
		if (present != null) {
			// When neither seek view has focus, progress is measured against the present event:
			// the secondary bar reaches the current time and the main bar the play position.
			if(!playTime.hasFocus() && !iframeLayout.hasFocus()){
				watch_progress.setSecondaryProgress(TimeHelper.getCurrentEventProgress(present,getMaxTSTime()));
				watch_progress.setProgress(TimeHelper.getCurrentEventProgress(present,now));
			}else{
				// while seeking, show the event at the play position
				long start = present.getStartTime();
				long end = present.getEndTime();
				// While seeking, the bars and labels follow the event at the play position. Its
				// follower is found one minute past its end, so back-to-back events resolve to the
				// next one.
				AbsEPGEvent current = eds.findEventByTime(channel, 0, now);
				if (current != null) {
					present = current;
					start = present.getStartTime();
					end = present.getEndTime();
					AbsEPGEvent nn = eds.findEventByTime(channel, 0,
							end + (1 * 60 * 1000l));
					if (nn != null) {
						follow = nn;
					}
				}
				watch_progress
						.setSecondaryProgress(TimeHelper.getCurrentEventProgress(start,end,getMaxTSTime()));
				watch_progress.setProgress(TimeHelper.getCurrentEventProgress(start,end,now));
			}

			pfT1 = TimeHelper.getNowTime(present.getStartTime());
			pfT2 = TimeHelper.getNowTime(present.getEndTime());
		}
		
		// The label, thumb and preview box slide across a 483 dp track in proportion to progress,
		// e.g. 0 at no progress and 483 dp at full.
		int translateX=StbApp.dp2px(483*watch_progress.getProgress()/watch_progress.getMax());
		
		playTime.setTranslationX(translateX);
		seekThumb.setTranslationX(translateX);
		playTime.setText(TimeHelper.getHMSTime(now));
		
		iframeLayout.setTranslationX(translateX);
		iframePlayTime.setText(playTime.getText());
		if(!TextUtils.isEmpty(IframeUrl)){
			if(now <= getMaxTSTime()){
				// Thumbnail path is prefix, play date, "/", then play time in whole seconds, e.g.
				// now 1500000999 ms gives the file "1500000.jpg".
				String url =IframeUrl+FDT.format(new Date(now))+"/"+((now/1000))+".jpg";
				Log.e(TAG, "shift seek url:"+url);
				mSeekWorker.load(url);
			}
		}

		if (follow != null) {
			// When there is no present event, the follow event's start fills the middle time slot.
			if (TextUtils.isEmpty(pfT2)) {
				pfT2 = TimeHelper.getNowTime(follow.getStartTime());
			}
			pfT3 = TimeHelper.getNowTime(follow.getEndTime());
		}

		pfTime0.setText(pfT1);
		pfTime1.setText(pfT2);
		pfTime2.setText(pfT3);
		
		current_event.setText(present==null?"":present.getName());
		next_event.setText(follow!=null?follow.getName():"");
		
		// The secondary-progress time text shows only while one of the seek or programme views has
		// focus.
		if(!playTime.hasFocus() && !iframeLayout.hasFocus() && !btvSelector.hasFocus()){
			watch_progress.setSecondProgressText(null);
		}
		else{
			watch_progress.setSecondProgressText(TimeHelper.getNowTime(getMaxTSTime()));
		}
		
		// A new present event, compared by reference, rebuilds the past-programme row and starts a
		// fresh series request after bumping the version.
		if(!(this.present == present) && present != null){
			bindBtvTimeLine(channel);
			
			requestVersion.incrementAndGet();
			getSeriesEventList(present.getName(), channel.getChannelId());
		}
		
		this.present = present;
	}

	private void bindBtvTimeLine(AbsChannel channel) {
		EPGDataSource eds = getLiveActivity().getDataManager().getEpgSource();
		AbsEPGEvent present = eds.getPresentEvent(channel);
		List<AbsEPGEvent> list = eds.getEPG(channel, 0);
		List<AbsEPGEvent> fList= new ArrayList<>();
		for(AbsEPGEvent event:list){
			// Keeps only events that start before the present event, i.e. past programmes, in list
			// order; the last one kept fills the rightmost slot.
			if(event.getStartTime()>=present.getStartTime())
				continue;
			fList.add(event);
		}
		
		bindEvents=fList;
		updateTimeLineDisplay();
	}
	
	protected void updateTimeLineDisplay(){

		String text1=null;
		String text2=null;
		String text3=null;
		
		// Slots are filled from the end of the list, less the offset. Example: 6 events with
		// offset 1 give size 5, so item0 to item3 show indices 1 to 4 and index 5 is scrolled out.
		// Slots with no event are hidden, and only item1 to item3 get timeline times.
		int size = bindEvents.size()-offset;
		if(size>3){
			AbsEPGEvent event = bindEvents.get(size-4);
			bindBtvItem(btvItem0, event);
		}else{
			btvItem0.setVisibility(View.INVISIBLE);
		}
		
		if(size>2){
			AbsEPGEvent event = bindEvents.get(size-3);
			text1 = TimeHelper.getNowTime(event.getStartTime());
			bindBtvItem(btvItem1, event);
		}else{
			btvItem1.setVisibility(View.INVISIBLE);
		}
		
		if(size>1){
			AbsEPGEvent event = bindEvents.get(size-2);
			text2 = TimeHelper.getNowTime(event.getStartTime());
			bindBtvItem(btvItem2, event);
		}else{
			btvItem2.setVisibility(View.INVISIBLE);
		}
		
		if(size>0){
			AbsEPGEvent event = bindEvents.get(size-1);
			text3 = TimeHelper.getNowTime(event.getStartTime());
			bindBtvItem(btvItem3, event);
		}else{
			btvItem3.setVisibility(View.INVISIBLE);
		}

		timeLine.setTexts(text1,text2,text3);
		timeLine.setOffset(offset);
	}
	
	private void bindBtvItem(View item, AbsEPGEvent event) {
		
		item.setVisibility(View.VISIBLE);

		ImageView img =(ImageView) item.findViewById(R.id.image);
		TextView name =(TextView) item.findViewById(R.id.name);
		View shadow = item.findViewById(R.id.shadow);
		// The event is stored as the tag so the key listener can open it.
		item.setTag(event);
		
		name.setText(event.getName());
		
		if(event instanceof HomedEvent){
			HomedEvent he=(HomedEvent)event;
			if(he.event.poster_list!=null){
				SharedImageFetcher fetcher = SharedImageFetcher
						.getSharedFetcher(getActivity());
				fetcher.loadImage(he.event.poster_list.getUrl(PosterSizeConfig
						.map(BusinessConfig.sListPosterDefaultImg)), img);
			}
		}
		
		// Pivot for the selector's focus zoom.
		item.setPivotY(StbApp.dp2px(140));
		item.setPivotX(StbApp.dp2px(56));
		
		item.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				setBtvItemFocusState(name, shadow, v, hasFocus);
			}
		});
		
		item.setOnKeyListener(new View.OnKeyListener() {
			
			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				if(event.getAction()==KeyEvent.ACTION_DOWN){
					
					// scroll the time line to older events
					if(keyCode==KeyEvent.KEYCODE_DPAD_LEFT && v==btvItem1 && bindEvents.size() - offset > 3){
						
						offset++;
						updateTimeLineDisplay();
						
						return true;
					}
					// scroll the time line to newer events
					if(keyCode==KeyEvent.KEYCODE_DPAD_RIGHT && v==btvItem3 && offset >0){
						
						offset--;
						updateTimeLineDisplay();
						return true;
					}
					
					// Enter or centre opens the tagged event but still returns false, so the key
					// also goes on to other handlers.
					if(keyCode==KeyEvent.KEYCODE_ENTER || keyCode == KeyEvent.KEYCODE_DPAD_CENTER){
						AbsEPGEvent epgEvent = (AbsEPGEvent)v.getTag();
						getLiveActivity().getDataManager().getBusinessSource().openBtvEvent(epgEvent);
					}
				}
				return false;
			}
		});
		
		// Applies the current focus look at bind time, since the listener only fires on later
		// focus changes.
		setBtvItemFocusState(name, shadow, item, item.hasFocus());
	}
	
	protected void setBtvItemFocusState(final TextView name, View shadow, final View v,
			boolean hasFocus) {
		shadow.setVisibility(hasFocus?View.VISIBLE:View.INVISIBLE);
		name.setBackgroundColor(hasFocus?Color.parseColor("#2882F9"):Color.TRANSPARENT);
		
		ViewGroup.MarginLayoutParams lp=(ViewGroup.MarginLayoutParams)name.getLayoutParams();
		
		float textSize=20;
		if(hasFocus){
			// widen the focused title beyond the item, shrinking the text if still too long
			int width = (int) Math.ceil(name.getPaint().measureText(name.getText().toString()));
			float originWidth = (float)width;
			
			int max= StbApp.dp2px(240);
			
			width = Math.min(max, width);
			
			int visWidth = name.getWidth()-name.getPaddingLeft()-name.getPaddingRight();
			
			if(width>visWidth){
				
				if(v == btvItem2){
					lp.leftMargin = -(width-visWidth)/2;
					lp.rightMargin = lp.leftMargin;
				}
				if(v == btvItem1){
					lp.leftMargin = 0;
					lp.rightMargin = visWidth-width;
				}
				if(v == btvItem3){
					lp.leftMargin = visWidth - width;
					lp.rightMargin = 0;
				}
				
				if(originWidth> width){
					textSize = Math.max(12,width*20/originWidth);
				}
					
			}else {
				lp.leftMargin =0;
				lp.rightMargin =0;
			}
			
			v.bringToFront();
			
			timeLine.setIndex(focusItems.indexOf(v));
		}else{
			lp.leftMargin =0;
			lp.rightMargin =0;
			// Clearing the indicator is posted, so focus moving to another item in the row can set
			// its index first; it is cleared only if the row no longer has focus.
			v.post(new Runnable() {
				
				@Override
				public void run() {
					if(!btvSelector.hasFocus()){
						timeLine.setIndex(-1);
					}
				}
			});
			
		}
		
		name.setTextSize(TypedValue.COMPLEX_UNIT_DIP, textSize);
		name.setLayoutParams(lp);
	}

	protected long getMaxTSTime() {
		// Latest reachable play time, the current time; it bounds the secondary progress and which
		// thumbnails are requested.
		return TimeHelper.currentTime();
	}

	public TextView createTextVew(Context context){
		// Focusable centred 24 dp text with a two-colour list.
		TextView tv = new TextView(context);
		tv.setFocusable(true);
		tv.setTextColor(ResUtils.getColorList("#FFFFFF", "#999999"));
		tv.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 24);
		tv.setGravity(Gravity.CENTER);
		return tv;
	}

	@Override
	public Animator onCreateAnimator(int transit,boolean enter,int nextAnim) {
		// Fades the fragment's view in from alpha 0 on enter and out to 0 on exit.
		float start = enter?0:1;
		float end = enter?1:0;
		ObjectAnimator anim= ObjectAnimator.ofFloat(getView(), "alpha", start,end);
		anim.setDuration(DEFAULT_ANIMATION_TIME);
		return anim;
	}
}
