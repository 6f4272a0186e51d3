package com.melsadex.join.homed.stbportal.ui;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Handler;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.melsadex.join.homed.lib.data.BaseMedia;
import com.melsadex.join.homed.lib.data.homed.Program;
import com.melsadex.join.homed.lib.data.media.Channel;
import com.melsadex.join.homed.stb.BaseOperatorApp;
import com.melsadex.join.homed.stb.BusinessConfig;
import com.melsadex.join.homed.stb.HomedDataManager;
import com.melsadex.join.homed.stb.HostActivity;
import com.melsadex.join.homed.stb.R;
import com.melsadex.join.homed.stb.StaticResources;
import com.melsadex.join.homed.stb.StbApp;
import com.melsadex.join.homed.stb.StringConfig;
import com.melsadex.join.homed.stb.account.admin.AccountPlayTimeTracker;
import com.melsadex.join.homed.stb.util.VodPlayDataHelper;
import com.melsadex.join.homed.stbportal.MainActivity;
import com.melsadex.join.homed.stbportal.ThemeManager;
import com.melsadex.join.homed.stbportal.ui.widget.BaseVideoLine;
import com.melsadex.join.mediaplayer.VideoSurface;
import com.melsadex.join.topway.homed.live.LiveApp;
import com.melsadex.join.topway.homed.live.datasource.AbsChannel;
import com.melsadex.join.topway.homed.live.datasource.homed.HomedChannel;
import java.util.Iterator;

public class LiveVideoPlayHelper {
    public VideoSurface activeVideo;
    private Handler uiHandler;
    private BaseVideoLine baseLine;
    public View playerContainer;
    public TextView videoDefaultImageView;
    private int idleState;
    public int errorCount = 0;
    public boolean dvbForceUseVideoSurface = false;
    private String activeChannelId;
    public Channel activeProgram;
    public Program rawProgram;
    public VodPlayDataHelper vodPlayDataHelper;
    private static final String TAG = LiveVideoPlayHelper.class.getSimpleName();
    private int vodType = -1;
    private boolean isPlaying = false;
    private SharedDvbPlayerHolder dvbHolder;
    private boolean pendingClearHostPlaying = false;
    private boolean errorRetryState = false;
    long playTick;

    private void playOrStopVideo()
    {
        Log.d(TAG, "playOrStopVideo start");
        // This runs on every call, before the commonOp(167) check that may end the call early.
        StbApp.sApp.mOpApp.commonOp(191, playerContainer, rawProgram);
        // A non-null result ends the call before any player state, visibility or logging of the
        // start time is touched.
        Object skipPlay = BaseOperatorApp.create().commonOp(167);
        if (skipPlay != null)
        {
            return;
        }

        long start = SystemClock.elapsedRealtime();
        if (baseLine != null && baseLine.lineEntry != null) Log.d(TAG, "playOrStopVideo start this=" + baseLine.lineEntry.title + ", isPlaying=" + isPlaying + ", idleState=" + idleState + ", forceUdp=" + BusinessConfig.sLiveForceUdp + ", active=" + baseLine.isActive());
        Log.d(TAG, "dvbForceUseVideoSurface =" + this.dvbForceUseVideoSurface);

        try {
            // This loop runs once. Each break is an early exit that skips marking the helper as
            // playing below, while the finally block still logs the elapsed time.
            do {
                if (activeVideo == null) {
                    break;
                }

                // live DVB channels go through the shared dvb player instead of the video surface
                if (vodPlayDataHelper == null && dvbHolder != null) {
                    Log.d(TAG, "sLiveChannelStrategy = " + BusinessConfig.sLiveChannelStrategy + ", sLiveForceUdp=" + BusinessConfig.sLiveForceUdp);
                    // Any visible surface playback is stopped before handing over, so the surface
                    // and the shared dvb player do not play at the same time.
                    if (isDvbPlay()) {
                        Log.d(TAG, "playOrStopVideo getVisibility = " + activeVideo.getVisibility());
                        if (activeVideo.getVisibility() == View.VISIBLE) {
                            activeVideo.stopPlayback();
                        }
                        Log.d(TAG, "dvbPlayOrStop");
                        dvbPlayOrStop();
                        break;
                    }
                }

                if (!baseLine.isActive() || idleState != 0) {
                    //stop the player
                    stopPlayer();
                    break;
                }

                // Once a pass has set isPlaying, later calls stop here. The stop check above still
                // runs first, so an inactive line or non-zero idleState can stop a playing video.
                if (isPlaying) {
                    Log.d(TAG, "isPlaying skip play");
                    break;
                }

                // The play-time check uses the VOD program when a VOD helper is set, and the live
                // channel otherwise.
                BaseMedia play_mdia = vodPlayDataHelper != null ? vodPlayDataHelper.program : activeProgram;
                if (!AccountPlayTimeTracker.sMe.onPlayStart(play_mdia)) {
                    Log.d(TAG, "Account Play time used out skip play");
                    showChildLockMsg();
                    break;
                }
                activeVideo.setVisibility(View.VISIBLE);

                // The dvb holder gives up the surface host before activeVideo is attached to it.
                if (dvbHolder != null) {
                    dvbHolder.setVideoSurfaceHost(null, null);
                }

                // The media type is "1" whenever no VOD helper is set.
                activeVideo.setVideoSurfaceHost(HostActivity.getVideoSurfaceHost(), vodPlayDataHelper != null ? String.valueOf(vodPlayDataHelper.program.type) : "1");
                Log.d(TAG, "playOrStopVideo errorRetryState = " + errorRetryState);
                // While an error retry is in progress, the current default image or message is
                // left untouched.
                if (!errorRetryState) {
                    if (!activeVideo.isInPlaybackState()) {
                        showDefaultVideoImage();
                    } else {
                        clearDefaultImage();
                    }
                }
                // Bounds grow by 4dp on every side. If dp2px(4) returns 8, the offset is Rect(-8,
                // -8, 8, 8).
                int padding = StbApp.dp2px(4);
                Rect boundsOffset = new Rect(-padding, -padding, padding, padding);
                activeVideo.setVideoBoundsOffset(boundsOffset);
                if (vodPlayDataHelper != null) {
                    if (BusinessConfig.sEnableIPQAMFallbackToIP) {
                        // With fallback enabled, the type is worked out once and cached in
                        // vodType, where -1 means not yet known. Without fallback, it is read
                        // again on every call.
                        if (vodType == -1) vodType = HomedDataManager.isIPQAMAvailable() ? 1 : 0;
                    } else vodType  = HomedDataManager.getVodType();

                    Log.d(TAG, "vod getPlayUrl vodType = " + vodType);
                    String playUrl = vodPlayDataHelper.getPlayUrl(vodType, null);
                    playUrl = maybeHookPlayUrl(playUrl);
                    if (!TextUtils.isEmpty(playUrl)) {
                        // If the host already plays this media, playback is reused and only the
                        // prepared path runs.
                        if (!HostActivity.isPlayingMediaId(vodPlayDataHelper.programId)) {
                            activeVideo.setPlayType(1);
                            StbApp.sApp.mOpApp.commonOp(133, "playPrepare", activeVideo, playUrl, LiveVideoPlayHelper.this);
                            String vodServer = System.getProperty("vod.vod_server");
                            String vodFlag = System.getProperty("vod.vod_flag");
                            Log.d(TAG, "vodplay vodServer = " + vodServer + ", vodFlag = " + vodFlag + ", url = " + playUrl);
                            if (!TextUtils.isEmpty(vodServer) && !TextUtils.isEmpty(vodFlag)) {
                                // Integer.parseInt throws NumberFormatException for a non-numeric
                                // vod.vod_flag, and the catch below rethrows it.
                                activeVideo.setVodServer(vodServer, Integer.parseInt(vodFlag));
                            }
                            activeVideo.setVideoURI(Uri.parse(playUrl));
                            // A value of -1 means play from the start. Any other value seeks to
                            // that many seconds, so 5 gives seekTo(5000), and start() and the
                            // volume setup are not called on that path.
                            if(BusinessConfig.sPortalSkipVideoPlayTime == -1){
                                setMediaVolume();
                                activeVideo.start();
                            }
                            else
                                activeVideo.seekTo(BusinessConfig.sPortalSkipVideoPlayTime * 1000);

                            reportVodPlayData(vodPlayDataHelper.labelId, playUrl, vodPlayDataHelper.vodInfo, false);
                        } else {
                            onVideoPrepared();
                            StbApp.sApp.mOpApp.commonOp(133, "onPrepared", activeVideo, System.getProperty("vod.lastPlayUrl"), LiveVideoPlayHelper.this);
                        }
                        pendingClearHostPlaying = false;
                        StaticResources.setWatermark(activeVideo, vodPlayDataHelper.getProviderId());
                    } else {
                        // An empty URL hides the surface and exits without marking playback.
                        activeVideo.setVisibility(View.INVISIBLE);
                        break;
                    }
                } else if (activeProgram == null) {
                    // Message 3 is the same retry message queued further down. While one is
                    // pending, getOffChannel is not called.
                    boolean hasErrorRetry = uiHandler.hasMessages(3);
                    Log.d(TAG, "no activeProgram hasErrorRetry " + hasErrorRetry);
                    if (!hasErrorRetry) {
                        getOffChannel();
                    }
                    break;
                } else if (activeProgram._auth_state == 1) {
                    Log.d(TAG, "wait for live auth complete, or auth failed");
                    break;
                } else {
                    activeChannelId = String.valueOf(activeProgram.chnl_id);
                    int is_purchased = activeProgram.is_purchased;
                    Object purchaseState = StbApp.sApp.mOpApp.commonOp(50, new HomedChannel(activeProgram));
                    // A non-null commonOp(50) result overrides the channel's own purchase flag and
                    // must be an Integer.
                    if (purchaseState != null) {
                        is_purchased = (Integer) purchaseState;
                    }
                    Log.d(TAG, "playOrStopVideo: is_purchased = " + is_purchased + ", activeChannelId=" + activeChannelId + ", activeProgram=" + activeProgram);
                    String tips = (String) StbApp.sApp.mOpApp.commonOp(66);
                    Channel vchannel = activeProgram;
                    // A locked channel blocks playback only while block.channel.lock.screen is 0,
                    // which is also its default.
                    if (vchannel.is_lock == 1 && BusinessConfig.getExtIntOption("block.channel.lock.screen", 0) == 0) {
                        //for locked channels, show locked message and skip play
                        showChannelLocked();
                    } else if (dvbForceUseVideoSurface && BusinessConfig.sLiveChannelStrategy != 1) {
                        AbsChannel liveChannel = new HomedChannel(activeProgram);
                        AbsChannel dvbChannel = liveChannel;
                        if (BusinessConfig.sPortalLiveHomedToDvbData) {
                            //map homed to dvb channels.
                            if (liveChannel.getServiceId() > 0) {
                                dvbChannel = LiveApp.getInstance().dataSourceManager.getChannelSource().getChannelByServiceID(liveChannel.getServiceId());
                                if (dvbChannel == null) {
                                    // no dvb data for this service, mark the frequency as unknown.
                                    ((HomedChannel)liveChannel).frequency = -1L;

                                    dvbChannel = liveChannel;
                                }
                            }
                        }

                        Log.d(TAG, "play dvb channel via videoSurface for" + dvbChannel.getChannelName());
                        boolean isPlayingLive = HostActivity.isPlayingMediaId(activeChannelId);
                        if (isPlayingLive) {
                            onVideoPrepared();
                            StbApp.sApp.mOpApp.commonOp(133, "onPrepared", activeVideo, System.getProperty("vod.lastPlayUrl"), LiveVideoPlayHelper.this);
                            String errorMsg = activeVideo.getProp(1);
                            Log.d(TAG, "playOrStopVideo dvb lastMsg = " + errorMsg);
                            if (!TextUtils.isEmpty(errorMsg))
                                HomedDataManager.getLiveContext().processPlayMsg(videoDefaultImageView, errorMsg, true);
                        } else {
                            activeVideo.setPlayType(0);
                            String dvbUrl = dvbChannel.buildDvbLiveUri(0, 1);
                            Log.d(TAG, "play dvb channel liveUri = " + dvbUrl);
                            //do NOT start the DVB player until data service returns a valid DVB live channel.
                            if (dvbUrl != null && ((dvbChannel.getFrequency() != 0) || (dvbChannel.getServiceId() != 0) || (dvbUrl.contains("httpUrl")))) {
                                if (dvbUrl.startsWith("live://")) {
                                    Uri uri = Uri.parse(dvbUrl);
                                    String freq = uri.getQueryParameter("freq");
                                    String serviceId = uri.getQueryParameter("program");
                                    Log.d(TAG, "play dvb channel freq = " + freq + ",serviceId = " + serviceId);
                                    System.setProperty("live.lastFreq", freq);
                                    System.setProperty("live.lastServiceId", serviceId);
                                }
                                StbApp.sApp.mOpApp.commonOp(133, "playPrepare", activeVideo, dvbUrl, LiveVideoPlayHelper.this);
                                LiveApp.setLivePlayUrl(activeChannelId, dvbUrl);
                                activeVideo.setVideoURI(Uri.parse(dvbUrl));
                                setMediaVolume();
                                activeVideo.start();
                                if (BusinessConfig.sEnableCollectPortalVideoPlay)
                                    reportLivePlay(dvbChannel);
                            } else {
                                Log.d(TAG, "skip invalid live uri wait for valid live data");
                            }
                        }
                        pendingClearHostPlaying = false;
                    } else if (is_purchased != 0) {
                        // With no URL source at all, one retry is queued after 600000 ms, which is
                        // 10 minutes, and only if none is pending already.
                        if (activeProgram.url == null && activeProgram._origin_play_url == null) {
                            Log.i(TAG, "no url for activeProgram " + activeProgram.chnl_name);
                            if (!uiHandler.hasMessages(3)) {
                                Log.i(TAG, "schedule retry in 10 minutes");
                                uiHandler.sendEmptyMessageDelayed(3, 600000L);
                            }
                            break;
                        }
                        // Playback goes ahead when there are no tips, or when the purchase state
                        // is 2 even if tips exist.
                        if (TextUtils.isEmpty(tips) || is_purchased == 2) {
                            AbsChannel liveChannel = new HomedChannel(activeProgram);
                            String playUrl = activeProgram._origin_play_url;
                            String rate = null;
                            if (activeProgram.rate_list != null) {
                                String preferRate = BusinessConfig.getExtOption("live.chnl.rate");
                                Log.d(TAG, "live.chnl.rate = " + preferRate + ", rate_list = " + activeProgram.rate_list);
                                // The preferred rate is used only when rate_list contains it.
                                // Otherwise rate stays null.
                                if (preferRate != null && activeProgram.rate_list.contains(preferRate)) {
                                    rate = preferRate;
                                }
                            }
                            if (TextUtils.isEmpty(playUrl)) {
                                // When portal.ip.live.icc is 0 (its default is 1), only the first
                                // url containing "httpicc" is removed. The removal changes
                                // activeProgram.url itself, so later calls see the shortened list.
                                if (BusinessConfig.getExtIntOption("portal.ip.live.icc", 1) == 0) {
                                    // drop the first icc url from the candidates
                                    Iterator<String> it = activeProgram.url.iterator();
                                    while (it.hasNext()) {
                                        String url = it.next();
                                        if (url.contains("httpicc")) {
                                            it.remove();
                                            Log.d(TAG, "portal.ip.live.icc disabled icc " + url);
                                            break;
                                        }
                                    }
                                }
                                playUrl = HomedDataManager.buildLivePlayUrl(activeProgram.url, activeProgram.chnl_id + "", "DUMMYTOKENLIVE", rate);
                            }
                            Log.d(TAG, "chnl_name =  " + activeProgram.chnl_name + " ,_origin_play_url = " + activeProgram._origin_play_url + " ,playUrl = " + playUrl + ", useVGateLive = " + HomedDataManager.isUseVGateLive());
                            // A non-null commonOp(198) result replaces the built URL.
                            if (StbApp.sApp.mOpApp.commonOp(198, activeProgram) != null) {
                                playUrl = (String) StbApp.sApp.mOpApp.commonOp(198, activeProgram);
                            }
                            if (TextUtils.isEmpty(playUrl)) {
                                String msg = StringConfig.sLiveChannelDefaultMsg;
                                if (!HomedDataManager.isUseUdpLive()) {
                                    msg = StringConfig.sLiveChannelEmptyMsg;
                                }
                                // errorCount grows by one for each pass that ends with an empty
                                // URL.
                                errorCount++;
                                showVideoMsg(msg);
                                scheduleErrorRetry();
                                break;
                            }
                            if (HomedDataManager.showVGateTag()) {
                                ImageView tag = (ImageView) playerContainer.findViewById(R.id.tag2);
                                if (tag != null) {
                                    tag.setImageDrawable(playUrl.contains("dvb2IP://") ? StaticResources.tag_dvb : StaticResources.tag_ip);
                                }
                            }
                            playTick = SystemClock.elapsedRealtime();
                            if (playUrl != null) {
                                // Appending the start tick makes each attempt's URL distinct. For
                                // example, a tick of 123456 adds "&tick=123456".
                                if (HomedDataManager.isIjkPlayer() || playUrl.contains("dvb2IP://")) {
                                    playUrl += "&tick=" + playTick;
                                }
                            }
                            activeVideo.setVideoDefinition((vchannel).definition);
                            boolean isPlayingLive = HostActivity.isPlayingMediaId(activeChannelId);
                            if (!isPlayingLive)
                            {
                                activeVideo.setPlayType(0);
                                StbApp.sApp.mOpApp.commonOp(133, "playPrepare", activeVideo, playUrl, LiveVideoPlayHelper.this);
                                LiveApp.setLivePlayUrl(activeChannelId, playUrl);
                                // The hook is applied after setLivePlayUrl, so the stored live URL
                                // is the one from before the hook.
                                playUrl = maybeHookPlayUrl(playUrl);
                                Object mhtask = StbApp.sApp.mOpApp.commonOp(203, playUrl, activeVideo);
                                // A non-null commonOp(203) result means that call handles the
                                // source, so setVideoURI is skipped.
                                if (mhtask == null) activeVideo.setVideoURI(Uri.parse(playUrl));
                                else Log.d(TAG, "play drm skip setVideoURI");
                                setMediaVolume();
                                activeVideo.start();
                                if (BusinessConfig.sEnableCollectPortalVideoPlay)
                                    reportLivePlay(liveChannel);
                            } else {
                                onVideoPrepared();
                                StbApp.sApp.mOpApp.commonOp(133, "onPrepared", activeVideo, System.getProperty("vod.lastPlayUrl"), LiveVideoPlayHelper.this);
                            }
                            pendingClearHostPlaying = false;
                        } else {
                            showVideoMsg(tips);
                        }
                        updateChannelInfo();
                    } else {
                        if (!TextUtils.isEmpty(tips)) showVideoMsg(tips);
                        else {
                            ThemeManager.ButtonItem msgItem = ThemeManager.getButton("channel_not_purchased");
                            if (msgItem != null) showVideoMsg("", msgItem);
                            else
                                showVideoMsg(StringConfig.sLiveChannelNotPurchased);
                        }
                    }
                    // This runs for every live-channel outcome that reaches here, including locked
                    // and not-purchased channels.
                    setActiveLiveUniId(activeChannelId);
                }

                // Only a pass that falls through to here sets isPlaying. This includes passes that
                // only showed a lock, tips or not-purchased message, so the check above also
                // blocks later calls for those channels.
                isPlaying = true;
                StbApp.setMediaPlayingState(true);
                if (activeVideo != null && activeVideo.getContext() instanceof MainActivity) {
                    ((MainActivity) activeVideo.getContext()).firstPlay = false;
                }
            } while(false);
        } catch(Throwable e) {
            // The throwable is rethrown unchanged. The catch exists only alongside the finally
            // log.
            throw e;
        } finally {
            if (baseLine != null && baseLine.lineEntry != null) Log.d(TAG, "playOrStopVideo end this=" + baseLine.lineEntry.title + ", isPlaying=" + isPlaying + ", used time=" + (SystemClock.elapsedRealtime() - start));
        }
    }
}
