package com.melsadex.join.topway.homed.live.voice;

import android.os.Bundle;

import com.melsadex.join.homed.stb.voice.iflytek.BaseVoiceControlFragment;
import com.melsadex.join.topway.homed.live.LiveForHomedActivity;

/**
 * Voice control of the live player: next/previous channel, time-shift and close, through the
 * voice broadcasts that VoiceControlManager receives while the player is resumed.
 */
public class VoiceControlFragment extends BaseVoiceControlFragment<LiveForHomedActivity> implements VoiceControlManager.TVControlExecutor {
    VoiceControlManager vcm;

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        vcm = new VoiceControlManager(getActivity());
    }

    @Override
    public void onResume() {
        super.onResume();
        vcm.registerTVExecutor(this);
    }

    @Override
    public void onPause() {
        vcm.unregisterExecutor();
        super.onPause();
    }

    @Override
    public void nextChannel() {
        getAttachedActivity().keyFuncChannelUp();
    }

    @Override
    public void previousChannel() {
        getAttachedActivity().keyFuncChannelDown();
    }

    /**
     * Starts time-shift from the start of the present programme.
     */
    @Override
    public void startShfit() {
        getAttachedActivity().startShiftPlayByMode(-1, 1);
    }

    @Override
    public void close() {
        getAttachedActivity().finish();
    }
}
