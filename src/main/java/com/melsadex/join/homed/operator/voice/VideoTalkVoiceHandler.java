/*
 * Provides the app-wide voice handler for video calls. It is loaded by reflection from an Impl
 * class when one can be created, and otherwise is this base class, whose call callbacks do
 * nothing. It also holds the mic and playback level monitors that ProgramRoomHandler polls.
 */
package com.melsadex.join.homed.operator.voice;

import android.util.Log;
import android.view.View;

import com.melsadex.join.plugin.BaseVideoTalkHandler;
import com.melsadex.join.plugin.BaseVideoTalkVoiceHandler;

public class VideoTalkVoiceHandler extends BaseVideoTalkVoiceHandler implements BaseVideoTalkHandler.OnVideoCallStateListener
{
    static final String TAG = VideoTalkVoiceHandler.class.getSimpleName();

    /**
     * Set when the class loads, so the reflective lookup runs only once.
     */
    public static VideoTalkVoiceHandler sMe = create();

    public static VideoTalkVoiceHandler create()
    {
        // Any failure is caught, whether the class is missing, its constructor fails or it is the
        // wrong type, and the code falls back to the plain handler.
        try
        {
            Class clz = Class.forName("com.melsadex.join.homed.operator.voice.VideoTalkVoiceHandlerImpl");
            Log.d(TAG, "create cls = " + clz);
            return (VideoTalkVoiceHandler) clz.newInstance();
        }
        catch (Throwable t)
        {
            t.printStackTrace();
            Log.d(TAG, "create failed " +  t);
        }
        Log.d(TAG, "create default");
        return new VideoTalkVoiceHandler();
    }

    /**
     * These are null until something assigns them, and the room handler's monitor tick skips
     * whichever one is null.
     */
    public PCMVolumeMonitor micVolumeMonitor;
    public PCMVolumeMonitor playVolumeMonitor;

    @Override
    public void onIncomingCall(String id, String caller, int type, String extra)
    {

    }

    @Override
    public void onCallEnd(String id, String extra)
    {

    }

    @Override
    public void onNewRemoteFrame(String id, String user, View view, String extra)
    {

    }

    @Override
    public void onLocaleFrame(String id, View view, String extra)
    {

    }

    @Override
    public void onVideoCallState(int state, String data, String extra)
    {

    }

    @Override
    public void onHandUpState(int state, String extra)
    {

    }
}
