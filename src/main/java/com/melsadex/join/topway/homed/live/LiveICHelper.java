/*
 * Turns live-TV and time-shift viewing actions into reporting records. Each public track method
 * first hands off to the V3 tracker or the V2 AppICHelper path when that BusinessConfig switch is
 * on. Otherwise it posts a Message to a handler on a background thread: what picks a live or
 * time-shift report, arg1 carries the action code, and arg2/obj carry the parameter or channel.
 * The callback looks up the still-open LiveActivity, lets mOpApp.commonOp take over, then fills
 * InfoLive or InfoTimeShift plus a heartbeat and commits them. setLiveActivity must be called
 * first; until then getLive returns null and every queued message is dropped.
 */
package com.melsadex.join.topway.homed.live;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.os.Process;
import android.text.TextUtils;
import android.util.Log;

import cn.melsadex.android.LogHelper;

import com.melsadex.info.ICManager;
import com.melsadex.info.InfoHeartBeat;
import com.melsadex.info.InfoLive;
import com.melsadex.info.InfoTimeShift;
import com.melsadex.join.homed.stb.AppICHelper;
import com.melsadex.join.homed.stb.BusinessConfig;
import com.melsadex.join.homed.stb.HomedDataManager;
import com.melsadex.join.homed.stb.StbApp;
import com.melsadex.join.homed.stb.V3TrackHelper;
import com.melsadex.join.homed.stb.util.TimeHelper;
import com.melsadex.join.topway.homed.live.datasource.AbsChannel;
import com.melsadex.join.topway.homed.live.datasource.AbsEPGEvent;
import com.melsadex.join.topway.homed.live.datasource.homed.HomedChannel;
import com.melsadex.join.topway.homed.live.manager.StationManager;

import java.lang.ref.WeakReference;

public class LiveICHelper {
    static final String TAG = LiveICHelper.class.getSimpleName();

    /**
     * Held weakly so this long-lived singleton does not keep a destroyed activity alive; getLive
     * also treats a finished activity as absent.
     */
    WeakReference<LiveActivity> live;

    /**
     * Single shared instance; building it starts the background handler thread in the private
     * constructor.
     */
    public static LiveICHelper me = new LiveICHelper();

    /**
     * Message what codes: a live report, a time-shift report, and a delayed re-report of the live
     * channel after time-shift exit.
     */
    static final int TYPE_LIVE = 1;
    static final int TYPE_TIMESHIFT = 2;
    static final int TYPE_DELAY_TO_LIVE = 3;

    HandlerThread handlerThread;
    Handler uiHandler;
    /**
     * Runs on handlerThread's looper, so reports are built off the caller's thread and in the
     * order their messages come due.
     */
    Handler.Callback uiHandlerCallback = new Handler.Callback() {

        @Override
        public boolean handleMessage(Message msg) {
        	// When the static enabled flag is false or no open activity is found, the message is
        	// left unhandled and nothing is reported.
        	if(!enabled){
        		return false;
        	}
        	LiveActivity live = getLive();
            if (live == null)
                return false;

            if (msg.what == TYPE_LIVE) {
            	// A non-null result from commonOp 115 means the message was consumed there, so the
            	// built-in report is skipped.
            	if (StbApp.sApp.mOpApp.commonOp(115, msg) == null) {
            		reportLive(msg, live);
            	}
            } else if (msg.what == TYPE_TIMESHIFT) {
            	if (StbApp.sApp.mOpApp.commonOp(115, msg) == null) {
            		reportTimeShift(msg, live);
            	}
            } else if (msg.what == TYPE_DELAY_TO_LIVE) {
                // The live switch is re-reported with pa 0 only if commonOp 61 returns something
                // and the live screen is still in front; any other queued copies are then removed
                // so several exits give one report.
                if (StbApp.sApp.mOpApp.commonOp(61) != null
                        && StbApp.sApp.getCurrentActivity() instanceof LiveActivity) {
                    trackChannelSwitch(0);
                }
                uiHandler.removeMessages(TYPE_DELAY_TO_LIVE);
            }

            return true;
        }

        // Builds one InfoLive record and one heartbeat for the action in msg.arg1, with msg.arg2
        // as parameter and msg.obj as an optional channel.
        protected void reportLive(Message msg, LiveActivity live) {
            Log.d(TAG, "reportLive msg=" + msg.toString());
            InfoLive il = ICManager.getInstance(StbApp.sApp).createLive();
            InfoHeartBeat hb = ICManager.getInstance(StbApp.sApp).createInfoHeartBeat();

            hb.reportService(1);

            il.reportAction(msg.arg1);
            int pa = msg.arg2;
            String re = "0"; //取值0，无旧频道号；取值13:非法频道
            // For example, arg2 -1 with no channel reports pa 8 and RE 13, arg2 -1 with a channel
            // reports pa 0 and RE 13, and arg2 5 reports pa 5 and RE 0.
            if (pa == -1) {
                pa = 0;
                if (msg.obj == null) {
                    pa = 8;
                }
                re = "13";
            }
            Log.d(TAG, "reportLive pa=" + pa + ", re = " + re);
            il.reportParameter(pa);

            il.reportPlayType();
            AbsChannel channel = null;
            // Messages without a channel fall back to whatever the station manager is playing,
            // which is why trackChannelSwitch sets the play channel before queuing.
            if (msg.obj instanceof AbsChannel) {
                channel = (AbsChannel) msg.obj;
            } else {
                channel = live.getStationManager().getPlayChannel();
            }

            Log.d(TAG, "reportLive " + (channel != null ? "channel = " + channel : "channel is null"));

            if (channel != null) {
                // Only with sIcHelperEnablerWithJinLin set are play mode, MS, RE and BI added; the
                // try-play mode and the play token come only from a HomedChannel.
                if (BusinessConfig.sIcHelperEnablerWithJinLin) {
                    if (channel instanceof HomedChannel) {
                        il.reportPlayMode(isLiveTryPlay ? 1 : 0); //直播试看
                        if (!TextUtils.isEmpty(((HomedChannel) channel).homedChannel.play_token)) {
                            il.reportOtherData("PT", ((HomedChannel) channel).homedChannel.play_token);
                        }
                    } else {
                        il.reportPlayMode(0);
                    }

                    il.reportOtherData("MS", "MS003");
                    il.reportOtherData("RE", re); //取值0，无旧频道号；取值13:非法频道
                    il.reportOtherData("BI", "0");
                }
                
            	StbApp.sApp.mOpApp.commonOp(60, msg, live);
                long chId = -1;

                // A null or non-numeric channel id leaves chId at -1, which is then reported as
                // the string "-1".
                try {
                    chId = Long.parseLong(channel.getChannelId());
                } catch (Exception e) {
                }

                AbsEPGEvent event = null;
                event = live.getDataManager().getEpgSource().getPresentEvent(channel);
                Log.d(TAG, "reportLive " + (event != null ? "eventName = " + event.getName() + ", eventId = " + event.getEventId() : "present is null")
                        + ", channelName = " + channel.getChannelName());

                if (event != null) {
                    // When commonOp 39 returns null, the event name and protocol are filled here;
                    // heartbeat id2 is set either way, empty when there is no present event.
                    if(StbApp.sApp.mOpApp.commonOp(39, msg.arg1, event, il, hb) == null){
                    	il.reportEventName(event.getName());
                        il.reportProtocol();
                    }
                    hb.reportId2(event.getEventId());

                } else {
                	if(StbApp.sApp.mOpApp.commonOp(39, msg.arg1, null, il, hb) == null){
                		il.reportEventName("");
                		il.reportProtocol();
                	}
                    hb.reportId2("");
                }
                hb.reportId("" + chId);
                hb.reportId3(channel.getChannelName());

                il.reportProgramid("" + chId);
                il.reportChnl_num(channel.getChannelNumber());
                il.reportChnl_name(channel.getChannelName());
                il.reportServiceID(channel.getServiceId());
            } else {
            	// With no channel, commonOp 39 still gets a chance to fill fields, but channel
            	// ids, numbers and names stay unset.
            	StbApp.sApp.mOpApp.commonOp(39, msg.arg1, null, il, hb);
            }

            il.reportIpqam(HomedDataManager.isIpMode() ? "0" : "1");

            il.reportQamName(HomedDataManager.getRegionId());
            il.reportStatus(0);
            il.reportFrequency();
            il.reportSymbolRate();
            il.reportModulation();

            il.reportVideoPID();
            il.reportAudioPID();
            il.reportFullScreen(isFullScreen ? 1 : 0);

            il.commit();

            // Action 19 is the exit code sent by trackLiveExit and trackTimeShiftExit; its
            // heartbeat is not committed here, and trackLiveExit commits a fresh heartbeat on its
            // own.
            if (msg.arg1 != 19) {
                hb.commit();
            }
        }

        // Same pattern as reportLive for time-shift actions, except the channel always comes from
        // the station manager and the event is the time-shift program being played.
        protected void reportTimeShift(Message msg, LiveActivity live) {
            Log.d(TAG, "reportTimeShift msg=" + msg.toString());
            InfoTimeShift il = ICManager.getInstance(live).createTimeShift();
            InfoHeartBeat hb = ICManager.getInstance(live).createInfoHeartBeat();

            hb.reportService(2); //时移2

            il.reportAction(msg.arg1);
            long playTime = 0, startTime = 0, collectPosition;
            // Action 17 comes from trackTimeShiftSeek, which stores the position in obj as a boxed
            // Long, so the cast relies on it. With collection on, the value is seconds from the
            // earliest shift time: playTime 1,700,000,060,000 and startTime 1,700,000,000,000 give
            // 60.
            if (msg.arg1 == 17) { //时移拖动
                if (BusinessConfig.sEnableCollectTimeShiftPosition) {
                    startTime = live.getStationManager().getMinShiftTime();

                    Log.d(TAG, "reportTimeShift: playTime = " + msg.obj + " ,startTime = " + startTime);
                    playTime = (long) msg.obj;
                    collectPosition = (playTime - startTime)/1000;

                    Log.d(TAG, "reportTimeShift: collectPosition = " + collectPosition);
                    //采集拖动点指标
                    il.reportParameter(collectPosition + "");
                } else {
                    il.reportParameter(msg.obj + "");
                }
            } else {
                // Other actions report arg2: 20 or 21 from trackTimeShiftStart, 0 for pause and
                // resume, or the exit pa.
                il.reportParameter(msg.arg2 + "");
            }

            il.reportPlayType();

            AbsChannel channel = live.getStationManager().getPlayChannel();
            Log.d(TAG, "reportTimeShift: " + (channel != null ? "channel = " + channel : "channel is null"));
            if (channel != null) {
            	StbApp.sApp.mOpApp.commonOp(60, msg, live);
                long chId = -1;

                try {
                    chId = Long.parseLong(channel.getChannelId());
                } catch (Exception e) {
                }
                Log.d(TAG, "reportTimeShift: chId = " + chId);
                hb.reportId("" + chId);
                hb.reportId3(channel.getChannelName());

                il.reportProgramid("" + chId);
                il.reportChanel_num(channel.getChannelNumber());
                il.reportChanel_name(channel.getChannelName());
            }
            il.reportStatus(0);
            il.reportProtocol(HomedDataManager.isIpMode() ? "http" : "rtsp");
            
            String startTimeS = null;
            String endTimeS = null;
            // The shift window goes out either as whole seconds (millis / 1000) or as TimeHelper's
            // detailed time text, depending on sEnableCollectSpecificTime.
            if (!BusinessConfig.sEnableCollectSpecificTime) {
                startTimeS = live.getStationManager().getMinShiftTime() / 1000 + "";
                endTimeS = live.getStationManager().getMaxShiftTime() / 1000 + "";
            } else {
                startTimeS = TimeHelper.getDetailTime(live.getStationManager().getMinShiftTime());
                endTimeS = TimeHelper.getDetailTime(live.getStationManager().getMaxShiftTime());
            }
            il.reportStart_time(startTimeS);
            il.reportEnd_time(endTimeS);

            il.reportIpqam(HomedDataManager.isIpMode() ? "0" : "1");
            il.reportQamName(HomedDataManager.getRegionId());

            AbsEPGEvent event = live.getStationManager().getPlayingTSProgram();
            Log.d(TAG, "reportTimeShift: " + (event != null ? "eventName = " + event.getName() + ", eventId = " + event.getEventId() : "present is null")
             + ", channel = " + channel);

            if (event != null) {
            	// When commonOp 39 returns null the event name is set here; with no playing event,
            	// commonOp 39 is not called and only heartbeat id2 is cleared.
            	if(StbApp.sApp.mOpApp.commonOp(39, msg.arg1, event, il, hb) == null)
            		il.reportEvent_name(event.getName());
                hb.reportId2(event.getEventId());

            } else { 
                hb.reportId2("");
            }

            il.commit();
            if (msg.arg1 != 19)
                hb.commit();
        }
    };

    /**
     * Set by the three-argument trackChannelSwitch and read later on the handler thread when
     * reportLive fills the full-screen flag.
     */
    public boolean isFullScreen;

    String timeShiftUrl;
    int livePlayPa;

    private LiveICHelper() {
        // uiHandler is bound to this background-priority thread's looper, so despite its name it
        // does not run on the main thread.
        handlerThread = new HandlerThread(TAG, Process.THREAD_PRIORITY_BACKGROUND);
        handlerThread.start();
        uiHandler = new Handler(handlerThread.getLooper(), uiHandlerCallback);
    }
    
    public void setLiveActivity(LiveActivity live) {
    	// With V2 collection on, the activity is also handed to AppICHelper; the InfoLive created
    	// at the end is not kept.
    	if (BusinessConfig.sEnableCollectV2) {
    		Log.d(TAG, "setLiveActivity me = " + AppICHelper.me);
    		AppICHelper.me.setLiveActivity(live);
    	}
        
        this.live = new WeakReference<LiveActivity>(live);
        
        ICManager.getInstance(StbApp.sApp).createLive();
    }

    /**
     * Returns null when no activity was set, it has been garbage collected, or it reports
     * isFinished, so every caller must handle null.
     */
    LiveActivity getLive() {
        LiveActivity ret = null;

        if (live != null) {
            ret = live.get();
            if (ret == null || ret.isFinished()) {
                ret = null;
            }
        }

        return ret;
    }

    /**
     * Stores sFristSwitch in collectSwitch, points the station manager at the new channel so the
     * queued report picks it up as the playing channel, then goes through trackChannelSwitch(int);
     * under V3 only the V3 tracker sees the call.
     */
    public void trackChannelSwitch(int pa, AbsChannel channel, boolean sFristSwitch) {
    	if (BusinessConfig.sEnableCollectV3) {
    		V3TrackHelper.me.trackChannelSwitch(pa, channel);
    		return;
    	}
    	
    	collectSwitch = sFristSwitch;
    	
        LiveActivity live = getLive();
        StationManager sm = null;
        if (live != null) {
            sm = live.getStationManager();
        }
        Log.d(TAG, "trackChannelSwitch " + (channel == null ? "channel is null" : "channelName = " + channel.getChannelName()) + ", live = " + live + ", sm = " + sm);

        if (channel != null && sm != null) {
        	Log.d(TAG, "trackChannelSwitch setPlayChannel " + channel.getChannelName());
            sm.setPlayChannel(channel);
        }

        trackChannelSwitch(pa);
    }

    //channel switch
    public void trackChannelSwitch(int pa) {

        Log.d(TAG, "onChannelBeforeChange: sEnableCollectLiveSwitchChannel_A19 = "
                + BusinessConfig.sEnableCollectLiveSwitchChannel_A19 + " collectSwitch = " + collectSwitch);
        
        if (BusinessConfig.sEnableCollectV3) {
    		V3TrackHelper.me.trackChannelSwitch(pa);
    		return;
    	}

        // When switch-exit collection is on and collectSwitch is false, the current V2 action is
        // closed as a live exit with playStatus 7 before the new switch is tracked.
        if (BusinessConfig.sEnableCollectLiveSwitchChannel_A19 && !collectSwitch) {//channel switch collect A19 and E03
            AppICHelper.me.setLiveExitAction(0); //E03，客户端结束播放
            AppICHelper.Action action;
            action = AppICHelper.me.currentAction;
            action.playStatus = 7; //换台终止
            AppICHelper.me.trackLiveExit3(action);
        }

        // Always passes full screen and no channel, so the report uses the playing channel;
        // collectSwitch is then cleared, so a later call through this overload alone takes the
        // exit branch above.
        trackChannelSwitch(pa, true, null);
        
        collectSwitch = false;
    }

    public void trackChannelSwitch() {
        //no need to implement
    }

    public void trackChannelSwitch(int pa, boolean isFullScreen, AbsChannel channel) {
        Log.d(TAG, "trackChannelSwitch pa: " + pa + " ,isFullScreen:" + isFullScreen + " ,collectSwitch:" + collectSwitch + " ,drainageMode = " + AppICHelper.drainageMode);
        
        if (BusinessConfig.sEnableCollectV3) {
    		V3TrackHelper.me.trackChannelSwitch(pa, channel);
    		return;
    	}
        this.isFullScreen = isFullScreen;
        // Every switch resets the try-play flag, so it must be set again after switching for
        // reportLive to see it.
        isLiveTryPlay = false;
        
        if (BusinessConfig.sEnableCollectV2) {
        	AppICHelper.me.setChannelSwitchAction(pa);
            AppICHelper.Action action = AppICHelper.me.currentAction;
            action.isFullScreen = isFullScreen;
            LiveActivity live = getLive();
            // Only when collectSwitch is true is the recommend value reset: "11" when the
            // activity's source is "voice", otherwise "0".
            if (live != null && collectSwitch) { //确保换台的推荐为上一频道的推荐，进入推荐规则后推荐参数归零。
                action.recommend = TextUtils.equals(live.source, "voice") ? "11" : "0";
                Log.d(TAG, "trackChannelSwitch recommend: " + action.recommend);
            }
            AppICHelper.me.trackChannelSwitch(action);
            return;
        }

        // Removing pending TYPE_LIVE messages first makes rapid switches within
        // sDelayTimeSwitchChnlReport yield only the last one; it also drops any unsent exit,
        // favourite or booking report. Action 1 is the switch, arg2 its pa.
        uiHandler.removeMessages(TYPE_LIVE);

        Message msg = uiHandler.obtainMessage(TYPE_LIVE, 1, pa);

        if (channel != null) {
            msg.obj = channel;
        }

        uiHandler.sendMessageDelayed(msg, BusinessConfig.sDelayTimeSwitchChnlReport);
    }

    public void trackLiveExit() {
        Log.d(TAG, "trackLiveExit: ");
        if (BusinessConfig.sEnableCollectV3) {
    		V3TrackHelper.me.trackLiveExit(false);
    		return;
    	}
        
        if (BusinessConfig.sEnableCollectV2) {
            AppICHelper.Action action;
            AppICHelper.me.setLiveExitAction(0);
            action = AppICHelper.me.currentAction;
            // A non-null result from commonOp 136 suppresses the V2 exit report.
            if(StbApp.sApp.mOpApp.commonOp(136) == null)
            	AppICHelper.me.trackLiveExit(action);

            return;
        }

        // Exit is action 19 with pa 0 and the current playing channel, delayed like a switch; the
        // heartbeat is committed right away because reportLive skips it for action 19.
        Message msg = uiHandler.obtainMessage(TYPE_LIVE, 19, 0);
        LiveActivity live = getLive();

        if (live != null) {
            AbsChannel channel = live.getStationManager().getPlayChannel();
            msg.obj = channel;
        }

        uiHandler.sendMessageDelayed(msg, BusinessConfig.sDelayTimeSwitchChnlReport);
        InfoHeartBeat hb = ICManager.getInstance(StbApp.sApp).createInfoHeartBeat();
        hb.commit();
    }

    public void trackTimeShiftExit(int pa) {
    	LogHelper.i(TAG + " trackTimeShiftExit pa："+pa);
        if (BusinessConfig.sEnableCollectV3) {
    		V3TrackHelper.me.trackTimeShiftExit(pa == 1, "0");//时移广告完整播放则业务pa改为1，不完整为0
    		return;
    	}
    	
    	// Queued for every non-V3 exit, V2 included; handleMessage decides after 250 ms whether
    	// the live switch is actually reported.
    	uiHandler.sendEmptyMessageDelayed(TYPE_DELAY_TO_LIVE, 250);

        if (BusinessConfig.sEnableCollectV2) {
            AppICHelper.Action action;
            // For example, pa 3 is reported as business pa 0 with platform value "3" through
            // trackTimeShiftExit2, while pa 0, 1 or a negative value goes through
            // setTimeShiftExit(pa).
            if (pa > 0 && pa != 1) {//广告播放中强制退出，则需使用业务参数为0，平台参数为pa值的模式报送
                AppICHelper.me.setTimeShiftExit(0, pa + "");
                action = AppICHelper.me.currentAction;
                AppICHelper.me.trackTimeShiftExit2(action, true);

            } else {
                AppICHelper.me.setTimeShiftExit(pa);
                action = AppICHelper.me.currentAction;
                AppICHelper.me.trackTimeShiftExit(action);
            }

            return;
        }

        // Sent without delay, so it is queued ahead of the 250 ms return-to-live message.
        Message msg = uiHandler.obtainMessage(TYPE_TIMESHIFT, 19, pa);
        uiHandler.sendMessage(msg);

        StbApp.sApp.mOpApp.commonOp(30);
    }

    public void trackTimeShiftStart(boolean isHaedShift) {
        trackTimeShiftStart(isHaedShift, false);
    }

    public void trackTimeShiftStart(boolean isHaedShift, boolean isAckDoneForce) {
        LogHelper.i(TAG+" trackTimeShiftStart isAckDoneForce :" + isAckDoneForce+" ,sEnableCollectV2 :" + BusinessConfig.sEnableCollectV2);

        if (BusinessConfig.sEnableCollectV3) {
    		V3TrackHelper.me.trackTimeShiftStart(isHaedShift, "0"); //时移拖动播放未适用于目前的时移播放兼容处理逻辑，此处传参業務pa或暂时写死为0
    		return;
    	}
        
        // A head shift reports pa 20, otherwise 21, after 200 ms; isAckDoneForce is only logged,
        // and there is no V2 branch, so the message is queued with V2 on as well.
        int playPa = isHaedShift ? 20 : 21; //20 开始，21快进
        Message msg = uiHandler.obtainMessage(TYPE_TIMESHIFT, 1, playPa);
        uiHandler.sendMessageDelayed(msg, 200);
    }

    //收藏
    public void trakChannelFavorite(boolean isFav, AbsChannel channel) {
        if (BusinessConfig.sEnableCollectV2) {
            AppICHelper.me.setChannelFavoriteAction(isFav, channel);
            AppICHelper.Action action;
            action = AppICHelper.me.currentAction;

            AppICHelper.me.trackChannelFavoriteAction(action);

            return;
        }
        // Favourite is action 2 and unfavourite 3, sent at once with the channel in obj.
        Message msg = uiHandler.obtainMessage(TYPE_LIVE, isFav ? 2 : 3, 0, channel);
        uiHandler.sendMessage(msg);
    }

    public void trackEventBook(AbsEPGEvent event, AbsChannel channel) {
        if (BusinessConfig.sEnableCollectV2) {
            AppICHelper.me.setEventBookAction(event, channel);
            AppICHelper.Action action;
            action = AppICHelper.me.currentAction;

            AppICHelper.me.trackEventBookAction(action);

            return;
        }
        
        // A null event, a non-numeric id or one too large for int falls back to 0; booking is
        // action 13 with the id as its parameter.
        int eventId = 0;
        try {
            eventId = Integer.parseInt(event.getEventId());
        } catch (Exception e) {
        }

        Message msg = uiHandler.obtainMessage(TYPE_LIVE, 13, eventId, channel);
        uiHandler.sendMessage(msg);
    }

    //暂停事件
    public void trackTimeShiftPause() {
        if (BusinessConfig.sEnableCollectV3) {
    		V3TrackHelper.me.trackTimeShiftPause("0");
    		return;
    	}
        
        if (BusinessConfig.sEnableCollectV2) {
            AppICHelper.me.setTimeShiftPauseAction();
            AppICHelper.Action action;
            action = AppICHelper.me.currentAction;
            AppICHelper.me.trackTimeShiftPauseAction(action);

            return;
        }

        // Pause is action 18 with parameter 0.
        Message msg = uiHandler.obtainMessage(TYPE_TIMESHIFT, 18, 0);
        uiHandler.sendMessage(msg);
    }

    public void trackTimeShiftResume() {
    	if (BusinessConfig.sEnableCollectV3) {
    		V3TrackHelper.me.trackTimeShiftResume("0");
    		return;
    	}
    	
        if (BusinessConfig.sEnableCollectV2) {
            AppICHelper.me.setTimeShiftResumeAction();
            AppICHelper.Action action;
            action = AppICHelper.me.currentAction;
            AppICHelper.me.trackTimeShiftResumeAction(action);

            return;
        }

        // Resume is action 28 with parameter 0.
        Message msg = uiHandler.obtainMessage(TYPE_TIMESHIFT, 28, 0);
        uiHandler.sendMessage(msg);
    }

    public void trackTimeShiftSeek(long position, boolean sFirstStart) {
        Log.d(TAG, "trackTimeShiftSeek: sFirstStart = " + sFirstStart + ", position = " + position);
        
        if (BusinessConfig.sEnableCollectV3) {
    		V3TrackHelper.me.trackTimeShiftSeek(position, "0");
    		return;
    	}
        
        if (BusinessConfig.sEnableCollectV2) {
        	// A non-null result from commonOp 138 takes over; otherwise playPa becomes the
        	// position in whole seconds, e.g. 95,500 ms gives 95.
        	if(StbApp.sApp.mOpApp.commonOp(138, Boolean.valueOf(sFirstStart)) == null){
        	AppICHelper.Action action;
            action = AppICHelper.me.currentAction;
            
            Log.d(TAG, "trackTimeShiftSeek: playPa = " + action.playPa + ", startPlayTime = " + action.startPlayTime + ", position = " + position);
            action.playPa = (int) (position / 1000);
            Log.d(TAG, "trackTimeShiftSeek: playPa = " + action.playPa);
            AppICHelper.me.trackTimeShiftSeekAction(action);
        	}

            return;
        }

        // arg2 holds the position cut to int, while obj keeps the full long that reportTimeShift
        // casts back for action 17.
        Message msg = uiHandler.obtainMessage(TYPE_TIMESHIFT, 17, (int) position);
        msg.obj = position;
        Log.d(TAG, "trackTimeShiftSeek: msg = " + msg + ", position = " + position);
        uiHandler.sendMessage(msg);
    }
    
    /**
     * Read by reportLive for the play mode of a HomedChannel; cleared on every tracked switch.
     */
    public boolean isLiveTryPlay = false; //直播试看
    /**
     * Holds the last sFristSwitch passed to the three-argument switch, read by the V2 recommend
     * step, and cleared at the end of trackChannelSwitch(int).
     */
    public boolean collectSwitch = false;
    
    /**
     * Checked first by handleMessage; while false every queued report is ignored.
     */
    static boolean enabled = true;
}
