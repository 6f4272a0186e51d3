/*
 * Abstract base activity for live TV and time-shift playback. It creates five managers (UI,
 * settings, station, data source and ad) lazily and reacts to their callbacks, to broadcasts and
 * to Otto bus events. onResume prepares data and the player, then starts mInitRunnable on a worker
 * thread. That thread polls isReadyOK for about 10 s, may start a cached boot stream, and picks a
 * channel from the intent, saved state or the channel list for the subclass's
 * caculateShowsOnResume. ottoObject is registered on the bus after resume and unregistered in
 * onPause. dataOk, emptyChannelList, hasNewIntent and isPaused are shared between lifecycle
 * methods, bus handlers and the worker thread.
 */
package com.melsadex.join.topway.homed.live;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;
import android.os.SystemProperties;
import android.support.v4.util.ArrayMap;
import android.text.TextUtils;
import android.util.Log;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import cn.melsadex.android.CallbackT;
import cn.melsadex.android.LogHelper;
import cn.melsadex.android.TestEnviromentUtils;
import cn.melsadex.android.net.cache.JSONApiHelper;
import cn.melsadex.android.otto.OttoUtils;
import cn.melsadex.android.reflect.SysUtils;

import com.melsadex.join.homed.lib.data.BaseRequest;
import com.melsadex.join.homed.lib.data.BaseResponse;
import com.melsadex.join.homed.lib.data.HomedAPI;
import com.melsadex.join.homed.lib.data.ad.widget.ImgAdView2;
import com.melsadex.join.homed.lib.data.edtv.OttoEdtvSceneEvent;
import com.melsadex.join.homed.lib.data.websocket.WSMessage;
import com.melsadex.join.homed.stb.AppICHelper;
import com.melsadex.join.homed.stb.BaseActivity;
import com.melsadex.join.homed.stb.BaseDialog;
import com.melsadex.join.homed.stb.BusinessConfig;
import com.melsadex.join.homed.stb.CloudApi;
import com.melsadex.join.homed.stb.EntryRouter;
import com.melsadex.join.homed.stb.HomedDataManager;
import com.melsadex.join.homed.stb.HostActivity;
import com.melsadex.join.homed.stb.KVStore;
import com.melsadex.join.homed.stb.R;
import com.melsadex.join.homed.stb.StbApp;
import com.melsadex.join.homed.stb.StringConfig;
import com.melsadex.join.homed.stb.TrackScenes;
import com.melsadex.join.homed.stb.account.admin.AccountPlayTimeTracker;
import com.melsadex.join.homed.stb.keys.GlobalChannelNumberInputHandler;
import com.melsadex.join.homed.stb.keys.KeyConfigManager;
import com.melsadex.join.homed.stb.multiscreen.IMultiScreenInterface;
import com.melsadex.join.homed.stb.otto.OttoDvbNetState;
import com.melsadex.join.homed.stb.otto.OttoFloatAd;
import com.melsadex.join.homed.stb.otto.OttoLiveOSDMessage;
import com.melsadex.join.homed.stb.otto.OttoMsgFromArt;
import com.melsadex.join.homed.stb.otto.OttoMsgToArt;
import com.melsadex.join.homed.stb.otto.OttoNetworkSate;
import com.melsadex.join.homed.stb.otto.OttoProgramRoom;
import com.melsadex.join.homed.stb.otto.OttoVGateDeviceChange;
import com.melsadex.join.homed.stb.util.BeanFactory;
import com.melsadex.join.homed.stb.util.DialogUtils;
import com.melsadex.join.homed.stb.util.LocalIntentUtils;
import com.melsadex.join.homed.stb.util.SharedPreferencesManager;
import com.melsadex.join.homed.stb.util.TimeHelper;
import com.melsadex.join.homed.stbportal.ThemeManager;
import com.melsadex.join.protocol.a7.ServiceHelper;
import com.melsadex.join.topway.homed.live.base.UIFragment;
import com.melsadex.join.topway.homed.live.datasource.AbsChannel;
import com.melsadex.join.topway.homed.live.datasource.AbsChannelGroup;
import com.melsadex.join.topway.homed.live.datasource.AbsEPGEvent;
import com.melsadex.join.topway.homed.live.datasource.BussinessDataSource;
import com.melsadex.join.topway.homed.live.datasource.ChannelDataSource;
import com.melsadex.join.topway.homed.live.datasource.DataSourceManager;
import com.melsadex.join.topway.homed.live.datasource.EPGDataSource;
import com.melsadex.join.topway.homed.live.datasource.homed.HomedChannel;
import com.melsadex.join.topway.homed.live.datasource.homed.HomedEvent;
import com.melsadex.join.topway.homed.live.manager.ADManager;
import com.melsadex.join.topway.homed.live.manager.IManager;
import com.melsadex.join.topway.homed.live.manager.SettingManager;
import com.melsadex.join.topway.homed.live.manager.StationManager;
import com.melsadex.join.topway.homed.live.manager.UIManager;
import com.melsadex.join.topway.homed.live.manager.impl.BaseStationManagerImpl;
import com.melsadex.join.topway.homed.live.manager.impl.BaseUIManagerImpl;
import com.melsadex.join.topway.homed.live.otto.OttoLiveChannelChange;
import com.melsadex.join.topway.homed.live.otto.OttoLivePlayStateChange;
import com.melsadex.join.topway.homed.live.otto.OttoTimeShiftLoadingError;
import com.melsadex.join.topway.homed.live.ui.ClosableLiveMsgFragment;
import com.melsadex.join.topway.homed.live.ui.LiveOptionsFragment;
import com.melsadex.join.topway.homed.live.ui.RecommendManager;
import com.melsadex.join.topway.homed.live.utils.MessageDisplayUtil;
import com.squareup.otto.Subscribe;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public abstract class LiveActivity extends BaseActivity implements
        IManager, IMultiScreenInterface, KeyConfigManager.ISceneState, LocalIntentUtils.IntentFuncContext, TrackScenes.ITrackInfo {
    private static final String TAG = "live_main";
    /**
     * What codes handled by uiHandler: MSG_SAVE_OFF_CHANNEL runs businessSaveOffChannel and
     * MSG_UPDATE_PF runs updateCurrentPF.
     */
    static final int MSG_SAVE_OFF_CHANNEL = 1;
    static final int MSG_UPDATE_PF = 2;
    /**
     * resumeFlag is set on every resume except the first, because isFirstFlag clears it once. It
     * is reset when the current channel source reports data.
     */
    boolean resumeFlag = false, isFirstFlag = true;
    /**
     * Only value 0 lets businessSaveOffChannel save the channel and lets mInitRunnable try a boot
     * play.
     */
    public int liveMode = 0;
    /**
     * Volatile because the mInitRunnable worker thread reads it. It is true from construction and
     * after onPause, and false from onResume on. A true value ends the init wait loop and stops
     * the deferred bus registration.
     */
    public volatile boolean isPaused = true;
    /**
     * Main-looper handler for the onPlayMinDot delay and for CA scroll-message timeouts. It is
     * separate from uiHandler, whose queue onPause empties.
     */
    Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Set in handleIntent from the back_to_exit intent extra, defaulting to
     * BusinessConfig.sLiveKeyBackToExit.
     */
    public boolean backToExit = false;
    /**
     * -1 means idle. 0 is set on boot to live before the dialog may be shown. 1 is set when the
     * active dialog's countdown reaches zero, which lets maybeShowModeSettingDialog show the
     * passive dialog once and go back to -1. onPause always leaves it at -1.
     */
    public int showModeSettingDialogStatus = -1;
    /**
     * True only while the current UI is hidden and shown again because its config changed after a
     * channel source reload.
     */
    public boolean uiClassChanged = false;
    public boolean isCheckedLockPsw = false;
    /**
     * The managers are created on first use by the synchronized getters through the abstract
     * create methods. onStop drops mUIManager when no user is logged in, so the next getUIManager
     * call builds a new one.
     */
    protected ADManager mADManager;
    protected UIManager mUIManager;
    protected SettingManager mDataSaveManager;
    protected StationManager mStationManager;
    protected DataSourceManager mDataManager;
    protected RecommendManager mRecommendMannager;
    /**
     * Toast posted by onPlayMinDot after 500 ms. The callback is removed before each repost, so
     * several hits in quick succession show one message.
     */
    Runnable showPlayMinDot = new Runnable() {
        @Override
        public void run() {
            showMessage(StringConfig.sBackToStartPoint);
        }
    };
    /**
     * Main-thread handler for the two MSG_ codes and for delayed channel switches from bus
     * handlers. onPause calls removeCallbacksAndMessages(null) and drops them all, after first
     * running a pending save directly unless sEnableIPTVFunction is set.
     */
    Handler uiHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_SAVE_OFF_CHANNEL:
                    businessSaveOffChannel();
                    break;
                case MSG_UPDATE_PF:
                    updateCurrentPF();
                    break;
            }
        }
    };
    Object ottoObject = new Object() {

        @Subscribe
        public void onOttoChannelSourceEvent(ChannelDataSource.OttoChannelSourceEvent e) {
            LogHelper.i("onOttoChannelSourceEvent e=" + e);
            ChannelDataSource channelSource = getDataManager().getChannelSource();
            LogHelper.i("onOttoChannelSourceEvent isExternal = " + e.isExternal + ", source = " + e.source + ", channelSource = " + channelSource);
            // An event from another or external source leaves dataOk unchanged, so isReadyOK stays
            // false until the active source reports.
            if (!e.isExternal && e.source == channelSource) {
                // isReadyOK requires dataOk, so this assignment is what releases mInitRunnable's
                // wait loop and lets dispatchKeyEvent stop discarding keys.
                dataOk = true;
                resumeFlag = false;
                final List<AbsChannel> channels = channelSource.getAllChannels();
                Log.d(TAG, "go play channel size=" + channels.size() + ", hasNewIntent=" + hasNewIntent);
                boolean forcePlay = false;
                AbsChannel play = getStationManager().getPlayChannel();
                Log.d(TAG, "onOttoChannelSourceEvent play = " + play);
                // Forced start needs all four: channels exist, no fresh intent will choose one,
                // the list was empty before (emptyChannelList, set by onLogout or
                // onChannelDataEmpty) and nothing is playing. getFirstChannel then picks the
                // history channel, else the first service type 1 channel, else the head of the
                // list.
                if (channels.size() > 0 && !hasNewIntent && emptyChannelList && play == null) {
                    play = getFirstChannel(channels, null);
                    forcePlay = true;
                    Log.d(TAG, "Empty data updated, first channel = " + play);
                }
                // Both conditions matter because the branches below read play's id and may fall
                // back to channels.get(0).
                if (play != null && channels.size() > 0) {
                    Log.d(TAG, "onOttoChannelSourceEvent reload ui config");
                    // The shown UI's config is captured before reloadConfig so the old and new
                    // entries can be compared. A uid of -1 means no UI is shown and skips the
                    // comparison.
                    int uid = getUIManager().getCurrentUID();
                    BaseUIManagerImpl.UIConfig config = uid == -1 ? null : getUIManager().getConfigUI(uid);
                    getUIManager().reloadConfig();
                    if (config != null) {
                        BaseUIManagerImpl.UIConfig nCfg = getUIManager().getConfigUI(uid);
                        // When getC() differs by reference between old and new config, the UI is
                        // hidden and shown again with null data. uiClassChanged is true only
                        // during that rebuild.
                        if (nCfg != null && nCfg.getC() != config.getC()) {
                            Log.d(TAG, "current ui class changed, refresh current uid " + uid);
                            uiClassChanged = true;
                            getUIManager().hideUI(uid);
                            getUIManager().showUI(uid, null);
                            uiClassChanged = false;
                        }
                    }
                    configUiByChannel(play);
                    // A forced start always switches. Otherwise the playing channel object may be
                    // stale, so it is looked up again by id in the new list.
                    if (forcePlay) {
                        getStationManager().switchTVChannel(play);
                    } else {
                        AbsChannel ch = channelSource.getChannelByID(play.getChannelId());
                        Log.d(TAG, "onOttoChannelSourceEvent getOriginServiceId = " + play.getOriginServiceId() + ", ch = " + ch);
                        // Fallback only when the id is unknown and the old channel has a positive
                        // origin service id. sLiveChannelMathByServiceIdOnly chooses a
                        // service-id-only match over a frequency plus service id match.
                        if (ch == null && play.getOriginServiceId() > 0) {
                            if (BusinessConfig.sLiveChannelMathByServiceIdOnly) {
                                ch = channelSource.getChannelByServiceID(play.getOriginServiceId());
                            } else {
                                ch = channelSource.getChannelByFrequencyServiceId(play.getOriginFrequency(), play.getOriginServiceId());
                            }
                        }
                        Log.d(TAG, "channel list change switch channel from " + play + " to " + ch);
                        // The ext option is in seconds and is multiplied as a long. For example,
                        // first_play_delay 3 gives 3000 ms; 0 makes the switches below run
                        // immediately.
                        long firstPlayDelay = BusinessConfig.getExtIntOption("first_play_delay", 0) * 1000l;
                        Log.d(TAG, "onOttoChannelSourceEvent firstPlayDelay = " + firstPlayDelay);
                        Log.d(TAG, "onOttoChannelSourceEvent bootPlayUrl = " + bootPlayUrl);
                        // After a cached boot stream, if the URL has a freq parameter, the matched
                        // channel has the URL's program service id but a different frequency, the
                        // direct-play id is cleared and the matched channel is switched to.
                        // Example: program=101&freq=330000 against a channel with service id 101
                        // at 338000 triggers the switch.
                        if (bootPlayUrl != null && ch != null) {
                            Uri uri = Uri.parse(bootPlayUrl);
                            String freqStr = uri.getQueryParameter("freq");
                            Log.d(TAG, "onOttoChannelSourceEvent: ch freq = " + ch.getFrequency() + ", freqStr = " + freqStr);
                            if (freqStr != null) {
                                if (String.valueOf(ch.getServiceId()).equals(uri.getQueryParameter("program")) && ch.getFrequency() != Long.parseLong(freqStr)) {
                                    ((BaseStationManagerImpl) getStationManager()).setLastDirectPlayId(null);
                                    getStationManager().switchTVChannel(ch);
                                }
                            }
                        }
                        // No match in the new list, so the head of the list is played, after
                        // firstPlayDelay when it is set. channels is final so the delayed runnable
                        // can read it.
                        if (ch == null) {
                            if (firstPlayDelay != 0) {
                                uiHandler.postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        getStationManager().switchTVChannel(channels.get(0));
                                    }
                                }, firstPlayDelay);
                            } else {
                                getStationManager().switchTVChannel(channels.get(0));
                            }
                        } else if (play.playHasDvb != ch.hasDvbChannel()) {
                            Log.d(TAG, "replay on channel dvb data state change");
                            if (play.getIsPurchased() == 0) {
                                Log.d(TAG, "clearDirectLivePlayState");
                                getStationManager().clearDirectLivePlayState();
                            }
                            // Read once, outside the runnable. The default 1 does a full
                            // switchTVChannel; any other value only updates the play channel.
                            final int replay_dvb_source = BusinessConfig.getExtIntOption("replay_dvb_source", 1);
                            if (firstPlayDelay != 0) {
                                final AbsChannel finalCh = ch;
                                uiHandler.postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (replay_dvb_source == 1) {
                                            getStationManager().switchTVChannel(finalCh);
                                        } else {
                                            getStationManager().setPlayChannel(finalCh);
                                        }
                                    }
                                }, firstPlayDelay);
                            } else {
                                if (replay_dvb_source == 1) {
                                    getStationManager().switchTVChannel(ch);
                                } else {
                                    getStationManager().setPlayChannel(ch);
                                }
                            }
                        } else if (ch != play) {
                            getStationManager().setPlayChannel(ch);
                            if (!(play instanceof HomedChannel)
                                    && BusinessConfig.getExtIntOption("switch_homed_channel", 0) == 1
                                    && !HomedDataManager.useDvbChannelGroups()) {
                                if (firstPlayDelay != 0) {
                                    final AbsChannel finalCh1 = ch;
                                    uiHandler.postDelayed(new Runnable() {
                                        @Override
                                        public void run() {
                                            getStationManager().switchTVChannel(finalCh1);
                                        }
                                    }, firstPlayDelay);
                                } else {
                                    getStationManager().switchTVChannel(ch);
                                }
                            }
                        }
                    }
                }
                LogHelper.i("onOttoChannelSourceEvent dataOk =" + dataOk);
            } else {
                LogHelper.i("onOttoChannelSourceEvent not current dataSource, ignored");
            }
        }

        @Subscribe
        public void onOttoTimeshiftLoadingError(OttoTimeShiftLoadingError error) {
            LogHelper.i("onOttoTimeshiftLoadingError errorMsg =" + error.errorMsg);
            mSMCallBack.onShiftError(error.errorMsg);
        }

        @Subscribe
        public void onOttoPFEvent(EPGDataSource.OttoPFEvent e) {
            getRecommendManager().onOttoPFEvent(e);
            noticyDateChange(7, e.channel.getChannelId());
        }

        @Subscribe
        public void onOttoEPGEvent(EPGDataSource.OttoEPGEvent e) {
            // Type 8, with a day key from TimeHelper.changeOffsetToKey as payload, so UIs can tell
            // which day's guide changed.
            noticyDateChange(8, TimeHelper.changeOffsetToKey(e.dayOffsetToToday));
        }

        @Subscribe
        public void onOttoBookEventChange(BussinessDataSource.OttoBookEventChange e) {
            noticyDateChange(5);
        }

        @Subscribe
        public void onOttoChannelUnlocked(BussinessDataSource.OttoChannelUnlockedEvent e) {
            if (e.success) {
                getStationManager().switchTVChannel(e.channel);
            }
        }

        @Subscribe
        public void onOttoChannelUnlocked(BussinessDataSource.OttoChannelLockEvent e) {
            if (e.success) {
                getStationManager().switchTVChannel(e.channel);
            }
        }

        @Subscribe
        public void onOttoVGateDeviceChange(OttoVGateDeviceChange e) {
            // Live is restarted only for a non-empty device, with data ready and outside
            // time-shift. A device change during loading or time-shift is ignored.
            if (!TextUtils.isEmpty(e.currentDevice) && isReadyOK() && !getStationManager().isShiftMode()) {
                getStationManager().startLivePlay();
            }
        }

        @Subscribe
        public void onOttoNetworkSate(OttoNetworkSate state) {
            // Only connect events less than 10 s old count, measured with elapsedRealtime against
            // state.connectTime. For example, a connect 12 s ago gives delta 12000 and nothing
            // happens.
            long delta = SystemClock.elapsedRealtime() - state.connectTime;
            LogHelper.d(TAG, "onOttoNetworkSate connected = " + state.connected + ", type = " + state.type + ", sVgateUseDvbLive = " + BusinessConfig.sVgateUseDvbLive + ", delta = " + delta);
            if (state.connected && delta < 10000) {
                // Reloads the UI config on reconnect only when live_reload_config_on_network is 1.
                if (BusinessConfig.getExtIntOption("live_reload_config_on_network", 0) == 1) {
                    getUIManager().reloadConfig();
                }
                if (!getStationManager().isShiftMode()) {
                    AbsChannel channel = getStationManager().getPlayChannel();
                    // Any non-null result from commonOp 96 ends the default handling for this
                    // reconnect.
                    if (StbApp.sApp.mOpApp.commonOp(96, LiveActivity.this, channel) != null) {
                        return;
                    }
                    if (channel != null) {
                        // Replays only channels without DVB data, or with both frequency and
                        // service id 0. With sVgateUseDvbLive set, only network type 1000 leads to
                        // a replay.
                        if (!channel.hasDvbChannel() || (channel.getFrequency() == 0 && channel.getServiceId() == 0)) {
                            if (BusinessConfig.sVgateUseDvbLive && state.type != 1000) {
                                return;
                            }
                            LogHelper.d(TAG, "on network connected, replay IP channel " + channel.getChannelName());
                            getStationManager().switchTVChannel(channel);
                        }
                    }
                }
            }
        }

        @Subscribe
        public void onOttoLiveOSDMessage(OttoLiveOSDMessage osdMessage) {
            String json = osdMessage.message;
            LogHelper.d(TAG, "onOttoLiveOSDMessage " + json);
            // A non-null commonOp 48 result takes over; otherwise an empty message shows nothing
            // and a non-empty one is passed as data to ID_UI_OSD.
            if (StbApp.sApp.mOpApp.commonOp(48, json) != null) {
                return;
            }
            if (!TextUtils.isEmpty(json)) {
                getUIManager().showUI(UIManager.ID_UI_OSD, json);
            }
        }

        @Subscribe
        public void onAccountPlayTimeReached(AccountPlayTimeTracker.OttoAccountPlayTimeReached e) {
            // With sChildLockDurationUI 0 the activity closes. Otherwise playback is paused
            // (time-shift) or stopped (live) and ID_UI_CHILD_LOCKED is shown, which OttoAccountPlayTimeLockEnd
            // hides again.
            if (BusinessConfig.sChildLockDurationUI == 0) {
                // finish runs first; the timeout hint is then shown for 3000 ms.
                finish();
                Messager.show(StringConfig.sChildLockPlayTimeoutHint, 3000);
            } else {
                // playOrPauseMedia is called only while media is playing, so an already paused
                // time-shift stream is left as it is.
                if (getStationManager().isShiftMode()) {
                    if (getStationManager().isPlayingMedia()) {
                        getStationManager().playOrPauseMedia();
                    }
                } else {
                    getStationManager().stopLivePlay();
                }
                // Posted to the LiveApp handler. UI 26 is hidden while the lock UI shows and is
                // shown again by OttoAccountPlayTimeLockEnd.
                LiveApp.getInstance().post(() -> {
                    getUIManager().showUI(UIManager.ID_UI_CHILD_LOCKED);
                    getUIManager().hideUI(26);
                });
            }
        }

        @Subscribe
        public void OttoAccountPlayTimeLockEnd(AccountPlayTimeTracker.OttoAccountPlayTimeLockEnd e) {
            Log.d(TAG, "OttoAccountPlayTimeLockEnd restart play");
            getUIManager().hideUI(UIManager.ID_UI_CHILD_LOCKED);
            if (getStationManager().isShiftMode()) {
                getStationManager().playOrPauseMedia();
            } else {
                getStationManager().startLivePlay();
            }
            AccountPlayTimeTracker.sMe.onPlayStart(null);
            getUIManager().showUI(26);
        }

        @Subscribe
        public void onRoomStateChange(OttoProgramRoom room) {
            Log.d(TAG, "onRoomStateChange " + room + ", uid = " + getUIManager().getCurrentUID());
            // With sTVChatRoom 0 room events are dropped entirely. Otherwise the latest room is
            // stored for askJoinProgramRoom, and every accepted event shows the caption UI.
            if (BusinessConfig.sTVChatRoom == 0) {
                return;
            }
            ottoProgramRoom = room;
            // Only state 0 outside time-shift can prompt. Answered rooms come back with state 1 or
            // -1 and are just stored.
            if (room.state == 0 && !getStationManager().isShiftMode()) {
                int uid = getUIManager().getCurrentUID();
                // The prompt appears only when no UI, or ID_UI_LIVE_INFO, is showing.
                if (uid == -1 || uid == 13) {
                    askJoinProgramRoom();
                }
            }
            getUIManager().showUI(UIManager.ID_UI_CAPTION, null);
        }

        @Subscribe
        public void onFloatAd(OttoFloatAd floatAd) {
            // The float ad is shown only when no UI is current (uid -1), so it never replaces an
            // open menu.
            int uid = getUIManager().getCurrentUID();
            Log.d(TAG, "onFloatAd current uid = " + uid);
            if (uid == -1) {
                getUIManager().showUI(UIManager.ID_UI_FLOAT_AD, floatAd);
            }
        }

        @Subscribe
        public void onMsgFromArt(OttoMsgFromArt event) {
            try {
                if ("art.name@playcube".equals(event.name)) {
                    JSONObject jobj = new JSONObject(event.message);
                    Log.d(TAG, "onMsgFromArt onReceive: " + jobj.toString());
                    String action = jobj.optString("action");
                    // restore sets the external tuner state to 0 and lost sets -1; other status
                    // values leave it unchanged.
                    if ("notifyTuner".equalsIgnoreCase(action)) {
                        String status = jobj.optString("status");
                        if ("restore".equals(status)) {
                            getStationManager().setExtTunerState(0);
                        } else if ("lost".equals(status)) {
                            getStationManager().setExtTunerState(-1);
                        }
                    }
                }
                if ("art.name@ca".equals(event.name)) {
                    JSONObject jobj = new JSONObject(event.message);
                    Log.d(TAG, "onMsgFromArt onReceive: " + jobj.toString());
                    String action = jobj.optString("action");
                    // An empty msg closes the scroll display and asks at once for the next
                    // message. Otherwise commonOp 193 may take over, or the message is shown and,
                    // unless timeout is -1, closed after timeout seconds before the next one is
                    // asked for. Example: timeout 5 closes it after 5000 ms.
                    if ("onScrollMessage".equalsIgnoreCase(action)) {
                        String style = jobj.optString("style");
                        String msg = jobj.optString("msg");
                        int timeout = jobj.optInt("timeout");
                        int count = jobj.optInt("count");
                        // One request object, to art.name@camsg, serves both the immediate and the
                        // delayed query for the next scroll message.
                        OttoMsgToArt msgToArt = new OttoMsgToArt();
                        msgToArt.name = "art.name@camsg";
                        msgToArt.message = "{\"action\":\"queryNextScrollMessage\"}";
                        if (TextUtils.isEmpty(msg)) {
                            // UI 127, the closable message UI and the displayed message are all
                            // cleared before the next message is asked for.
                            getUIManager().hideUI(127);
                            getUIManager().hideUI(UIManager.ID_UI_LIVE_MSG_CLOSABLE);
                            MessageDisplayUtil.closeMessage();
                            Log.d(TAG, "onMsgFromArt queryNextScrollMessage");
                            OttoUtils.postOnUiThread(msgToArt);
                            return;
                        }
                        if (StbApp.sApp.mOpApp.commonOp(193, msg, style, timeout, count) != null) {
                            return;
                        }
                        MessageDisplayUtil.showMessage(StbApp.sApp.getCurrentActivity(), msg, style, timeout, count);
                        // With timeout -1 nothing is scheduled, so the message stays until a later
                        // event with an empty msg closes it.
                        if (timeout == -1) {
                            return;
                        }
                        handler.postDelayed(() -> {
                            getUIManager().hideUI(127);
                            MessageDisplayUtil.closeMessage();
                            Log.d(TAG, "onMsgFromArt queryNextScrollMessage");
                            OttoUtils.postOnUiThread(msgToArt);
                        }, timeout * 1000L);
                    }
                    // The count is stored on the station manager and UI 26 is shown again so it
                    // can read the new value.
                    if ("onUnreadMailSize".equalsIgnoreCase(action)) {
                        int size = jobj.optInt("size");
                        getStationManager().caUnreadMailCount = size;
                        getUIManager().showUI(26);
                    }
                    if ("onUrgencyMails".equalsIgnoreCase(action)) {
                        String content = jobj.optString("content");
                        // The closable message carries the key dvb.osd.prompt, the mail content
                        // and the ext string dvb.osd.prompt.hint, with a built-in default.
                        ClosableLiveMsgFragment.MsgData data = new ClosableLiveMsgFragment.MsgData("dvb.osd.prompt", content, StringConfig.getExtString("dvb.osd.prompt.hint", "按【退出】键关闭"));
                        getUIManager().showUI(UIManager.ID_UI_LIVE_MSG_CLOSABLE, data);
                    }
                }
            } catch (Exception e) {
                Log.w(TAG, "failed to pare " + event.message, e);
            }
        }

        @Subscribe
        public void onDvbNetState(OttoDvbNetState e) {
            Log.d(TAG, "onDvbNetState " + e);
            // Only type 1 with state 1 restarts live, and never in time-shift.
            if (e.type == 1 && e.state == 1) {
                if (!mStationManager.isShiftMode()) {
                    Log.d(TAG, "restart live play");
                    getStationManager().startLivePlay();
                }
            }
        }

        @Subscribe
        public void onLogout(StbApp.OttoUserLogout e) {
            Log.i(TAG, "onLogout");
            dataOk = false;
            emptyChannelList = true;
            getStationManager().stopLivePlay();
            clearStates();
        }

    };
    /**
     * dataOk is set only by a current channel source event and cleared on resume, logout and empty
     * data. emptyChannelList enables the forced first-channel start in onOttoChannelSourceEvent.
     */
    boolean dataOk = false, emptyChannelList = false;
    /**
     * True only after the deferred post in onResume registered ottoObject, so onPause unregisters
     * only what was registered.
     */
    private boolean ottoRegistered = false;

    /**
     * Any mute change shows UI 26 again.
     */
    SettingManager.CallBack mVMCallBack = new SettingManager.CallBack() {
        @Override
        public void onMuteStateChange(boolean mute) {
            getUIManager().showUI(26, null);
        }

    };
    /**
     * True from construction and after each onNewIntent without _client_resume. It is cleared by
     * the delayed caculateShowsOnResume post or by onChannelDataEmpty. While true, handleIntent
     * reads the launch intent instead of resuming, and onOttoChannelSourceEvent never forces a
     * first channel.
     */
    public boolean hasNewIntent = true;
    /**
     * Receives station manager events: channel changes, play states, time-shift errors and limits.
     * Most methods return at once when isFinished is true.
     */
    StationManager.CallBack mSMCallBack = new StationManager.CallBack() {
        @Override
        public void onChannelAfterChange(final AbsChannel channel, final AbsChannel lastChannel) {
            if (isFinished()) {
                return;
            }
            // requestData below needs mRecommendMannager non-null, and getRecommendManager stores
            // the new instance in it.
            if (mRecommendMannager == null) {
                getRecommendManager();
            }
            boolean isLocked = getDataManager().getBusinessSource().isChannelLocked(channel);

            // The background view shows for service type 2 channels, or for locked channels when
            // sLiveLockChannelIsShowBgDefault is set; otherwise it is hidden.
            if (channel.getServiceType() == 2 || (isLocked && BusinessConfig.sLiveLockChannelIsShowBgDefault)) {
                LogHelper.e("set bd img");
                broadcast_ad.setVisibility(View.VISIBLE);
                // The background is loaded once per view: a themed drawable named
                // live_broadcast_bg first, then a packaged drawable of that name. An identifier of
                // 0 means none exists and it stays empty. clearStates sets it back to null so it
                // loads again.
                if (broadcast_ad.getBackground() == null) {
                    String name = "live_broadcast_bg";
                    Drawable drawable = ThemeManager.forContext(getContext()).syncGetImgOrGradient(name);
                    if (drawable != null) {
                        broadcast_ad.setBackgroundDrawable(drawable);
                    } else {
                        int id = getResources().getIdentifier(name, "drawable", getPackageName());
                        Log.d(TAG, name + " id = " + id);
                        if (id != 0) {
                            broadcast_ad.setBackgroundResource(id);
                        }
                    }
                }
                // sImageAdType 1 loads an ad URI built from the ad id and the homed play channel
                // id; other values let the operator app apply its own ad.
                if (BusinessConfig.sImageAdType == 1) {
                    Uri uri = HomedDataManager.getAdUri2(BusinessConfig.sHomedAdIdLiveBroadcastBg, getStationManager().getHomedPlayChannelId());
                    broadcast_ad.setAdUri(uri.toString());
                } else {
                    StbApp.sApp.mOpApp.applyCustomAd(broadcast_ad, BusinessConfig.sHomedAdIdLiveBroadcastBg, getStationManager().getPlayChannel());
                }
            } else {
                broadcast_ad.setVisibility(View.GONE);
            }
            if (isLocked) {
                getUIManager().showUI(UIManager.ID_UI_CHANNEL_LOCKED, null);
            } else {
                getUIManager().hideUI(UIManager.ID_UI_CHANNEL_LOCKED);
            }
            int IsPurchased;
            boolean channelHasHomedChannel = channel.hasDvbChannel();

            // A channel with DVB data counts as purchased (1) when sLiveFreeTrial is 0; otherwise
            // its own getIsPurchased value decides.
            if (channelHasHomedChannel && BusinessConfig.sLiveFreeTrial == 0) {
                IsPurchased = 1;
            } else {
                IsPurchased = channel.getIsPurchased();
            }
            Log.d(TAG, "onChannelAfterChange: IsPurchased = " + IsPurchased + " , sLiveFreeTrial =" + BusinessConfig.sLiveFreeTrial);
            // Value 0 shows UI 64 unless commonOp 139 returns non-null.
            if (IsPurchased == 0 && StbApp.sApp.mOpApp.commonOp(139) == null) {
                getUIManager().showUI(64, null);
            }
            OttoUtils.getBus().post(new OttoLiveChannelChange(channel));
            mRecommendMannager.requestData();
            getStationManager().updatePresentAndFollow(channel);
            getUIManager().showUI(26, null);
            configUiByChannel(channel);
            // A pending PF refresh for the previous channel is dropped; updateCurrentPF schedules
            // a new one only for a HomedChannel.
            uiHandler.removeMessages(MSG_UPDATE_PF);
            if (channel instanceof HomedChannel) {
                OttoUtils.postOnUiThread(new OttoEdtvSceneEvent(3, 1, channel.getChannelId()));
                updateCurrentPF();
            }
        }

        @Override
        public void onPlayStateChanged(int state) {
            Log.d(TAG, "onPlayStateChanged: isFinished = " + isFinished());
            if (isFinished()) {
                return;
            }
            OttoUtils.postOnUiThread(new OttoLivePlayStateChange(state));
            switch (state) {
                // -1: time-shift overlays go away and the live caption and info come back.
                case -1:
                    getUIManager().hideUI(UIManager.ID_UI_SHIFT_INFO);
                    getUIManager().hideUI(UIManager.ID_UI_SHIFT_LOADING);
                    getUIManager().showUI(UIManager.ID_UI_CAPTION, null);
                    getUIManager().showUI(UIManager.ID_UI_LIVE_INFO, null);
                    break;
                // 0: lock and channel-message overlays go away; the shift loading UI appears only
                // when sEnableShiftLoading is set.
                case 0:
                    getUIManager().hideUI(UIManager.ID_UI_CHANNEL_LOCKED);
                    getUIManager().hideUI(UIManager.ID_UI_LIVE_CHANNEL_MSG);
                    if (BusinessConfig.sEnableShiftLoading) {
                        getUIManager().showUI(UIManager.ID_UI_SHIFT_LOADING, null);
                    }
                    break;
                case 2:
                    // Any other visible fragment is hidden before ID_UI_SHIFT_INFO is shown; commonOp 171 can
                    // suppress ID_UI_SHIFT_INFO.
                    UIFragment ui = getUIManager().getCurrentFragment();
                    if (ui != null && ui.getUID() != 21) {
                        getUIManager().hideFragment(ui);
                    }
                    if (StbApp.sApp.mOpApp.commonOp(171) == null) {
                        getUIManager().showUI(UIManager.ID_UI_SHIFT_INFO, null);
                    }
                    getUIManager().showUI(UIManager.ID_UI_CAPTION, null);
                    break;

                case 3:
                    // The shift.pause.ad ext option defaults to 1; 0 turns off the pause UI.
                    int shiftPauseAd = BusinessConfig.getExtIntOption(1, new String[]{"shift.pause.ad"});
                    LogHelper.d("shiftPauseAd : " + shiftPauseAd);
                    if (shiftPauseAd != 0) {
                        getUIManager().showUI(UIManager.ID_UI_SHIFT_PAUSE, null);
                    }
                    break;

                case 7:
                    // State 7 is treated as a shift error with what and extra 6108 and a fixed
                    // message, so onShiftError's checks apply, including the early return outside
                    // time-shift.
                    onShiftError("播放失败", 6108, 6108);
                    break;
                case 9:
                    getUIManager().showUI(UIManager.ID_UI_SHIFT_INFO, null);
                    break;
            }
            // UI 138 is hidden for every state except -1, and UI 26 is shown for all states.
            if (state != -1) {
                getUIManager().hideUI(138);
            }
            getUIManager().showUI(26, null);
        }

        @Override
        public void onShiftError(final String msg) {
            LogHelper.e("shift error :" + msg);
            // Passes -1 for what and extra.
            onShiftError(msg, -1, -1);
        }

        @Override
        public void onShiftError(String msg, int what, int extra) {
            if (isFinished()) {
                return;
            }
            LogHelper.e("onShiftError what = " + what + ", extra = " + extra + ", msg = " + msg);
            if (!getStationManager().isShiftMode()) {
                return;
            }
            if (BusinessConfig.sEnableIPQAMFallbackToIP && getStationManager().shiftVodType == 1) {
                // Setting shiftVodType to 0 before the restart means a second failure skips this
                // branch and is reported below.
                getStationManager().shiftVodType = 0;
                getStationManager().restartShiftPlay();
                return;
            }

            // Shows ID_UI_LIVE_CHANNEL_MSG with the message from commonOp 68 or the default, destroys the shift
            // player, and returns to live after 2000 ms.
            if (BusinessConfig.sEnableIPTVErrorMsg) {
                getUIManager().hideUI(UIManager.ID_UI_SHIFT_LOADING);
                Object obj = StbApp.sApp.mOpApp.commonOp(68, msg, 4010);
                getUIManager().showUI(UIManager.ID_UI_LIVE_CHANNEL_MSG, obj == null ? StringConfig.sIPTV1005 : obj);
                if (getStationManager() instanceof BaseStationManagerImpl) {
                    ((BaseStationManagerImpl) getStationManager()).destroyShiftPlayer();
                }
                LiveApp.getInstance().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        LogHelper.e("onShiftError reStartLivePlay");
                        getUIManager().hideUI(UIManager.ID_UI_LIVE_CHANNEL_MSG);
                        getStationManager().startLivePlay();
                    }
                }, 2000);
                return;
            }
            // A String result from commonOp 161 replaces the message. The value intercept ends the
            // method with no toast and no return to live.
            Object obj = StbApp.sApp.mOpApp.commonOp(161, msg, what, extra);
            if (obj instanceof String) {
                msg = (String) obj;
            }
            Log.d(TAG, "onShiftError " + msg);
            if (TextUtils.equals(msg, "intercept")) {
                Log.d(TAG, "onShiftError intercept for custom");
                return;
            }
            showMessage(msg);
            getUIManager().hideUI(UIManager.ID_UI_SHIFT_LOADING);
            getStationManager().startLivePlay();
        }

        @Override
        public void onShiftTimeUp() {
            if (isFinished()) {
                return;
            }
            showMessage(StringConfig.sFailedToTimeShift);
            if (BusinessConfig.sEnableCollectV2) {
                AppICHelper.me.currentAction.endActionTime = SystemClock.elapsedRealtime();
                AppICHelper.me.trackTimeShiftAction(AppICHelper.me.currentAction);
            }
            getStationManager().startLivePlay();
        }

        @Override
        public void onShiftReady() {
            if (isFinished()) {
                return;
            }
            Log.d(TAG, "onShiftReady: ");
            getUIManager().showUI(26, null);
            if (BusinessConfig.sEnableCollectV2) {
                AppICHelper.me.currentAction.endActionTime = SystemClock.elapsedRealtime();
                AppICHelper.me.trackTimeShiftAction(AppICHelper.me.currentAction);
            }
        }

        @Override
        public void onShiftPrepareStart(AbsChannel channel) {
            if (isFinished()) {
                return;
            }
            // Asks the business source for shift data for the channel.
            getDataManager().getBusinessSource().requestChannelShift(channel);
        }

        @Override
        public void onPlayMaxDot() {
            if (getStationManager().isShiftMode()) {
                getStationManager().startLivePlay();
                getUIManager().showUI(UIManager.ID_UI_LIVE_INFO, "seek");
            } else {
                noticyDateChange(0);
            }
        }

        @Override
        public void onPlayMinDot() {
            handler.removeCallbacks(showPlayMinDot);
            handler.postDelayed(showPlayMinDot, 500);
        }

        @Override
        public void onChannelBeforeChange(final AbsChannel channel, final AbsChannel lastChannel) {
            if (isFinished()) {
                return;
            }
            Log.e("live_debug", " onChannelBeforeChange");
            getUIManager().hideUI(UIManager.ID_UI_PWD_UNLOCK);
            getUIManager().hideUI(UIManager.ID_UI_CHANNEL_LOCKED);
            getUIManager().hideUI(UIManager.ID_UI_CHANNEL_LOCKED_OFFLINE);
            getUIManager().hideUI(64);
            getUIManager().hideUI(UIManager.ID_UI_OPTIONS);
            getUIManager().hideUI(150);
            getUIManager().hideUI(149);
            // Replaying the same channel keeps ID_UI_LIVE_CHANNEL_MSG on screen.
            if (channel != lastChannel) {
                getUIManager().hideUI(UIManager.ID_UI_LIVE_CHANNEL_MSG);
            }
            getUIManager().hideUI(138);
            getUIManager().showUI(UIManager.ID_UI_CAPTION, null);
            uiHandler.removeMessages(MSG_SAVE_OFF_CHANNEL);
            uiHandler.sendEmptyMessageDelayed(MSG_SAVE_OFF_CHANNEL, BusinessConfig.sLiveSaveOffChannelDelay);
        }

        @Override
        public void giveUpShiftPaly() {
            // Only hides the shift loading UI.
            getUIManager().hideUI(UIManager.ID_UI_SHIFT_LOADING);
        }

    };

    /**
     * Registered in onCreate and kept until onDestroy. On a connectivity change it sends
     * data-change type 3 and gives the online state to the station manager; it does nothing while
     * finishing.
     */
    public BroadcastReceiver mNetworkReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (!isFinishing()) {
                getUIManager().dispatchDataChange(3, null);
                getStationManager().handleNetChange(JSONApiHelper.isOnline(getBaseContext()));
            }
        }
    };
    /**
     * Registered in onResume and unregistered in onPause. It reads the mute extra, default false,
     * into the setting manager.
     */
    public BroadcastReceiver mMuteReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            LogHelper.i("receive mMuteReceiver ");
            boolean mute = intent.getBooleanExtra("mute", false);
            LogHelper.i("receive mMuteReceiver mute :" + mute);
            getSettingManager().changeMute(mute);
        }
    };

    /**
     * UI 26 is shown again only if already added, so a mute change does not open it.
     */
    public BroadcastReceiver mMuteChangeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Log.d(TAG, "mMuteChangeReceiver onReceive " + intent.toUri(0));
            if (getUIManager().isFragmentAdded(26)) {
                Log.d(TAG, "update mute display");
                getUIManager().showUI(26);
            }
        }
    };

    /**
     * Request body for setLaunchTo. control is sent as JSON and carries the system control map
     * plus launch_to.
     */
    public static class SetRequest extends BaseRequest {
        public Map<String, String> control = new HashMap<>();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LiveApp.getInstance().init(StbApp.sApp);
        LogHelper.i(TAG, "onCreate");
        setContentView(R.layout.live_activity_live);
        View root = findViewById(R.id.frame);
        // commonOp 192 gets the root view before any listener is attached.
        StbApp.sApp.mOpApp.commonOp(192, root);
        // Every touch goes to the root. ACTION_UP goes to SlideController before the gesture
        // detector; down and scroll are forwarded to it, and single taps toggle UIs.
        final SlideController slideController = new SlideController(this);
        final GestureDetector detector = new GestureDetector(this, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onSingleTapConfirmed(MotionEvent e) {
                int uid = getUIManager().getCurrentUID();
                LogHelper.i("GestureDetector onSingleTapConfirmed uid = " + uid);
                // With a UI open, a tap closes it. With none open and data ready, it opens the
                // configured UI: default 21 in time-shift, 32 in live.
                if (uid != -1) {
                    getUIManager().hideCurrentUI();
                } else if (isReadyOK()) {
                    boolean isShiftMode = getStationManager().isShiftMode();
                    if (isShiftMode) {
                        getUIManager().showUI(BusinessConfig.getExtIntOption("shift.single_tap_confirmed.ui", 21));
                    } else {
                        getUIManager().showUI(BusinessConfig.getExtIntOption("live.single_tap_confirmed.ui", 32));
                    }
                }
                return true;
            }

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                LogHelper.i("GestureDetector onScroll");
                return slideController.onScroll(e1, e2, distanceX, distanceY);
            }

            @Override
            public boolean onDown(MotionEvent e) {
                LogHelper.i("GestureDetector onDown");
                slideController.onDown(e);
                return super.onDown(e);
            }
        });
        root.setOnTouchListener((v, event) -> {
            LogHelper.i("GestureDetector onTouchEvent action = " + event.getAction());
            if (event.getAction() == MotionEvent.ACTION_UP) {
                slideController.onUp(v, event);
            }
            detector.onTouchEvent(event);
            // Returning true keeps every touch event at the root.
            return true;
        });
        broadcast_ad = (ImgAdView2) findViewById(R.id.broadcast_ad);
        root.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                LogHelper.i("root onKey keyCode = " + keyCode + ", action = " + event.getAction());
                // Logs only; false leaves the key to the rest of the dispatch chain.
                return false;
            }
        });
        // Creates the setting manager before loadFragments, the empty hook that subclasses
        // override.
        getSettingManager();
        loadFragments();
        IntentFilter mIf1 = new IntentFilter();
        mIf1.addAction("android.net.conn.CONNECTIVITY_CHANGE");
        // The network and DP receivers live until onDestroy, unlike the mute receivers, which
        // follow resume and pause.
        registerReceiver(mNetworkReceiver, mIf1);
        IntentFilter mIf2 = new IntentFilter();
        mIf2.addAction("com.melsadex.join.service.StbSendToAPPBroadcastPull");
        registerReceiver(mDPReceiver, mIf2);
        LiveICHelper.me.setLiveActivity(this);
        // When the app property live_init is present, it is evaluated as a local intent function
        // URI.
        if (BeanFactory.sMe.getAppProp("live_init") != null) {
            String uri = BeanFactory.sMe.getAppProp("live_init");
            Log.d(TAG, "onCreate evalAction live_init... uri=" + uri);
            LocalIntentUtils.evalFunc(uri);
        }
    }

    @Override
    public int getSceneState() {
        if (getStationManager().isShiftMode()) {
            return 2;
        } else {
            return 1;
        }
    }

    @Override
    public Object getSceneData() {
        return null;
    }

    /**
     * Runs from the delayed MSG_SAVE_OFF_CHANNEL or directly from onPause, and only in liveMode 0.
     * A channel compatible with service type 1, or any channel when sEnableIPTVFunction is on, is
     * saved as off channel, and a HomedChannel id also goes into LiveApp.sLastHomedChannelId.
     */
    protected void businessSaveOffChannel() {
        if (liveMode == 0) {
            AbsChannel channel = getStationManager().getPlayChannel();
            if (channel == null) {
                return;
            }
            if (HomedDataManager.isCompatibleServiceType(channel.getServiceType(), 1) || BusinessConfig.sEnableIPTVFunction) {
                if (channel instanceof HomedChannel) {
                    LiveApp.sLastHomedChannelId = channel.getChannelId();
                }
                getDataManager().getBusinessSource().saveOffChannel(channel);
            } else {
                Log.d(TAG, "businessSaveOffChannel ignore none tv channel " + channel.getChannelName());
            }
        }
    }

    public OttoProgramRoom ottoProgramRoom;

    /**
     * Prompts only when the stored room has state 0 and its id matches the playing channel. The
     * text includes result.total and, when known, the present program name in 《》.
     */
    public void askJoinProgramRoom() {
        AbsChannel ch = getStationManager().getPlayChannel();
        if (ottoProgramRoom == null || ottoProgramRoom.state != 0) {
            return;
        }
        if (ch == null || !TextUtils.equals(ch.getChannelId(), ottoProgramRoom.id)) {
            return;
        }
        AbsEPGEvent event = getDataManager().getEpgSource().getPresentEvent(ch);
        String name = "";
        if (event != null) {
            name = "《" + event.getName() + "》";
        }
        String msg = "您附近有" + ottoProgramRoom.data.result.total + "个人正在聊" + name + ",一起加入聊聊节目吧。";
        final String yes = "立即加入";
        final String no = "稍后再说";
        LiveOptionsFragment.OptionData optionData = new LiveOptionsFragment.OptionData(msg, new CallbackT<String>() {
            @Override
            public int onCallback(int type, String data) {
                // Yes sets state 1 and any other answer sets -1. Reposting the room on the bus
                // makes onRoomStateChange store the answer without prompting again.
                ottoProgramRoom.state = yes.equals(data) ? 1 : -1;
                OttoUtils.postOnUiThread(ottoProgramRoom);
                return 0;
            }
        }, yes, no);
        getUIManager().showUI(UIManager.ID_UI_OPTIONS, optionData);
    }

    /**
     * Wall-clock time of the last onResume. onPause needs more than 400 ms since then before it
     * records the pause media id.
     */
    private long lastResumeTime;

    @Override
    protected void onResume() {
        lastResumeTime = System.currentTimeMillis();
        LogHelper.i(TAG, "onResume lastResumeTime = " + lastResumeTime);
        StbApp.setMediaPlayingState(true);
        // False from onPlayStart means the account's play time is used up. The reaction is posted
        // to run after onResume: with sChildLockDurationUI 1, live stops and the child lock shows;
        // otherwise a toast and finish.
        if (AccountPlayTimeTracker.sMe.onPlayStart(null) == false) {
            uiHandler.post(new Runnable() {
                @Override
                public void run() {
                    Log.d(TAG, "accountPlayTime used out, exit Live");
                    if (BusinessConfig.sChildLockDurationUI == 1) {
                        getStationManager().stopLivePlay();
                        getUIManager().showUI(UIManager.ID_UI_CHILD_LOCKED);
                    } else {
                        Messager.show(StringConfig.sChildLockPlayTimeoutHint, 3000);
                        finish();
                    }
                }
            });
        }
        // dataOk is cleared so isReadyOK waits for a fresh channel source event after every
        // resume.
        dataOk = false;
        emptyChannelList = false;
        resumeFlag = true;
        isPaused = false;
        // The first resume does not count as a return, so resumeFlag stays false.
        if (isFirstFlag) {
            resumeFlag = false;
            isFirstFlag = false;
        }
        super.onResume();
        getStationManager().onResume();
        getUIManager().setPaused(false);
        getDataManager().init(this);// 初始化数据源
        getSettingManager().saveVolumeData();
        getStationManager().initVideoArea();// 播放器初始化

        // The wait runs on its own thread so the main thread stays free for the bus events that
        // set dataOk.
        new Thread(mInitRunnable).start();
        handler.post(new Runnable() {
            @Override
            public void run() {
                Log.d(TAG, "isPaused = " + isPaused);
                if (!isPaused) {
                    OttoUtils.getBus().register(ottoObject);
                    ottoRegistered = true;
                }
            }
        });
        IntentFilter mIf3 = new IntentFilter();
        mIf3.addAction("com.tvspeech.action.mute");
        registerReceiver(mMuteReceiver, mIf3);
        registerReceiver(mMuteChangeReceiver, new IntentFilter("android.media.STREAM_MUTE_CHANGED_ACTION"));
        StbApp.sApp.mOpApp.commonOp(119, this);

        StbApp.sApp.mOpApp.onLiveResume(this);

        LogHelper.i(TAG, "onResume  --end");

        // Posts a queryUnreadMailSize request for art.name@camsg on the bus. onMsgFromArt stores
        // counts that arrive with action onUnreadMailSize.
        OttoMsgToArt msgToArt = new OttoMsgToArt();
        msgToArt.name = "art.name@camsg";
        msgToArt.message = "{\"action\":\"queryUnreadMailSize\"}";
        OttoUtils.postOnUiThread(msgToArt);
    }


    /**
     * Waits on a worker thread until isReadyOK, sleeping step ms each pass. count = 10000 / 10 =
     * 1000 passes, about 10 s. Finishing or pausing ends the wait silently. Running out of passes
     * is a load timeout; success picks the channel and hands it to caculateShowsOnResume.
     */
    private Runnable mInitRunnable = new Runnable() {
        @Override
        public void run() {

            long total = 10000, step = 10;
            long count = total / step;
            int i = 0;
            // True without a DVB player or when sLiveChannelStrategy is 1; boot play of such a
            // stream also needs a logged-in user.
            boolean isIpPlay = !HomedDataManager.isDvbPlayer() || BusinessConfig.sLiveChannelStrategy == 1;
            // Only liveMode 0 within 10 s of app start by elapsedRealtime qualifies. For example,
            // 7000 ms after start qualifies and 11000 ms does not.
            boolean bootPlay = liveMode == 0
                    && SystemClock.elapsedRealtime() - StbApp.appStartElapsedTime < 10000;
            Log.d(TAG, "init bootPlay = " + bootPlay + ", isIpPlay = " + isIpPlay);
            do {
                try {
                    Thread.sleep(step);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                // The counter goes up only after a sleep, so the first readiness test comes after
                // 10 ms and i counts completed waits.
                if (i < count && !isFinishing() && !isPaused) {
                    i++;
                } else {
                    break;
                }
                // Boot play does not wait for full readiness. It runs at once without a DVB
                // player, or once the station manager is ready after more than 5 passes (about 50
                // ms). IP play also needs login.
                if (bootPlay && (HomedDataManager.isDvbPlayer() == false || (getStationManager().isReadbyOK() && i > 5))
                        && (isIpPlay == false || StbApp.isLogin())) {
                    // The last live id and URL come from the default KVStore. bootPlayUrl keeps
                    // the URL for the freq and program check in onOttoChannelSourceEvent.
                    String id = KVStore.defaultStore().decodeString("core.lastlive.id");
                    String url = KVStore.defaultStore().decodeString("core.lastlive.url");
                    bootPlayUrl = url;
                    boolean sEnableAPICache = BusinessConfig.sEnableAPICache;
                    Log.d(TAG, "kv bootPlay isIpPlay = " + isIpPlay + ", sEnableAPICache = " + sEnableAPICache + " id=" + id + ", url=" + url);
                    if (TextUtils.isEmpty(url) == false
                            && sEnableAPICache) {
                        // A URL with proxy= while HomedDataManager.liveProxy is empty keeps
                        // bootPlay true, so a later pass tries again.
                        if (url.lastIndexOf("proxy=") != -1 && TextUtils.isEmpty(HomedDataManager.liveProxy)) {
                            bootPlay = true;//wait for proxy ready
                            Log.d(TAG, "kv bootPlay wait for proxy ready");
                        } else {
                            // Cleared before playing so the cached stream starts at most once per
                            // run.
                            bootPlay = false;
                            // Everything after tick= is cut and the current elapsedRealtime
                            // appended, then a proxy parameter may be added. For example,
                            // ...&tick=123 becomes ...&tick= followed by the current value;
                            // parameters after tick are not kept.
                            int idx = url.lastIndexOf("tick=");
                            if (idx != -1) {
                                String tick = url.substring(0, idx + 5) + SystemClock.elapsedRealtime();
                                url = HomedDataManager.maybeAddProxyParam(tick);
                                Log.i(TAG, "bootPlay modify tick, new url = " + url);
                            }
                            // enable_boot_play defaults to 1; 0 skips the cached start but still
                            // clears bootPlay.
                            if (BusinessConfig.getExtIntOption("enable_boot_play", 1) == 1) {
                                getStationManager().directLivePlay(id, url);
                                StbApp.sApp.mOpApp.maybeNotifyBootAnimationEnd();
                            } else {
                                Log.d(TAG, "bootPlay disable boot play");
                            }
                        }
                    } else {
                        bootPlay = false;
                    }
                }
                Log.d(TAG, "cheack is  ReadyOK " + i + ", isPaused=" + isPaused);
            } while (isReadyOK() == false);
            // Paused or finishing during the wait: give up without a toast. The next onResume
            // starts a new runnable.
            if (isFinishing() || isPaused) {
                LogHelper.e("error state :activity has died");
                return;
            }
            // With finishing and paused handled above, i equal to count means the loop ran out of
            // passes.
            if (i >= count) {
                Log.d(TAG, "loading time out");
                if (StbApp.sApp.mOpApp.commonOp(179) == null) {
                    showMessage(R.string.toast_message_loading_time_up);
                    finish();
                }
                return;
            } else {
                StbApp.sApp.mOpApp.maybeNotifyBootAnimationEnd();
            }
            Log.d(TAG, "go play channel");
            final List<AbsChannel> channels = getDataManager().getChannelSource().getAllChannels();
            Log.d(TAG, "go play channel" + channels.size());
            // An empty list goes to onChannelDataEmpty, which may start a channel search.
            if (channels.size() == 0) {
                onChannelDataEmpty();
                return;
            }
            getStationManager().initVideoArea();
            // handleIntent picks a channel from the intent, or the channel to resume when there is
            // no new intent.
            AbsChannel channel = handleIntent();

            // A non-null commonOp 170 result replaces the channel with
            // LiveApp.sNextResumeChannelId when that id resolves. Otherwise, with no channel and a
            // pending sNextStartChannelId, that id is used, and -1 means getFirstChannel's choice.
            if (StbApp.sApp.mOpApp.commonOp(170, isBootToLive, channel) != null) {
                String channelId = LiveApp.sNextResumeChannelId;
                Log.d(TAG, "custome channelId =  " + channelId);
                AbsChannel schannel = getDataManager().getChannelSource().getChannelByID(channelId);
                Log.d(TAG, "custome channel =  " + schannel);
                if (schannel != null) {
                    channel = schannel;
                }
            } else if (channel == null && LiveApp.sNextStartChannelId != null) {
                if ("-1".equals(LiveApp.sNextStartChannelId)) {
                    channel = getFirstChannel(channels, null);
                } else {
                    channel = getDataManager().getChannelSource().getChannelByID(LiveApp.sNextStartChannelId);
                }
                Log.d(TAG, "sNextStartChannelId = " + LiveApp.sNextStartChannelId + ", ch = " + channel);
            }
            // sNextStartChannelId is used up here whether it matched or not.
            LiveApp.sNextStartChannelId = null;
            // Tracking value: 0 when the intent is not new, 8 when new with no pa and no channel,
            // and -1 on boot to live.
            int pa = getIntent().getIntExtra("pa", 0);
            Log.d(TAG, "go play channel pa = " + pa);
            if (!hasNewIntent) {
                pa = 0;
            } else if (pa == 0 && channel == null) {
                pa = 8;
            }
            // A non-null commonOp 27 result takes over starting playback entirely.
            if (StbApp.sApp.mOpApp.commonOp(27, channel, getIntent()) != null) {
                return;
            }
            // Keeps a chosen channel, else falls back; channels is non-empty here, so a channel is
            // set from this point.
            channel = getFirstChannel(channels, channel);//取得第一条播放数据
            // On boot to live the status becomes 0, the mode dialog is posted if allowed, and the
            // flag is cleared so later resumes do not repeat it.
            if (isBootToLive) {
                showModeSettingDialogStatus = 0;
                if (enableShowModeSetDialog()) {
                    LiveApp.getInstance().post(new Runnable() {
                        @Override
                        public void run() {
                            showModeSettingDialog(true);
                        }
                    });
                }
                isBootToLive = false;
                pa = -1;
            }
            LiveICHelper.me.trackChannelSwitch(pa, channel, true);
            Log.d(TAG, "go play channel select Program" + channel.getServiceId());
            Log.d(TAG, "go play channel select name" + channel.getChannelName());
            Log.d(TAG, "go play channel select ChannelNumber" + channel.getChannelNumber());

            getStationManager().initVideoArea();
            final AbsChannel finalChannel = channel;
            Log.d(TAG, "go play channel sLiveNewIntentEnterDelayTime = " + BusinessConfig.sLiveNewIntentEnterDelayTime);
            // The subclass gets the channel on the LiveApp handler, delayed by
            // sLiveNewIntentEnterDelayTime for a new intent and at once otherwise. hasNewIntent is
            // cleared only then, so it still reads true during the delay.
            LiveApp.getInstance().postDelayed(new Runnable() {
                @Override
                public void run() {
                    caculateShowsOnResume(finalChannel, hasNewIntent);
                    hasNewIntent = false;
                }
            }, hasNewIntent ? BusinessConfig.sLiveNewIntentEnterDelayTime : 0L);

        }
    };

    /**
     * Returns channel when non-null. Otherwise it tries the first saved history channel by name,
     * then the first service type 1 channel, then channels.get(0), so channels must be non-empty
     * when every lookup fails.
     */
    public AbsChannel getFirstChannel(List<AbsChannel> channels, AbsChannel channel) {
        if (channel == null) {
            channel = getDataManager().getChannelSource().getChannelByName(getSettingManager().getSaveHistoryChannel()[0]);
        }
        Log.d(TAG, "go play channel:" + channel);
        if (channel == null) {
            List<AbsChannel> tvChannels = getDataManager().getChannelSource().getChannelByServiceType(1);
            if (tvChannels.size() > 0) {
                channel = tvChannels.get(0);
            }
        }
        return channel == null ? channels.get(0) : channel;
    }

    @Override
    protected void onStop() {
        super.onStop();
        clearStates();
        if (!StbApp.isLogin()) {
            mUIManager = null;
        }
    }

    @Override
    public void onClientActivityDetached() {
        super.onClientActivityDetached();
        clearStates();
        getSettingManager().resetScreenBrightness(this);
    }

    /**
     * Shared by onStop, onClientActivityDetached and onLogout. Clearing the broadcast background
     * makes onChannelAfterChange load it again, and nulling ottoProgramRoom stops
     * askJoinProgramRoom from prompting.
     */
    protected void clearStates() {
        getStationManager().clearState();
        broadcast_ad.setImageDrawable(null);
        broadcast_ad.setBackground(null);
        getUIManager().clearCurrentFragment();
        ottoProgramRoom = null;
    }

    @Override
    protected void onPause() {

        long delta = System.currentTimeMillis() - lastResumeTime;
        LogHelper.i(TAG, "onPause hasNewIntent = " + hasNewIntent + ", delta = " + delta);
        StbApp.sApp.mOpApp.onLivePause(this);
        if (getStationManager().isShiftMode()) {
            LiveICHelper.me.trackTimeShiftExit(0);
        }
        if (getStationManager().isShiftMode() == false) {
            LiveICHelper.me.trackLiveExit();
        }
        //退出直播的时候需要取消account的授权
        getDataManager().getBusinessSource().maybeCancelChannelAuthorize();
        StbApp.setMediaPlayingState(false);
        AccountPlayTimeTracker.sMe.onPlayStop();
        // hasMessages must come before removeCallbacksAndMessages below, which throws the pending
        // save away.
        if (uiHandler.hasMessages(MSG_SAVE_OFF_CHANNEL)
                && BusinessConfig.sEnableIPTVFunction == false) {
            businessSaveOffChannel();
        }

        // Also drops delayed channel switches and PF refreshes posted through uiHandler.
        uiHandler.removeCallbacksAndMessages(null);
        if (ottoRegistered) {
            OttoUtils.getBus().unregister(ottoObject);
            ottoRegistered = false;
        }
        isPaused = true;
        getUIManager().setPaused(true);
        super.onPause();
        AbsChannel playChannel = getStationManager().getPlayChannel();
        // A playing channel not compatible with service type 1 is remembered in
        // sNextResumeChannelId, which handleIntent uses on a resume without a new intent.
        if (playChannel != null && !HomedDataManager.isCompatibleServiceType(playChannel.getServiceType(), 1)) {
            LiveApp.sNextResumeChannelId = getStationManager().getPlayChannel().getChannelId();
        }
        // Only a live channel playing for more than 400 ms since resume is recorded. For example,
        // a pause 300 ms after resume records nothing.
        if (getStationManager().isShiftMode() == false && playChannel != null && delta > 400) {
            HostActivity.setPauseMediaId("1", playChannel.getChannelId());
        }

        getDataManager().onPause();
        getStationManager().clearPlayData();
        ((BaseStationManagerImpl) getStationManager()).destroyShiftPlayer();
        getSettingManager().restoreVolumeData();
        // Without a pending new intent, an empty intent replaces the old one so extras such as pa
        // are not read again on the next resume.
        if (!hasNewIntent) {
            Log.d(TAG, "onPause clear last intent ");
            Intent intent = new Intent();
            setIntent(intent);
        }

        unregisterReceiver(mMuteReceiver);
        unregisterReceiver(mMuteChangeReceiver);
        getStationManager().onPause();
        OttoUtils.postOnUiThread(new OttoEdtvSceneEvent(3, -1));
        OttoUtils.postOnUiThread(new OttoEdtvSceneEvent(2, -1));

        dismissModeSettingDialog();
        Log.d(TAG, "onPause showModeSettingDialogStatus = " + showModeSettingDialogStatus);
        if (showModeSettingDialogStatus != -1) {
            showModeSettingDialogStatus = -1;
        }
        MessageDisplayUtil.closeMessage();
    }

    /**
     * Subclass hook, run on the LiveApp handler after mInitRunnable chose the channel. newIntent
     * tells whether the choice came from a fresh launch intent.
     */
    protected abstract void caculateShowsOnResume(AbsChannel playingChannel, boolean newIntent);


    @Override
    protected void onDestroy() {
        super.onDestroy();
        LogHelper.i(TAG, "onDestroy");
        getSettingManager().destroyData();
        if (mRecommendMannager != null) {
            mRecommendMannager.onDestroy();
        }
        mRecommendMannager = null;
        unregisterReceiver(mNetworkReceiver);
        unregisterReceiver(mDPReceiver);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        if (intent.getBooleanExtra("_client_resume", false)) {
            return;
        }
        LogHelper.e("onNewIntent");
        hasNewIntent = true;
        getUIManager().clearCurrentFragment();// 清除原来的显示
        setIntent(intent);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // Every touch restarts the UI auto-hide timer.
        getUIManager().resetHideTimer();
        return super.dispatchTouchEvent(ev);
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        int keyCode = event.getKeyCode();
        LogHelper.i("dispatchKeyEvent current focus = " + getCurrentFocus());
        if (!isReadyOK()) {
            if (event.getAction() == KeyEvent.ACTION_DOWN && keyCode >= KeyEvent.KEYCODE_0 && keyCode <= KeyEvent.KEYCODE_9) {
                GlobalChannelNumberInputHandler inputHandler = GlobalChannelNumberInputHandler.get();
                inputHandler.append(String.valueOf(keyCode - KeyEvent.KEYCODE_0));
                return true;
            }
            LogHelper.i("data not ready, discard key event");
            return true;
        }
        getUIManager().resetHideTimer();
        if (StbApp.sApp.mOpApp.commonOp(207) != null) {
            return true;
        }
        return super.dispatchKeyEvent(event);
    }

    @Override
    public void onBackPressed() {
    }

    /**
     * Switches to the station manager's last channel and shows live info; returns false when there
     * is none.
     */
    public boolean backToLastChannel() {
        AbsChannel lastChannel = getStationManager().getLastCannel();
        if (lastChannel != null) {
            getStationManager().switchTVChannel(lastChannel);
            getUIManager().showUI(UIManager.ID_UI_LIVE_INFO, null);
            return true;
        }
        return false;
    }

    /**
     * Set from the _boot_to_live_ intent extra in handleIntent and cleared by mInitRunnable after
     * use.
     */
    public boolean isBootToLive;
    /**
     * Written on the init thread during boot play and read by onOttoChannelSourceEvent on the main
     * thread.
     */
    String bootPlayUrl;

    protected void loadFragments() {

    }

    /**
     * Synchronized lazy creation; the field is nulled in onDestroy.
     */
    public synchronized RecommendManager getRecommendManager() {

        if (mRecommendMannager == null) {
            mRecommendMannager = new RecommendManager(this);
        }
        return mRecommendMannager;
    }

    /**
     * The factories are called only while the matching field is null. A null result makes the
     * getter throw IllegalStateException.
     */
    protected abstract UIManager createUIManager();

    protected abstract SettingManager createSettingManager();

    protected abstract StationManager createStationManager();

    protected abstract DataSourceManager createDataManager();

    protected abstract ADManager createADManager();

    @Override
    public synchronized UIManager getUIManager() {
        if (mUIManager == null) {
            mUIManager = createUIManager();
        }
        if (mUIManager == null) {
            throw new IllegalStateException(String.format("%s is not inited", "UIManager"));
        }
        return mUIManager;
    }


    @Override
    public synchronized SettingManager getSettingManager() {
        if (mDataSaveManager == null) {
            mDataSaveManager = createSettingManager();
        }
        if (mDataSaveManager == null) {
            throw new IllegalStateException(String.format("%s is not inited", "SettingManager"));
        }
        return mDataSaveManager;
    }

    @Override
    public synchronized StationManager getStationManager() {
        if (mStationManager == null) {
            mStationManager = createStationManager();
        }
        if (mStationManager == null) {
            throw new IllegalStateException(String.format("%s is not inited", "StationManager"));
        }
        return mStationManager;
    }

    @Override
    public synchronized DataSourceManager getDataManager() {
        if (mDataManager == null) {
            mDataManager = createDataManager();
        }
        if (mDataManager == null) {
            throw new IllegalStateException(String.format("%s is not inited", "DataManager"));
        }
        return mDataManager;
    }

    @Override
    public synchronized ADManager getADManager() {
        if (mADManager == null) {
            mADManager = createADManager();
        }
        if (mADManager == null) {
            throw new IllegalStateException(String.format("%s is not inited", "ADManager"));
        }
        return mADManager;
    }

    @Override
    public Context getContext() {
        return this;
    }

    @Override
    public void addFuncContext(Map<String, Object> extTargets) {
        extTargets.put("UIManager", getUIManager());
        extTargets.put("SettingManager", getSettingManager());
        extTargets.put("StationManager", getStationManager());
        extTargets.put("CurrentFragment", getUIManager().getCurrentFragment());
        extTargets.put("CurrentChannel", getStationManager().getPlayChannel());
    }

    /**
     * The one-argument form sends a null payload.
     */
    public void noticyDateChange(int type) {
        noticyDateChange(type, null);
    }

    public void noticyDateChange(int type, Object data) {
        getUIManager().dispatchDataChange(type, data);
    }

    /**
     * Posted to the LiveApp handler so the worker thread can call it; the message stays 3000 ms.
     */
    public void showMessage(final String msg) {
        LiveApp.getInstance().post(new Runnable() {
            @Override
            public void run() {
                Messager.show(msg, 3000);
            }
        });
    }


    public void showMessage(int res) {
        // The resource string is resolved on the calling thread before posting.
        showMessage(getResources().getString(res));
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {

    }

    public void startShiftPlay(long startTime) {
        // Type 0 with direct play per HomedDataManager.isIpMode and no auto play. The full method
        // fills start, and end stays 0.
        startShiftPlay(startTime, 0, HomedDataManager.isIpMode(), false, 0, 0);
    }

    /**
     * Mode 1 with startTime -1 shows sLiveSwitchBegin. Otherwise the shift toast appears only when
     * the loading UI is off. The mode goes to Constant.INTO_SHIFT_MODE before the start.
     */
    public void startShiftPlayByMode(long startTime, int mode) {
        if (mode == 1 && startTime == -1) {
            Messager.show(StringConfig.sLiveSwitchBegin, 1500);
        } else if (BusinessConfig.sEnableShiftLoading == false) {
            Messager.show(StringConfig.sLiveSwitchShift, 1500);
        }
        Constant.INTO_SHIFT_MODE = mode;
        startShiftPlay(startTime, mode, HomedDataManager.isIpMode(), false, 0, 0);
        // With sEnableCollectV2 a timed action is recorded. Otherwise trackTimeShiftStart runs
        // unless commonOp 62 is non-null, in which case only startTime -1 is tracked.
        if (BusinessConfig.sEnableCollectV2) {
            AppICHelper.me.setTimeShiftAction(SystemClock.elapsedRealtime(), mode == 1);
        } else {
            if (StbApp.sApp.mOpApp.commonOp(62) == null) {
                LiveICHelper.me.trackTimeShiftStart(mode == 1);
            } else if (startTime == -1) {
                LiveICHelper.me.trackTimeShiftStart(mode == 1);
            }
        }
    }

    /**
     * The playing channel must exist and be a shift channel. Failing that, a String from commonOp
     * 68 with code 3009 goes to the channel message UI, else a toast appears. A HomedChannel
     * without login, outside the DTV test environment, needs getIsPurchased 2.
     */
    public void startShiftPlay(long startTime, int type, boolean isDirectPlay, boolean autoPlay, long start, long end) {
        AbsChannel channel = getStationManager().getPlayChannel();
        if (channel == null || !getDataManager().getBusinessSource().isShiftChannel(channel)) {
            LogHelper.i("invalid timeshift param");
            Object obj = StbApp.sApp.mOpApp.commonOp(68, "", 3009);
            if (obj instanceof String) {
                getUIManager().showUI(UIManager.ID_UI_LIVE_CHANNEL_MSG, obj);
            } else {
                showMessage(StringConfig.sNotTimeShiftChannel);
            }
            return;
        }
        if (channel instanceof HomedChannel) {
            if (StbApp.isLogin() == false && TestEnviromentUtils.isDtvTest() == false) {
                if (channel.getIsPurchased() != 2) {
                    LogHelper.i("no_purchase_timeshift_package");
                    showMessage(StringConfig.sNotBookTimeShift);
                    return;
                }
            }

        }

        AbsEPGEvent presentEvent = getDataManager().getEpgSource().getPresentEvent(getStationManager().getPlayChannel());
        // Type 1 needs a present event and sets end to its end time. Type 0 sets start to now
        // minus VEDIO_DISTANCE_LIVE.
        if (type == 1) {
            if (presentEvent == null) {
                LogHelper.e("can't find current program at head shift");
                return;
            }
            end = presentEvent.getEndTime();
        }
        if (type == 0) {
            start = TimeHelper.currentTime() - BaseStationManagerImpl.VEDIO_DISTANCE_LIVE;
        }
        // The countdown and shift-data flags are reset before every start attempt.
        Constant.COUNT_DOWN_READY = true;
        Constant.SHIFT_DATA_READY = false;
        // A non-null commonOp 99 result skips the start hint and the actual start; commonOp 58
        // runs either way.
        if (StbApp.sApp.mOpApp.commonOp(99, channel) == null) {
            String startShiftHint = StringConfig.getExtString("start.shift.hint");
            LogHelper.i("startShiftPlay startShiftHint = " + startShiftHint);
            if (!TextUtils.isEmpty(startShiftHint)) {
                showMessage(startShiftHint);
            }
            getStationManager().startShiftPlay(startTime, type, isDirectPlay, autoPlay, start, end);
        }
        StbApp.sApp.mOpApp.commonOp(58);
    }

    /**
     * Returns the channel to play and sets the play circle, initUIid, initUIVal, backToExit,
     * isBootToLive and source. Without a new intent it returns the sNextResumeChannelId channel,
     * which it clears, or the current play channel, and the circle stays unchanged.
     */
    private AbsChannel handleIntent() {
        LogHelper.i("handleIntent hasNewIntent = " + hasNewIntent);
        // Reset first so a UI request from an earlier intent is not reused.
        initUIid = -1;
        initUIVal = null;
        LogHelper.i("handleIntent sNextResumeChannelId = " + LiveApp.sNextResumeChannelId);
        ChannelDataSource channelSource = getDataManager().getChannelSource();
        if (!hasNewIntent) {
            if (LiveApp.sNextResumeChannelId != null) {
                AbsChannel channel = channelSource.getChannelByID(LiveApp.sNextResumeChannelId);
                LiveApp.sNextResumeChannelId = null;
                return channel;
            }
            return getStationManager().getPlayChannel();
        }
        LiveApp.sNextResumeChannelId = null;
        Intent intent = getIntent();
        isBootToLive = intent.getBooleanExtra("_boot_to_live_", false);
        backToExit = intent.getBooleanExtra("back_to_exit", BusinessConfig.sLiveKeyBackToExit);
        LogHelper.i(TAG, "backToExit = " + backToExit + ", isBootToLive = " + isBootToLive);
        AbsChannel channel = null;
        // Default play circle, kept when no group is chosen; the same value is set on numeric
        // channel switches.
        long circle = 2147483642L;
        // A missing live_tag gives -2, which goes to the default branch.
        int live_flag = intent.getIntExtra("live_tag", -2);
        source = intent.getStringExtra("source");
        LogHelper.e("receive the flag is: " + live_flag + ", source = " + source);
        // Known source values set AppICHelper.drainageMode; other values leave it unchanged.
        if (!TextUtils.isEmpty(source)) {
            if ("hotkey".equals(source)) {
                AppICHelper.drainageMode = "12.2";
            } else if ("multiscreen".equals(source)) {
                AppICHelper.drainageMode = "9";
            } else if ("AUTO_TO_LIVE".equals(source)) {
                AppICHelper.drainageMode = "12.1";
            } else if ("small_to_full".equals(source)) {
                AppICHelper.drainageMode = "1";
            }
        }
        Log.e("live_debug", "receive the flag is: " + live_flag);
        // Any exception in the lookup, such as a bad number, is caught and logged, keeping
        // whatever channel was found so far.
        try {
            switch (live_flag) {
                case -1:
                    channel = channelSource.getChannelByName(getSettingManager().getSaveHistoryChannel()[0]);
                    break;
                // Tag 0 reads a long id and looks it up as a string.
                case 0: {
                    long channelId = intent.getLongExtra("live_channel_id_tag", 0L);
                    Log.d(TAG, "getIntent channelId: " + channelId);
                    channel = channelSource.getChannelByID("" + channelId);
                    break;
                }
                case 1: {
                    // Tag 1 parses the program number. With a frequency extra, frequency and
                    // service id must both match; otherwise service id alone.
                    int program_number = Integer.parseInt(intent.getStringExtra("live_program_tag"));
                    String freq = intent.getStringExtra("live_frequence_tag");
                    Log.d(TAG, "getIntent program_number: " + program_number + ", freq=" + freq);
                    if (freq != null) {
                        channel = channelSource.getChannelByFrequencyServiceId(Long.parseLong(freq), program_number);
                    } else {
                        channel = channelSource.getChannelByServiceID(program_number);
                    }
                    break;
                }
                case 2:
                    if (intent.getStringExtra("live_channel_number_tag") != null) {
                        int channel_number = Integer.parseInt(intent.getStringExtra("live_channel_number_tag"));
                        Log.d(TAG, "getIntent channel_number: " + channel_number);
                        // With sGlobalNumberSwitchServiceType 0 the number matches any channel;
                        // otherwise only within that service type.
                        if (BusinessConfig.sGlobalNumberSwitchServiceType == 0) {
                            channel = channelSource.getChannelByNumber(channel_number);
                        } else {
                            channel = channelSource.getChannelByServiceTypeAndNumber(BusinessConfig.sGlobalNumberSwitchServiceType, channel_number);
                        }
                    }
                    break;
                case 3:
                    if (intent.getStringExtra("live_channel_name_tag") != null) {
                        String channel_name = intent.getStringExtra("live_channel_name_tag");
                        Log.d(TAG, "getIntent channel_name: " + channel_name);
                        channel = channelSource.getChannelByName(channel_name);
                    }
                    break;
                // Tags 4 and 5 choose no channel here.
                case 4:
                case 5:
                    break;
                case 6: {
                    String channelId = getIntent().getStringExtra("live_channel_id_tag");
                    if (channelId != null) {
                        channel = channelSource.getChannelByID(channelId);
                    }
                    break;
                }
                // Tag 8 takes the first channel of the named group.
                case 8:
                    if (intent.getStringExtra("live_group_id_tag") != null) {
                        String group_id = intent.getStringExtra("live_group_id_tag");
                        Log.d(TAG, "getIntent group_id: " + group_id);
                        List<AbsChannel> channels = channelSource.getChannelByGroup(group_id);
                        if (channels != null && channels.size() > 0) {
                            channel = channels.get(0);
                        }
                    }
                    break;
                case 9: {
                    List<AbsChannel> tvChannels = channelSource.getChannelByServiceType(1);
                    channel = tvChannels != null && tvChannels.size() != 0 ? tvChannels.get(0) : null;
                    break;
                }
                case 10: {
                    // Tag 10 tries fuzzy_name as a name, then as a number when all digits, then
                    // turn_previous (exact case) or turn_next (any case) from getFirstChannel's
                    // choice with the current circle, and last as a channel id.
                    String uni_name = intent.getStringExtra("fuzzy_name");
                    LogHelper.i("intent fuzzy_name :" + uni_name);
                    channel = channelSource.getChannelByName(uni_name);
                    if (channel == null && TextUtils.isDigitsOnly(uni_name)) {
                        channel = channelSource.getChannelByNumber(Integer.parseInt(uni_name));
                    }
                    if (channel == null) {
                        AbsChannel first = getFirstChannel(channelSource.getAllChannels(), null);
                        if ("turn_previous".equals(uni_name)) {
                            channel = getDataManager().caculateChannelChange(-1, circle, first);
                        } else if ("turn_next".equalsIgnoreCase(uni_name)) {
                            channel = getDataManager().caculateChannelChange(1, circle, first);
                        }
                    }
                    if (channel == null) {
                        channel = channelSource.getChannelByID(uni_name);
                    }
                    break;
                }
                default: {
                    // A missing program extra becomes the text null, which fails to parse and
                    // leaves service at -1.
                    String program_str = ("" + intent.getStringExtra("program")).trim();
                    String bouquet_str = intent.getStringExtra("bouquet");
                    String group_name = intent.getStringExtra("group_name");
                    String uniId = intent.getStringExtra("uni_id");
                    LogHelper.i("intent program_str :" + program_str + ", uniId=" + uniId);
                    LogHelper.i("intent bouquet_st :" + bouquet_str);
                    LogHelper.i("intent group_name :" + group_name);
                    if (!TextUtils.isEmpty(uniId)) {
                        // several ids separated by '|', first match wins
                        String[] secs = uniId.split("\\|");
                        for (String uid : secs) {
                            channel = channelSource.getChannelByID(uid);
                            if (channel != null) {
                                break;
                            }
                            // An all-digit id that is not a channel id is also tried as a service
                            // id; parse errors are ignored.
                            if (TextUtils.isDigitsOnly(uid)) {
                                try {
                                    channel = channelSource.getChannelByServiceID(Integer.parseInt(uid));
                                    if (channel != null) {
                                        break;
                                    }
                                } catch (Throwable ignored) {
                                }
                            }
                        }
                    } else {
                        int service = -1;
                        try {
                            service = Integer.parseInt(program_str);
                        } catch (NumberFormatException ignored) {
                        }
                        channel = channelSource.getChannelByServiceID(service);
                    }
                    long circle_id = 0L;
                    AbsChannelGroup group = null;
                    // The group comes from a numeric bouquet id first, else from group_name. An
                    // unparsable group id there sets circle_id to the default circle value.
                    if (bouquet_str != null && !"".equals(bouquet_str)) {
                        circle_id = Long.parseLong(bouquet_str);
                        group = channelSource.getGroupById("" + circle_id);
                    } else if (group_name != null && !"".equals(group_name)) {
                        group = channelSource.getGroupByName(group_name);
                        if (group != null) {
                            try {
                                circle_id = Long.parseLong(group.getGroupId());
                            } catch (Exception e) {
                                e.printStackTrace();
                                circle_id = 2147483642L;
                            }
                        }
                    }
                    // No group: the circle stays at its default and any service-id channel is
                    // kept. A positive circle_id of 99999 selects the first service type 1
                    // channel; any other positive one toasts that no group was found.
                    if (group == null) {
                        if (circle_id > 0L) {
                            if (circle_id == 99999L) {
                                List<AbsChannel> tvChannels = channelSource.getChannelByServiceType(1);
                                channel = tvChannels != null && tvChannels.size() != 0 ? tvChannels.get(0) : null;
                            } else {
                                showMessage(R.string.toast_message_no_group);
                            }
                        }
                        LogHelper.i("no match group ");
                        break;
                    }
                    // A found group sets the circle, and its first channel is used when none was
                    // chosen.
                    circle = circle_id;
                    if (channel == null) {
                        List<AbsChannel> groupChannels = channelSource.getChannelByGroup(group);
                        channel = groupChannels != null && groupChannels.size() != 0 ? groupChannels.get(0) : null;
                    }
                    break;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        int serviceType = intent.getIntExtra("serviceType", -1);
        // A positive serviceType forces a compatible channel: the history channel if none was
        // chosen, then the first channel of that type when incompatible. The circle becomes that
        // channel's first group id.
        if (serviceType > 0) {
            LogHelper.i("intent handle , serviceType = " + serviceType);
            if (channel == null) {
                channel = channelSource.getChannelByName(getSettingManager().getSaveHistoryChannel()[0]);
            }
            if (channel == null || !HomedDataManager.isCompatibleServiceType(channel.getServiceType(), serviceType)) {
                List<AbsChannel> list = channelSource.getChannelByServiceType(serviceType);
                if (list != null && list.size() > 0) {
                    channel = list.get(0);
                }
            }
            if (channel != null) {
                List<AbsChannelGroup> gps = channelSource.getGroupForChannel(channel);
                if (gps != null && gps.size() > 0) {
                    try {
                        circle = Integer.parseInt(gps.get(0).getGroupId());
                    } catch (NumberFormatException e) {
                        Log.w(TAG, e);
                        circle = 2147483642L;
                    }
                }
            }
        }
        String initUi = intent.getStringExtra("initUI");
        // Keywords map to UI ids 61, 62 and 70 with their values; channel_btv defaults its value
        // to btv when initVal is missing.
        if ("channel_group".equalsIgnoreCase(initUi)) {
            initUIid = 61;
            initUIVal = "group";
        } else if ("channel_btv".equalsIgnoreCase(initUi)) {
            initUIid = 62;
            initUIVal = intent.getStringExtra("initVal");
            if (initUIVal == null) {
                initUIVal = "btv";
            }
        } else if ("mosaic".equalsIgnoreCase(initUi)) {
            initUIid = 70;
        } else if ("favorite".equalsIgnoreCase(initUi)) {
            initUIid = 61;
            initUIVal = "favorite";
        } else if ("rank".equalsIgnoreCase(initUi)) {
            initUIid = 61;
            initUIVal = "rank";
        } else if (initUi != null && initUi.startsWith("id_")) {
            // format: id_<uid>[_<value>]
            String str = initUi.substring(3);
            // Example: id_61_group gives initUIid 61 and initUIVal group; id_70 gives 70 with no
            // value. A non-numeric uid is logged and leaves -1.
            int idx = str.indexOf('_');
            try {
                if (idx == -1) {
                    initUIid = Integer.parseInt(str);
                } else {
                    initUIid = Integer.parseInt(str.substring(0, idx));
                    initUIVal = str.substring(idx + 1);
                }
            } catch (Exception e) {
                Log.w(TAG, e);
            }
        }
        LogHelper.i("intent handle ,and channel is :" + circle + ", initUIid = " + initUIid + ", initUIVal = " + initUIVal);
        LogHelper.i("intent handle ,and channel is :" + (channel == null ? "null" : channel.getChannelName()));
        Log.e("live_debug", "intent handle ,and channel is : " + (channel != null ? channel.getChannelName() : "null"));
        // pa is read here only for the log.
        int pa = intent.getIntExtra("pa", 0);
        Log.d(TAG, "intent handle pa = " + pa);
        getStationManager().setPlayCircle(circle);
        // live_tag -1, the history-channel case, is written back into the intent.
        intent.putExtra("live_tag", -1);
        intent.putExtras(new Bundle());
        return channel;
    }


    /**
     * A non-null commonOp 106 result takes over. With sLiveNumberSwitchLockServiceType the number
     * is matched within the playing channel's service type first, then across all channels.
     */
    public void switchChannelByNum(int channelNumber) {
        LogHelper.i(TAG, "switchChannelByNum channelNumber = " + channelNumber);
        if (StbApp.sApp.mOpApp.commonOp(106, this, channelNumber) != null) {
            LogHelper.i(TAG + " switchChannelByNum to another way");
            return;
        }
        AbsChannel channel = null;
        AbsChannel playChannel = getStationManager().getPlayChannel();
        if (BusinessConfig.sLiveNumberSwitchLockServiceType && playChannel != null) {
            channel = getDataManager().getChannelSource().getChannelByServiceTypeAndNumber(playChannel.getServiceType(), channelNumber);
        }
        if (channel == null) {
            channel = getDataManager().getChannelSource().getChannelByNumber(channelNumber);
        }
        // The channel before the first digit is kept until notifyNumberInputEnd, so a multi-digit
        // entry sets it as last channel rather than any channel passed on the way.
        if (channelBeforeNumberInput == null) {
            channelBeforeNumberInput = playChannel;
        }


        if (channel != null) {
            if (channel != playChannel) {
                StationManager stationManager = getStationManager();
                // A numeric switch resets the play circle to the default value.
                stationManager.setPlayCircle(2147483642L);
                stationManager.startLivePlay(channel);
                getUIManager().showUI(UIManager.ID_UI_LIVE_INFO, null);
                if (channelBeforeNumberInput != null) {
                    getStationManager().setLastChannel(channelBeforeNumberInput);// 设置最近播放频道
                }
                // Tracked only in live mode.
                if (getStationManager().isShiftMode() == false) {
                    LogHelper.i(TAG, "switchChannelByNum trackChannelSwitch" + channelNumber);
                    LiveICHelper.me.trackChannelSwitch(3);
                }
            }
        }

    }

    private AbsChannel channelBeforeNumberInput = null;

    public void notifyNumberInputEnd() {
        // 数字切台结束后保存历史频道
        AbsChannel channel = getStationManager().getPlayChannel();
        if (channel != null) {
            getSettingManager().saveHistoryChannel(channel);
        }
        channelBeforeNumberInput = null;
        // A non-null commonOp 177 result skips the number UI update.
        if (StbApp.sApp.mOpApp.commonOp(177) == null) {
            LogHelper.i(TAG, "notifyNumberInputEnd SHOW NUMBER UI");
            // ID_UI_LIVE_NUMBER is shown only while ID_UI_LIVE_INFO is the current UI; otherwise it is hidden.
            if (getUIManager().getCurrentUID() != UIManager.ID_UI_LIVE_INFO) {
                getUIManager().hideUI(UIManager.ID_UI_LIVE_NUMBER);
            } else {
                getUIManager()
                        .showUI(UIManager.ID_UI_LIVE_NUMBER, null);
            }
        }
    }

    @Override
    public int getManagerType() {
        return 1;
    }

    /**
     * Created on the first setTrackInfo; get and remove return null before that.
     */
    private ArrayMap<String, Object> mLiveTrackInfoMap = null;

    @Override
    public void setTrackInfo(String key, Object value) {
        Log.i(TAG, "live" + " [setTrackInfo] key = " + key + ",value = " + value);
        if (mLiveTrackInfoMap == null) {
            mLiveTrackInfoMap = new ArrayMap<>();
        }
        mLiveTrackInfoMap.put(key, value);
    }

    @Override
    public Object getTrackInfo(String key) {
        Log.i(TAG, "live" + " [getTrackInfo] key = " + key);
        if (mLiveTrackInfoMap != null) {
            return mLiveTrackInfoMap.get(key);
        }
        return null;
    }

    @Override
    public Object removeTrackInfo(String key) {
        Log.i(TAG, "live" + " [removeTrackInfo] key = " + key);
        if (mLiveTrackInfoMap != null) {
            return mLiveTrackInfoMap.remove(key);
        }
        return null;
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        LogHelper.i("window focus change hasFocus:" + hasFocus + ", currentFocus=" + getCurrentFocus());
    }

    /**
     * Needs all of: station manager ready, dataOk, data manager ready, and VGate ready when
     * sVgateUseDvbLive is on. With live_wait_ad_ready 1, sys.ad.finished must also be true. It is
     * called both from the worker thread and from the main thread.
     */
    public boolean isReadyOK() {
        LogHelper.i("isReadyOK, dataOk=" + dataOk);
        boolean isReady = getStationManager() != null
                && getStationManager().isReadbyOK() && dataOk
                && getDataManager().isReady()
                && (BusinessConfig.sVgateUseDvbLive == false || CloudApi.isVGateReady());
        if (BusinessConfig.getExtIntOption("live_wait_ad_ready", 0) == 1) {
            Boolean isADReady = SystemProperties.getBoolean("sys.ad.finished", false);
            Log.d(TAG, "isReadyOK, isADReady = " + isADReady);
            isReady = isReady && isADReady;
        }
        LogHelper.i("isReadyOK, isReady=" + isReady);
        return isReady;
    }

    /**
     * Disabled by config or by a non-null commonOp 181. Otherwise it clears readiness, marks the
     * list empty so the next source event force-starts, and clears hasNewIntent; those flags are
     * set even while paused.
     */
    public void onChannelDataEmpty() {
        LogHelper.e("error state : channel is empty");
        if (BusinessConfig.sEnableLiveDataEmptyToSearch == false
                || StbApp.sApp.mOpApp.commonOp(181) != null) {
            Log.i(TAG, "onChannelDataEmpty disabled search");
            return;
        }
        dataOk = false;
        emptyChannelList = true;
        hasNewIntent = false;
        if (isPaused) {
            Log.i(TAG, "onChannelDataEmpty after paused skip");
            return;
        }
        try {
            Log.i(TAG, "onChannelDataEmpty try to start search");
            Intent intent = EntryRouter.getDvbSearch();
            intent.putExtra("launch_type", "startSearchWithLive");
            Intent live = EntryRouter.getLive();
            live.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            live.putExtra("_back_url_", "empty://");
            intent.putExtra("back_intent", live.toUri(0));
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            StbApp.sApp.mOpApp.handleDvbSearchIntent(intent);
            startActivity(intent);
            showMessage(StringConfig.sEmptyChannelListAndSearch);
        } catch (Exception e) {
            e.printStackTrace();
            showMessage("频道列表为空");
            finish();
        }
    }

    /**
     * Any earlier dialog is dismissed first, so only one exists. Active dialogs use their own
     * layout at the top right; passive ones are centred. The countdown comes from
     * live.mode.dialog.countdown, default -1.
     */
    public void showModeSettingDialog(boolean active) {
        dismissModeSettingDialog();
        int mDlgCountDown = BusinessConfig.getExtNumOption("live.mode.dialog.countdown", -1).intValue();
        final BaseDialog baseDialog = DialogUtils.getDialog(StbApp.sApp.getCurrentActivity(), ThemeManager.mainTheme, active ? "dlg_mode_setting_active" : "dlg_mode_setting"
                , active ? Gravity.RIGHT | Gravity.TOP : Gravity.CENTER
                , new String[]{"yes", "no"}, new String[]{"确认设置", "关闭提醒"}, new DialogUtils.OnDialogOptionsResultListener() {
                    @Override
                    public void onDialogResult(int option) {
                        Log.d(TAG, "onDialogResult option = " + option);
                        // 0 calls setLaunchTo, 1 stores the current time as
                        // liveModeReminderSetTime, and -1 resets a stored time to -1.
                        if (option == 0) {
                            setLaunchTo();
                        } else if (option == 1) {
                            long current = TimeHelper.currentTime();
                            Log.d(TAG, "onDialogResult current = " + current + " - " + TimeHelper.getDetailTime(current));
                            SharedPreferencesManager.getInstance(LiveActivity.this).putValueLong("liveModeReminderSetTime", current);
                            SharedPreferencesManager.getInstance(LiveActivity.this).saveData();
                        } else if (option == -1) {
                            long reminderSetTime = SharedPreferencesManager.getInstance(LiveActivity.this).getValueLong("liveModeReminderSetTime");
                            Log.d(TAG, "onDialogResult reminderSetTime = " + reminderSetTime);
                            if (reminderSetTime > 0) {
                                SharedPreferencesManager.getInstance(LiveActivity.this).putValueLong("liveModeReminderSetTime", -1);
                                SharedPreferencesManager.getInstance(LiveActivity.this).saveData();
                            }
                        }
                    }
                })
                .countDown(mDlgCountDown, false);
        TextView text = (TextView) baseDialog.findViewById(1001);
        TextView countDown = (TextView) baseDialog.findViewById(10000);
        Log.d(TAG, countDown == null ? "countDown is null" : "countDown = " + countDown);
        // The countdown text is bound only when the layout has view 10000, with format %ds.
        if (countDown != null) {
            baseDialog.countDownText(text, countDown, "%ds", "");
        }
        baseDialog.onCountDown(new BaseDialog.OnCountDownListener() {
            @Override
            public boolean onCountDown(BaseDialog dlg, int second) {
                // At zero the status becomes 1 and the dialog closes, so
                // maybeShowModeSettingDialog can reopen it once.
                if (second <= 0) {
                    Log.d(TAG, "onCountDown end");
                    showModeSettingDialogStatus = 1;
                    dlg.dismiss();
                    return true;
                }
                return false;
            }

            @Override
            public void onCountDownCancelled(BaseDialog dlg) {
                Log.d(TAG, "onCountDownCancelled");
            }
        });
        baseDialog.setCancelable(true);
        modeSettingDlg = baseDialog;
        modeSettingDlg.show();
    }

    private Dialog modeSettingDlg;

    /**
     * The field is always null after this.
     */
    public void dismissModeSettingDialog() {
        Log.d(TAG, "modeSettingDlg = " + modeSettingDlg);
        if (modeSettingDlg != null && modeSettingDlg.isShowing()) {
            modeSettingDlg.dismiss();
        }
        modeSettingDlg = null;
    }

    /**
     * Returns true only when the countdown-closed dialog was reopened.
     */
    public boolean maybeShowModeSettingDialog() {
        Log.d(TAG, "showModeSettingDialogStatus = " + showModeSettingDialogStatus);
        if (showModeSettingDialogStatus == 1) {
            showModeSettingDialogStatus = -1;
            showModeSettingDialog(false);
            return true;
        }
        return false;
    }

    /**
     * Needs sEnableShowModeSettingDialog, no launch_to in the system control map,
     * live.show.mode.dialog equal to 1 (default 1 when open_prompt is empty or 1), and no stored
     * reminder or at least interval days since it. Example: interval 7 with a reminder 3 days old
     * gives false; 8 days gives true.
     */
    public boolean enableShowModeSetDialog() {
        String launch_to = null;
        boolean enableShow = true;
        if (StbApp.respSystem != null && StbApp.respSystem.control != null) {
            launch_to = StbApp.respSystem.control.get("launch_to");
            Log.d(TAG, "system/get launch_to = " + launch_to);
            String openPrompt = StbApp.respSystem.control.get("open_prompt");
            Log.d(TAG, "openPrompt = " + openPrompt);
            enableShow = TextUtils.isEmpty(openPrompt) || TextUtils.equals("1", openPrompt);
        }
        int interval = BusinessConfig.getExtIntOption("live.show.mode.dialog.interval", 7);//天
        long reminderSetTime = SharedPreferencesManager.getInstance(this).getValueLong("liveModeReminderSetTime");
        long days = TimeHelper.between(reminderSetTime, TimeHelper.currentTime());
        Log.d(TAG, "interval = " + interval + ", days = " + days + ", enableShow = " + enableShow + ", reminderSetTime = " + reminderSetTime
                + " - " + BusinessConfig.getExtOption("live.show.mode.dialog")
                + " - " + BusinessConfig.sEnableShowModeSettingDialog);
        enableShow = BusinessConfig.sEnableShowModeSettingDialog
                && TextUtils.isEmpty(launch_to) && 1 == BusinessConfig.getExtIntOption("live.show.mode.dialog", enableShow ? 1 : 0)
                && (reminderSetTime <= 0 || days >= interval);
        Log.d(TAG, "enableShow = " + enableShow);
        return enableShow;
    }

    /**
     * Copies the system control map, sets launch_to to 0 and sends it with the token as JSON to
     * SYSTEM_SET. On success the persist.sys.homed.launch_to property is set to 0; a failure only
     * logs.
     */
    private void setLaunchTo() {
        ServiceHelper mHelper = ServiceHelper.createOneHelper();
        mHelper.setSerializerType(ServiceHelper.SerializerType.JSON);
        mHelper.setRootUrl(HomedAPI.SYSTEM_SET);

        SetRequest request = new SetRequest();
        request.accesstoken = HomedDataManager.getToken();
        if (StbApp.respSystem != null && StbApp.respSystem.control != null && !StbApp.respSystem.control.isEmpty()) {
            request.control.putAll(StbApp.respSystem.control);
        } else {
            Log.d(TAG, "setLaunchTo control is null or empty");
        }
        request.control.put("launch_to", "0");
        mHelper.callServiceAsync(this, request, BaseResponse.class, new ServiceHelper.ResponseHandlerT<BaseResponse>() {
            @Override
            public void onResponse(boolean success, BaseResponse result) {
                Log.d(TAG, "setLaunchTo result = " + result);
                if (result != null && result.isSuccess()) {
                    SysUtils.setSysSpPropSync("persist.sys.homed.launch_to", "0");
                } else {
                    Log.d(TAG, "setLaunchTo request failed");
                }
            }
        });
    }

    /**
     * Set by handleIntent for subclasses; initUIid -1 means no initial UI was asked for.
     */
    protected Object initUIVal;
    protected int initUIid;

    @Override
    public void handlePullRequest(WSMessage replyMessage) {
        boolean isTimeShift = getStationManager().isShiftMode();
        replyMessage.put("playstatus", isTimeShift ? 3 : 1);
        replyMessage.put("playmode", "http");
        try {
            JSONArray jsa = new JSONArray();
            JSONObject param = new JSONObject();
            jsa.put(param);
            AbsChannel current = getStationManager().getPlayChannel();
            if (current != null) {
                param.put("channelid", current.getChannelId());
            }
            if (isTimeShift) {
                AbsEPGEvent c_event = getStationManager().getPlayingTSProgram();
                if (c_event != null) {
                    long playTime = getStationManager().getPlayTime();
                    param.put("starttime", c_event.getStartTime() / 1000L);
                    param.put("endtime", c_event.getEndTime() / 1000L);
                    param.put("offtime", playTime / 1000L);
                    param.put("eventid", 0);
                }
            }
            replyMessage.put("parameter", jsa);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * With sLiveSpecialServiceTypes set, UIs 32 and 61 are disabled for listed service types and
     * enabled for others. A null list leaves them untouched.
     */
    public void configUiByChannel(final AbsChannel channel) {
        if (BusinessConfig.sLiveSpecialServiceTypes != null) {
            boolean disabled = BusinessConfig.sLiveSpecialServiceTypes.contains(channel.getServiceType());
            Log.d(TAG, "configUiByChannel " + channel.getChannelName() + ", channel list disabled =" + disabled);
            getUIManager().setUiDisabled(32, disabled);
            getUIManager().setUiDisabled(61, disabled);
        }
    }

    /**
     * Only for a HomedChannel with sEnableEdtv and a HomedEvent as present event. It posts the
     * scene event and schedules itself 1 s after the event ends. delta = end + 1000 - now, so an
     * end 59 s away gives 60000 ms; a non-positive delta schedules nothing.
     */
    public void updateCurrentPF() {
        AbsChannel channel = getStationManager().getPlayChannel();
        if (channel instanceof HomedChannel && BusinessConfig.sEnableEdtv) {
            AbsEPGEvent event = getDataManager().getEpgSource().getPresentEvent(channel);
            if (event instanceof HomedEvent) {
                uiHandler.removeMessages(MSG_UPDATE_PF);
                OttoUtils.postOnUiThread(new OttoEdtvSceneEvent(2, 1, event.getEventId(), event.getName()));
                long delta = event.getEndTime() + 1000 - TimeHelper.currentTime();
                if (delta > 0) {
                    Log.d("Edtv", "schedule update pf in " + delta + "ms");
                    uiHandler.sendEmptyMessageDelayed(MSG_UPDATE_PF, delta);
                }
            }
        }
    }

    /**
     * The launch intent's source extra, set in handleIntent.
     */
    public String source;

    /**
     * Starts an explicit component with optional extras. Any failure shows the app-not-found
     * toast.
     */
    public void startOtherApk(Context context, String packageChar, String classChar, Bundle bundle) {
        try {
            ComponentName componentName = new ComponentName(packageChar, classChar);
            Intent intent = new Intent();
            if (bundle != null) {
                intent.putExtras(bundle);
            }
            intent.setComponent(componentName);
            context.startActivity(intent);
        } catch (Exception e) {
            showMessage(R.string.toast_message_no_found_app);
            e.printStackTrace();
        }
    }

    ImgAdView2 broadcast_ad;
    /**
     * Answers the pull broadcast with the playing channel's frequency, service id and TS id in a
     * single-quoted JSON-like string, sent under a fixed action. Nothing is sent while finishing
     * or with no channel.
     */
    public BroadcastReceiver mDPReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            LogHelper.i("receive dp broadcast ");
            AbsChannel currentCh = getStationManager().getPlayChannel();
            if (isFinishing()) {
                LogHelper.i("finished");
                return;
            }
            if (currentCh != null) {
                Intent mIntent = new Intent("com.melsadex.join.service.APPSendToSTBBroadcast");
                String value = "{'command':'1','type':'1','parameters':{'freq':'" + currentCh.getFrequency() + "','serviceId':'" + currentCh.getServiceId() + "','cardId':'" + currentCh.getTsId() + "'}}";
                mIntent.putExtra("params", value);
                sendBroadcast(mIntent);
            } else {
                LogHelper.e("current ch is null");
            }
        }
    };

}
