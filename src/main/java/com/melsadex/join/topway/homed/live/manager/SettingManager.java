/*
 * SettingManager is an abstract base for settings. Subclasses supply mute, volume,
 * history-channel, video-scale and sound-track handling. The class itself implements window
 * brightness for an activity. Brightness has three steps: slide changes adjust the window's
 * override, reset saves that override and hands control back to the system, and restore reapplies
 * the saved value. All three steps find the window through getWindow. The reset and restore steps
 * share the "screenBrightness" preference key.
 */
package com.melsadex.join.topway.homed.live.manager;

import android.app.Activity;
import android.view.Window;
import android.view.WindowManager;

import cn.melsadex.android.LogHelper;

import com.melsadex.join.homed.stb.ClientActivity;
import com.melsadex.join.homed.stb.util.SharedPreferencesManager;
import com.melsadex.join.topway.homed.live.datasource.AbsChannel;

public abstract class SettingManager{

    public interface CallBack{
        void onMuteStateChange(boolean isMute);
    }

    public abstract void changeMute(boolean isMute);

    public abstract boolean getMute();

    public abstract void changeVolumeBySlide(float progress);

    /**
     * Treats progress as a change added to the current window brightness, not as an absolute
     * level. The result is clamped to the range 0.01 to 1.0. For example, 0.5 plus a progress of
     * 0.3 gives 0.8, and 0.9 plus 0.3 gives 1.2, which is clamped to 1.0.
     */
    public void changeBrightnessBySlide(float progress, Activity currentActivity){
        Window window = getWindow(currentActivity);
        if(window == null){
            LogHelper.d("changeBrightnessBySlide window is null");
            return;
        }
        WindowManager.LayoutParams lpa = window.getAttributes();
        float screenBrightness = lpa.screenBrightness;
        LogHelper.d("changeBrightnessBySlide percent = " + progress + ", brightness = " + screenBrightness);
        // A value below 0.01 includes BRIGHTNESS_OVERRIDE_NONE (-1), where the window follows the
        // system. Raising it to 0.01 means the first slide starts from near-dark. Without this, -1
        // plus 0.3 would give -0.7 and clamp to 0.01.
        if(screenBrightness < 0.01f){
            screenBrightness = 0.01f;
        }
        lpa.screenBrightness = progress + screenBrightness;
        if(lpa.screenBrightness > 1.0f){
            lpa.screenBrightness = 1.0f;
        }else if(lpa.screenBrightness < 0.01f){
            lpa.screenBrightness = 0.01f;
        }
        LogHelper.d("changeBrightnessBySlide screenBrightness = "+lpa.screenBrightness+ " - "+((int)(lpa.screenBrightness * 100)));
        window.setAttributes(lpa);
    }

    /**
     * Runs only when the window has an override. This keeps a second call from replacing the saved
     * level with -1. After saving, it clears the override so system brightness applies again.
     * restoreScreenBrightness reads the saved value back.
     */
    public void resetScreenBrightness(Activity currentActivity){
        Window window = getWindow(currentActivity);
        if(window == null){
            LogHelper.d("resetScreenBrightness window is null");
            return;
        }
        final WindowManager.LayoutParams lpa = window.getAttributes();
        LogHelper.d("resetScreenBrightness screenBrightness = "+lpa.screenBrightness+", activity = "+currentActivity);
        if(lpa.screenBrightness != WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_NONE){
            // The value is stored under "screenBrightness", and saveData is called straight
            // afterwards. restoreScreenBrightness reads the same key.
            SharedPreferencesManager.getInstance(currentActivity).putValueFloat("screenBrightness", lpa.screenBrightness);
            SharedPreferencesManager.getInstance(currentActivity).saveData();
            lpa.screenBrightness = WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_NONE;
            window.setAttributes(lpa);
        }
    }

    /**
     * Reapplies the level that resetScreenBrightness saved. A stored value of zero or below is
     * ignored, and the window is left unchanged.
     */
    public void restoreScreenBrightness(Activity currentActivity){
        Window window = getWindow(currentActivity);
        if(window == null){
            LogHelper.d("restoreScreenBrightness window is null");
            return;
        }
        final float brightness = SharedPreferencesManager.getInstance(currentActivity).getValueFloat("screenBrightness");
        LogHelper.d("restoreScreenBrightness brightness = "+brightness+", activity = "+currentActivity);
        if(brightness > 0) {
            WindowManager.LayoutParams lpa = window.getAttributes();
            LogHelper.d("restoreScreenBrightness screenBrightness = "+lpa.screenBrightness);
            lpa.screenBrightness = brightness;
            window.setAttributes(lpa);
        }
    }

    /**
     * A ClientActivity is resolved to its host activity, so brightness is set on the host's
     * window. This returns null when the activity is null or a ClientActivity has no host. Every
     * brightness method logs and returns in that case.
     */
    public Window getWindow(Activity currentActivity){
        Window window = null;
        if(currentActivity == null){
            LogHelper.d("getWindow activity is null");
        }else {
            if (currentActivity instanceof ClientActivity) {
                Activity parent = ((ClientActivity)currentActivity).getHostActivity();
                if(parent != null){
                    window = parent.getWindow();
                }
            }else {
                window = currentActivity.getWindow();
            }
        }
        return  window;
    }

    public abstract void changeVolume(boolean isVolumeDown);

    public abstract int getCurrentVoluome();

    public abstract int getMaxVoluome();

    public abstract void saveHistoryChannel(AbsChannel channel);

    public abstract String[] getSaveHistoryChannel();

    public abstract void destroyData();

    public abstract void changeVideoScaleIndex();

    public abstract int getVideoScaleIndex();

    /**
     * Empty by default, so a subclass that keeps an index must override this method.
     */
    public void setVideoScaleIndex(int index){

    }

    public abstract void changeSoundTraceIndex();

    public abstract int getSoundTrackIndex();

    /**
     * The one-argument form always passes isSwitch as true. The base two-argument method does
     * nothing, so the effect depends entirely on a subclass override.
     */
    public void setSoundTrackIndex(int index) {
        setSoundTrackIndex(index, true);
    }

    public void setSoundTrackIndex(int index, boolean isSwitch){

    }

    public void changeSoundTraceIndex(int offset){

    }

    public abstract void setChannelVolume(AbsChannel channel);

    public abstract void saveVolumeData();

    public abstract void restoreVolumeData();

}
