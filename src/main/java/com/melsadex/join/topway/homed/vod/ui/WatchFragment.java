/*
 * Top status overlay for the player. It shows lookback, mute and pause icons, a text ad, an
 * optional DVB message, a clock and a themed corner mark. onShow and each onRefresh reapply the
 * theme images. onRefresh then sets each element's visibility from the activity's state and the
 * business configuration. The clock runs as a handler message that reschedules itself. It stops
 * when the time view is hidden or when onHide removes the pending messages.
 */
package com.melsadex.join.topway.homed.vod.ui;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.melsadex.android.Log;
import cn.melsadex.android.LogHelper;

import com.melsadex.join.homed.lib.data.ad.widget.TextAdView3;
import com.melsadex.join.homed.stb.BusinessConfig;
import com.melsadex.join.homed.stb.HomedDataManager;
import com.melsadex.join.homed.stb.R;
import com.melsadex.join.homed.stb.StaticResources;
import com.melsadex.join.homed.stb.StbApp;
import com.melsadex.join.homed.stb.StringConfig;
import com.melsadex.join.homed.stbportal.ThemeManager;
import com.melsadex.join.homed.stbportal.ThemeWidgetBuilder;
import com.melsadex.join.topway.homed.live.manager.UIManager;
import com.melsadex.join.topway.homed.vod.BaseFragment;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * 显示顶部角标信息. <br/>
 */
public class WatchFragment extends BaseFragment {
	private TextView msg;
	protected ImageView mLookback;
	protected ImageView mPause;
	protected ImageView mMute;
	private TextAdView3 textAdView;
	private TextView time;
	/**
	 * Handler message id for the clock tick, which repeats once per second.
	 */
	final static int MSG_UPDATE_TIME = 100;
	/**
	 * Created in code the first time a corner mark is active, then kept and only switched between
	 * visible and gone.
	 */
	private ImageView cornerMark;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container) {
		ViewGroup root = (ViewGroup) inflater.inflate(
				R.layout.basksign_fragment, container, false);
		msg = (TextView) root.findViewById(R.id.msg);
		mLookback = (ImageView) root.findViewById(R.id.lookback);
		mPause = (ImageView) root.findViewById(R.id.pause);
		mMute = (ImageView) root.findViewById(R.id.mute);
		textAdView = (TextAdView3) root.findViewById(R.id.text_ad);
		time = (TextView) root.findViewById(tvkit.item.R.id.time);
		return root;
	}

	@Override
	public void onShow() {
		setUpMarkInfo();
	}

	private void setUpMarkInfo() {
		ThemeManager.Theme theme = ThemeManager.mainTheme;

		// A theme image is applied only when the theme defines it, so an icon without a theme
		// entry keeps the image from its layout.
		ThemeManager.ImageItem item = theme.getImgFile("vod_state_btv");
		if (item != null) {
			ThemeWidgetBuilder.setImageWithMargin(theme, mLookback,
					ThemeManager.sImageFetcher, item);
		}
		item = theme.getImgFile("vod_state_mute");
		if (item != null) {
			ThemeWidgetBuilder.setImageWithMargin(theme, mMute,
					ThemeManager.sImageFetcher, item);
		}
		item = theme.getImgFile("vod_state_pause");
		if (item != null) {
			ThemeWidgetBuilder.setImageWithMargin(theme, mPause,
					ThemeManager.sImageFetcher, item);
		}
		
		if (time != null) {
			ThemeWidgetBuilder.setDefaultTextStyle(theme, time,
					theme.textDp22);
		}
		
		// Any earlier mark is hidden first, so it disappears when no corner mark is active now.
		if (cornerMark != null) {
			cornerMark.setVisibility(View.GONE);
		}
		item = StaticResources.getActiveCornerMark();
		if (item != null) {
			if (cornerMark == null) {
				// Built only once, then attached to the fragment's root view aligned to the
				// parent's right edge.
				cornerMark = new ImageView(getActivity());
				RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
						RelativeLayout.LayoutParams.WRAP_CONTENT,
						RelativeLayout.LayoutParams.WRAP_CONTENT);
				lp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
				((ViewGroup) getView()).addView(cornerMark, lp);
			}
			Log.d(TAG, "load cornerMark " + item);
			cornerMark.setVisibility(View.VISIBLE);
			ThemeWidgetBuilder.setImageWithMargin(theme, cornerMark,
					ThemeManager.sImageFetcher, item);
		}
	}

	@Override
	public void onRefresh() {
		setUpMarkInfo();
		boolean showBtvIcon = getVodActivity().showBtvIcon();
		mLookback.setVisibility(showBtvIcon ? View.VISIBLE : View.GONE);

		// The mute icon needs three things: no system mute UI, no system volume UI, and the mute
		// setting on. On the details screen it is also suppressed unless the details page is
		// playing video.
		boolean showMuteIcon = !BusinessConfig.sUseSystemMuteUI
				&& !BusinessConfig.sUseSystemVolumeUI
				&& getVodActivity().getSettingManager().getMute();
		if (!getVodActivity().mDetailsPlayVideo
				&& getVodActivity().getUIManager().getCurrentUID() == UIManager.ID_UI_VOD_DETAILS) {
			showMuteIcon = false;
		}
		mMute.setVisibility(showMuteIcon ? View.VISIBLE : View.GONE);

		// The pause icon shows only when a player control exists and reports play state 2.
		mPause.setVisibility(getVodActivity().videoPlayerControl != null
				&& getVodActivity().videoPlayerControl.getPlayState() == 2 ? View.VISIBLE
				: View.GONE);

		// Type "4" takes the BTV text ad id, and every other type takes the VOD one. With a
		// non-empty id, the ad loads only off the details screen and only while the ad view is not
		// already visible, so a refresh does not reload a running ad. On the details screen the ad
		// is stopped instead.
		String id = "4".equals(getVodActivity().type) ? BusinessConfig.sHomedAdIdBtvText
				: BusinessConfig.sHomedAdIdVodText;
		boolean showAd = getVodActivity().getUIManager().getCurrentUID() != UIManager.ID_UI_VOD_DETAILS;
		LogHelper.i(TAG + " id :" + id + " ,showAd :" + showAd);
		if (!TextUtils.isEmpty(id)) {
			if (showAd) {
				if (textAdView.getVisibility() != View.VISIBLE) {
					if (BusinessConfig.sImageAdType == 1) {
						String channelId = null;
						if (getVodActivity().eventInfo != null) {
							channelId = String
									.valueOf(getVodActivity().eventInfo.chnl_id);
						}
						textAdView.setAdUri(HomedDataManager.getAdUri2(id,
								channelId).toString());
					} else {
						StbApp.sApp.mOpApp.applyCustomAd(textAdView, id, null);
					}
				}
			} else {
				textAdView.stopAd();
			}
		}

		if (msg != null) {
			// Cable state 0 with no play message hides the text. State 1 shows the signal-lost
			// string. Otherwise a non-empty play message is rendered by the live context, and
			// whether the text ended up visible is stored in dvbErrorDisplayed.
			if (getVodActivity().dvbCableState == 0
					&& getVodActivity().dvbPlayMsg == null) {
				msg.setVisibility(View.GONE);
			} else if (getVodActivity().dvbCableState == 1) {
				msg.setVisibility(View.VISIBLE);
				msg.setText(StringConfig.sDvbSignalLost);
			} else if (!TextUtils.isEmpty(getVodActivity().dvbPlayMsg)) {
				HomedDataManager.getLiveContext().processPlayMsg(msg,
						getVodActivity().dvbPlayMsg, true);
				showMuteIcon = msg.getVisibility() == View.VISIBLE;
				getVodActivity().dvbErrorDisplayed = showMuteIcon;
			}
		}

		if (time != null) {
			// Pending ticks are removed before the decision, so repeated refreshes never run two
			// clock loops at once.
			mHandler.removeMessages(MSG_UPDATE_TIME);
			int uid = getUIManager().getCurrentUID();
			Log.d(TAG, "onRefresh uid = " + uid + ", timeFormat="
					+ BusinessConfig.sVodTopTimeFormat);
			// The clock shows only when a time format is configured and shouldShowTime allows the
			// current screen.
			if (!TextUtils.isEmpty(BusinessConfig.sVodTopTimeFormat)
					&& shouldShowTime(uid)) {
				time.setVisibility(View.VISIBLE);
				mHandler.sendEmptyMessage(MSG_UPDATE_TIME);
			} else {
				time.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Checked in order: uid 103 never shows the clock, even with the volume overlay added.
	 * Otherwise, an added volume fragment forces the clock on. Failing both, it shows for any uid
	 * except -1.
	 */
	private boolean shouldShowTime(int uid) {
		if (uid == 103) {
			return false;
		}
		if (getUIManager().isFragmentAdded(UIManager.ID_UI_VOLUME)) {
			return true;
		}
		return uid != -1;
	}

	@Override
	public void onDataChange(int type, Object data) {
	}

	@Override
	public void handleFragmentMessage(Message msg) {
		super.handleFragmentMessage(msg);
		if (msg.what == MSG_UPDATE_TIME) {
			// A tick that arrives while the clock is hidden ends the loop without scheduling
			// another.
			if (time.getVisibility() != View.VISIBLE) {
				return;
			}
			// A new formatter is built on every tick from the configured pattern and the default
			// locale. For example, a pattern of HH:mm at 14:05 shows "14:05".
			time.setText(new SimpleDateFormat(
					BusinessConfig.sVodTopTimeFormat, Locale.getDefault())
					.format(new Date()));
			// The next tick is due in 1000 ms, which keeps the displayed time at most about a
			// second behind.
			mHandler.sendEmptyMessageDelayed(MSG_UPDATE_TIME, 1000);
		}
	}

	@Override
	public void onHide() {
		// Removing pending ticks stops the clock while the fragment is hidden. The next onRefresh
		// starts it again.
		mHandler.removeMessages(MSG_UPDATE_TIME);
	}

	@Override
	public Animator onCreateAnimator(int transit, boolean enter, int nextAnim) {
		// Entering fades alpha from 0 to 1 and leaving fades it from 1 to 0, each over 400 ms.
		float from = enter ? 0.0f : 1.0f;
		float to = enter ? 1.0f : 0.0f;
		ObjectAnimator oa = ObjectAnimator.ofFloat(getView(), "alpha",
				new float[] { from, to });
		oa.setDuration(400L);
		return oa;
	}
}
