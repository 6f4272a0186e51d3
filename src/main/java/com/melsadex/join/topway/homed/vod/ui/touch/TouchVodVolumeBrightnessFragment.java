/*
 * Shows a touch overlay with an icon glyph and a percentage for either volume or screen
 * brightness, picked by the string that getValue() returns. onCreateView must run first, because
 * onRefresh writes into the two text views it looks up. The volume value comes from the setting
 * manager. The brightness value is read from the window attributes of the activity, or of its host
 * activity when it is a ClientActivity. Showing and hiding fade the root view's alpha over 400 ms.
 */
package com.melsadex.join.topway.homed.vod.ui.touch;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import cn.melsadex.android.LogHelper;

import com.melsadex.join.homed.stb.ClientActivity;
import com.melsadex.join.homed.stb.StringConfig;
import com.melsadex.join.homed.typeface.ChannelIcon;
import com.melsadex.join.topway.homed.vod.BaseFragment;
import com.melsadex.join.ui.ext.R;

public class TouchVodVolumeBrightnessFragment extends BaseFragment{
	/**
	 * Set in onCreateView; onRefresh dereferences both, so a refresh before the view exists would
	 * fail.
	 */
	private TextView volumeBrightnessIcon, volumeBrightnessValue;
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container) {
		// attachToRoot is false so the fragment framework, not the inflater, adds the view to the
		// container.
		ViewGroup v = (ViewGroup) inflater.inflate(R.layout.vod_frag_touch_volume_brightness, container, false);
		volumeBrightnessIcon = (TextView) v.findViewById(R.id.vod_frag_touch_volume_brightness_tv_icon);
		volumeBrightnessValue = (TextView) v.findViewById(R.id.vod_frag_touch_volume_brightness_tv_value);
		// The icon view gets ChannelIcon's typeface, which the glyph strings set in onRefresh are
		// drawn with.
		ChannelIcon.applyTypeface(volumeBrightnessIcon);
		return v;
	}

	@Override
	public void onShow() {
		int maxVolume = getSettingManager().getMaxVoluome();
		LogHelper.i(TAG, "onShow maxVolume = " + maxVolume);
	}

	@Override
	public void onRefresh() {
		// Only "volume" and "brightness" change the views; any other value, including null, leaves
		// the previous icon and number on screen.
		Object val = getValue();
		LogHelper.d(TAG, "onRefresh val = " + val);
		if("volume".equals(val)){
			// The glyph can be replaced through the "touch_volume_icon_text" extension string;
			// otherwise the built-in default is used.
			String volumeIconText = StringConfig.getExtString("touch_volume_icon_text", "\u6130");
			volumeBrightnessIcon.setText(volumeIconText);
			int volume = getSettingManager().getCurrentVoluome();
			LogHelper.d(TAG, "onRefresh volume = " + volume);
			// The raw current volume is printed with a literal percent sign, e.g. 35 becomes
			// "35%", without scaling against the maximum volume.
			volumeBrightnessValue.setText(String.format("%s%%", volume));
		}else if("brightness".equals(val)){
			String brightnessIconText = StringConfig.getExtString("touch_brightness_icon_text", "\u5273");
			volumeBrightnessIcon.setText(brightnessIconText);
			int brightness;
			Window window = getWindow(getVodActivity());
			// The icon has already switched to brightness here, so a missing window leaves the old
			// number beside the new icon.
			if(window == null){
				LogHelper.d(TAG, "onRefresh window is null");
				return;
			}
			WindowManager.LayoutParams layoutParams = window.getAttributes();
			// screenBrightness is a 0..1 fraction scaled to percent and truncated by the int cast,
			// e.g. 0.456 gives 45.
			brightness = (int) (layoutParams.screenBrightness * 100);
			LogHelper.d(TAG, "onRefresh screenBrightness = " + layoutParams.screenBrightness + ", brightness = " + brightness);
			volumeBrightnessValue.setText(String.format("%s%%", brightness));
		}
	}

	@Override
	public void onHide() {
		LogHelper.d(TAG, "onHide");
	}

	@Override
	public void onDataChange(int type, Object value) {

	}

	@Override
	public Animator onCreateAnimator(int transit, boolean enter, int nextAnim) {
		// Entering animates alpha 0 to 1 and leaving animates 1 to 0, so the same animator serves
		// both transitions.
		float alphaStart = enter ? 0 : 1;
		float alphaEnd = enter ? 1 : 0;
		ObjectAnimator oa = ObjectAnimator.ofFloat(getView(), "alpha", alphaStart, alphaEnd);
		oa.setDuration(400);
		return oa;
	}
	
	/**
	 * A ClientActivity takes its window from getHostActivity(); null comes back when either
	 * activity is null, and the caller then skips the brightness update.
	 */
	private Window getWindow(Activity activity){
		if(activity == null){
			LogHelper.d(TAG, "getWindow activity is null");
			return null;
		}
		Window w = null;
		if (activity instanceof ClientActivity) {
			Activity ha = ((ClientActivity)activity).getHostActivity();
			if(ha != null)
				w = ha.getWindow();
		}else{
			w = activity.getWindow();
		}
		return w;
	}
}
