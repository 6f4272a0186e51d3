/*
 * Shows a small overlay with an icon glyph and a percentage for either volume or screen
 * brightness, chosen by the string value given to the fragment ("volume" or "brightness"); any
 * other value leaves the views as they were. Volume comes from the setting manager, and brightness
 * comes from the window attributes of the live activity or of its host activity. The overlay fades
 * in and out with an alpha animation.
 */
package com.melsadex.join.topway.homed.live.ui.touch;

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
import com.melsadex.join.topway.homed.live.base.BaseFragment;
import com.melsadex.join.ui.ext.R;

public class TouchVolumeBrightnessFragment extends BaseFragment {

    private TextView volumeBrightnessIcon;
    private TextView volumeBrightnessValue;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container) {
        ViewGroup frag = (ViewGroup) inflater.inflate(R.layout.live_frag_touch_volume_brightness, container, false);
        volumeBrightnessIcon = (TextView) frag.findViewById(R.id.live_frag_touch_volume_brightness_tv_icon);
        volumeBrightnessValue = (TextView) frag.findViewById(R.id.live_frag_touch_volume_brightness_tv_value);
        // Sets the channel icon typeface so the glyph strings assigned in onRefresh render as
        // icons.
        ChannelIcon.applyTypeface(volumeBrightnessIcon);
        return frag;
    }

    @Override
    public void onShow() {
        LogHelper.i(TAG, "onShow maxVolume = " + getSettingManager().getMaxVoluome());
    }

    @Override
    public void onHide() {
        LogHelper.d(TAG, "onHide");
    }

    @Override
    public void onDataChange(int type, Object data) {

    }

    @Override
    public void onRefresh() {
        Object val = getValue();
        LogHelper.d(TAG, "onRefresh val = " + val);
        if ("volume".equals(val)) {
            // The glyph is read from the extended strings under a key, with a built-in glyph
            // passed as the default.
            String volumeIconText = StringConfig.getExtString("touch_volume_icon_text", "\u6130");
            volumeBrightnessIcon.setText(volumeIconText);
            int volume = getSettingManager().getCurrentVoluome();
            LogHelper.d(TAG, "onRefresh volume = " + volume);
            volumeBrightnessValue.setText(volume + "%");
        } else if ("brightness".equals(val)) {
            String brightnessIconText = StringConfig.getExtString("touch_brightness_icon_text", "\u5273");
            volumeBrightnessIcon.setText(brightnessIconText);
            Window window = getWindow(getLiveActivity());
            if (window == null) {
                LogHelper.d(TAG, "onRefresh window is null");
                return;
            }
            WindowManager.LayoutParams layoutParams = window.getAttributes();
            // screenBrightness is a float fraction, and multiplying by 100 then casting truncates,
            // so 0.555 shows as 55%.
            int brightness = (int) (layoutParams.screenBrightness * 100);
            LogHelper.d(TAG, "onRefresh screenBrightness = " + layoutParams.screenBrightness + ", brightness = " + brightness);
            volumeBrightnessValue.setText(brightness + "%");
        }
    }

    @Override
    public Animator onCreateAnimator(int transit, boolean enter, int nextAnim) {
        // Entering animates alpha from 0 to 1 and leaving from 1 to 0, over the base class's
        // default duration.
        float from = enter ? 0 : 1.0f;
        float to = enter ? 1.0f : 0f;
        ObjectAnimator anim = ObjectAnimator.ofFloat(getView(), "alpha", from, to);
        anim.setDuration(DEFAULT_ANIMATION_TIME);
        return anim;
    }

    private Window getWindow(Activity activity) {
        if (activity == null) {
            LogHelper.d(TAG, "getWindow activity is null");
            return null;
        }
        Window window = null;
        // A ClientActivity yields its host activity's window; the result is null when the activity
        // or the host is null, and onRefresh then stops after having already set the brightness
        // icon.
        if (activity instanceof ClientActivity) {
            Activity hostActivity = ((ClientActivity) activity).getHostActivity();
            if (hostActivity != null) {
                window = hostActivity.getWindow();
            }
        } else {
            window = activity.getWindow();
        }
        return window;
    }
}
