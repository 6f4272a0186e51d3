/*
 * Contract a host uses to drive a player plugin: setup through init, loading through prepare,
 * transport through play, start, pause, seekTo and release, and getters for position, speed,
 * volume, status and stream details. Events come back through one setter per listener type, and
 * each callback receives this IPlayerCore. Many setters answer a status String instead of
 * throwing. By the contract's own note "0000" means done, so any other string is a result for the
 * caller to check. Ad and resolution listeners can be set, but per their own docs they are never
 * called.
 */
package com.ixrerix.dvblive.sdk.playersdk;

import android.view.View;

import com.ixrerix.dvblive.sdk.IPluginContext;

import java.util.Map;

/**
 * The player plugin's interface to its host. Calls that answer a String return "0000" when done.
 */
public interface IPlayerCore {

    /**
     * Deprecated, and it answers an int rather than the String status the other setters use.
     */
    @Deprecated
    int detectNetwork(String src, String resolution);

    float getCurrentPlaySpeed();

    int getCurrentPosition();

    StreamInfo getCurrentResolution();

    PlayerVideoInfo getCurrentVideoInfo();

    View getDisplayView();

    long getLoadingSpeed();

    float[] getPlaySpeedList();

    int getPlayerStatus();

    String[] getSubtitleList();

    int getVolume();

    /**
     * init also answers a String, so a result other than "0000" shows that setup did not complete.
     */
    String init(IPluginContext context);

    void onActivityStart(boolean hasBesideProgram, boolean unSupportBufferData);

    void onActivityStop();

    void pause();

    void play();

    void prepare(String mediaInfo, String extraInfo);

    void release();

    void seekTo(int position);

    String setAspectRatio(int aspectRatio);

    String setBookmark(int bookmark);

    String setBufferStatus(boolean isBuffer);

    String setMute(boolean mute);

    void setOnAdEmptyListener(OnAdEmptyListener listener);

    void setOnAuthorizeResultListener(OnAuthorizeResultListener listener);

    void setOnErrorListener(OnErrorListener listener);

    void setOnVideoCompleteListener(OnVideoCompleteListener listener);

    void setOnVideoFirstFrameListener(OnVideoFirstFrameListener listener);

    void setOnVideoLoadingListener(OnVideoLoadingListener listener);

    void setOnVideoPreparedListener(OnVideoPreparedListener listener);

    void setOnVideoStartPlayingListener(OnVideoStartPlayingListener listener);

    String setPlaySpeed(float speed);

    /**
     * The value is untyped, so the type expected for each propertyId is left to the
     * implementation.
     */
    String setProperties(int propertyId, Object value);

    String setVolume(int volume);

    void start();

    void switchResolution(StreamInfo streamInfo);

    /**
     * Superseded by the overload below, which adds an adType argument.
     */
    @Deprecated
    void adButtonClick(Map<String, String> data);

    void adButtonClick(Map<String, String> data, int adType);

    void adClose(int adType);

    void adDisplay(int adType);

    /**
     * The only ad call that answers a String, so it follows the "0000" rule too.
     */
    String adSkip();

    void adjustProvideAdViewParam(int x, int y, boolean fullScreen, int viewSize);

    int getBufferPosition();

    PlayerAdInfo getCurrentAdInfo();

    String getCurrentSubtitle();

    View getProvideAdView();

    String getVersion();

    void setOnAdClickListener(OnAdClickListener listener);

    void setOnAdCompleteListener(OnAdCompleteListener listener);

    void setOnAdCountdownListener(OnAdCountdownListener listener);

    void setOnAdLoadingListener(OnAdLoadingListener listener);

    void setOnAdPreparedListener(OnAdPreparedListener listener);

    void setOnAdStartPlayingListener(OnAdStartPlayingListener listener);

    void setOnAnchorAdListener(OnAnchorAdListener listener);

    void setOnLogoPositionListener(OnLogoPositionListener listener);

    void setOnMidAdListener(OnMidAdListener listener);

    void setOnPauseAdPreparedListener(OnPauseAdPreparedListener listener);

    void setOnPostRollAdListener(OnPostRollAdListener listener);

    void setOnPreAdListener(OnPreAdListener listener);

    void setOnProvidedAdViewClickedListener(OnProvidedAdViewClickedListener listener);

    void setOnVideoResolutionAutoChangedListener(OnVideoResolutionAutoChangedListener listener);

    void setOnVideoResolutionChangedListener(OnVideoResolutionChangedListener listener);

    void setOnVideoResolutionChangingListener(OnVideoResolutionChangingListener listener);

    String setSubtitle(String subtitle);

    void updatePlayerAdInfo(PlayerAdInfo data);
}
