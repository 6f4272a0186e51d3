/*
 * Maps each live overlay uid to its fragment class, hide-after duration and level for
 * BaseUIManagerImpl, which calls initDefaultConfig while its own constructor runs. Fourteen uids
 * go to level 1, where showing one replaces the current UI and takes the keys. Eight go to level
 * 2, where they stay beside it.
 */
package com.melsadex.join.topway.homed.live.manager.impl.homed;

import com.melsadex.join.topway.homed.live.LiveActivity;
import com.melsadex.join.topway.homed.live.manager.impl.BaseUIManagerImpl;
import com.melsadex.join.topway.homed.live.ui.ActionMenuFragment;
import com.melsadex.join.topway.homed.live.ui.CaptionFragment;
import com.melsadex.join.topway.homed.live.ui.ChannelMsgFragment;
import com.melsadex.join.topway.homed.live.ui.ChannelNumberFragment;
import com.melsadex.join.topway.homed.live.ui.ChannelNotPurchasedFragment;
import com.melsadex.join.topway.homed.live.ui.ClosableLiveMsgFragment;
import com.melsadex.join.topway.homed.live.ui.GroupChannelFragment;
import com.melsadex.join.topway.homed.live.ui.HomedEpgFragment;
import com.melsadex.join.topway.homed.live.ui.LiveOptionsFragment;
import com.melsadex.join.topway.homed.live.ui.RecommendFragment;
import com.melsadex.join.topway.homed.live.ui.ShiftPauseFragment;
import com.melsadex.join.topway.homed.live.ui.SoundTrackFragment;
import com.melsadex.join.topway.homed.live.ui.touch.TouchVolumeBrightnessFragment;
import com.melsadex.join.topway.homed.live.ui.v2018.HomedLiveInfoFragment;
import com.melsadex.join.topway.homed.live.ui.v2018.PlayStateFragment;
import com.melsadex.join.topway.homed.live.ui.v2018.PswInputFragment;
import com.melsadex.join.topway.homed.vod.ui.ExitConfirmFragment;
import com.melsadex.join.topway.homed.vod.ui.VodTimeChooseFragment;
import com.melsadex.join.topway.homed.vod.ui.VodVolumeFragment;

import java.util.HashMap;

/**
 * UI manager of the Homed live player: the live overlays by uid.
 */
public class HomedUIManagerImpl extends BaseUIManagerImpl {

    /**
     * The LiveActivity is passed on as the Activity. The base class casts it to IManager, so it
     * must implement that interface.
     */
    public HomedUIManagerImpl(LiveActivity activity, int firstLevelId, int secondLevelId, OnUIChangedListener listener) {
        super(activity, firstLevelId, secondLevelId, listener);
    }

    @Override
    protected void initDefaultConfig(HashMap<Integer, UIConfig> config) {
        addConfig(ID_UI_LIVE_INFO, HomedLiveInfoFragment.class, DEFAULT_DURATION_OF_SHOW_UI, 1);
        // Uses the same fragment class as live info, under a separate uid with the shift duration.
        // Shown overlays are kept by uid, so each uid gets its own instance.
        addConfig(ID_UI_SHIFT_INFO, HomedLiveInfoFragment.class, SHIFT_DURATION_OF_SHOW_UI, 1);
        addConfig(ID_UI_LIVE_EPG, HomedEpgFragment.class, TIME_SELECT_DURATION_OF_SHOW_UI, 1);
        addConfig(ID_UI_LIVE_WEEK_EVENT, HomedEpgFragment.class, TIME_SELECT_DURATION_OF_SHOW_UI, 1);
        addConfig(ID_UI_SEEK, VodTimeChooseFragment.class, TIME_SELECT_DURATION_OF_SHOW_UI, 1);
        // Both lock uids use PswInputFragment with FOREVER_DURATION_OF_SHOW_UI, and each is a
        // separate instance keyed by its uid.
        addConfig(ID_UI_CHANNEL_LOCKED, PswInputFragment.class, FOREVER_DURATION_OF_SHOW_UI, 1);
        addConfig(ID_UI_PWD_UNLOCK, PswInputFragment.class, FOREVER_DURATION_OF_SHOW_UI, 1);
        addConfig(ID_EXIT_CONFIRM, ExitConfirmFragment.class, FOREVER_DURATION_OF_SHOW_UI, 1);
        addConfig(ID_UI_OPTIONS, LiveOptionsFragment.class, FOREVER_DURATION_OF_SHOW_UI, 1);
        addConfig(ID_UI_LIVE_MSG_CLOSABLE, ClosableLiveMsgFragment.class, FOREVER_DURATION_OF_SHOW_UI, 1);
        addConfig(ID_UI_ACTION_MENU, ActionMenuFragment.class, DEFAULT_DURATION_OF_SHOW_UI, 1);
        addConfig(ID_UI_RECOMMEND, RecommendFragment.class, RECOMMEND_DURATION_OF_SHOW_UI, 1);
        addConfig(ID_UI_LIVE_GROUP_CHNL, GroupChannelFragment.class, TIME_SELECT_DURATION_OF_SHOW_UI, 1);
        addConfig(ID_UI_SHIFT_PAUSE, ShiftPauseFragment.class, FOREVER_DURATION_OF_SHOW_UI, 1);
        // overlays beside the current UI
        addConfig(ID_UI_VOLUME, VodVolumeFragment.class, DEFAULT_DURATION_OF_SHOW_UI, 2);
        // Level-2 entries go into the second container and never become current, so showing one
        // leaves the level-1 UI and its key handling as they are.
        addConfig(ID_UI_LIVE_NUMBER, ChannelNumberFragment.class, DEFAULT_DURATION_OF_SHOW_UI, 2);
        addConfig(ID_UI_SOUND_TRACK, SoundTrackFragment.class, DEFAULT_DURATION_OF_SHOW_UI, 2);
        addConfig(ID_UI_WATCH_STATE, PlayStateFragment.class, FOREVER_DURATION_OF_SHOW_UI, 2);
        addConfig(ID_UI_CAPTION, CaptionFragment.class, FOREVER_DURATION_OF_SHOW_UI, 2);
        addConfig(ID_UI_LIVE_CHANNEL_MSG, ChannelMsgFragment.class, FOREVER_DURATION_OF_SHOW_UI, 2);
        addConfig(ID_UI_LIVE_CHANNEL_NOT_PURCHASED, ChannelNotPurchasedFragment.class, FOREVER_DURATION_OF_SHOW_UI, 2);
        // HomedDataManager.initConfig, which runs after this method, or later edits through
        // getConfigMap may change or disable any of these entries.
        addConfig(ID_UI_LIVE_VOLUME_BRIGHTNESS, TouchVolumeBrightnessFragment.class, DEFAULT_DURATION_OF_SHOW_UI, 2);
    }
}
