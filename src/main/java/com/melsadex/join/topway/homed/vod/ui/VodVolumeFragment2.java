/*
 * Volume overlay for the player. On creation it inflates the volume layout and, when the theme
 * supplies a live ad image, fills the ad view from the theme. On show it sets the bar's maximum
 * from the settings manager and chooses an ad id. Each refresh copies the current volume into the
 * bar and its label and restarts the hide timer. Back closes the overlay, and entering or leaving
 * fades the view's alpha over 400 ms.
 */
package com.melsadex.join.topway.homed.vod.ui;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import com.melsadex.join.homed.lib.data.ad.widget.ImgAdView2;
import com.melsadex.join.homed.stb.BusinessConfig;
import com.melsadex.join.homed.stb.HomedDataManager;
import com.melsadex.join.homed.stb.R;
import com.melsadex.join.homed.stb.StbApp;
import com.melsadex.join.homed.stbportal.ThemeManager;
import com.melsadex.join.topway.homed.vod.BaseFragment;
import com.melsadex.join.topway.homed.vod.ICHelper;

/**
 * 音量界面
 */
public class VodVolumeFragment2 extends BaseFragment {
	private SeekBar volume_progress;
	private TextView volume_value;
	
	ImgAdView2 ad;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container) {
		ViewGroup root = (ViewGroup) inflater.inflate(
				R.layout.live_frag_homed_volume2, container, false);
		
		volume_progress = (SeekBar) root.findViewById(R.id.volume_progress);
		volume_value = (TextView) root.findViewById(R.id.volume_value);
		ad =  (ImgAdView2) root.findViewById(dradelor.sdk.support.ad.R.id.ad);
		if(ThemeManager.mainTheme.livePfAdImage != null){
			ThemeManager.mainTheme.setImageItem(ThemeManager.mainTheme.livePfAdImage,
					ad,
					ThemeManager.sImageFetcher, true);
			
		}
		
		return root;
	}

	@Override
	public void onShow() {
		Log.i("HomedVolumeFragment", "" + getSettingManager().getMaxVoluome());
		volume_progress.setMax(getSettingManager().getMaxVoluome());
		
		// Ad id choice: start from the VOD volume id. When the activity is not in VOD mode and the
		// BTV id is non-empty, use the BTV id and pass the current event's channel id. If the
		// result is still empty, fall back to the generic volume id.
		String adId = BusinessConfig.sHomedAdIdVodVolume;
		
		String channelId = null;
		if (!getVodActivity().isVod()) {
			if (!TextUtils.isEmpty(BusinessConfig.sHomedAdIdBtvVolume)) {
				adId = BusinessConfig.sHomedAdIdBtvVolume;
				if (getVodActivity().eventInfo != null) {
					channelId = getVodActivity().eventInfo.chnl_id + "";
				}
			}
		}

		if (TextUtils.isEmpty(adId)) {
			adId = BusinessConfig.sHomedAdIdVolume;
		}

		// Image ad type 1 loads the ad from a URI built from the id and the channel id, which
		// stays null for VOD. Any other type hands the view and the id to the operator app without
		// a channel id.
		if (BusinessConfig.sImageAdType == 1) {
			ad.adShowedListener = ICHelper.getInstance().getAdShowedListener();
			ad.setAdUri(HomedDataManager.getAdUri2(adId, channelId).toString());
		} else {
			if (!TextUtils.isEmpty(adId)) {
				StbApp.sApp.mOpApp.applyCustomAd(ad, adId, null);
			} else {
				StbApp.sApp.mOpApp.applyCustomAd(ad, adId, null);
			}
		}
	}

	@Override
	public void onHide() {
	}

	@Override
	public void onRefresh() {
		// The volume is read again on every refresh, so the bar and the number follow changes made
		// while the overlay is shown.
		int volume = getSettingManager().getCurrentVoluome();
		volume_progress.setProgress(volume);

		volume_value.setText(volume + "");

		resetHideTimer();
	}

	@Override
	public void onDataChange(int type, Object data) {
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back is consumed here: the fragment hides itself and returns true, so the key goes no
		// further. Every other key goes to the base class.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			getUIManager().hideFragment(this);
			return true;
		} 

		return super.onKeyDown(keyCode, event);
	}
	
	@Override
	public Animator onCreateAnimator(int transit, boolean enter, int nextAnim) {
		// Entering fades alpha from 0 to 1, and leaving fades it from 1 to 0.
		float from = enter ? 0.0f : 1.0f;
		float to = enter ? 1.0f : 0.0f;
		ObjectAnimator oa = ObjectAnimator.ofFloat(getView(), "alpha",
				new float[] { from, to });
		oa.setDuration(400L);
		return oa;
	}
}
