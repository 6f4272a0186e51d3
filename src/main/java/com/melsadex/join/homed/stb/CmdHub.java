/*
 * Applies volume commands to the device's music stream through AudioManager, choosing the action
 * by the code in op and reading its argument from val. On API 23 and later it first checks
 * MODIFY_AUDIO_SETTINGS through PermissionManager. When that permission is not granted, it
 * requests it and returns without changing the volume, so the command must be sent again. Mute
 * changes go through adjustVolume on API 23 and later and through SysUtils on older releases.
 * Every computed level is clamped to the stream's maximum.
 */
package com.melsadex.join.homed.stb;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.media.AudioManager;

import cn.melsadex.android.Log;
import cn.melsadex.android.reflect.SysUtils;

public class CmdHub {

    //音量调节
    public static void volumeOp(int op, int val) {
        AudioManager am = (AudioManager) StbApp.sApp.getSystemService(Context.AUDIO_SERVICE);
        // This value is only logged; a fixed volume does not change which branch runs.
        boolean volumeFixed = false;
        if( android.os.Build.VERSION.SDK_INT >= 21) {
            volumeFixed = am.isVolumeFixed();//固定音量不能调
        }
        if( android.os.Build.VERSION.SDK_INT >= 23){
            String perm = Manifest.permission.MODIFY_AUDIO_SETTINGS;
            int result = PermissionManager.sMe.checkPermission(perm);
            Log.d(CmdHub.class.getSimpleName(), "volumeOp checkPermission MODIFY_AUDIO_SETTINGS result:" + result);
            if (result != PackageManager.PERMISSION_GRANTED) {
                PermissionManager.sMe.requestPermission(0, perm);
                return;
            }
        }
        Log.d(CmdHub.class.getSimpleName(), "volumeOp op:" + op + " val:" + val + " fixed :" + volumeFixed);
        final int stream = AudioManager.STREAM_MUSIC;
        final int flags = AudioManager.FLAG_SHOW_UI;
        switch (op) {
            case 0: // mute set, val 0 unmutes
                if( android.os.Build.VERSION.SDK_INT >= 23)
                    am.adjustVolume(val == 0?AudioManager.ADJUST_UNMUTE:AudioManager.ADJUST_MUTE, flags);
                else {
                    SysUtils.setMute(am, stream, val != 0);
                    // ADJUST_SAME leaves the level as it is; the call only lets FLAG_SHOW_UI bring
                    // up the volume panel after SysUtils changes the mute state.
                    am.adjustStreamVolume(stream, AudioManager.ADJUST_SAME, flags);
                }
                break;
            case 1: // by direction
                // Raising clears mute first so the step is audible; lowering leaves the mute state
                // alone.
                if( val > 0)
                    SysUtils.setMute(am, stream, false);
                am.adjustVolume(val > 0?AudioManager.ADJUST_RAISE:AudioManager.ADJUST_LOWER, flags);
                break;
            case 2: // by delta
            {
                // The delta is added to the level from SysUtils.getLastAudibleStreamVolume and
                // clamped. Example with maxvol 15 and cvol 10: val -15 gives max(0,-5)=0, and val
                // 8 gives min(15,18)=15.
                int cvol = SysUtils.getLastAudibleStreamVolume(am, stream);
                int maxvol = am.getStreamMaxVolume(stream);
                if( val > 0)
                    SysUtils.setMute(am, stream, false);
                int vol = Math.max(0, cvol + val);
                vol = Math.min(maxvol, vol);
                am.setStreamVolume(stream, vol, flags);
                break;
            }
            case 3: //mute toggle
                if( android.os.Build.VERSION.SDK_INT >= 23)
                    am.adjustVolume(SysUtils.isMute(am, stream)?AudioManager.ADJUST_UNMUTE:AudioManager.ADJUST_MUTE, flags);
                else {
                    SysUtils.setMute(am, stream, !SysUtils.isMute(am, stream));
                    am.adjustStreamVolume(stream, AudioManager.ADJUST_SAME, flags);
                }
                break;
            case 4: // by abs-value-0-maxvol
            {
                int maxvol = am.getStreamMaxVolume(stream);
                // val is an absolute level. With maxvol 15, val 20 sets 15 and val -3 sets 0. Only
                // a positive val clears mute.
                int vol = Math.max(0, val);
                vol = Math.min(maxvol, vol);
                if( val > 0)
                    SysUtils.setMute(am, stream, false);
                am.setStreamVolume(stream, vol, flags);
                break;
            }
            case 5: // by percent-delta
            {
                int cvol = SysUtils.getLastAudibleStreamVolume(am, stream);
                int maxvol = am.getStreamMaxVolume(stream);
                if( val > 0)
                    SysUtils.setMute(am, stream, false);
                // The change is a percentage of the maximum, and integer division truncates toward
                // zero. Example with maxvol 15 and cvol 5: val 20 gives 300/100+5=8, while val
                // -100 gives -15+5=-10, which is raised to 1.
                int vol = Math.max(1, val * maxvol / 100 + cvol); //at least audible to cancel mute
                vol = Math.max(0, vol);
                vol = Math.min(maxvol, vol);
                am.setStreamVolume(stream, vol, flags);
                break;
            }
            case 6: // by percent
            {
                int maxvol = am.getStreamMaxVolume(stream);
                if( val > 0)
                    SysUtils.setMute(am, stream, false);
                // Example with maxvol 15: val 50 gives 750/100=7, val 0 gives 0 raised to 1, and
                // val 200 gives 30, which is clamped to 15.
                int vol = Math.max(1, val * maxvol / 100); //at least audible to cancel mute
                vol = Math.max(0, vol);
                vol = Math.min(maxvol, vol);
                am.setStreamVolume(stream, vol, flags);
                break;
            }
        }
    }
}
