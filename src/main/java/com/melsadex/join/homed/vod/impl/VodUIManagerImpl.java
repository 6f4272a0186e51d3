/*
 * Registers the VOD player's overlays with BaseUIManagerImpl: each addConfig call maps a UI id to
 * the fragment class that shows it, a display duration and a final value of 1 or 2, where every
 * entry under the note about overlays beside the current UI uses 2. Only the details page varies,
 * chosen from BusinessConfig.sVodDetailsType when the defaults are built; every other id maps to
 * one fixed fragment class.
 */
package com.melsadex.join.homed.vod.impl;

import com.melsadex.join.homed.stb.BusinessConfig;
import com.melsadex.join.topway.homed.live.manager.impl.BaseUIManagerImpl;
import com.melsadex.join.topway.homed.vod.VideoPlayerActivity;
import com.melsadex.join.topway.homed.vod.ui.BtvCopyrightFragment;
import com.melsadex.join.topway.homed.vod.ui.ExitConfirmFragment;
import com.melsadex.join.topway.homed.vod.ui.ImageHintFragment;
import com.melsadex.join.topway.homed.vod.ui.SpeedTestFragment;
import com.melsadex.join.topway.homed.vod.ui.VodAdPlayFragment;
import com.melsadex.join.topway.homed.vod.ui.VodErrorFragment;
import com.melsadex.join.topway.homed.vod.ui.VodLoadingFragment;
import com.melsadex.join.topway.homed.vod.ui.VodNextHintFragment;
import com.melsadex.join.topway.homed.vod.ui.VodPauseFragment;
import com.melsadex.join.topway.homed.vod.ui.VodRecommendLiteFragment;
import com.melsadex.join.topway.homed.vod.ui.VodRewatchTextFragment;
import com.melsadex.join.topway.homed.vod.ui.VodShiftFragment;
import com.melsadex.join.topway.homed.vod.ui.VodShortVideoListFragment;
import com.melsadex.join.topway.homed.vod.ui.VodStarSeekHintFragment;
import com.melsadex.join.topway.homed.vod.ui.VodTimeChooseFragment;
import com.melsadex.join.topway.homed.vod.ui.VodVolumeFragment;
import com.melsadex.join.topway.homed.vod.ui.WatchFragment;
import com.melsadex.join.topway.homed.vod.ui.homed.VodDetailsFragment;
import com.melsadex.join.topway.homed.vod.ui.homed.VodDetailsFullscreenFragment;
import com.melsadex.join.topway.homed.vod.ui.homed.VodDetailsGeneralFragment;
import com.melsadex.join.topway.homed.vod.ui.homed.VodDetailsLiteFragment;
import com.melsadex.join.topway.homed.vod.ui.touch.TouchVodVolumeBrightnessFragment;
import com.melsadex.join.topway.homed.vod.ui.wx.WuxiVodBufferingFragment;
import com.melsadex.join.topway.homed.vod.ui.wx.WuxiVodTryWatchOverFragment;
import com.melsadex.join.topway.homed.vod.ui.wx.WuxiVodTryWatchTipFragment;

import java.util.HashMap;

/**
 * UI manager of the VOD player: the VOD overlays by uid. The details page (103) class follows the
 * programme's template (VideoPlayerActivity).
 */
public class VodUIManagerImpl extends BaseUIManagerImpl {

    /**
     * The activity, both level ids and the listener are passed to BaseUIManagerImpl unchanged.
     */
    public VodUIManagerImpl(VideoPlayerActivity activity, int firstLevelId, int secondLevelId, OnUIChangedListener listener) {
        super(activity, firstLevelId, secondLevelId, listener);
    }

    @Override
    protected void initDefaultConfig(HashMap<Integer, UIConfig> config) {
        // The default details page follows sVodDetailsType as a template's does (VideoPlayerActivity).
        switch (BusinessConfig.sVodDetailsType) {
            case 0:
                addConfig(ID_UI_VOD_DETAILS, VodDetailsLiteFragment.class, FOREVER_DURATION_OF_SHOW_UI, 1);
                break;
            // Type 1 alone gives its details page a fixed duration of 10000 instead of
            // FOREVER_DURATION_OF_SHOW_UI.
            case 1:
                addConfig(ID_UI_VOD_DETAILS, VodDetailsFullscreenFragment.class, 10000, 1);
                break;
            case 2:
                addConfig(ID_UI_VOD_DETAILS, VodDetailsGeneralFragment.class, FOREVER_DURATION_OF_SHOW_UI, 1);
                break;
            // Any other type, such as 3 or a negative value, falls back to VodDetailsFragment, so
            // an unknown setting still registers a details page.
            default:
                addConfig(ID_UI_VOD_DETAILS, VodDetailsFragment.class, FOREVER_DURATION_OF_SHOW_UI, 1);
        }
        // The shift bar takes DEFAULT_DURATION_OF_SHOW_UI, the same timeout the volume and hint
        // overlays use below.
        addConfig(ID_UI_VOD_SHIFT, VodShiftFragment.class, DEFAULT_DURATION_OF_SHOW_UI, 1);
        addConfig(ID_UI_VOD_PAUSE, VodPauseFragment.class, FOREVER_DURATION_OF_SHOW_UI, 1);
        addConfig(ID_UI_VOD_ERROR, VodErrorFragment.class, FOREVER_DURATION_OF_SHOW_UI, 1);
        addConfig(ID_UI_VOD_LOADING, VodLoadingFragment.class, FOREVER_DURATION_OF_SHOW_UI, 1);
        // The recommendation overlay has its own RECOMMEND_DURATION_OF_SHOW_UI timeout.
        addConfig(ID_UI_VOD_RECOMMEND, VodRecommendLiteFragment.class, RECOMMEND_DURATION_OF_SHOW_UI, 1);
        // a programme's copyright restriction (LoadingHelper)
        addConfig(156, BtvCopyrightFragment.class, FOREVER_DURATION_OF_SHOW_UI, 1);
        // The try-watch-over page uses a WuxiVod class, as do the try-watch tip and buffering
        // overlays below.
        addConfig(ID_UI_VOD_NEXT_HINT, VodNextHintFragment.class, FOREVER_DURATION_OF_SHOW_UI, 1);
        addConfig(ID_UI_VOD_TRY_WATCH_OVER, WuxiVodTryWatchOverFragment.class, FOREVER_DURATION_OF_SHOW_UI, 1);
        // The short video list and the seek chooser share TIME_SELECT_DURATION_OF_SHOW_UI.
        addConfig(ID_UI_VOD_SHORT_VIDEO_LIST, VodShortVideoListFragment.class, TIME_SELECT_DURATION_OF_SHOW_UI, 1);
        addConfig(ID_UI_SEEK, VodTimeChooseFragment.class, TIME_SELECT_DURATION_OF_SHOW_UI, 1);
        addConfig(ID_UI_SPEED_TEST, SpeedTestFragment.class, FOREVER_DURATION_OF_SHOW_UI, 1);
        addConfig(ID_EXIT_CONFIRM, ExitConfirmFragment.class, FOREVER_DURATION_OF_SHOW_UI, 1);
        // overlays beside the current UI
        addConfig(ID_UI_VOLUME, VodVolumeFragment.class, DEFAULT_DURATION_OF_SHOW_UI, 2);
        // The touch volume-brightness overlay takes the same value 2 and default duration as
        // VodVolumeFragment above.
        addConfig(ID_UI_VOD_VOLUME_BRIGHTNESS, TouchVodVolumeBrightnessFragment.class, DEFAULT_DURATION_OF_SHOW_UI, 2);
        addConfig(ID_UI_VOD_WATCH, WatchFragment.class, FOREVER_DURATION_OF_SHOW_UI, 2);
        addConfig(ID_FULLSCREEN_HINT, ImageHintFragment.class, DEFAULT_DURATION_OF_SHOW_UI, 2);
        addConfig(ID_UI_VOD_TRY_WATCH_TIP, WuxiVodTryWatchTipFragment.class, FOREVER_DURATION_OF_SHOW_UI, 2);
        addConfig(ID_UI_VOD_BUFFERING, WuxiVodBufferingFragment.class, FOREVER_DURATION_OF_SHOW_UI, 2);
        // The rewatch text is the only overlay with REWATCH_DURATION_OF_SHOW_UI.
        addConfig(ID_UI_VOD_REWATCH, VodRewatchTextFragment.class, REWATCH_DURATION_OF_SHOW_UI, 2);
        // Ad playback and the star seek hint close the set; each id here is registered by one
        // addConfig call, so a new overlay needs its own line.
        addConfig(ID_UI_VOD_AD_PLAY, VodAdPlayFragment.class, FOREVER_DURATION_OF_SHOW_UI, 2);
        addConfig(ID_UI_VOD_STAR_SEEK_HINT, VodStarSeekHintFragment.class, DEFAULT_DURATION_OF_SHOW_UI, 2);
    }
}
