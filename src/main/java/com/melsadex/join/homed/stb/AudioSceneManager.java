/*
 * Remembers a music-stream volume for each named audio scene in the "AudioScene" preferences and
 * restores it when that scene becomes active. There are two slots, a UI scene and a background
 * scene, and the background scene takes precedence. While a background scene is set, UI scene
 * changes neither save nor restore volume. Leaving a scene saves the current volume under its
 * name. Entering a scene restores the stored value, but only when the ext option
 * "audio.scene_volume" is positive. A save cancels any restore still waiting on the handler.
 */
package com.melsadex.join.homed.stb;

import android.content.Context;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import cn.melsadex.android.Log;
import cn.melsadex.android.reflect.SysUtils;

public class AudioSceneManager {
    static final String TAG = AudioSceneManager.class.getSimpleName();
    /**
     * Built when the class loads; the constructor reads StbApp.sApp, so the application must exist
     * first.
     */
    public static final AudioSceneManager sMe = new AudioSceneManager();
    public String UIScene;
    public String lastUIScene;
    public String bgScene;
    public String lastBgScene;
    private final Handler uiHandler;
    private final SharedPreferences sp;
    private final AudioManager am;

    private AudioSceneManager() {
        uiHandler = new Handler(Looper.getMainLooper());
        sp = StbApp.sApp.getSharedPreferences("AudioScene", Context.MODE_PRIVATE);
        am = (AudioManager) StbApp.sApp.getSystemService(Context.AUDIO_SERVICE);
    }

    public void onUIScene(String scene) {
        // Repeating the current scene, including null to null, does nothing.
        if (TextUtils.equals(scene, UIScene)) return;
        Log.d(TAG, "onUIScene scene = " + scene + ", last =" + UIScene + ", bgScene = " + bgScene);
        lastUIScene = UIScene;
        UIScene = scene;
        // Example: with no background scene, moving from "home" to "vod" saves the current volume
        // under "home" and then restores the value stored for "vod".
        if (!TextUtils.isEmpty(lastUIScene) && TextUtils.isEmpty(bgScene)) {
            // save volume to lastUIScene just while have no bgScene
            saveVolume(lastUIScene);
        }
        if (!TextUtils.isEmpty(UIScene) && TextUtils.isEmpty(bgScene)) {
            // resume volume only when have no bgScene
            resumeVolume(UIScene);
        }
    }

    private void resumeVolume(String scene) {
        // -1 means the scene was never saved; saveVolume stores at least 1, so every saved scene
        // passes this check.
        int vol = sp.getInt(scene, -1);
        if (vol > -1) {
            // Only restoring is gated by this option; saving always happens.
            if (BusinessConfig.getExtNumOption("audio.scene_volume", 0).intValue() > 0) {
                int current = SysUtils.getLastAudibleStreamVolume(am, AudioManager.STREAM_MUSIC);
                int level = am.getStreamVolume(AudioManager.STREAM_MUSIC);
                boolean isMute = SysUtils.isMute(am, AudioManager.STREAM_MUSIC);
                Log.d(TAG, "resumeVolume scene " + scene + " vol = " + vol + ", current = " + current + ", level = " + level + ", isMute = " + isMute);
                // Compared against the SysUtils last-audible value; the raw level from
                // getStreamVolume is only logged.
                if (vol != current) {
                    try {
                        // A higher volume is applied after 200 ms, and a lower one at once;
                        // saveVolume can cancel the delayed raise.
                        if (vol > current) {
                            uiHandler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    Log.d(TAG, "resumeVolume delayed scene " + scene + " vol = " + vol);
                                    try {
                                        am.setStreamVolume(AudioManager.STREAM_MUSIC, vol, 0);
                                        // If the stream was muted before and setting the volume
                                        // unmuted it, mute is set again so a restore never
                                        // unmutes.
                                        if (isMute && !SysUtils.isMute(am, AudioManager.STREAM_MUSIC)) {
                                            Log.d(TAG, "resumeVolume reset mute");
                                            SysUtils.setMute(am, AudioManager.STREAM_MUSIC, true); // reset mute
                                        }
                                    }catch (Exception e) {
                                        Log.w(TAG, "error resumeVolume1 for scene " + scene, e);
                                    }
                                }
                            }, 200);
                        } else {
                            am.setStreamVolume(AudioManager.STREAM_MUSIC, vol, 0);
                            if (isMute && !SysUtils.isMute(am, AudioManager.STREAM_MUSIC)) {
                                Log.d(TAG, "resumeVolume reset mute");
                                SysUtils.setMute(am, AudioManager.STREAM_MUSIC, true); // reset mute
                            }
                        }
                    }catch (Exception e) {
                        Log.w(TAG, "error resumeVolume2 for scene " + scene, e);
                    }
                }
            }
        }
    }

    private void saveVolume(String scene) {
        // Drops a delayed raise from the scene being left, so it cannot overwrite volume after the
        // switch; the handler is used only for those runnables.
        uiHandler.removeCallbacksAndMessages(null);
        int vol = SysUtils.getLastAudibleStreamVolume(am, AudioManager.STREAM_MUSIC);
        int level = am.getStreamVolume(AudioManager.STREAM_MUSIC);
        Log.d(TAG, "saveVolume scene = " + scene + ", vol=" + vol + ", level = " + level);
        // Never stores 0; e.g. a reading of 0 is saved as 1.
        vol = Math.max(1, vol);
        sp.edit().putInt(scene, vol).apply();
    }

    public void onBgScene(String scene) {
        if (TextUtils.equals(scene, bgScene)) return;
        Log.d(TAG, "onBgScene scene = " + scene + ", last =" + lastBgScene + ", UIScene = " + UIScene);
        lastBgScene = bgScene;
        bgScene = scene;
        // A background scene is saved on exit whatever the UI scene is.
        if (!TextUtils.isEmpty(lastBgScene)) {
            // save volume to lastBgScene just while exited bgScene
            saveVolume(lastBgScene);
        }
        if (!TextUtils.isEmpty(bgScene)) {
            // resume volume while have bgScene no matter UIScene
            resumeVolume(bgScene);
        } else if (!TextUtils.isEmpty(UIScene)) {
            resumeVolume(UIScene);
        }
    }
}
