/*
 * create reflectively calls a static get(Context) on a class found by name and returns its result;
 * on any failure it caches and returns a base instance whose methods do nothing. Only the fallback
 * is stored in sMe, so successful calls repeat the lookup.
 */
package com.melsadex.join.plugin;

import android.content.Context;

import cn.melsadex.android.Log;

public class BaseVoiceCmd {
    private static BaseVoiceCmd sMe;

    public static BaseVoiceCmd create(Context context) {
        if (sMe == null) {
            try {
                return (BaseVoiceCmd) Class.forName("com.melsadex.nn.dsp.VoiceCmd").getMethod("get", Context.class).invoke(null, context);
            } catch (Throwable t) {
                Log.d("BaseVoiceCmd", "failed to create VoiceCmd " + t);
                sMe = new BaseVoiceCmd();
            }
        }
        return sMe;
    }

    public void setMode(int mode) {

    }

    public void setCmds(String[] cmds) {

    }

    public void start() {

    }

    public int result() {
        return -1;
    }

    public void write(byte[] data, int offset, int bytes) {

    }

    public void stop() {
    }
}
