/*
 * Shows the pause overlay over playback: two themed buttons, a pause ad image and, in some styles,
 * a hint that the ad can be opened. onCreateView builds the layout in one of three looks picked by
 * BusinessConfig.sVodPauseStyle (default, 1 or 2); onShow then picks the ad slot and loads the ad;
 * onKeyDown and onClick either resume playback or just close the overlay. When the shift UI is
 * already added and configured to share the screen, the overlay holds that UI open while shown,
 * and onHide gives it back a timed hide.
 */
package com.melsadex.join.topway.homed.vod.ui;

import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import cn.melsadex.android.net.imgcache.SharedImageFetcher;
import cn.melsadex.android.reflect.SysUtils;
import cn.melsadex.android.util.IntentUtils;
import cn.melsadex.android.util.ViewGroupSelector;
import cn.melsadex.android.widget.SelectorRelativeLayout;

import com.melsadex.join.homed.lib.data.ad.ListAd;
import com.melsadex.join.homed.lib.data.ad.widget.ImgAdView2;
import com.melsadex.join.homed.stb.AppICHelper;
import com.melsadex.join.homed.stb.BusinessConfig;
import com.melsadex.join.homed.stb.HomedDataManager;
import com.melsadex.join.homed.stb.R;
import com.melsadex.join.homed.stb.StaticResources;
import com.melsadex.join.homed.stb.StbApp;
import com.melsadex.join.homed.stb.StringConfig;
import com.melsadex.join.homed.stb.V3TrackHelper;
import cn.melsadex.android.res.ResUtils;
import com.melsadex.join.homed.stbportal.ThemeManager;
import com.melsadex.join.homed.stbportal.ThemeSelectorHelper;
import com.melsadex.join.homed.stbportal.ThemeWidgetBuilder;
import com.melsadex.join.homed.stbportal.ui.BaseMediaLayout;
import com.melsadex.join.topway.homed.live.manager.UIManager;
import com.melsadex.join.topway.homed.vod.BaseFragment;
import com.melsadex.join.topway.homed.vod.ICHelper;

public class VodPauseFragment extends BaseFragment implements View.OnClickListener
{
	public static String TAG = VodPauseFragment.class.getSimpleName();
	TextView play;
	TextView close;
	TextView hint;
	ImgAdView2 ad;
	private SelectorRelativeLayout mRlRoot;
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup root) 
	{
		// The view is inflated with attachToRoot false, so the caller owns adding it to the
		// container.
		View v = inflater.inflate(R.layout.live_frag_homed_shift_pause, root, false);
		mRlRoot = (SelectorRelativeLayout) v.findViewById(R.id.root);
		ad = (ImgAdView2) v.findViewById(R.id.ad_img);

		play = (TextView) v.findViewById(R.id.play_continue);
		play.setText(StringConfig.sContiuneWatch);
		play.setOnClickListener(this);
		close = (TextView) v.findViewById(R.id.close_ad);
		close.setText(StringConfig.sCloseAd);
		close.setOnClickListener(this);
		hint = (TextView) v.findViewById(R.id.hint);

		// The same theme object is used for the ad image, every button background and the style-2
		// ad listener built below.
		ThemeManager.Theme theme = ThemeManager.mainTheme;
		// apply the theme image to the ad view
		ThemeManager.ImageItem item = theme.getImgFile("vod_pause");
		// With no "vod_pause" entry in the theme, the ad view keeps whatever the layout gives it.
		if (item != null)
			theme.loadImage(ad, item, SharedImageFetcher.getSharedFetcher(ad.getContext()));

		// modify the UI Manager.
		if (getUIManager().isFragmentAdded(UIManager.ID_UI_VOD_SHIFT) && BusinessConfig.sShowVodPfAndPauseInSameTime)
		{
			// While the pause overlay is up, the shift fragment's auto-hide is stopped and config
			// UI 106 gets a duration of -1; onHide undoes both by setting 5 * 1000 and restarting
			// the timer, so the two methods must stay paired.
			getUIManager().getCurrentFragment().cancelHideTimer();
			getUIManager().getConfigUI(106).setDuration(-1L);
			// Dropping the overlay's own background keeps the shift UI beneath it visible.
			v.setBackgroundDrawable(null);
		}
		Drawable defaultBg = getVodActivity().getResources().getDrawable(R.drawable.vod_wx_try_watch_btn_normal);
		int radius = SysUtils.dp2px(10);
		// Each button gets a drawable list built from a rounded rect in the theme's focus colour
		// (10dp radius) and the normal button drawable; styles 1 and 2 below replace it again
		// through setBgStyle.
		play.setBackground(ResUtils.getDrawableList(StaticResources.buildRoundRect(theme.primaryFocusColor, radius),defaultBg)) ;
		close.setBackground(ResUtils.getDrawableList(StaticResources.buildRoundRect(theme.primaryFocusColor, radius),defaultBg)) ;
		
		if (BusinessConfig.sVodPauseStyle == 1) {
			//移动端风格
			BaseMediaLayout content = (BaseMediaLayout) v.findViewById(tvkit.item.R.id.content);
			// If the layout has no content container, none of the style-1 restyling runs and the
			// default look stays.
			if (content != null) {
				radius = SysUtils.dp2px(5);
				content.setRadius(radius);
				ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams) content.getLayoutParams();
				lp.width = SysUtils.dp2px(568);
				View btnLine = v.findViewById(R.id.btn_line);
				btnLine.setBackgroundColor(0xff282834);
				lp = (ViewGroup.MarginLayoutParams) btnLine.getLayoutParams();
				lp.height = SysUtils.dp2px(76);
				lp.topMargin=0;
				ThemeWidgetBuilder.setBgStyle(play, theme, null, radius, 0);
				ThemeWidgetBuilder.setBgStyle(close, theme, null, radius, 0);
				ThemeWidgetBuilder.setDefaultTextStyle(theme, play, theme.textDp28);
				ThemeWidgetBuilder.setDefaultTextStyle(theme, close, theme.textDp28);
				// Only close loses its left margin here; play keeps the layout's margins.
				ViewGroup.MarginLayoutParams lp2=(ViewGroup.MarginLayoutParams)close.getLayoutParams();
				lp2.leftMargin=0;
				// This local hint is looked up with the same id as the field, so it is the same
				// view; the hint is always shown in this style, unlike style 2.
				TextView hint = (TextView) v.findViewById(R.id.hint);
				ThemeWidgetBuilder.setDefaultTextStyle(theme, hint, theme.textDp24);
				hint.setBackgroundDrawable(StaticResources.buildRoundRect(new int[] { 0xf4414152, 0xf46b6b7c }, GradientDrawable.Orientation.TOP_BOTTOM, SysUtils
						.dp2px(30)));
				StringConfig.setHtmlText(hint, StringConfig.sVodPauseCloseAdHint);
			 }
		}else if (BusinessConfig.sVodPauseStyle == 2) {
	//新暂停样式
			BaseMediaLayout content = (BaseMediaLayout) v.findViewById(tvkit.item.R.id.content);
			// In style 2 the ad view's background is cleared even when the content container is
			// missing.
			ad.setBackground(null);
			if (content != null) {
				 
				// Children are allowed to draw outside the container, and the root's selector is
				// set up from the main theme, presumably so a focus effect can spill over the
				// edges.
				content.setClipChildren(false);
				radius = SysUtils.dp2px(5);
				ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams) content.getLayoutParams();
				lp.width = SysUtils.dp2px(568);
				BaseMediaLayout ad_wrapper = (BaseMediaLayout) v.findViewById(R.id.desc_wrapper);
				ad_wrapper.setRadius(radius);
				View btnLine = v.findViewById(R.id.btn_line);
				btnLine.setPadding(0, SysUtils.dp2px(12), 0, SysUtils.dp2px(12));
				lp = (ViewGroup.MarginLayoutParams) btnLine.getLayoutParams();
				lp.height = SysUtils.dp2px(77);
				lp.topMargin = SysUtils.dp2px(14);
				ViewGroupSelector rootSelector=mRlRoot.getViewGroupSelector();
				ThemeSelectorHelper.setupSelector(rootSelector, ThemeManager.mainTheme);
				ThemeManager.ButtonItem buttonItem=ThemeManager.getButton("details_btn_s");
				// Both buttons share the "details_btn_s" theme button, a fixed radius of 60 and
				// the theme's common item colour, unlike style 1, which uses the 5dp radius.
				ThemeWidgetBuilder.setBgStyle(play, theme, buttonItem, 60, theme.commonItemBgColor);
				ThemeWidgetBuilder.setBgStyle(close, theme, buttonItem, 60, theme.commonItemBgColor);
				ThemeWidgetBuilder.setDefaultTextStyle(theme, play, theme.textDp28);
				ThemeWidgetBuilder.setDefaultTextStyle(theme, close, theme.textDp28);
				ViewGroup.MarginLayoutParams lp2=(ViewGroup.MarginLayoutParams)play.getLayoutParams();
				// Play gets 86.6dp on the left and close gets 86.6dp on the right, with 34dp
				// between them, so the pair is framed symmetrically.
				lp2.leftMargin=(int)SysUtils.dp2px(86.6f);
				lp2=(ViewGroup.MarginLayoutParams)close.getLayoutParams();
				lp2.leftMargin=SysUtils.dp2px(34);
				lp2.rightMargin=(int)SysUtils.dp2px(86.6f);
				// This listener is installed only in style 2; onShow leaves it in place instead of
				// swapping in ICHelper's listener.
				ad.adShowedListener = new ImgAdView2.OnAdShowedListener()
				{
					@Override
					public void onAdShowed(Uri adUri, ListAd adItem)
					{
						// Ad exposure is reported either to the V3 tracker or to AppICHelper with
						// action code 2, depending on sEnableCollectV3.
						if (BusinessConfig.sEnableCollectV3)
							V3TrackHelper.me.adShowedListener.onAdShowed(adUri, adItem);
						else
							AppICHelper.me.trackAd(adItem.adsoltid, 2, adItem.adid, adItem.getAdUrl(), adUri, adItem.clk_url);
						String url = adItem.getUrl();
						// The ad's detail URL is kept as the view tag; onKeyDown reads it back on
						// DPAD_UP to open the ad.
						ad.setTag(url);
						Log.d(TAG, "[onAdShowed] url : " + url);
						// The "open ad" hint is shown only when the ad has a detail URL; an empty
						// or null URL hides it.
						if (TextUtils.isEmpty(url)) {
							//没有详情跳转
							hint.setVisibility(View.GONE);
						}else {
							ThemeWidgetBuilder.setDefaultTextStyle(theme, hint, theme.textDp24);
							hint.setBackgroundDrawable(StaticResources.buildRoundRect(new int[] { 0xf4414152, 0xf46b6b7c }, GradientDrawable.Orientation.TOP_BOTTOM, SysUtils
									.dp2px(30)));
							StringConfig.setHtmlText(hint, StringConfig.sVodPauseCloseAdHint);
							hint.setVisibility(View.VISIBLE);
						}
					}
					
				};
				Log.d(TAG, "[onAdShowed] adShowedListener : " + ad.adShowedListener);
			 }
		}
		return v;
	}

	@Override
	public void onShow() 
	{
 		// Defaults to the VOD pause slot; for non-VOD playback the BTV pause slot is used only
 		// when one is configured, e.g. a live programme with an empty sHomedAdIdBtvPause still
 		// gets the VOD slot.
 		String adId = BusinessConfig.sHomedAdIdVodPause;
		if (!getVodActivity().isVod() && !TextUtils.isEmpty(BusinessConfig.sHomedAdIdBtvPause))
		{
			adId = BusinessConfig.sHomedAdIdBtvPause;
		}
		Log.d(TAG, "adId2 = " + adId + ",sImageAdType = " +BusinessConfig.sImageAdType + ",sVodPauseStyle = " + BusinessConfig.sVodPauseStyle);
		// Image ad type 1 loads from the Homed ad URI; every other type hands the view and slot to
		// the operator app's applyCustomAd.
		if (BusinessConfig.sImageAdType == 1) 
		{
			if (BusinessConfig.sVodPauseStyle != 2) {
				ad.adShowedListener = ICHelper.getInstance().getAdShowedListener();
			}
			String chnlid = null;
			// A channel id is passed only when playback event info exists and the chosen slot is
			// not the VOD slot, so VOD pause ads are always requested with a null chnlid.
			if (getVodActivity().eventInfo != null) 
			{
				if (!adId.equals(BusinessConfig.sHomedAdIdVodPause))
					chnlid = getVodActivity().eventInfo.chnl_id + "";
			} 
			ad.setAdUri(HomedDataManager.getAdUri2(adId, chnlid).toString());
		} else 
		{
			StbApp.sApp.mOpApp.applyCustomAd(ad, adId, null);
		}
		
		// Focus starts on the continue button each time the overlay is shown.
		play.requestFocus();

	}

	@Override
	public void onRefresh() {

	}

	@Override
	public void onHide() {
		// modify the UI Manager.
		if (getUIManager().isFragmentAdded(UIManager.ID_UI_VOD_SHIFT) && BusinessConfig.sShowVodPfAndPauseInSameTime)
		{
			// Restores config UI 106 to 5 * 1000 and restarts the shift hide timer, undoing what
			// onCreateView changed.
			getUIManager().getConfigUI(106).setDuration(5 * 1000);
			getUIManager().getCurrentFragment().resetHideTimer();
		}
	}

	@Override
	public void onDataChange(int type, Object data)
	{

	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) 
	{
		switch (keyCode)
		{
			case (KeyEvent.KEYCODE_BACK):
				// BACK behaves like the continue button: resume, hide this overlay, hide the shift
				// UI when shown together, then show the watch UI.
				getVodActivity().videoPlayerControl.playOrPause();
				getVodActivity().getUIManager().hideUI(UIManager.ID_UI_VOD_PAUSE);
				if (BusinessConfig.sShowVodPfAndPauseInSameTime)
				{
				getVodActivity().getUIManager().hideUI(UIManager.ID_UI_VOD_SHIFT);
				}
				getVodActivity().getUIManager().showUI(UIManager.ID_UI_VOD_WATCH, null);
				break;
			case (KeyEvent.KEYCODE_DPAD_UP):
				// In style 2 UP opens the ad's detail URL from the view tag and consumes the key
				// even with no URL; in other styles UP falls through to generalKeyHandle.
				if (BusinessConfig.sVodPauseStyle == 2) {
					String url =(String) ad.getTag();
					Log.d(TAG, "[onKeyDown] KEYCODE_DPAD_UP url = " + url);
					if (!TextUtils.isEmpty(url)) {
						IntentUtils.runIntentUri(getVodActivity(), Uri.parse(url));
					}
					return true;
				}
				break;
			case (KeyEvent.KEYCODE_DPAD_DOWN):
				// DOWN closes only the overlay in styles 1 and 2, without resuming playback.
				if (BusinessConfig.sVodPauseStyle == 1 || BusinessConfig.sVodPauseStyle == 2) {
					getVodActivity().getUIManager().hideUI(UIManager.ID_UI_VOD_PAUSE);
				}
				break;
			case (KeyEvent.KEYCODE_DPAD_RIGHT):
			case (KeyEvent.KEYCODE_DPAD_LEFT):
				changeFocus(keyCode);
				break;
		}
		// Apart from a handled style-2 UP, every key, including ones handled above, still passes
		// through generalKeyHandle.
		return generalKeyHandle(keyCode, event);
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) 
	{

		return generalKeyHandle(keyCode, event);
	}

	@Override
	public void onClick(View v) 
	{
		int id = v.getId();
		if (id == R.id.play_continue) {
			getVodActivity().videoPlayerControl.playOrPause();
			getVodActivity().getUIManager().hideUI(UIManager.ID_UI_VOD_PAUSE);
			if (BusinessConfig.sShowVodPfAndPauseInSameTime)
			{
				getVodActivity().getUIManager().hideUI(UIManager.ID_UI_VOD_SHIFT);
			}
			getVodActivity().getUIManager().showUI(UIManager.ID_UI_VOD_WATCH, null);
		} else if (id == R.id.close_ad) {
			getVodActivity().getUIManager().hideUI(UIManager.ID_UI_VOD_PAUSE);
		}
	}
}
