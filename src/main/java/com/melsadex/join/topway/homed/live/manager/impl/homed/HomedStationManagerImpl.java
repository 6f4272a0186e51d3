/*
 * Runs live and time-shift playback through one of two back ends. The first is a DVB play
 * interface built from the live context; the second is a VideoSurface media player, used when no
 * such interface exists. Almost every method branches on whether play is null, so the same calls
 * (select, shift, pause, seek, volume, display) reach whichever back end the constructor set up.
 * Player callbacks update shared state and then notify the UI manager or the Otto bus. That state
 * includes the DVB status counters, the error message, code and scene item, the lock flag and the
 * two readiness flags. A main-looper handler runs delayed retries that replay currentCh, and
 * several entry points cancel those pending retries first.
 */
package com.melsadex.join.topway.homed.live.manager.impl.homed;

import android.graphics.Rect;
import android.net.Uri;
import android.net.telecast.FrequencyInfo;
import android.net.telecast.ProgramInfo;
import android.net.telecast.SignalStatus;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;
import android.os.SystemProperties;
import android.text.TextUtils;
import android.util.Log;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;

import cn.melsadex.android.LogHelper;
import cn.melsadex.android.otto.OttoUtils;

import com.melsadex.join.homed.stb.AppICHelper;
import com.melsadex.join.homed.stb.BusinessConfig;
import com.melsadex.join.homed.stb.CloudApi;
import com.melsadex.join.homed.stb.HomedDataManager;
import com.melsadex.join.homed.stb.HostActivity;
import com.melsadex.join.homed.stb.KVStore;
import com.melsadex.join.homed.stb.StbApp;
import com.melsadex.join.homed.stb.domain.ErrorCodeMapItem;
import com.melsadex.join.homed.stb.domain.SceneItem;
import com.melsadex.join.homed.stb.dvb.BaseLiveContext;
import com.melsadex.join.homed.stb.dvb.VGateVodAreaCodeHelper;
import com.melsadex.join.homed.stb.util.BeanFactory;
import com.melsadex.join.homed.stb.util.TimeHelper;
import com.melsadex.join.mediaplayer.IMediaPlayer;
import com.melsadex.join.mediaplayer.VideoSurface;
import com.melsadex.join.topway.homed.live.LiveActivity;
import com.melsadex.join.topway.homed.live.LiveApp;
import com.melsadex.join.topway.homed.live.LiveICHelper;
import com.melsadex.join.topway.homed.live.data.DescramError;
import com.melsadex.join.topway.homed.live.datasource.AbsChannel;
import com.melsadex.join.topway.homed.live.datasource.AbsEPGEvent;
import com.melsadex.join.topway.homed.live.datasource.dvb.DVBChannel;
import com.melsadex.join.topway.homed.live.datasource.homed.HomedChannel;
import com.melsadex.join.topway.homed.live.homedplay.HomedPlayCallback;
import com.melsadex.join.topway.homed.live.homedplay.HomedPlayInterface;
import com.melsadex.join.topway.homed.live.manager.IManager;
import com.melsadex.join.topway.homed.live.manager.SettingManager;
import com.melsadex.join.topway.homed.live.manager.StationManager;
import com.melsadex.join.topway.homed.live.manager.UIManager;
import com.melsadex.join.topway.homed.live.manager.impl.BaseStationManagerImpl;
import com.melsadex.join.topway.homed.live.otto.OttoLiveAudioInfo;
import com.melsadex.join.topway.homed.live.otto.OttoLiveChannelUnlockResult;
import com.melsadex.join.topway.homed.live.otto.OttoLiveEcmInfo;
import com.melsadex.join.topway.homed.live.otto.OttoLiveStreamInfo;

import velririx.toolkit.db.DatabaseObjectification;

import java.util.Date;
import java.util.List;

public class HomedStationManagerImpl extends BaseStationManagerImpl implements HomedPlayCallback {
	/**
	 * Last rectangle accepted by setDisplay on the DVB path, reapplied after every new DVB select
	 * so a channel change keeps the window. Its right and bottom fields hold width and height, not
	 * edges, and play.setDisplay gets them back in that same order; clearPlayData resets it to
	 * null.
	 */
	Rect lastRect;
	VideoSurface video;
	
	static String TAG = HomedStationManagerImpl.class.getSimpleName();
	/**
	 * Message codes for uiHandler. The first three each end in switchTVChannel(currentCh) and are
	 * removed together when playback is reset; MSG_SHOW_ERROR_TIP is public and is cancelled
	 * separately.
	 */
	static final int MSG_SELECT_WAIT_TIMEOUT = 1;
	static final int MSG_VGATE_ERROR_RETRY = 2;
	static final int MSG_DISABLE_ICC_REPLAY_UDP = 3;
	public static final int MSG_SHOW_ERROR_TIP = 1234;
	
	/**
	 * Bound to the main looper, so every delayed retry and the error tip run on the UI thread
	 * whichever thread sent them.
	 */
	private final Handler uiHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
        	if(msg.what == MSG_SHOW_ERROR_TIP) {
        		// 在播放的时候 不显示 错误信息
        		Object fChPlaying = StbApp.sApp.mOpApp.commonOp(95);
				// When commonOp(95) returns the integer 1 the tip is dropped and the channel is
				// replayed; otherwise the tip text for code 1234 is shown only if it is non-empty.
				if(fChPlaying != null && (Integer)fChPlaying == 1) {
					Log.i(TAG,"ignore show error msg,replay tv");
					switchTVChannel(currentCh);
				} else {
					String errorMsg = StbApp.sApp.mOpApp.getPlayErrorTipByCode(MSG_SHOW_ERROR_TIP, 0) ;
					if(!TextUtils.isEmpty(errorMsg)) {
						activity.getUIManager().showUI(UIManager.ID_UI_LIVE_CHANNEL_MSG, errorMsg);  
					}
				}
        	} else if(msg.what == MSG_SELECT_WAIT_TIMEOUT) {
            	Log.d(TAG,"select wait timeout");
            	switchTVChannel(currentCh);
            } else if(msg.what == MSG_VGATE_ERROR_RETRY) {
            	Log.d(TAG,"MSG_VGATE_ERROR_RETRY");
            	switchTVChannel(currentCh);
            } else if(msg.what == MSG_DISABLE_ICC_REPLAY_UDP) {
            	Log.d(TAG,"MSG_DISABLE_ICC_REPLAY_UDP");
            	switchTVChannel(currentCh);
            }
            super.handleMessage(msg);
        }
    };

    /**
     * The DVB interface exists only when HomedDataManager returns a live context and that context
     * builds a player; its widget, if any, is added to dvbframe. The VideoSurface listeners are
     * installed in every case, so video must not be null even when play is used.
     */
    public HomedStationManagerImpl(IManager iManager, ViewGroup dvbframe, StationManager.CallBack callBack, VideoSurface video) {
    	super(iManager,callBack);
        
        BaseLiveContext blc = HomedDataManager.getLiveContext();
		if(blc != null) {
			LogHelper.i(TAG, "init DvbPlayer for context " + blc);
			play = blc.initDvbPlayer(iManager.getContext(), this);
			if (play != null) {
	            View widget = play.getWidgetView();
	        	if(widget != null) {
	        		dvbframe.addView(widget);
	        	} else {
	        		LogHelper.w(TAG, "failed to get dvb widget view");
	        	}
	        }
		}

        this.video = video;
        video.setOnCompletionListener(onCompletionListener);
        video.setOnErrorListener(onErrorListener);
        video.setOnPreparedListener(onPrepatredListener);
        video.setOnInfoListener(onInfoListener);
        video.resolveAdjustedSize(-1, -2);   // 占满父窗口
    }
    
    /**
     * Player properties delivered by onPlayInfo type 2, keyed by extra. It is reset to null
     * whenever the DVB path shifts or selects new media, so getPlayerProp only returns values from
     * the current stream.
     */
    protected SparseArray<String> propMap;
    /**
     * Null means every operation in this class falls back to video.
     */
    protected HomedPlayInterface play;
    
    /**
     * Removes the three retry messages but leaves a pending MSG_SHOW_ERROR_TIP in place. The
     * same-video switch is set only when the surface is still playing, so an idle surface is left
     * untouched.
     */
    public void clearPlayData() {
    	lastRect = null;
    	uiHandler.removeMessages(MSG_SELECT_WAIT_TIMEOUT);
    	uiHandler.removeMessages(MSG_VGATE_ERROR_RETRY);
    	uiHandler.removeMessages(MSG_DISABLE_ICC_REPLAY_UDP);
		super.clearPlayData();
		if(video.isPlaying()) {
			video.setSameVideoSwitch(true,500);
		}
	}
    
    /**
     * 	对 时移 时间做 seachange 提供商特殊处理 
     */
    @Override
    protected long changeSeekTime(long time) {
    	// Applies only to the DVB player with a Seachange IPQAM source. It turns an absolute time
    	// into an offset from the minimum shift time: time 10_000_500 with a minimum of 10_000_000
    	// becomes 500.
    	if (HomedDataManager.isDvbPlayer() && isSeachange()) {
    		Log.d(TAG, "changeSeekTime time=" + time + ", min=" + getMinShiftTime());
    		time -= getMinShiftTime();
    	}
    	return time;
    }
    
    /**
     * 解决时移的时候 如果 无ipqam点播 areaCode 为空的问题 先停止 播放，支持ipqam点播后 getAreaCode 返回成功
     * 则可以正常播放 时移。
     */
    @Override
    protected void syncPrepareTimeShift() {
    	// The stop is posted to the surface's queue, so it may not have run before syncGetAreaCode
    	// starts. The return code is only logged, and super.syncPrepareTimeShift runs whether or
    	// not the area code was obtained.
    	if(VGateVodAreaCodeHelper.needGetAreaCode()) {
    		Log.i(TAG,"syncPrepareTimeShift stop live to get vod areaCode");
    		if(video != null) {
    			video.post(()->video.stopPlayback());
    		}
    		int ret = VGateVodAreaCodeHelper.syncGetAreaCode();
    		Log.i(TAG,"syncPrepareTimeShift getAreaCode ret = " +ret);
    	}
    	super.syncPrepareTimeShift();
    }
    
    /**
     * 播放新的URL，原来的播放器停止播放
     */
    public void setMediaURLInteral(String url) {
        // Resets the pause flag and cancels pending retries before new media starts, so a queued
        // retry cannot replace the time-shift stream with live. On the DVB path the URL goes to
        // shift with start -1, the TS type and the IPQAM flag. On the surface path playback is
        // stopped first unless the CTC player is used.
        LogHelper.i(TAG, "changeMediaPlayer 111 :" + url);
        isShiftPaused = false;
        uiHandler.removeMessages(MSG_VGATE_ERROR_RETRY);
        uiHandler.removeMessages(MSG_SELECT_WAIT_TIMEOUT);
        uiHandler.removeMessages(MSG_DISABLE_ICC_REPLAY_UDP);
        if (play != null) {
        	this.propMap = null;
			LogHelper.i(TAG, "changeMediaPlayer tsType=" + getTSType()
					+ ", ipQamFlag=" + getIpQamFlag() + ", shiftVodType="
					+ shiftVodType);
			play.shift(url, -1, getTSType(), getIpQamFlag());
			initVideoArea();
        } else {
            if(!HomedDataManager.isCtcPlayer()) {
                LogHelper.i(TAG, "setMediaURLInteral :" + url);
                video.stopPlayback();
            }

            StbApp.sApp.mOpApp.commonOp(133, "playPrepare", video, url);
            // 点播提供商支持IPQAM时移或点播
            String host = System.getProperty("shift.vod_server");
            String port = System.getProperty("shift.vod_flag");
            if(!TextUtils.isEmpty(host) && !TextUtils.isEmpty(port)) {
            	Log.d(TAG,"shiftplay vodServer = "+host+", vodFlag = "+port+", url = "+url);
            	video.setVodServer(host,Integer.parseInt(port));
            }
            video.setVideoURI(Uri.parse(url),2);
            video.start();
            video.setVisibility(View.VISIBLE);
            initVideoArea();
        }
    }
    
    /**
     * shiftVodType 0 gives 16; any other value, including 1 for Seachange, gives 32.
     */
    private int getIpQamFlag() {
    	return shiftVodType == 0 ? 16 : 32;
    }
    
    protected void shiftSeekNewUrl(String url) {
    	// An empty URL is ignored entirely, including the collectData report.
    	if(!TextUtils.isEmpty(url)) {
    		LogHelper.i(TAG, "shiftSeekNewUrl url=" + url);
    		// The field is copied once so the null check and the later calls use the same
    		// reference.
    		HomedPlayInterface play = this.play;
            if(play == null) {
            	if(!HomedDataManager.isCtcPlayer()) {
            		video.stopPlayback();
            	}
        		StbApp.sApp.mOpApp.commonOp(133, "playPrepare", video, url);
        		video.setVideoURI(Uri.parse(url),2);
        		video.start();
            } else {
            	// The running shift is stopped before the new URL starts on the DVB interface.
            	play.shiftStop();
    			play.shift(url, -1, getTSType(), getIpQamFlag());
            }

    		// Reports the current mPlayTime with source 0.
    		collectData(mPlayTime, 0);
    	}
    }
    
    @Override
    public boolean setPlayRate(float rate) {
        if (play == null) {      	
            // On the surface path, success means setPlaySpeed returned 0.
            return video.setPlaySpeed(rate) == 0;
        } else {
        	return super.setPlayRate(rate);
        }
    }

    /**
     * 真正的seek逻辑
     */
    public void setMediaSeekInteral(long time, int source) {
        // The pause state is captured first because setMediaPlayInteral clears isShiftPaused. The
        // surface path seeks and then resumes; the DVB path restarts the URL and then seeks.
        // recordStateChange(2) is only recorded when playback had been paused.
        boolean bPaused = isShiftPaused;

        if (play == null) {
            StbApp.sApp.mOpApp.commonOp(133, "seekStart");
            video.seekTo(time);
            StbApp.sApp.mOpApp.commonOp(133, "seekEnd");
            if (bPaused) {
                setMediaPlayInteral(url);
            }
        } else {
            if (bPaused) {
                setMediaPlayInteral(url);
            }
            play.shiftSeek(time);
        }
        if (bPaused) {
            recordStateChange(2);
        }
        
        collectData(time,source);
    }

    /**
     * Runs 300 ms later on the application's handler. It sets playAction to 17 and reports the
     * seek time and whether source equals 1; the arguments are final so the runnable can capture
     * them.
     */
    private void collectData(final long time,final int source) {
    	StbApp.sApp.uiHandler.postDelayed(new Runnable() {
			@Override
			public void run() {
				AppICHelper.me.currentAction.playAction = 17;
				LiveICHelper.me.trackTimeShiftSeek(time, source == 1);
			}
		},300);
    }
    
    /**
     * 暂停播放
     */
    public void setMediaPauseInteral(String uri) {
		// The uri argument is only logged; the DVB path pauses the stored url field.
		Log.d(TAG, "StationManager Media Pause! uri = " + uri);
        if (play == null) {
            video.pause();
            StbApp.sApp.mOpApp.commonOp(133, "pause");
        } else {
            play.shiftPause(this.url);
        }
        isShiftPaused = true;
        LiveICHelper.me.trackTimeShiftPause();
    }

    /**
     * 恢复播放
     */
    public void setMediaPlayInteral(String url) {
    	// The DVB path has no resume call, so it restarts the shift from url with start -1.
    	Log.d(TAG, "StationManager Media Play! url = " + url);
        if (play == null) {
            video.start();
            StbApp.sApp.mOpApp.commonOp(133, "start",video, url,"");
        } else {
            play.shift(url, -1, getTSType(), getIpQamFlag());
        }
        isShiftPaused = false;
        LiveICHelper.me.trackTimeShiftResume();
    }
    
    public void startShiftPlay(long time, int src, boolean start,
			boolean force, long minTimeMS, long maxTimeMS) {
    	// Clears the ICC, ECM, audio and descramble state before super starts the shift, so values
    	// from live playback do not carry over.
    	iccDvbState = 0;
    	ecmDvbState = 0;
    	audioDvbState = 0;
    	descrambleState = 0;
    	super.startShiftPlay(time, src, start, force, minTimeMS, maxTimeMS);
	}

	@Override
    public void destroyShiftPlayer() {
		// Super runs first. On the DVB path the frozen-frame option is read with a default of 1
		// and any value other than 0 or 1 is coerced to 1 (5 becomes 1) before shiftStop.
		super.destroyShiftPlayer();
		Log.d(TAG, "destroyShiftPlayer*******************");
        if (play == null) {
        	video.stopPlayback();
        } else {
        	int shiftFrozenFrameFlag = BusinessConfig.getExtIntOption("shift.stop.frozen.frame.flag", 1);
        	Log.d(TAG, "destroyShiftPlayer shiftFrozenFrameFlag = " + shiftFrozenFrameFlag);
        	if(shiftFrozenFrameFlag != 0 && shiftFrozenFrameFlag != 1) {
        		shiftFrozenFrameFlag = 1;
        	}
        	play.shiftStop(shiftFrozenFrameFlag);
        }
        

        isShiftPaused = false;
        mPauseResumeSeek = false;
    }
    
    /**
     * dvb 播放信息通知
     */
    public void onPlayInfo(int type,int extra,String msg) {
    	// Type 1 with extra 3 switches HomedChannel channels to stream_type 2 and replays them,
    	// either after disable.icc.replay.udp.delay milliseconds when that is positive or
    	// immediately. Other channel types are ignored. Type 1 with another extra records the ICC
    	// state and refreshes the caption. Type 2 caches a property, while types 3 and 4 parse msg
    	// as an integer, which throws on non-numeric text, and post it. Any other type is ignored.
    	LogHelper.v(TAG, "onPlayInfo, the type is " + type + ", the extra is " + extra+", msg = "+msg);

    	if(type == 1) {
    		// 关闭 icc 后 改用 udp 重新播放
    		if(extra == 3) {
    			AbsChannel ch = getPlayChannel();
    			if(ch instanceof HomedChannel) {
    				((HomedChannel)ch).homedChannel.stream_type = 2;
    				int replayUdpDelay = BusinessConfig.getExtIntOption("disable.icc.replay.udp.delay",0);
    				LogHelper.d(TAG, "onPlayInfo disable icc for "+ch+", replayUdpDelay = "+replayUdpDelay);

    				if(replayUdpDelay > 0) {
    					uiHandler.removeMessages(MSG_DISABLE_ICC_REPLAY_UDP);
    	    			uiHandler.sendEmptyMessageDelayed(MSG_DISABLE_ICC_REPLAY_UDP,replayUdpDelay);
    				} else {
    					switchTVChannel(getPlayChannel());
    				}
    			}
    		} else {
    			iccDvbState = extra;
        		activity.getUIManager().showUI(UIManager.ID_UI_CAPTION,(Object)null);
    		}
		 } else if(type == 2) {
			if(propMap == null) {
				propMap = new SparseArray<String>();
			}
			propMap.put(extra,msg);
		} else if(type == 3) {
			audioDvbState = Integer.parseInt(msg);
			OttoUtils.postOnUiThread(new OttoLiveAudioInfo(audioDvbState));
		} else if(type == 4) {
			ecmDvbState = Integer.parseInt(msg);
			OttoUtils.postOnUiThread(new OttoLiveEcmInfo(ecmDvbState));
		}
    }
    
    public int getIccDvbState() {
		return iccDvbState;
	}

    @Override
    public int getEcmDvbState() {
    	return ecmDvbState;
    }

    @Override
    public int getAudioDvbState() {
    	return audioDvbState;
    }
    
    public String getErrorIntent() {
    	// The DVB path reads the error_intent property straight from the player.
    	if(play != null) {
    		return play.getProp("error_intent");
    	}
    	
    	return super.getErrorIntent();
    }
    
    /**
     * 是否 Seachange 提供商的 IPQAM 时移，直接取 playerApp 的点播服务
     */
    private boolean isSeachange() {
    	// Both conditions are required: the player app must name the Seachange source and
    	// shiftVodType must be 1.
    	return "SeachangeVodTsPlayerSource".equals(StbApp.sApp.mPlayerApp.getVodServer()) &&  shiftVodType == 1;
    }
    
    @Override
    protected void onShiftPrepareOK() {
    	super.onShiftPrepareOK();
    	// 处理 未来时间
 		mPlayTime = Math.min(mSettingTime, TimeHelper.currentTime());
 		Log.d(TAG, "onShiftPrepareOK: mPendingSeek = " + mPendingSeek + ", playTime=" + mPlayTime + ", shiftVodType=" + shiftVodType + ", provider=" + StbApp.sApp.mPlayerApp.getVodServer());
 		
 		// For Seachange on the DVB player, the range is narrowed to the EPG event that covers
 		// mPlayTime. If no event is found, the range set earlier stays unchanged.
 		if (HomedDataManager.isDvbPlayer() && isSeachange()) {
 			// SEACHANGE IPQAM 需要根据节目单设置时移时间范围
 			AbsEPGEvent event = activity.getDataManager().getEpgSource().findEventByTime(currentCh.getChannelId(), mPlayTime);
 			if (event != null) {
 				mMediaMinTime = event.getStartTime();
 				mMediaMaxTime = event.getEndTime();
 				Log.d(TAG, "seachange shift time range: " + mMediaMinTime + " - " + mMediaMaxTime);
 			} else {
 				Log.d(TAG, "seachage shift failed to find event for " +  mPlayTime);
 			}
 		}
 		
 		// A value of -1 means no pending seek; it is consumed once and then reset. The collector
 		// gets it in seconds, so 90_000 ms is reported as 90.
 		if (mPendingSeek != -1) {
 			if(BusinessConfig.sEnableCollectV2)
				AppICHelper.me.setTimeShiftSeekAction(17,0,(int)(mPendingSeek/1000));
 			int shiftSource = BusinessConfig.getExtIntOption("shift_prepare_source",1);
 			seekTo(mPendingSeek, shiftSource);
 			mPendingSeek = -1;
 		}

 		if (mPauseStart) { // 如果是先暂停再播放的，这里暂停
 		    setMediaPauseInteral(url);
 		    recordStateChange(3);
 		} else {
 		    recordStateChange(2);
 		}
    }

    @Override
	public void onContextReady(String msg) {
    	// One of the two readiness flags that isReadbyOK requires. setDisplay also reads it, and
    	// nothing in this class sets it back to false.
    	connect_step_ok = true;
		LogHelper.i(TAG, "homedPlay onContextReady init step conect done");
	}

    /**
     * play select失败通知
     */
    @Override
    public void onSelectError(String msg) {
    	// The code comes from the bracketed number in msg, or -1. In shift mode it is forwarded as
    	// both codes. In live mode, markLivePlayError returning true triggers an immediate retry
    	// without the last URL. Otherwise the player is asked to handle the error on live.
    	LogHelper.i(TAG,"onSelectError msg="+msg);
    	int what = extractCode(msg);
    	LogHelper.i(TAG,"onSelectError what = "+what);
    	if(isShiftMode()) {
    		mCallBack.onShiftError(msg,what, what);
    	} else {
    		if(currentCh != null && LiveApp.markLivePlayError(currentCh.getChannelId())) {
    			Log.d(TAG,"mark playUrl blocked, retry immediately for "+currentCh);
    			switchTVChannel(currentCh, false, 0);
    			return;
    		}

    		if(currentCh != null) {
    			Log.d(TAG,"onSelectError in live mode");
    			play.shiftErrorOnLive(what, msg);
    		}
    	}
    }

    @Override
    public void setExtTunerState(int state) {
    	// Only a change of state acts. State -1 looks up the scene for code 100 and shows the
    	// local message through it. That lookup may overwrite mErrorMsg, but the text shown is the
    	// local msg. State 0 hides the message, and any other value is only stored.
    	if(state != extTunerState) {
    		Log.d(TAG,"setExtTunerState from "+extTunerState+" to "+state);
    		
    		extTunerState = state;
    		if(state == -1) {
    			String msg = "[100] Cable信号丢失，请检查同轴线是否连接正常";
    			int what = 100;
    			
    			// 看有没有 场景 处理逻辑
    			 getSceneItemByErrorCode(String.valueOf(what), null);
 				 handleSceneItem(msg);
    			
    		} else if(state == 0) {
    			// 清除提示
    			activity.getUIManager().hideUI(UIManager.ID_UI_LIVE_CHANNEL_MSG);
    		}
    	}
    }
    
    /**
     * Both flags start false. isReadbyOK needs both on the DVB path.
     */
    private boolean connect_step_ok = false;
    private boolean server_step_ok = false;

    @Override
    public void onLiveInfoUpdated() {
    	server_step_ok = true; 
    	LogHelper.i(TAG, "homedPlay onLiveInfoUpdated init step server done");
    }

    @Override
    public void onCaModuleDispatched(int module) {
    	
    }

    @Override
	public void onShiftStartTimeUpdated(long start) {
    	// Accepts start only when it is nonzero and older than now minus VEDIO_DISTANCE_LIVE. If
    	// start is one hour before now and that distance is smaller, mMaxShiftOffset becomes
    	// 3_600_000 ms and mMediaMinTime becomes start.
    	if (start != 0 && start < TimeHelper.currentTime()-VEDIO_DISTANCE_LIVE) {
	        mMediaMinTime = start;
	        mMaxShiftOffset = TimeHelper.currentTime() - start;
	        LogHelper.i(TAG, "shift start :" + new Date(start)+", max offset="+mMaxShiftOffset);
    	}
	}

    @Override
	public void onShiftDuration(long duration) {
		LogHelper.i(TAG, "shift duration :" + duration);
	}

	@Override
	public void onShiftMediaTimeSync(long mediaTime) {
	}

	@Override
    public void onShiftPlay(boolean success) {
        // The first success calls noticyShiftPrepareOK once, since mFirstPlay is then cleared. A
        // later success after a pause-resume seek, with shift_pause_resume_seek set to 1, seeks
        // back to getPlayTime. A failure reports code 6110 as both codes.
        LogHelper.i(TAG, "onShiftPlay:" + success + ", mFirstPlay = " + mFirstPlay
        		+", mPauseResumeSeek = "+mPauseResumeSeek);
    	if (success) {
	        if (mFirstPlay) {
	            noticyShiftPrepareOK();
	            mFirstPlay = false;
	        } else if (mPauseResumeSeek && BusinessConfig.getExtIntOption("shift_pause_resume_seek",0) == 1) {
	        	mPauseResumeSeek = false;	        	
	        	long playTime = getPlayTime();
	            LogHelper.i(TAG, "onShiftPlay seek to : " + playTime);
	            int shiftSource = BusinessConfig.getExtIntOption("shift_prepare_source",1);
	            seekTo(playTime,shiftSource);
	        }
    	} else {
    		mCallBack.onShiftError("播放失败", 6110, 6110);
    	}
    }

	@Override
	public void onShiftEnd() {
		Log.d(TAG, "onShiftEnd isShift = "+isShiftMode());
		// Falls back to live only if the manager is still in shift mode.
		if(isShiftMode()) {
			startLivePlay();
		}
	}

	@Override
	public void onPfInfoUpdated(DatabaseObjectification.Program present, DatabaseObjectification.Program follow) {
		// The present and follow arguments are not used; the UI is only told to refresh its data.
		activity.getUIManager().dispatchDataChange(0, null);
		StbApp.sApp.mOpApp.commonOp(155, "") ;
	}

	@Override
	public void onShiftError(String msg) {
		LogHelper.i(TAG,"onShiftError msg="+msg);
    	int what = extractCode(msg);
    	LogHelper.i(TAG,"onShiftError what = "+what);
    	if(isShiftMode()) {
    		mCallBack.onShiftError(msg,what, what);
    	} else {
    		if(currentCh != null && (currentCh.getFrequency() == 0 && currentCh.getServiceId() == 0)) {
    			Log.d(TAG,"onShiftError in live mode");
    			play.shiftErrorOnLive(what, msg);
    			
    			Object oErrorType = StbApp.sApp.mOpApp.commonOp(129,currentCh); 
    			if(oErrorType == null)  {
    				switchTVChannel(currentCh);
    			}
    		}
    	}
	}

	@Override
	public void onDescramError(long freq, int serviceId, int code, String err) {
		Log.i(TAG,"onDescramError code="+code+", err = "+err+", descrambleState = "+descrambleState+", isEmpty = "+TextUtils.isEmpty(err));
		// An empty error, or the literal text null after trimming, resets descrambleState to 0 and
		// posts nothing. Any other error sets -1 and posts a DescramError tied to the current
		// channel.
		if(TextUtils.isEmpty(err) || TextUtils.equals("null", err.trim())) {
			descrambleState = 0;
			Log.i(TAG,"onDescramError reset");
			return;
		}
		descrambleState = -1;
		DescramError error = new DescramError();
		error.code = code;
		error.err = err;
		error.channel = getPlayChannel();
		OttoUtils.getBus().post(error);
	}
	
	/**
     * 设置 声道和 显示模式
     */
	public void setProgramFlags() {
		  // The DVB path indexes SOUND_FLAGS and SCALE_FLAGS by the saved settings and ORs both
		  // with bit 1, so an out-of-range index throws. The surface path maps scale index 0 to 3,
		  // 1 to 0, 2 to live.scale_4_3 (default 2) and 3 to 1. Any other index leaves the scale
		  // as it is.
		  if (play != null) {
        	SettingManager mDataSaveManager = activity.getSettingManager();
        	int mSoundFlag = SOUND_FLAGS[mDataSaveManager.getSoundTrackIndex()];
			int mFlag = SCALE_FLAGS[mDataSaveManager.getVideoScaleIndex()];
			LogHelper.i(TAG, "setProgramFlags sound_track  = " + mSoundFlag +" ,position = "+ mFlag);
        	play.setProgramFlags(mFlag | 1 | mSoundFlag);
          } else if(video != null) {
          	SettingManager mDataSaveManager = activity.getSettingManager();
        	switch (mDataSaveManager.getVideoScaleIndex()) {
        	case 0:
        		video.setScaleType(3);
        		break;
        	case 1:
        		video.setScaleType(0);
        		break;
        	case 2:
        		int scale_4_3 = BusinessConfig.getExtIntOption("live.scale_4_3", 2);
				Log.d(TAG, "setProgramFlags live.scale_4_3 = " + scale_4_3);
        		video.setScaleType(scale_4_3);
        		break;
        	case 3:
        		video.setScaleType(1);
        		break;
        	}
          }
	}
	
	
	@Override
	public void selectInvalidChannel() {
		// Only the DVB path delegates; the surface path does nothing.
		if(play != null) {
			super.selectInvalidChannel();
		}
	}

	/**
     * 播放直播节目 完全切台的实现，基于IMedia播放器，参数不需要的，传0 或 null 既可
     */
	public void select(boolean sameMediaId,String httpUrl,String furi,int fflags,
			String puri,int pflags) {
		LogHelper.i(TAG, "live url httpUrl:" + httpUrl+", sameMediaId = "+sameMediaId);
		
        // On the surface path nothing plays here; commonOp(196) is still called with sameMediaId
        // on both paths.
        if(play != null && !sameMediaId) {
        	this.propMap = null;
        	play.select( httpUrl, furi, fflags, puri, pflags);
        	// 需要设置 屏幕 大小
        	if(lastRect != null) {
            	play.setDisplay(lastRect.left,lastRect.top, lastRect.right, lastRect.bottom);
            }
        }
        
        StbApp.sApp.mOpApp.commonOp(196,sameMediaId);
    }
	
	/**
	 * Both URIs come from the channel by scheme, and frequency and service id are sent with them.
	 * The surface path ignores the call.
	 */
	public void advice(AbsChannel ch,int fflags,int pflags) {
		if (play != null) {
			String furi = StbApp.sApp.mOpApp.getChannelUrlByScheme(ch,"frequency");
			String puri = StbApp.sApp.mOpApp.getChannelUrlByScheme(ch,"program");
    		play.advice(furi, puri, ch.getFrequency(), fflags, ch.getServiceId(), pflags);
        }
		
	}
	
	public void clearDirectLivePlayState() {
		lastDirectPlayId = null;
	}
	
	// 直接播放指定地址的直播
    public void directLivePlay(String id, final String url) {
    	// The id is recorded first and cleared again whenever the URL is rejected or cannot be
    	// parsed.
    	lastDirectPlayId = id;    	
        if(play != null) {
        	Log.i(TAG, "directLivePlay dvb url = "+url+", id ="+id);
        	Uri uri = Uri.parse(url);
        	// An http URL is selected as is with all tuning values 0. Other schemes carry httpUrl,
        	// freq, fflags, program and pflags in the query.
        	if("http".equals(uri.getScheme())) {
        		currentCh = LiveApp.getInstance().dataSourceManager.getChannelSource().getChannelByID(id);
        		play.select(url, 0, 0, 0, 0);
        	} else {
        		try {
            		String httpUrl = uri.getQueryParameter("httpUrl");
            		// Under strategy 1 a missing httpUrl rejects the URL. A query without freq
            		// makes Long.parseLong throw, and the catch clears lastDirectPlayId.
            		if(BusinessConfig.sLiveChannelStrategy == 1) {
            			if(TextUtils.isEmpty(httpUrl)) {
            				lastDirectPlayId = null;
                			Log.d(TAG, "directLivePlay invalid url "+url);
                			return;
                		}
            		}
            		currentCh = LiveApp.getInstance().dataSourceManager.getChannelSource().getChannelByID(id);
            		play.select(httpUrl, 
            				Long.parseLong(uri.getQueryParameter("freq")),
            				Integer.parseInt(uri.getQueryParameter("fflags")),
            				Integer.parseInt(uri.getQueryParameter("program")),
            				Integer.parseInt(uri.getQueryParameter("pflags")));
        		} catch(Exception e) {
        			Log.w(TAG, "directLivePlay error",e);
        			lastDirectPlayId = null;
        		}
        	}
        } else {
        	// The surface path runs on the UI thread with play mode 0 and reapplies the scale and
        	// sound settings.
        	uiHandler.post(new Runnable() {
    			@Override
    			public void run() {
    				Log.d(TAG, "directLivePlay url = " + url);
    				activity.getUIManager().showUI(UIManager.ID_UI_CAPTION);
    	        	video.setVideoURI(Uri.parse(url),0);
    	            video.start();
    	            setProgramFlags();
    	            if(video.getVisibility() != View.VISIBLE)
    	            	video.setVisibility(View.VISIBLE);
    			}
    			
    		});
        }
    }
    
    /**
     * 播放直播节目 完全切台的实现，基于IMedia播放器，参数不需要的，传0 或 null 既可
     */
    public void select(boolean sameMediaId, String http,long freq,int fflags,int program, int pflags, int symbol_rate) {
		LogHelper.i(TAG, "live url 11111:" + http+", sameMediaId "+sameMediaId);
		// Status counters and pending retries are cleared before any branch, including the early
		// return.
		iccDvbState = 0;
		ecmDvbState = 0;
		audioDvbState = 0;
		uiHandler.removeMessages(MSG_SELECT_WAIT_TIMEOUT);
		uiHandler.removeMessages(MSG_VGATE_ERROR_RETRY);
		uiHandler.removeMessages(MSG_DISABLE_ICC_REPLAY_UDP);
		
    	// Because && binds tighter than ||, the wait applies to the surface player or to a DVB
    	// select with neither frequency nor program. If the screen came on 4 s ago and the network
    	// is still down, delta is 4000 < 15000. The select is then deferred by a full 15 s through
    	// MSG_SELECT_WAIT_TIMEOUT.
    	if(play == null || freq == 0 && program == 0) {
    		if(!StbApp.netState.connected) {
    			StbApp.sApp.updateScreenOnTime();
    		}
    		
    		if(StbApp.sScreenOnTime > 0 && !StbApp.netState.connected) {
    			long delta = SystemClock.elapsedRealtime()-StbApp.sScreenOnTime;
    			Log.d(TAG, "select ACTION_SCREEN_ON delta = "+delta);
    			if(delta < 15000) {
    				Log.d(TAG, "select skipped, wait for network connection");
    				uiHandler.sendEmptyMessageDelayed(MSG_SELECT_WAIT_TIMEOUT,15000);
    				return;
    			}
    		}
    	}

    	if(play == null) {
		    // Runs on the UI thread. An empty URL stops the surface, and a null currentCh aborts.
		    // With sEnableLiveStopPlay an error tip is scheduled 3 s ahead; onPrepared, onError or
		    // info 10006/5205 cancel it. The same media id skips restarting and only reports
		    // onPrepared with the last URL.
		    uiHandler.post(new Runnable() {
				@Override
				public void run() {
					 LogHelper.i(TAG, "select VideoSurface currentCh="+currentCh);
					if(TextUtils.isEmpty(http)) {
						video.stopPlayback();
					} else {
						if(currentCh == null) return ;
						
						 if(BusinessConfig.sEnableLiveStopPlay) {
			        	   uiHandler.removeMessages(MSG_SHOW_ERROR_TIP);
			        	   uiHandler.sendEmptyMessageDelayed(MSG_SHOW_ERROR_TIP,3000);
			           }
						video.setVideoPlayStrategy(HomedDataManager.getVideoStrategy());	
						video.setVideoDefinition(currentCh.getDefinition());
						
						if(!sameMediaId) {
							StbApp.sApp.mOpApp.commonOp(133, "playPrepare", video, http);
							video.setVideoURI(Uri.parse(http), 0);
							video.start();
						} else {
							StbApp.sApp.mOpApp.commonOp(133, "onPrepared", video, System.getProperty("vod.lastPlayUrl"));
						}
						
						setProgramFlags();
						if(video.getVisibility() != View.VISIBLE)
							video.setVisibility(View.VISIBLE);
					}
					LogHelper.i(TAG, "select VideoSurface end");
				}
			});
        } else {
			// 单路 dvb 播放器 的 icc 播放需要加上标志
			if(http != null && http.contains("httpicc.")) {
				String playerType = HomedDataManager.getDvbPlayerType();
				if(playerType != null && playerType.toLowerCase().contains("single")) {
					// Sets bit 20, so pflags 0 becomes 1048576.
					pflags |= (1<<20);
					Log.d(TAG, "dtv single player pflags = " + pflags);
				}
			}
			if(!sameMediaId) {
				// A non-null commonOp(203) result skips the select, but the saved display
				// rectangle is still reapplied.
				Object object = StbApp.sApp.mOpApp.commonOp(203,http,play);
				if(object == null) {
					play.select(http, freq, fflags, program, pflags, symbol_rate);
				} else {
					Log.d(TAG, "play drm skip select");
				}
			// 需要设置 屏幕 大小
				if(lastRect != null) {
					play.setDisplay(lastRect.left,lastRect.top, lastRect.right, lastRect.bottom);
				}
			} 
			
			StbApp.sApp.mOpApp.commonOp(196,sameMediaId);
		}
    }
    
    /**
     * On the DVB path the call is dropped, and lastRect is left unchanged, until onContextReady
     * has fired or a surface host exists. The surface path converts size to edges: x=100, y=50,
     * w=1280, h=720 gives Rect(100,50,1380,770).
     */
    public void setDisplay(int x, int y, int w, int h){
    	if(play != null) {
    		Log.d(TAG, "connect_step_ok = "+connect_step_ok);
			
    		if(connect_step_ok || HostActivity.getVideoSurfaceHost() != null) {
    			Log.d(TAG, "setDisplay x="+x+", y="+y+", w="+w+", h="+h);
    			if(lastRect == null) {
    				lastRect = new Rect(x,y,w,h);
    			} else {
    				lastRect.set(x, y, w, h);
    			}
    			play.setDisplay(x, y, w, h);
    	    }
        } else if(video != null){
        	Log.d(TAG, "setDisplay setVideoBounds ");
        	video.setVideoBounds(new Rect(x, y, w+x, h+y));
        }
    }

    public String getPlayerProp(int id) {
    	// The DVB path reads only the cached propMap, so it returns null before any type 2 info
    	// arrives. The surface path asks video directly.
    	if(play != null) {
    		if(propMap != null)
    			return propMap.get(id);
    		else
    			return null;
    	} else if(video != null) {
    		return video.getProp(id);  
    	}
    	return null;
    }

    @Override
    public void setMediaRegion(int x, int y, int w, int h) {
        super.setMediaRegion(x, y, w, h);
    }

    public void setVideoScaleType(int type) {
    	LogHelper.i(TAG+" setVideoScaleType :"+type+" ,play :"+play);
    	if(play != null) {
    		// Type 2 sends 512 and every other type sends 0. The value is sent alone, without the
    		// sound flags that setProgramFlags combines.
    		int flag = 0;
    		if(type == 2) {
    			flag = 512;
    		}
    		LogHelper.i(TAG+" setVideoScaleType flag:"+flag);
        	play.setProgramFlags(flag);
    	}
    }

	public void setVideoBoundsOffset(Rect rect) {
		if(video != null) {
    		video.setVideoBoundsOffset(rect);
    	}
	}
	
	/*
	 * 节目单相关
	 */
	public void updateProgramGuide(AbsChannel ch,long time ) {
		HomedPlayInterface play = this.play;
		// The guide key is built from frequency and service id; the call does nothing without a
		// DVB player or a channel.
		if(play != null && ch != null) {
			DatabaseObjectification.ChannelKey key = DatabaseObjectification.ChannelKey.obten(ch.getFrequency(), ch.getServiceId());
			play.observeProgramGuide(key, time);
		}
	}
	
	@Override
	public boolean isReadbyOK() {
		// The live.player_ready action can only veto: a null or true result falls through to the
		// player checks.
		Object result = BeanFactory.sMe.evalAction("live.player_ready");
		if(result != null) {
			if(!(boolean)result) {
				Log.d(TAG, "isReadbyOK live.player_ready eval to false");
				return false;
			}
		}
		
		// The surface path is always ready. The DVB path needs both init steps and, when
		// live_wait_ad_ready is 1, the sys.ad.finished property, which defaults to false.
		if(play != null) {
			if(BusinessConfig.getExtIntOption("live_wait_ad_ready",0) == 1) { // 等广告准备好了再播放
				Boolean isADReady = SystemProperties.getBoolean("sys.ad.finished",false);
				Log.d(TAG, "isReadyOK isADReady = "+isADReady);
				return  connect_step_ok && server_step_ok && isADReady;
			} else {
				return connect_step_ok && server_step_ok;
			}
		} else {
			return true;
		}
	}

	public void setVoluome(float volume) {
		Log.d("Volume","setVoluome--------------->"+volume);
		HomedPlayInterface play = this.play;
		if(play != null) {
			play.setVolume(volume);
		} else if(video != null) {
			// The same level is applied to the left and right channels.
			video.setVolume(volume, volume);
		}
	}
	
	/**
	 * Last raw status text, stored even when empty; only non-empty text is parsed and posted.
	 */
	public String mSignalStatusMsg;
	
	@Override
	public void synSignalStatus() {
		if(play != null) {
			play.syncSignalStatus();
		}
	}

	@Override
	public void onSyncSignalStatus(String msg) {
		Log.d(TAG, "onSyncSignalStatus msg="+msg);
		mSignalStatusMsg = msg;
		if(!TextUtils.isEmpty(msg)) {
			OttoUtils.postOnUiThread(SignalStatus.fromString(msg));
		}
	}

	public void stopLivePlay() {
		Log.d(TAG, "stopLivePlay");	
	    // Marks no media as playing. The surface is stopped and hidden on its own queue, while the
	    // DVB path loosens its sessions instead.
	    HostActivity.isPlayingMediaId("");
		HomedPlayInterface play = this.play;	
		if(play == null) {
			video.post(new Runnable(){
				@Override
				public void run() {
					video.stopPlayback();
					video.setVisibility(View.GONE);
				}
				
			});
		} else {
			play.loosenAllSession(false,true);
		}
	}
	
	@Override
	public void updatePresentAndFollow(AbsChannel ch) {
		// Channels without a positive frequency and service id are not DVB-tuned and are skipped.
		if(ch.getFrequency() <= 0 || ch.getServiceId() <= 0) {
			LogHelper.i(TAG, "updatePresentAndFollow invalid dvb channel:"+ch.getChannelName());
			return;
		}
		HomedPlayInterface play = this.play;
		if(play != null) {
			play.getPresentAndFollow(DatabaseObjectification.ChannelKey.obten(ch.getFrequency(), ch.getServiceId()));
		}
	}
	
	@Override
	public void switchTVChannel(final AbsChannel liveCh, final boolean useLastUrl, final long ts) {
		// DVB channels of service type 128 open their ASICC URL in a browser instead of being
		// tuned.
		if(liveCh instanceof DVBChannel && liveCh.getServiceType() == 128) {  // ASICC
			DVBChannel ch = (DVBChannel) liveCh;
			HomedDataManager.openBrowser(activity.getContext(), ch.liveChannel.getUrl_asicc());
		} else {
			super.switchTVChannel(liveCh, useLastUrl, ts);
		}
	}

	@Override
	public void syncStreamInfo() {
		AbsChannel ch = getPlayChannel();
		HomedPlayInterface play = this.play;
		if(play != null && ch != null) {
			play.syncStreamInfo(ch.getFrequency(),ch.getServiceId());
		}
	}
	
	@Override
	public void onSyncStreamInfo(FrequencyInfo fi, ProgramInfo pi) {
		Log.d(TAG, "onSyncStreamInfo: fi = "+fi+" ,pi = "+pi);
		OttoUtils.postOnUiThread(new OttoLiveStreamInfo(fi,pi));
	}

	@Override
	public void onSyncStreamInfo(FrequencyInfo fi, List<ProgramInfo> pList,int pmt_pid) {
		Log.d(TAG, "onSyncStreamInfo: fi = "+fi+" ,pList = "+pList+" ,pmt_pid = "+pmt_pid);
		// Only the first program goes to the UI, or null for an empty list. The full list and the
		// PMT pid go to commonOp(84).
		OttoUtils.postOnUiThread(new OttoLiveStreamInfo(fi,(pList != null && pList.size() > 0)?pList.get(0):null));
		StbApp.sApp.mOpApp.commonOp(84,fi,pList,pmt_pid);
	}
	
	/**
     * 检查直播时移密码
     * 
     * @param inputPassword
     */
    public void  unlockLivePlayback(String inputPassword) {
        HomedPlayInterface play = this.play;
        if (play != null) {
        	play.checkPassword(inputPassword);
        }
    }

    @Override
    public void onPasswordChecked(boolean success) {
    	// Ignored in shift mode. A success clears the lock and replays the channel, and the result
    	// is posted whether or not it succeeded.
    	if (!isShiftMode()) {
	    	if (success) {
	    		StbApp.sApp.mOpApp.commonOp(185);
	    		channelLocked = false;
	    		switchTVChannel(currentCh);
	    	}
	    	
	    	OttoUtils.postOnUiThread(new OttoLiveChannelUnlockResult(success));
    	}
    }

	@Override
	public void onScrollMessage(String contentJson) {
		LogHelper.i(TAG + " onScrollMessage json :" + contentJson);
		// A non-null commonOp(48) result means the message was handled there; otherwise non-empty
		// JSON is shown as an OSD.
		if(StbApp.sApp.mOpApp.commonOp(48, contentJson) != null) return;
		
		if (!TextUtils.isEmpty(contentJson)) {
			activity.getUIManager().showUI(UIManager.ID_UI_OSD, contentJson);
		}
	}

	@Override
	public void onUrgencyMails(Bundle extra) {
		if(extra != null) {
			// A non-null commonOp(206) result consumes the bundle before it reaches UI 127.
			if(StbApp.sApp.mOpApp.commonOp(206, extra) != null) return;
			
			LogHelper.i(TAG + " onUngencyMails bundle :" + extra.toString());
			activity.getUIManager().showUI(127, extra);
		}
	}

	@Override
	public void onUnreadMailCount(int count) {
		LogHelper.d(TAG, "onUnreadMailCount " + count);
		// Shown only when the feature flag is 1 and the count changed: counts 3 then 3 show once.
		if(BusinessConfig.sLiveDvbUnReadMail == 1 && count != caUnreadMailCount) {
			caUnreadMailCount = count;
			activity.getUIManager().showUI(26, Integer.valueOf(count));
		}
	}

	@Override
	public void onGeneralMail(String jsonString) {
		LogHelper.i(TAG, "onGeneralMail json = " + jsonString);
		activity.getUIManager().showUI(127, jsonString);
	}

	@Override
	public void onChannelLocked(final long freq,final int program_number) {
		// The lock applies when freq and program match the playing channel. Failing that, they
		// must match the freq and program query parameters of the stored core.lastlive.url. A
		// non-numeric parameter makes the parse throw inside the runnable.
		LiveApp.getInstance().post(new Runnable() {
			@Override
			public void run() {
				LogHelper.i(TAG, "onChannelLocked freq="+freq+", serviceId="+program_number);
				AbsChannel ch = getPlayChannel();
				if(ch != null && ch.getFrequency() == freq && ch.getServiceId() == program_number) {
					channelLocked = true;
					activity.getUIManager().showUI(UIManager.ID_UI_CHANNEL_LOCKED_OFFLINE,(Object) null);
				} else {
					String lastLiveUrl = KVStore.defaultStore().decodeString("core.lastlive.url");
					if(lastLiveUrl != null) {
						Uri u = Uri.parse(lastLiveUrl);
						String f = u.getQueryParameter("freq");
						String p = u.getQueryParameter("program");
						Log.d(TAG, "run: urlFreq = "+f+", urlProgram = "+p);
						if(f != null && p != null && Long.parseLong(f) == freq && Integer.parseInt(p) == program_number) {
							channelLocked = true;
							activity.getUIManager().showUI(UIManager.ID_UI_CHANNEL_LOCKED_OFFLINE,(Object) null);
						} else {
							LogHelper.i(TAG, "onChannelLocked wrong channel");
						}
					}
				}
			}
		});
	}

	@Override
	public void onCachingState(boolean buffering) {
		LogHelper.i(TAG, "onCachingState b=" + buffering);

		// The buffering indicator appears only in shift mode; in live mode it is always hidden.
		if (isShiftMode()) {
			if (buffering) {
				activity.getUIManager().showUI(UIManager.ID_UI_VOD_BUFFERING, null);
			} else {
				activity.getUIManager().hideUI(UIManager.ID_UI_VOD_BUFFERING);
			}
		} else {
			activity.getUIManager().hideUI(UIManager.ID_UI_VOD_BUFFERING);
		}
	}

	@Override
	public HomedPlayInterface getDtvPlayInterface() {
		return play;
	}
	
	@Override
    public void onResume() {
		// The surface host is attached before super.onResume. onPause detaches it with nulls, also
		// before super.
		HomedPlayInterface play = this.play;
		if (play != null) {
			play.setVideoSurfaceHost(HostActivity.getVideoSurfaceHost(),"1");
    	} else {
    	    video.setVideoSurfaceHost(HostActivity.getVideoSurfaceHost(),"1");
    	}
		super.onResume();
    }
    
	@Override
    public void onPause() {
        if (play != null) {
        	play.setVideoSurfaceHost(null,null);
        } else {
            video.setVideoSurfaceHost(null,null);
        }
        super.onPause();
    }
    
	@Override
    public void onDestroy() {
		// Only the DVB interface is released here.
		if(play != null)
			play.release();
		super.onDestroy();
	}
    
    private IMediaPlayer.OnCompletionListener onCompletionListener = new IMediaPlayer.OnCompletionListener() {
        public void onCompletion(IMediaPlayer mp) {
            LogHelper.v(TAG, "onCompleteion...");
            StbApp.sApp.mOpApp.commonOp(133,"onCompletion",video);
        }
    };
    
    /**
     * Set by pause; cleared by play, new URLs and destroyShiftPlayer; read by seek.
     */
    private boolean isShiftPaused = false;
    
    private IMediaPlayer.OnErrorListener onErrorListener = new IMediaPlayer.OnErrorListener() {
        @Override
        public boolean onError(IMediaPlayer mp, int what, int extra) {        
            // The early checks run in order, and each returns true so nothing after it runs. A
            // blocked live scheme retries at once, and a VGate SI change retries at once. A VGate
            // connection still in progress retries in 10 s, and a lost cable tuner swallows the
            // error.
            if (!isShiftMode() && currentCh != null && LiveApp.markLivePlayError(currentCh.getChannelId())) {
            	Log.d(TAG, "onError replay on blocked scheme");
            	switchTVChannel(currentCh, false, 0);
            	return true;
            }

           if(CloudApi.isVGateReplay(currentCh != null?currentCh.playTick:-1)) {
            	Log.d(TAG, "onError replay on vgate si change");
            	switchTVChannel(currentCh, false, 0);
            	return true;
            }

           if(CloudApi.isVGateConnecting()) {
        	   Log.d(TAG, "onError vGate connecting schedule retry in 10 seconds");
        	    // 重传
        	    uiHandler.removeMessages(MSG_VGATE_ERROR_RETRY);
        	    uiHandler.sendEmptyMessageDelayed(MSG_VGATE_ERROR_RETRY, 10000);
        	    return true;
           }

            // 线缆信号丢失的时候, 忽略播放过程中的错误
            if( extTunerState == -1)  {
                Log.d(TAG,"onError ignore play error on tuner state lost");
                return true;
            }
            
            LogHelper.v(TAG, "onError, the what is " + what + ", the extra is " + extra +", current state = "+state);
            String vgateMsg = CloudApi.getPlayerErrorMsg(mp, what, extra,currentCh != null?currentCh.playTick:-1);
            Log.d(TAG,"onError vgateMsg = "+vgateMsg);
            
            StbApp.sApp.mOpApp.commonOp(133,"onError",video,what,extra);
            // A play error cancels the pending error tip so it cannot show a second message.
            if(BusinessConfig.sEnableLiveStopPlay) {
            	uiHandler.removeMessages(MSG_SHOW_ERROR_TIP);
            }
            
            if (isShiftMode()) {
            	if(BusinessConfig.sEnableIPTVErrorMsg) {
            		mCallBack.onShiftError(""+extra, what,extra);
            	} else {
                	mCallBack.onShiftError(TextUtils.isEmpty(vgateMsg)? extra + "  时移失败" : vgateMsg, what,extra);			
            	}
            } else {
            	if(currentCh instanceof HomedChannel) {
            		Log.d(TAG,"onError: _origin_play_url = "+((HomedChannel)currentCh).homedChannel._origin_play_url);
            	}
            	
            	String msg = TextUtils.isEmpty(vgateMsg) ? StbApp.sApp.mOpApp.getPlayErrorTipByCode(what,extra) : vgateMsg;
				Log.d(TAG, "onError: msg = "+msg);
            	
				// The raw message and code are stored first; getSceneItemByErrorCode may replace
				// both with mapped values.
				mErrorMsg = msg;
				mErrorWhat = Integer.valueOf(what);
				
				if(BusinessConfig.sEnableIPTVErrorMsg) {
					Object oErrorType = StbApp.sApp.mOpApp.commonOp(95); 
					// With IPTV messages, the channel is replayed when commonOp(95) gives a value
					// other than -1. It is also replayed for what 5252 with extra 3, 30 or 33.
					// Otherwise the message is shown and playback stops unless what is 5252 or
					// 5206.
					if((oErrorType != null && (int)oErrorType != -1 ) || (what == 5252 && (extra == 3 || extra == 30 || extra == 33))) {
						 StbApp.sApp.mOpApp.commonOp(98,currentCh,false);
						 switchTVChannel(currentCh);
					} else {
						if(!TextUtils.isEmpty(msg)) {
				            activity.getUIManager().showUI(UIManager.ID_UI_LIVE_CHANNEL_MSG, msg);
				            if(what != 5252 && what != 5206)
				            	stopLivePlay();
				        }
					}
					return true;
				} 

				 getSceneItemByErrorCode(String.valueOf(what), vgateMsg);
				 
				 if(!TextUtils.isEmpty(msg)) {
					 // When commonOp(130) returns null, the possibly remapped mErrorMsg is shown
					 // through the scene. Playback stops unless that call returned the string
					 // retry_after_error.
					 Object object = StbApp.sApp.mOpApp.commonOp(130,msg,currentCh,String.valueOf(what)) ;
					 if(object == null) {
						 handleSceneItem(mErrorMsg);
					 }
					 
					 if(!(object instanceof String && TextUtils.equals("retry_after_error", (String)object))) {
						 stopLivePlay();
					 } 
				 }
	            
	           // A recoverable error replays only when commonOp(129) returns null. It replays at
	           // once without a VGate message, or after 10 s with one; an unrecoverable error
	           // stops playback. The listener always reports the error as handled.
	           boolean isErrorRecoverable = CloudApi.isErrorRecoverable(mp, what, extra,currentCh != null?currentCh.playTick:-1);
	           Log.d(TAG, "onError isErrorRecoverable = "+isErrorRecoverable);
	           if(isErrorRecoverable) {
	        	   Object object = StbApp.sApp.mOpApp.commonOp(129,currentCh);
	        	   if(object == null) {
			        	if(TextUtils.isEmpty(vgateMsg)) {
			        		switchTVChannel(currentCh);
			        	} else {
				    		Log.d(TAG,"schedule retry on vgate play error in 10 seconds");
			        	    // 重传
			        	    uiHandler.removeMessages(MSG_VGATE_ERROR_RETRY);
			        	    uiHandler.sendEmptyMessageDelayed(MSG_VGATE_ERROR_RETRY, 10000);
			        	}
		        	}
	           } else {
	        	   stopLivePlay();
	           }
            }
            return true;
        }

    };
    
	private IMediaPlayer.OnPreparedListener onPrepatredListener = new IMediaPlayer.OnPreparedListener() {
		public void onPrepared(IMediaPlayer mp) {
			LogHelper.v(TAG, "onPrepared...");
			// A successful prepare clears the error code, message and scene, and cancels the
			// pending error tip.
			clearErrorData();
			if(BusinessConfig.sEnableLiveStopPlay) {
				uiHandler.removeMessages(MSG_SHOW_ERROR_TIP);
			}
			String url = System.getProperty("vod.lastPlayUrl");
			StbApp.sApp.mOpApp.commonOp(133,"onPrepared",video,url);
			
	        if (isShiftMode()) {
	            if (mFirstPlay) {
	                noticyShiftPrepareOK();
	                mFirstPlay = false;
	            }
	        } else {
				activity.getUIManager().hideUI(UIManager.ID_UI_LIVE_CHANNEL_MSG);
	        }
	        // Outside head-shift mode, a positive start time from the player feeds the same range
	        // update the DVB callback uses.
	        if (isShiftMode() && !isHeadShiftMode()) {
	        	long shiftStart = mp.getStartTime();
				LogHelper.v(TAG, "onPrepared shiftStart = " + shiftStart);
				if (shiftStart > 0) {
					onShiftStartTimeUpdated(shiftStart);
				}
	        }
		}
    };
    
    /**
     * ICC state comes from onPlayInfo type 1 or is set to 2 by info 10101/5260. ECM and audio come
     * from types 4 and 3. select and startShiftPlay reset all three to 0.
     */
    int iccDvbState = 0;
    int ecmDvbState = 0;
    int audioDvbState = 0;
    private IMediaPlayer.OnInfoListener onInfoListener = new IMediaPlayer.OnExtInfoListener() {
        public boolean onInfo(IMediaPlayer mp, int what, int extra) {
        	// The three-argument form forwards a null message, so info 3 arriving this way stores
        	// null as lastPlayStaticInfo.
        	onInfo(mp, what,  extra,null);
            return false;
        }

        public boolean onInfo(IMediaPlayer mp,int what, int extra, String msg) {
            LogHelper.v(TAG, "onInfo, the what is " + what + ", the extra is " + extra+", info = "+msg);
            if(what == 3) {
        		lastPlayStaticInfo = msg;
        		if(BusinessConfig.getExtIntOption("live.play.debug") == 1) {
        			Log.d(TAG,"onInfo, refresh debug info");
        			activity.getUIManager().showUI(UIManager.ID_UI_CAPTION,null);
        		}
        	}

            StbApp.sApp.mOpApp.commonOp(133,"onInfo",video,what);

            if (what == 10101 || what == 5260) {
            	iccDvbState = 2;
            	
	            video.post(new Runnable() {
					
					@Override
					public void run() {
						activity.getUIManager().showUI(UIManager.ID_UI_CAPTION,(Object)null);
					}
				});
            }

			if (BusinessConfig.sEnableLiveStopPlay && (what == 10006 || what == 5205)) {
				activity.getUIManager().hideUI(UIManager.ID_UI_LIVE_CHANNEL_MSG);
				uiHandler.removeMessages(MSG_SHOW_ERROR_TIP);
			}

			return false;
        }
    };

    /**
     * 基于场景那个错误编码获取场景配置
     * 
     * @param what
     * @param vgateMsg
     */
    private void getSceneItemByErrorCode(String what, String vgateMsg) {
    	Log.d(TAG,"getSceneItemByErrorCode vgateMsg = "+vgateMsg);
    	// 获取错误提示信息
		 ErrorCodeMapItem errorCodeMapItem = null;
		 if(!TextUtils.isEmpty(vgateMsg)) {
			 errorCodeMapItem = BusinessConfig.getErrorCodeMapItem(CloudApi.extractCode(vgateMsg),false);
			 Log.d(TAG,"getSceneItemByErrorCode by vgateMsg "+errorCodeMapItem);
			 if(errorCodeMapItem != null) {
				 try {
					 mErrorWhat = Integer.parseInt(errorCodeMapItem.mapping);
				 } catch (NumberFormatException e) {
					e.printStackTrace();
				 }
				 mErrorMsg = errorCodeMapItem.message;
				 StbApp.sApp.mOpApp.commonOp(165,errorCodeMapItem.report,mErrorWhat,mErrorMsg) ;
			 }
		 }
		 
	 	  if(errorCodeMapItem == null) {
			 errorCodeMapItem = BusinessConfig.getErrorCodeMapItem(what, true);
			 Log.d(TAG,"getSceneItemByErrorCode by what "+errorCodeMapItem);
			
			 if(TextUtils.isEmpty(vgateMsg) && errorCodeMapItem != null) {
				 try {
					 mErrorWhat = Integer.parseInt(errorCodeMapItem.mapping);
				 } catch (NumberFormatException e) {
					e.printStackTrace();
				 }
				 mErrorMsg = errorCodeMapItem.message;
				 StbApp.sApp.mOpApp.commonOp(165,errorCodeMapItem.report,mErrorWhat,mErrorMsg) ;
			 }
	 	  }
		 
		 if(errorCodeMapItem != null && !TextUtils.isEmpty(errorCodeMapItem.template)) {
			 mSceneItem = BusinessConfig.getSceneItem(errorCodeMapItem.template, "scene_0");
			 Log.d(TAG,"getSceneItemByErrorCode "+mSceneItem);
		 }
    }
    
    private void handleSceneItem(String errorMsg){
    	if(mSceneItem != null) {  
    		// Display values 0, 3 and 4 show the channel message, and 2 pops up a message through
    		// LiveActivity. Any other value shows nothing, and with no scene the plain channel
    		// message is used.
    		if(mSceneItem.display == 0 || mSceneItem.display == 3 || mSceneItem.display == 4) {
    			// 播放界面只 显示 错误信息
    			activity.getUIManager().showUI(UIManager.ID_UI_LIVE_CHANNEL_MSG, errorMsg);
         	} else if(mSceneItem.display == 2) {
         		// 弹出 消息提示
         		((LiveActivity)activity).showMessage(errorMsg);
         	}
    	} else { // 如果 没有 scene 的话，显示播放器错误信息
			activity.getUIManager().showUI(UIManager.ID_UI_LIVE_CHANNEL_MSG, errorMsg);	
    	}
    }

	/**
	 * 提取 错误码
	 *
	 * @param msg
	 * @return
	 */
	private int extractCode(String msg) {
		int what = -1;
		if (!TextUtils.isEmpty(msg)) {
			int idx = msg.indexOf("[");
			int edx = msg.indexOf("]");
			if (idx != -1 && edx != -1) {
				String temp = msg.substring(idx + 1, edx).trim();
				if(TextUtils.isDigitsOnly(temp)) {
					what = Integer.parseInt(temp);
				}
			}
		}
		return what;
	}
	
    
    /**
     * Error state written by onError and getSceneItemByErrorCode and cleared by clearErrorData,
     * which onPrepared calls.
     */
    public String mErrorMsg;
	public Integer mErrorWhat;
	public SceneItem mSceneItem;
    
    @Override
	public void clearErrorData() {
    	Log.d(TAG, "clearErrorData "+mErrorWhat+", "+mErrorMsg+", "+mSceneItem);
    	mErrorWhat = null;
    	mErrorMsg = null;
    	mSceneItem = null;
		super.clearErrorData();
	}

}
