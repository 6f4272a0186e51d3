package com.melsadex.join.homed.operator.voice;

import android.util.Log;

import com.melsadex.join.plugin.BaseVideoTalkHandler;
import com.melsadex.join.plugin.BaseVideoTalkVoiceHandler;

/**
 * The video-call voice handler that VideoTalkVoiceHandler.create() loads: it follows the call
 * state of the video-talk plug-in, so voice recording stays off while a call holds the mic, and
 * hangs the call up through the plug-in.
 */
public class VideoTalkVoiceHandlerImpl extends VideoTalkVoiceHandler
{
    private volatile int callState = STATE_CALL_DISCONNECTED;

    public VideoTalkVoiceHandlerImpl()
    {
        BaseVideoTalkHandler.get().setOnVideoCallStateListener(this);
        BaseVideoTalkVoiceHandler.register(this);
    }

    @Override
    public void onIncomingCall(String id, String caller, int type, String extra)
    {
        Log.d(TAG, "onIncomingCall id = " + id + ", caller = " + caller + ", type = " + type);
    }

    @Override
    public void onVideoCallState(int state, String data, String extra)
    {
        Log.d(TAG, "onVideoCallState state = " + state + ", data = " + data + ", extra = " + extra);
        callState = state;
    }

    @Override
    public void onCallEnd(String id, String extra)
    {
        Log.d(TAG, "onCallEnd id = " + id + ", extra = " + extra);
        callState = STATE_CALL_DISCONNECTED;
    }

    /**
     * From the start of a call until it ends or fails.
     */
    @Override
    public boolean isVideoTalking()
    {
        int state = callState;
        return state != STATE_CALL_DISCONNECTED && state != STATE_CALL_FAILED;
    }

    /**
     * A call records the mic for as long as it talks.
     */
    @Override
    public boolean isRecording()
    {
        return isVideoTalking();
    }

    @Override
    public void hangUp()
    {
        Log.d(TAG, "hangUp state = " + callState);
        BaseVideoTalkHandler.get().hangUp();
        callState = STATE_CALL_DISCONNECTED;
    }
}
