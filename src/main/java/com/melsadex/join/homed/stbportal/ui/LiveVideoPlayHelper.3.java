package com.melsadex.join.homed.stbportal.ui;

import android.net.Uri;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import com.melsadex.join.homed.lib.data.homed.Program;
import com.melsadex.join.homed.lib.data.media.Channel;
import com.melsadex.join.homed.stb.BusinessConfig;
import com.melsadex.join.homed.stb.HomedDataManager;
import com.melsadex.join.homed.stb.HostActivity;
import com.melsadex.join.homed.stb.StbApp;
import com.melsadex.join.homed.stb.domain.ErrorCodeMapItem;
import com.melsadex.join.homed.stb.util.VodPlayDataHelper;
import com.melsadex.join.homed.stbportal.ui.widget.BaseVideoLine;
import com.melsadex.join.mediaplayer.VideoSurface;
import com.melsadex.join.protocol.a7.ServiceHelper;
import com.melsadex.join.topway.homed.live.LiveApp;
import com.melsadex.join.topway.homed.live.datasource.AbsChannel;
import com.melsadex.join.topway.homed.live.datasource.homed.HomedChannel;
import java.util.Iterator;
import java.util.List;

/**
 * Holds the playback state of one video line and decides what it plays. Play is started only while
 * the line is active and idleState is 0.
 */
public class LiveVideoPlayHelper {

    private static final String TAG = LiveVideoPlayHelper.class.getSimpleName();

    public VideoSurface activeVideo;
    public int playType;
    public Program rawProgram;
    public Channel activeProgram;
    public ErrorCodeMapItem codeMapItem;
    public boolean playError = false;
    public int errorCount = 0;
    public int apiAccessErrorLevel = -1;
    public VodPlayDataHelper vodPlayDataHelper;
    private Handler uiHandler;
    private BaseVideoLine baseLine;
    private SharedDvbPlayerHolder dvbHolder;
    private ServiceHelper sHelper;
    private boolean isPlaying = false;
    private int idleState;
    private String lastErrorMsg;
    private View channel;

    private boolean isPreInited = false;
    private boolean pendingClearHostPlaying = false;

    public void setPortalIdleState(int state) {
        if (baseLine != null && baseLine.lineEntry != null) {
            Log.d(TAG, "setPortalIdleState state " + state + ", " + baseLine.lineEntry.parent.name +
                    "-" + baseLine.lineEntry.title + " isActive = " + baseLine.isActive() + ", idleState = " +
                    idleState + ", this = " + this);
        }
        // Cancel any pending delayed message 2 first, so quick idle/active toggles never leave a
        // stale one scheduled.
        uiHandler.removeMessages(2);
        if (state == 0) {
            if (baseLine.isActive() && HomedDataManager.isDvbPlayer() && activeVideo != null &&
                    BusinessConfig.sHostActivityVideoSurface != 1) {
                // pre init if we have play data
                Log.d(TAG, "vodPlayDataHelper = " + vodPlayDataHelper + ", strategy=" +
                        BusinessConfig.sLiveChannelStrategy);
                // Keeping the player marks this helper pre-inited. stopPlayback then goes through
                // playOrStopVideo instead of deleting the DVB widget.
                if (vodPlayDataHelper != null ||
                        BusinessConfig.sLiveChannelStrategy == 1) {
                    activeVideo.setKeepPlayer(true);
                    isPreInited = true;
                }
            }

            if (baseLine.isActive()) {
                // 400 ms by default, or 250 ms when the player is not CTC and there is no host
                // video surface.
                int showDelay = 400;
                if (!HomedDataManager.isCtcPlayer() && HostActivity.getVideoSurfaceHost() == null) {
                    showDelay = 250;
                }
                Log.d(TAG, "schedule setState in " + showDelay);
                uiHandler.sendEmptyMessageDelayed(2, showDelay);
            } else {
                // An inactive line only records the state and schedules nothing.
                idleState = state;
            }
        } else {
            idleState = state;
            // Any non-zero state stops playback at once.
            stopPlayback();
        }
        if (baseLine != null && baseLine.lineEntry != null) {
            Log.d(TAG, "setPortalIdleState end state " + state + ", " + baseLine.lineEntry.parent.name +
                    "-" + baseLine.lineEntry.title + " isActive = " + baseLine.isActive() + ", idleState = " +
                    idleState + ", this = " + this);
        }
    }

    public void stopPlayback() {
        StbApp.sApp.mOpApp.commonOp(195);
        if (baseLine != null && baseLine.lineEntry != null) {
            Log.d(TAG, "stopPlayback " + baseLine.lineEntry.parent.name + "-" + baseLine.lineEntry.title);
        }
        sHelper.clearCallbackHandler();
        // This also drops a delayed message 2 queued by setPortalIdleState.
        uiHandler.removeCallbacksAndMessages(null);
        if (pendingClearHostPlaying) {
            Log.d(TAG, "pendingClearHostPlaying");
            HostActivity.isPlayingMediaId("");
            pendingClearHostPlaying = false;
        }

        // The widget is deleted only when nothing is playing and nothing was pre-inited.
        // activeVideo must be set whenever dvbHolder is.
        if (!isPlaying && !isPreInited) {
            if (null != dvbHolder) {
                dvbHolder.deleteWidget((View) activeVideo.getParent());
            }
        } else {
            playOrStopVideo();
        }
    }

    /**
     * Clears the previous error state, then picks the source: VOD data, a direct URL, DVB, a
     * channel lookup, or the last channel. It does nothing unless playType is 0 or rawProgram is
     * set.
     */
    public void getOffChannel() {
        apiAccessErrorLevel = -1;
        codeMapItem = null;
        lastErrorMsg = null;
        playError = false;
        Log.i(TAG, " getOffChannel playType :" + playType + " ,rawProgram :" + rawProgram + ", this = " + this);
        if (playType == 0 || this.rawProgram != null) {
            sHelper.clearCallbackHandler();
            // VOD play data takes precedence over every channel path.
            if (vodPlayDataHelper != null) {
                getVodData();
                return;
            }

            // Template play 6 is dropped when a last Homed channel is remembered. playType 0 then
            // leads to the last-channel lookup below.
            if (baseLine.lineEntry.template != null && baseLine.lineEntry.template.play != null
                    && baseLine.lineEntry.template.play == 6 && !TextUtils.isEmpty(LiveApp.sLastHomedChannelId)) {
                Log.i(TAG, "getOffChannel play 6 disable for sLastHomedChannelId " + LiveApp.sLastHomedChannelId);
                rawProgram = null;
                activeProgram = null;
                playType = 0;
            }

            // A type 1 program uses the network path unless this is a DVB player that is offline
            // or logged out. In that case it is only wrapped for direct DVB play.
            if ((rawProgram != null) && (rawProgram.type == 1)) {
                if (!HomedDataManager.isDvbPlayer() ||
                        (StbApp.isLogin() && StbApp.netState.connected)) {
                    if (rawProgram.url != null) {
                        // A URL with the "player" scheme plays without a channel lookup.
                        Uri uri = HomedDataManager.getUriByScheme(rawProgram.url, "player");
                        if (uri != null) {
                            activeProgram = new Channel(rawProgram);
                            activeProgram._origin_play_url = uri.toString();
                            Log.d(TAG, "getOffChannel play directly for uri " + activeProgram._origin_play_url +
                                    " ,position = " + rawProgram.position);
                            if (baseLine.isActive()) {
                                if (idleState == 0) {
                                    playOrStopVideo();
                                }
                            }
                            return;
                        }
                    }

                    getChannelInfo(String.valueOf(rawProgram.id), rawProgram.original_id);
                    return;
                } else {
                    activeProgram = new Channel(rawProgram);
                }
            }

            Log.i(TAG, " getOffChannel sPortalForceDvbPlayer :" + BusinessConfig.sPortalForceDvbPlayer
                    + " ,activeProgram :" + activeProgram);
            // Forced DVB, or DVB play without login or network, never reaches the channel lookups
            // below.
            if (BusinessConfig.sPortalForceDvbPlayer || (isDvbPlay()
                    && (!StbApp.isLogin() || !StbApp.netState.connected))) {
                Log.d(TAG, "direct dvb play, net connected = " + StbApp.netState.connected +
                        ", errorCount = " + errorCount + ", activeProgram = " + activeProgram);
                if (!StbApp.netState.connected) {
                    StbApp.sApp.updateScreenOnTime();
                }
                // no service id yet: reset the player and wait for the network
                if (activeProgram != null && TextUtils.isEmpty(activeProgram.getServiceId()) && shouldWaitForNetwork()) {
                    Log.d(TAG, "reset dvb player state isPlaying = " + isPlaying);
                    if (!isPlaying && !isPreInited) {
                        if (null != dvbHolder) {
                            dvbHolder.deleteWidget((View) activeVideo.getParent());
                        }
                    } else {
                        playOrStopVideo();
                    }
                    Log.d(TAG, " getOffChannel dvb play no serviceId, wait for network");
                    return;
                }

                if (idleState == 0) {
                    playOrStopVideo();
                }

                return;
            } else {
                // A null activeProgram falls through to the last-channel lookup.
                if (playType != 0) {
                    if (null != activeProgram) {
                        getChannelInfo(String.valueOf(activeProgram.chnl_id), activeProgram.original_id);
                        return;
                    }
                }
            }

            String lastChannelId = LiveApp.sLastHomedChannelId;
            Log.d(TAG, "getOffChannel lastChannelId0=" + lastChannelId +
                    ", sPortalLiveIPLastChannel = " + BusinessConfig.sPortalLiveIPLastChannel);
            // The configured IP last channel overrides the remembered one only for non-DVB play.
            if (!TextUtils.isEmpty(BusinessConfig.sPortalLiveIPLastChannel) && !isDvbPlay()) {
                lastChannelId = BusinessConfig.sPortalLiveIPLastChannel;
            }
            // "-1" picks the first HomedChannel with service type 1. If none is found, "-1" is
            // passed on unchanged.
            if ("-1".equals(lastChannelId)) {
                List<AbsChannel> channels = LiveApp.getInstance().dataSourceManager.getChannelSource().getAllChannels();
                if (channels != null) {
                    for (AbsChannel ac : channels) {
                        if (ac instanceof HomedChannel && ac.getServiceType() == 1) {
                            lastChannelId = ac.getChannelId();
                            break;
                        }
                    }
                }
            }

            Log.d(TAG, "getOffChannel lastChannelId=" + lastChannelId);
            getChannelInfo(lastChannelId, null);
        }
    }

}
