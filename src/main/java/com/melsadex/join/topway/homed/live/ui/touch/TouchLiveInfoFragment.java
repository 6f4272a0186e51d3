/*
 * Shows a touch-screen info overlay for live TV with the playing channel's name, the present
 * event's time span and title, a live progress bar and buttons that open other screens or leave
 * the app. onRefresh sorts each value it is given into one of three cases: "seek" opens the shift
 * info UI, a number or digit string is added to a channel-number buffer, and anything else redraws
 * the overlay. Message 999 then turns the buffered digits into a channel jump. Releasing the seek
 * bar maps its position into the present event's time and starts shift playback.
 */
package com.melsadex.join.topway.homed.live.ui.touch;

import android.net.Uri;
import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.SeekBar;
import android.widget.SeekBar.OnSeekBarChangeListener;
import android.widget.TextView;

import cn.melsadex.android.LogHelper;
import cn.melsadex.android.reflect.SysUtils;

import com.melsadex.join.homed.stb.BusinessConfig;
import com.melsadex.join.homed.stb.EntryRouter;
import com.melsadex.join.homed.stb.HomedDataManager;
import com.melsadex.join.homed.stb.StringConfig;
import com.melsadex.join.homed.stb.util.LocalIntentUtils;
import com.melsadex.join.homed.stb.util.TimeHelper;
import com.melsadex.join.homed.stbportal.ThemeManager;
import com.melsadex.join.homed.stbportal.ThemeManager.Theme;
import com.melsadex.join.homed.stbportal.ThemeWidgetBuilder;
import com.melsadex.join.topway.homed.live.base.BaseFragment;
import com.melsadex.join.topway.homed.live.datasource.AbsChannel;
import com.melsadex.join.topway.homed.live.datasource.AbsEPGEvent;
import com.melsadex.join.topway.homed.live.manager.UIManager;
import com.melsadex.join.topway.homed.live.ui.LiveSeekBar;
import com.melsadex.join.topway.homed.live.ui.wx.Item;
import com.melsadex.join.ui.ext.R;

import java.util.List;
import java.util.Map;

public class TouchLiveInfoFragment extends BaseFragment implements
		OnClickListener {
	/**
	 * Digits typed toward a channel number. onRefresh appends to it, message 999 reads and clears
	 * it, and onHide clears it.
	 */
	protected StringBuffer inputBuf = new StringBuffer();
	protected TextView tvTime;
	protected TextView tvEvent;
	protected TextView tvChannelName;
	protected TextView tvChannelGroup;
	protected ImageView playStateIcon;
	protected TextView tvChannel;
	protected TextView tvBack;
	protected TextView tvBackHome;
	protected TextView tvBtv;
	protected LiveSeekBar progress;
	/**
	 * True when the last refreshed value was numeric. Message 999 is only handled here while this
	 * is set.
	 */
	protected boolean mInput;
	/**
	 * Set from ThemeManager.mainTheme by both maybeAddCustomizeMenuItem and onActivityCreated, so
	 * custom menu items are styled before onActivityCreated runs.
	 */
	protected Theme theme;
	/**
	 * Row of buttons. If a custom menu is configured, its layout children are replaced by those
	 * items.
	 */
	protected LinearLayout menuLine;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup root) {
		View v;
		v = inflater.inflate(R.layout.live_frag_touch_info, root, false);
		tvBack = (TextView) v.findViewById(R.id.live_frag_touch_info_tv_back);
		tvChannelName = (TextView) v
				.findViewById(R.id.live_frag_touch_info_tv_channel_name);
		tvBackHome = (TextView) v
				.findViewById(R.id.live_frag_touch_info_tv_back_home);
		tvBtv = (TextView) v.findViewById(R.id.live_frag_touch_info_tv_btv);
		tvTime = (TextView) v.findViewById(R.id.live_frag_touch_info_tv_time);
		tvEvent = (TextView) v
				.findViewById(R.id.live_frag_touch_info_tv_current_event);
		// TextView marquee scrolling only runs while the view is selected or focused, so this
		// keeps the event title selected.
		tvEvent.setSelected(true);
		tvChannel = (TextView) v
				.findViewById(R.id.live_frag_touch_info_tv_channel);
		tvChannelGroup = (TextView) v
				.findViewById(R.id.live_frag_touch_info_tv_channel_group);
		menuLine = (LinearLayout) v
				.findViewById(R.id.live_frag_touch_info_btn_wrap);
		// Must run after menuLine is looked up, because it clears and refills that row.
		maybeAddCustomizeMenuItem();
		playStateIcon = (ImageView) v
				.findViewById(R.id.live_frag_touch_info_imgv_play_state);
		progress = (LiveSeekBar) v
				.findViewById(R.id.live_frag_touch_info_sb_progress);
		progress.setOnSeekBarChangeListener(new OnSeekBarChangeListener() {

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
				// The seek only happens when the thumb is released. With no playing channel or no
				// PF data, nothing is started.
				AbsChannel c = getLiveActivity().getStationManager()
						.getPlayChannel();
				if (c == null) {
					Log.d(TAG, "onStopTrackingTouch error state of empty channel");
					return;
				}
				List<AbsEPGEvent> events = getLiveActivity().getDataManager()
						.getEpgSource().getPF(c);
				Log.d(TAG,
						"onStopTrackingTouch request pf here "
								+ (events != null ? "size = " + events.size()
										: "pfEvents is null"));
				AbsEPGEvent event = null;
				if (events != null && !events.isEmpty()) {
					event = events.get(0);
				}
				if (event != null) {
					int progress = seekBar.getProgress();
					int max = seekBar.getMax();
					long start = event.getStartTime();
					long end = event.getEndTime();
					// map the seek bar position onto the present event's time span
					long position = start + progress * (end - start) / max;
					Log.d(TAG, "onStopTrackingTouch progress = " + progress
							+ ", maxProgress = " + max + ", start = " + start
							+ ", end = " + end + ", position = " + position);
					getLiveActivity().startShiftPlayByMode(position, 0);
				}
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
				Log.d(TAG, "onStartTrackingTouch");
			}

			@Override
			public void onProgressChanged(SeekBar seekBar, int progress,
					boolean fromUser) {
				Log.d(TAG, "onProgressChanged progress = " + progress
						+ ", fromUser = " + fromUser);
			}
		});
		tvBack.setOnClickListener(this);
		tvBackHome.setOnClickListener(this);
		tvBtv.setOnClickListener(this);
		tvChannel.setOnClickListener(this);
		tvChannelGroup.setOnClickListener(this);
		playStateIcon.setOnClickListener(this);
		return v;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		theme = ThemeManager.mainTheme;
		ThemeWidgetBuilder.setDefaultTextStyle(theme, tvChannelName,
				theme.textDp24);
		ThemeWidgetBuilder.setDefaultTextStyle(theme, tvTime, theme.textDp24);
		ThemeWidgetBuilder.setDefaultTextStyle(theme, tvEvent, theme.textDp24);
		ThemeWidgetBuilder.setDefaultTextStyle(theme, tvBackHome,
				theme.textDp24);
		ThemeWidgetBuilder.setDefaultTextStyle(theme, tvBtv, theme.textDp24);
		ThemeWidgetBuilder
				.setDefaultTextStyle(theme, tvChannel, theme.textDp24);
		ThemeWidgetBuilder.setDefaultTextStyle(theme, tvChannelGroup,
				theme.textDp24);

		// The progress drawable is only replaced when the theme supplies one, otherwise the
		// layout's drawable stays.
		Map<String, ThemeManager.GradientItem> progressDrawables = theme.detailsProgressDrawable;
		if (progressDrawables != null) {
			progress.setProgressDrawable(ThemeManager
					.toProgressDrawable(progressDrawables));
		}
	}

	@Override
	public void onShow() {
		Log.d(TAG, "onShow");
	}

	@Override
	public void onRefresh() {
		Object v = getValue();
		// "seek" only switches to the shift info UI and leaves the input buffer and mInput as they
		// were.
		if ("seek".equals(v)) {
			getUIManager().showUI(UIManager.ID_UI_SHIFT_INFO);
		} else {
			// A Number, or a String whose characters are all digits, counts as channel-number
			// input.
			mInput = v instanceof Number
					|| (v instanceof String && TextUtils
							.isDigitsOnly((String) getValue()));
			Log.d(TAG, "onRefresh value=" + v + ", mInput=" + mInput);
			if (!mInput) {
				calculateShow();
			} else {
				// A full buffer starts over with the new digit. With a maximum length of 3, "123"
				// followed by 4 becomes "4".
				if (inputBuf.length() >= BusinessConfig.sChannelNumberInputMaxLength) {
					inputBuf.setLength(0);
				}
				// A Number is appended in its string form, so Integer 5 adds "5".
				inputBuf.append(getValue());
				Log.d(TAG, "onRefresh input buffer = " + inputBuf.toString());
			}
		}
	}

	@Override
	public void onHide() {
		Log.d(TAG, "onHide");
		// Hiding drops any partly typed number and also hides the number-entry UI.
		clearInput();
		getUIManager().hideUI(UIManager.ID_UI_LIVE_NUMBER);
	}

	@Override
	public void onDataChange(int dataType, Object data) {
		Log.d(TAG, "onDataChange type:" + dataType + ",data:" + data);
		switch (dataType) {
		// Type 0 always redraws the overlay. Type 7 only redraws when the data equals the playing
		// channel's id.
		case 0:
			calculateShow();
			break;
		case 7:
			AbsChannel c = getLiveActivity().getStationManager()
					.getPlayChannel();
			if (c != null && data.equals(c.getChannelId())) {
				calculateShow();
			} else {
				Log.d(TAG, "not match key for pf refresh");
			}
			break;
		default:
			break;
		}

	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		Log.d(TAG, "onKeyDown keyCode = " + keyCode + ", mInput = " + mInput);
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public void handleFragmentMessage(Message msg) {
		Log.d(TAG, "handleFragmentMessage what = " + msg.what + ", mInput = "
				+ mInput);
		// This branch only runs when digits were typed. Any other message, or 999 without input,
		// goes to the base class.
		if (mInput && msg.what == 999) {
			AbsChannel play = getLiveActivity().getStationManager()
					.getPlayChannel();
			AbsChannel target = getLiveActivity().getDataManager()
					.jumpToTarget(play, getInputNumber());
			// The digits are kept for the log line because clearInput empties the buffer next.
			String inputBufStr = inputBuf.toString();
			clearInput();
			Log.d(TAG, "handleFragmentMessage play = " + play
					+ ", input = " + target + ", inputStr = " + inputBufStr);
			// If no channel matches, a no-channel message is shown. If the target is the channel
			// already playing, no switch is made. In every case the live info UI is shown again.
			if (target == null) {
				getLiveActivity().showMessage(StringConfig.sNoChannel);
			} else if (target != play) {
				getLiveActivity().getStationManager().setPlayCircle(
						2147483642L);
				getLiveActivity().getStationManager().switchTVChannel(target);
			}
			getUIManager().showUI(UIManager.ID_UI_LIVE_INFO, null);
		} else {
			super.handleFragmentMessage(msg);
		}
	}

	private void clearInput() {
		inputBuf.setLength(0);
	}

	private int getInputNumber() {
		// Parses the buffered digits as a decimal int, so "012" gives 12.
		return Integer.parseInt(inputBuf.toString());
	}

	private void calculateShow() {
		Log.d(TAG, "calculateShow");
		AbsChannel c = getLiveActivity().getStationManager().getPlayChannel();
		// With no playing channel, the views keep whatever they showed before.
		if (c == null) {
			Log.d(TAG, "error state of empty channel");
			return;
		}
		tvChannelName.setText(c.getChannelName());
		// The shift-channel flag is only logged here.
		boolean boo = getLiveActivity().getDataManager().getBusinessSource()
				.isShiftChannel(c);
		Log.d(TAG,
				"calculateShow name = " + c.getChannelName()
						+ ", isShiftChannel = " + boo);
		List<AbsEPGEvent> events = getLiveActivity().getDataManager()
				.getEpgSource().getPF(c);
		Log.d(TAG,
				"request epg here "
						+ (events != null ? "size = " + events.size()
								: "epgEvents is null"));
		AbsEPGEvent event = null;
		if (events != null && !events.isEmpty()) {
			// The first PF entry is treated as the present event.
			event = events.get(0);
		}
		if (event != null) {
			String t = TimeHelper.getHMSTime(event.getStartTime()) + "-"
					+ TimeHelper.getHMSTime(event.getEndTime());
			tvTime.setText(t);
			tvEvent.setText(event.getName());
			// The current-event progress from TimeHelper drives the seek bar's live marker.
			int per = TimeHelper.getCurrentEventProgress(event);
			progress.setLiveProgress(per);
		} else {
			// With no event data, the time and title are blanked and progress is reset to 0.
			tvTime.setText("");
			tvEvent.setText("");
			progress.setLiveProgress(0);
			getLiveActivity().getDataManager().getEpgSource().getPF(c);
		}
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		Log.d(TAG, "onClick id = " + id);
		if (id == R.id.live_frag_touch_info_tv_back) {
			// The task is moved to the back instead of the activity being finished.
			getLiveActivity().moveTaskToBack(true);
		} else if (id == R.id.live_frag_touch_info_tv_back_home) {
			startActivity(EntryRouter.getRealHome());
		} else if (id == R.id.live_frag_touch_info_tv_btv) {
			getUIManager().showUI(UIManager.ID_UI_LIVE_WEEK_EVENT);
		} else if (id == R.id.live_frag_touch_info_tv_channel) {
			getUIManager().showUI(UIManager.ID_UI_LIVE_CHANNEL_GROUP);
		} else if (id == R.id.live_frag_touch_info_imgv_play_state) {
			boolean shiftMode = getLiveActivity().getStationManager()
					.isShiftMode();
			int state = getLiveActivity().getStationManager().getPlayStatus();
			LogHelper.d(TAG, "onClick isShiftMode = " + shiftMode
					+ ", state = " + state);
			// Starts shift playback only when not already in shift mode. In shift mode a click is
			// only logged.
			if (!shiftMode) {
				getLiveActivity().startShiftPlay(-1, 0,
						HomedDataManager.isIpMode(), true, 0, 0);
			}

		} else if (id == R.id.live_frag_touch_info_tv_channel_group) {
			getUIManager().showUI(UIManager.ID_UI_LIVE_GROUP_CHNL);
		}
	}

	private void maybeAddCustomizeMenuItem() {
		LogHelper.d(TAG, "maybeAddCustomizeMenuItem sLiveInfoMenu = "
				+ BusinessConfig.sLiveInfoMenu);
		// With no configured menu, the buttons from the layout are left in place.
		if (BusinessConfig.sLiveInfoMenu != null) {
			theme = ThemeManager.mainTheme;
			menuLine.removeAllViews();
			for (int i = 0; i < BusinessConfig.sLiveInfoMenu.size(); i++) {
				Item item = BusinessConfig.sLiveInfoMenu.get(i);
				TextView tv = new TextView(getActivity());
				tv.setGravity(Gravity.CENTER);
				tv.setSingleLine();
				ThemeWidgetBuilder
						.setDefaultTextStyle(theme, tv, theme.textDp24);
				// The item is stored as the tag so the click listener can read it back from the
				// clicked view.
				tv.setTag(item);
				tv.setText(item.name);
				tv.setOnClickListener(l -> {
					Item clickItem = (Item) l.getTag();
					LogHelper.i(TAG,
							"maybeAddCustomizeMenuItem onClick type = "
									+ clickItem.type + ", name = "
									+ clickItem.name + ", item.intent = "
									+ clickItem.intent);
					// Items with an empty intent do nothing when clicked.
					if (!TextUtils.isEmpty(clickItem.intent)) {
						LocalIntentUtils.runIntentUri(getActivity(),
								Uri.parse(clickItem.intent), getActivity());
					}
				});
				LayoutParams lp = new LayoutParams(LayoutParams.WRAP_CONTENT,
						SysUtils.dp2px(50));
				// Items are 50dp tall with a 20dp gap between them and no gap after the last one.
				if (i != BusinessConfig.sLiveInfoMenu.size() - 1)
					lp.rightMargin = SysUtils.dp2px(20);
				menuLine.addView(tv, lp);
			}
		}
	}

}
