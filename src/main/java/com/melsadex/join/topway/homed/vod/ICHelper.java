/*
 * Collects playback, column, search, local-app and ad tracking events and turns them into
 * ICManager info reports, or hands them to V3TrackHelper or AppICHelper when the BusinessConfig
 * collection flags select those paths (V3 is tested before V2 wherever both are). Public track*
 * methods run on the caller's thread, update shared fields (playStatus, label, playUrl,
 * isFullScreen, vodStartTime) and post Messages to a Handler on a private HandlerThread; what is
 * TYPE_VOD or TYPE_STARTOVER, arg1 an action code, arg2 a parameter and obj a Video or Event. The
 * handler callback builds and commits an InfoVod or InfoStartOver report plus a heartbeat, then
 * resets playStatus to 0. Because those fields are read when the message is handled, a delayed
 * report carries whatever values are current at that moment. Ad reports are posted as Runnables to
 * the same handler, so they are serialized with playback reports.
 */
package com.melsadex.join.topway.homed.vod;

import android.app.Activity;
import android.net.Uri;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Log;

import cn.melsadex.android.LogHelper;

import com.melsadex.info.ICManager;
import com.melsadex.info.InfoAd;
import com.melsadex.info.InfoColumApp;
import com.melsadex.info.InfoHeartBeat;
import com.melsadex.info.InfoLocalApp;
import com.melsadex.info.InfoSearch;
import com.melsadex.info.InfoStartOver;
import com.melsadex.info.InfoVod;
import com.melsadex.join.homed.lib.data.ad.AdListResp;
import com.melsadex.join.homed.lib.data.ad.ListAd;
import com.melsadex.join.homed.lib.data.ad.widget.ImgAdView2;
import com.melsadex.join.homed.lib.data.homed.Program;
import com.melsadex.join.homed.lib.data.media.Event;
import com.melsadex.join.homed.lib.data.media.Video;
import com.melsadex.join.homed.stb.AppICHelper;
import com.melsadex.join.homed.stb.BusinessConfig;
import com.melsadex.join.homed.stb.HomedDataManager;
import com.melsadex.join.homed.stb.StbApp;
import com.melsadex.join.homed.stb.V3TrackHelper;
import com.melsadex.join.homed.stb.util.TimeHelper;
import com.melsadex.join.topway.homed.live.LiveApp;
import com.melsadex.join.topway.homed.live.datasource.AbsChannel;
import com.melsadex.join.topway.homed.live.datasource.homed.HomedChannel;

public class ICHelper {
	static final String TAG = ICHelper.class.getSimpleName();
	/**
	 * Eager singleton, so the handler thread is started when the class is first loaded and lives
	 * for the process.
	 */
	public  static ICHelper helper= new ICHelper();
	/**
	 * Checked by the handler callback and the legacy report methods; when false those skip
	 * building ICManager reports.
	 */
	static boolean enabled = true;
	
	/**
	 * Message.what codes the callback recognizes; a message with any other what is consumed
	 * (returns true) without a report.
	 */
	static final int TYPE_VOD = 1,TYPE_STARTOVER = 2;
	/**
	 * Their difference is sent as ack time on start reports (arg1 == 1) when V2 collection is on;
	 * this class only reads them.
	 */
	long actionStart,actionEnd;
	
	/**
	 * Runs on handlerThread, so report building and commits never block the caller of the track*
	 * methods.
	 */
	Handler.Callback uiHandlerCallback = new Handler.Callback() {
		
		@Override
		public boolean handleMessage(Message msg) {
			// Returning false lets the Handler fall through to its own handleMessage, which does
			// nothing for this plain Handler, so the message is dropped.
			if(!enabled)return false;;
			
			if(msg.what == TYPE_VOD){
				reportVod(msg);
			}else if(msg.what == TYPE_STARTOVER){
				reportStartOver(msg);
			}
			return true;
		}
	};;
	
	
	/**
	 * Player status sent with the next report: 5 seek, 6 pause, 15 resume, 7 exit, 0 otherwise. It
	 * is reset to 0 after each report, so a second call that lands before the first message is
	 * handled overwrites the first status.
	 */
	int playStatus = 0;
	HandlerThread handlerThread;
	/**
	 * Bound to handlerThread's looper, not the main looper, so delayed and removed messages refer
	 * to this queue only.
	 */
	Handler uiHandler;
	/**
	 * Elapsed-realtime stamp of the last legacy start; pause, resume and seek measure the minimum
	 * active time from it.
	 */
	long vodStartTime;
	public boolean isFullScreen = true;//是否全屏，如果是点播，则为true；如果是回看，则取全屏状态
	/**
	 * -1 means no earlier report to compare with; it is set after every report and reset to -1 on
	 * exit (arg1 19).
	 */
	public int lastFullScreenStatus = -1;//上一次操作时的全屏状态,0窗口
	String label;
	String playUrl;
	/**
	 * Only the six-argument trackStart overload assigns this, so other overloads leave the
	 * previous value in place.
	 */
	boolean isRelated;
	boolean isVod;
	Object obj;
	
	private ICHelper() {
		handlerThread = new HandlerThread(TAG,Thread.MAX_PRIORITY);
		handlerThread.start();
		uiHandler = new Handler(handlerThread.getLooper(),uiHandlerCallback);

	}
	
	public static ICHelper getInstance() {
		return helper;
	}
	
	/**
	 * Builds one VOD report per message; arg1 is the action and arg2 its parameter, except when a
	 * full-screen toggle is detected.
	 */
	protected void reportVod(Message msg) {
		LogHelper.d(TAG,"reportVod");
		InfoVod info = ICManager.getInstance(StbApp.sApp).createVod();
		InfoHeartBeat heartBeat = ICManager.getInstance(StbApp.sApp).createInfoHeartBeat();
		heartBeat.reportService(4);
		
		int fullScreen = isFullScreen ? 1 : 0;
		// Example: the last report was windowed (0), isFullScreen is now true and arg1 is 1, so
		// action 99 with parameter "1" is sent instead of a plain start. After an exit
		// lastFullScreenStatus is -1, so the next start is reported as action 1.
		if(fullScreen != lastFullScreenStatus && msg.arg1 == 1 && lastFullScreenStatus != -1){//全屏标识与上次不一致且在播放中，则认为在操作全屏
			info.reportAction(99);			
			info.reportParameter(fullScreen+"");//0窗口 1全屏
		}else{
			info.reportAction(msg.arg1);
			// A related-video start is reported with parameter 9 instead of arg2 when the LiLin
			// setting is on.
			if(msg.arg1 == 1 && isRelated && BusinessConfig.sUserLiLinSetting){
				info.reportParameter(9);
			}else{
				info.reportParameter(msg.arg2);
			}
		}
		
		info.reportPlayType();
		
		// Only a Video object fills the content fields; any other obj still produces a report with
		// action, status and protocol data.
		if(msg.obj instanceof Video){
			Video Video = (Video)msg.obj;
			LogHelper.d(TAG,"reportVod video = "+Video);
			info.reportVideo_name(Video.video_name);
			info.reportProgram_id(Video.video_id);
			info.reportSeries_id(Video.series_id+"");
			info.reportSeries_total(Video.series_total+"");
			info.reportVideo_num(Video.video_num+"");
			info.reportActors(Video.actors);	
			info.reportPlay_time(Video.play_time+"");
			if(TextUtils.isEmpty(label)) {
				// label is null or empty here; String.valueOf turns null into the text "null" and
				// leaves an empty string as is.
				info.reportCurrl_label(String.valueOf(label));
			}else{
				info.reportCurrl_label(label);
			}
			
			LogHelper.d(TAG,"reportVod video.video_id = "+Video.video_id);
			if(!TextUtils.isEmpty(Video.video_id)){
				heartBeat.reportId(Video.video_id);
			}
			
			// Lets the app's operator layer add or change fields on both the report and the
			// heartbeat before they are committed; its return value is ignored here.
			StbApp.sApp.mOpApp.commonOp(39,msg.arg1,Video,info,heartBeat);
			
			if(BusinessConfig.sIcHelperEnablerWithJinLin){
				// Play mode 1 means the video has not been purchased (is_purchased == 0), 0
				// otherwise.
				info.reportPlayMode(Video.is_purchased == 0 ? 1 : 0);
				info.reportOtherData("PT", Video.play_token);
			}else{
				info.reportPlayMode(0);
			}
			if(BusinessConfig.sEnableCollectV2){
				// Prefers the player's live values, converted from milliseconds to seconds, and
				// falls back to Video.duration with position 0. Example: getDuration() 5400000 ms
				// gives duration 5400; a non-positive duration keeps both fallbacks.
				int currentTime =0;
				int duration = Video.duration;
				String columnItemName = "";
				
				Activity activity = StbApp.sApp.getCurrentActivity();
				if(activity instanceof VideoPlayerActivity){
					VideoPlayerActivity vpa = (VideoPlayerActivity) activity;
					if(vpa.videoPlayerControl!=null){
						long dur = vpa.videoPlayerControl.getDuration();
						if(dur > 0){
							duration = (int) (dur/1000);
							currentTime = (int) (vpa.videoPlayerControl.getCurrentPosition()/1000);
						}
					}

					// The player's label name is taken only when trackStart was given a non-empty
					// label.
					if(!TextUtils.isEmpty(label)){
						columnItemName = vpa.labelName;
					}
				}
				
				
				int dim = Video.dimension;
				// Maps dimension 0 to 1 and 1 to 2; every other value passes through unchanged.
				if(Video.dimension==0){
					dim = 1;
				}else if(Video.dimension==1){
					dim = 2;
				}
				
				info.reportScene("0104");
				info.reportProvider_V2(Video.providerid);
				info.reportPlayMode(Video.is_purchased == 0 ? 1 : 0);
				info.reportAssetType(0);
				info.reportDuration(duration);
				info.reportCurrentTime(currentTime);
				info.reportDefination(Video.definition);
				info.reportDimension(dim);
				info.reportSeriesName(Video.video_name);
				info.reportLabelName(columnItemName);
				info.reportPlayUrl(playUrl);
				// Always 0 here; the actual full-screen state travels in the "FS" other-data field
				// below.
				info.reportFullScreen(0);
				if(msg.arg1 == 1){
					info.reportAckTime((actionEnd - actionStart));
				}
			}else{
				info.reportSeriesName(Video.video_name);
			}
		}
		
		
		
		// Whatever status the last track call set, or 0 when none set one since the previous
		// report.
		info.reportStatus(playStatus);
		info.reportOtherData("FS", isFullScreen ? "1" : "0");
		// Stored for the toggle check on the next report.
		lastFullScreenStatus = isFullScreen ? 1 : 0;
		if(msg.arg1 == 19){//退出时置为-1,以防退出时全屏标识与上次播放状态不一致导致全屏操作被丢失
			lastFullScreenStatus = -1;
		}
		
		//判断点播类型
		boolean isIpMode = HomedDataManager.isIpMode();
		// A player vodType other than -1 overrides the global IP mode: 0 means IP (http), anything
		// else rtsp.
		Activity activity = StbApp.sApp.getCurrentActivity();
		if(activity instanceof VideoPlayerActivity){
			VideoPlayerActivity vpa = (VideoPlayerActivity) activity;
			if(vpa.vodType != -1){
				isIpMode = vpa.vodType == 0;
			}
			LogHelper.d(TAG,"reportVod _subject_id_ = "+vpa._subject_id_+",_datafrom = "+vpa._datafrom);
			// Subject id and data source default to "0" when the player has none.
			info.reportOtherData("BI", TextUtils.isEmpty(vpa._subject_id_) ? "0" : vpa._subject_id_);
			info.reportOtherData("RE", TextUtils.isEmpty(vpa._datafrom) ? "0" : vpa._datafrom);
			info.reportOtherData("MS", "MS003");
			info.reportOtherData("RI", "");
		}
		
		info.reportProtocol(isIpMode ? "http" : "rtsp");
		info.reportIpqam(isIpMode ? "0":"1");
		info.reportQamName(HomedDataManager.getRegionId());
		info.commit();
		//heartbeat
		if(msg.arg1 != 19){//非退出
			// Exit skips this heartbeat because trackExit commits a fresh heartbeat itself on the
			// caller's thread.
			heartBeat.commit();
		}
		// Cleared so the next report does not repeat this status.
		playStatus = 0;
	}



	/**
	 * Lookback counterpart of reportVod: same toggle and exit handling, but reads an Event and
	 * reports service 3 instead of 4.
	 */
	protected void reportStartOver(Message msg){
		LogHelper.d(TAG,"reportStartOver");
		InfoStartOver info = ICManager.getInstance(StbApp.sApp).createStartOver();
		InfoHeartBeat heartBeat = ICManager.getInstance(StbApp.sApp).createInfoHeartBeat();
		heartBeat.reportService(3);
		
		int fullScreen = isFullScreen ? 1 : 0;
		if(fullScreen != lastFullScreenStatus && msg.arg1 == 1 && lastFullScreenStatus != -1){//全屏标识与上次不一致且在播放中，则认为在操作全屏
			info.reportAction(99);			
			info.reportParameter(fullScreen+"");
		}else{
			info.reportAction(msg.arg1);
			info.reportParameter(msg.arg2);
		}
		
		
		info.reportPlayType("lookback");
		
		if(msg.obj instanceof Event){
			Event event = (Event)msg.obj;
			LogHelper.d(TAG,"reportStartOver event = "+event.event_name);
			// A null result means the operator layer did not handle the event, so the event name
			// is reported here.
			boolean reportInfo = StbApp.sApp.mOpApp.commonOp(39,msg.arg1,event,info,heartBeat) == null ;
			if(reportInfo){
				info.reportEvent_name(event.event_name);
			}
			
			info.reportProgramid(event.event_id+"");
			
			// 格式化一下进行上传
			String start_time;
			String end_time;
            
            // Event times are in seconds; the formatted path scales them to milliseconds for
            // TimeHelper, the other sends the raw seconds as text.
            if (!BusinessConfig.sEnableCollectSpecificTime) {
                start_time = event.start_time + "";
                end_time = event.end_time + "";
            } else {
                Log.d(TAG, "reportStartOver: format after startTime =" + event.start_time + " format after endTime = " + event.end_time + "");
                start_time = TimeHelper.getDetailTime(event.start_time * 1000L);
                end_time = TimeHelper.getDetailTime(event.end_time * 1000L);
            }
            Log.d(TAG, "reportStartOver: startTime = " + start_time + "  ,endTime = " + end_time);
			info.reportStart_time(start_time);
			info.reportEnd_time(end_time);
			info.reportSeries_id(event.series_id+"");
			info.reportChnel_id(event.chnl_id+"");
			info.reportEvent_idx(event.event_idx+"");
			
			info.reportActors(event.actors);
			if(BusinessConfig.sIcHelperEnablerWithJinLin){
				info.reportPlayMode(event.is_purchased == 0 ? 1 : 0);
				info.reportOtherData("PT", event.play_token);
			}else{
				info.reportPlayMode(0);
			}
			if(BusinessConfig.sEnableCollectV2){
				// Scene "0103" marks lookback, against "0104" for VOD.
				info.reportScene("0103");
				info.reportPlayMode(event.is_purchased == 0 ? 1 : 0);
				
				String labelName = "";
				Activity activity = StbApp.sApp.getCurrentActivity();
				if(activity instanceof VideoPlayerActivity){
					VideoPlayerActivity vpa = (VideoPlayerActivity) activity;
					
					if(!TextUtils.isEmpty(label)){
						labelName = vpa.labelName;
					}
				}
				info.reportLabelName(labelName);
				if(!TextUtils.isEmpty(label)) {
					info.reportColumn(label);
				}else{
					info.reportColumn("0");
				}
				
				// Tuning data is added only when the live data source exists and knows the event's
				// channel; symbol rate and modulation come only from a HomedChannel and are empty
				// strings otherwise.
				if(LiveApp.getInstance().dataSourceManager != null){
					AbsChannel channel = LiveApp.getInstance().dataSourceManager.getChannelSource().getChannelByID(""+event.chnl_id);
					if(channel != null){
						info.reportChannelName(channel.getChannelName());
						info.reportFrq(""+channel.getFrequency());
						if(channel instanceof HomedChannel){
							info.reportSymbolRate(""+((HomedChannel)channel).symbolRate);
							info.reportModulation(""+((HomedChannel)channel).moduration);
						}else{
							info.reportSymbolRate("");
							info.reportModulation("");
						}
						info.reportTsId(""+channel.getTsId());
						info.reportServiceId(channel.getServiceId());
					}
					
				}
				
				info.reportPlayUrl(playUrl);
				info.reportFullScreen(0);
				
				if(msg.arg1 == 1){
					info.reportAckTime((actionEnd - actionStart));
				}
			}
			
			
			heartBeat.reportId(event.event_id);//ID Event ID 事件ID
			heartBeat.reportId2(event.chnl_id+"");//ID2 Channel ID 频道ID
			heartBeat.reportId3(event.start_time+"");//ID3 Start time 开始时间 1471920163
		}
		
		info.reportStatus(playStatus);
		info.reportOtherData("FS", isFullScreen ? "1" : "0");
		lastFullScreenStatus = isFullScreen ? 1 : 0;
		if(msg.arg1 == 19){//退出时置为-1,以防退出时全屏标识与上次播放状态不一致导致全屏操作被丢失
			lastFullScreenStatus = -1;
		}
		// Unlike reportVod, this uses only the global IP mode, with no per-player override.
		info.reportProtocol(HomedDataManager.isIpMode() ? "http" : "rtsp");
		info.reportIpqam(!HomedDataManager.isIpMode() ? "1":"0");
		info.reportQamName(HomedDataManager.getRegionId());
		info.commit();
		//heartbeat
		if(msg.arg1 != 19){//非退出
			heartBeat.commit();
		}
		
		
		playStatus = 0;
	}

	public void reportColumApp(int p,int i,long columnID,String resultScene){
		reportColumApp(p, i, columnID, 0, resultScene);
	}
	
	/**
	 * Always sends one report of type i; for type 1 with a positive columnID a second, otherwise
	 * identical, report of type 5 follows. Example: (16, 1, 42, 0, s) commits types 1 and 5.
	 */
	public void reportColumApp(int p,int i,long columnID,int itemID,String resultScene){
		reportColumApp(p, i, columnID, itemID, resultScene,null,"","");
		if(i==1 && columnID>0){//专辑
			reportColumApp(p, 5, columnID, itemID, resultScene,null,"","");
		}
	}
	
	/**
	 * 
	 * @param p 1 显示 16 点击 24 栏目显示 26 栏目点击
	 * @param i 1 栏目统计 5 专辑 105 栏目显示 106 栏目点击
	 * @param columnID
	 */
	public void reportColumApp(int p,int i,long columnID,int itemID,long blockId,int subjectType,String resultScene){
		reportColumApp(null, p, i, columnID, itemID, blockId, subjectType, resultScene);
	}
	
	/**
	 * Always reports type i; for type 1 it adds a second report whose type comes from subjectType:
	 * 3 gives 6, 21 gives 7, anything else 5.
	 */
	public void reportColumApp(String appID,int p,int i,long columnID,int itemID,long blockId,int subjectType,String resultScene){
		reportColumnAppSubject(appID,p, i, columnID, itemID, blockId,resultScene);
		if(i==1){//专辑
			int appType = 0;
			if(subjectType == 3){//动画
				appType = 6;
			}else if(subjectType == 21){
				appType = 7;
			}else{
				appType = 5;
			}
			reportColumnAppSubject(appID,p, appType, columnID, itemID, blockId,resultScene);
		}
	}

	/**
	 * 
	 * @param p 1 显示 16 点击 24 栏目显示 26 栏目点击
	 * @param i 1 栏目统计 5 专辑 105 栏目显示 106 栏目点击
	 * @param columnID
	 * @param resultScene 点击区域 1 左上 2.右上 3.左下 4.右下
	 */
	public void reportColumnAppSubject(String appID,int p,int i,long columnID,long itemID,long blockId,String resultScene){
		// ICManager is initialized before every report here, so it may be called before any other
		// reporting.
		if(!enabled)return;
		LogHelper.d(TAG,"p = "+p+";i = "+i+";columnID = "+columnID);
		ICManager.getInstance(StbApp.sApp).init();
		InfoColumApp info = ICManager.getInstance(StbApp.sApp).createColumApp();
		// resultScene is sent as the parameter only for actions 1 and 26.
		if(p == 26 || p ==1){
			info.reportParameter(resultScene);
		}
		
		info.reportBlockId_Jl(""+blockId);
		
		if(appID != null){
			info.reportAppID(appID);
		}
		
		// Patch-wall flag is "1" only when resultScene is exactly "1"; null or any other value
		// reports "0".
		if("1".equals(resultScene)){
			info.reportIsPatchWall(resultScene);
		}else{
			info.reportIsPatchWall("0");
		}
		
		info.reportAction(p);
		info.reportType(i);
		info.reportPlat(0);
		info.reportItemID(itemID+"");
		info.reportApp_id(""+columnID);
		info.commit();
	}
	

	/**
	 * 
	 * @param p 1 显示 16 点击 24 栏目显示 26 栏目点击
	 * @param i 1 栏目统计 5 专辑 105 栏目显示 106 栏目点击
	 * @param columnID
	 */
	public void reportColumApp(int p, int i, long columnID, int itemID, String resultScene, Program program, String source, String resultSecne) {
		// Only action 26 carries resultScene; program may be null, as the shorter overloads pass.
		if(!enabled)return;
		LogHelper.d(TAG,"p = "+p+";i = "+i+";columnID = "+columnID);
		ICManager.getInstance(StbApp.sApp).init();
		InfoColumApp info = ICManager.getInstance(StbApp.sApp).createColumApp();
		if(p == 26){
			info.reportParameter(resultScene);
		}

		StbApp.sApp.mOpApp.commonOp(39,p,program,info,null);
		
		info.reportAction(p);
		info.reportType(i);
		info.reportItemID(itemID+"");
		info.reportApp_id(""+columnID);
		info.commit();
	}
	
	/**
	 * With V2 on, the call goes to AppICHelper even when enabled is false.
	 */
	public void reportLocalApp(String appScene,String input){
		if(BusinessConfig.sEnableCollectV2){
			AppICHelper.me.reportLocalApp(appScene,input);
			return;
		}
		
		if(!enabled)return;
		LogHelper.d(TAG,"appScene = "+appScene+";input = "+input);
		InfoLocalApp info = ICManager.getInstance(StbApp.sApp).createLocalApp();
		info.reportApp_scene(appScene);
		info.reportInput(input);
		info.commit();
	}
	
	/**
	 * The V2 path ignores all three arguments and reports AppICHelper's currentAction.
	 */
	public void reportSearch(String area,String keyWords,String result){
		if(BusinessConfig.sEnableCollectV2){
			AppICHelper.me.trackSearchAction(AppICHelper.me.currentAction);
			return;
		}
		
		if(!enabled)return;
		InfoSearch info = ICManager.getInstance(StbApp.sApp).createSearch();
		StbApp.sApp.mOpApp.commonOp(39,-1,null,info,null);
		info.reportArea(area);
		info.reportKey(keyWords);
		info.reportResult(result);
		info.commit();
	}
	
	/**
	 * Legacy path sends the exit as arg1 19 with action in arg2, queued without delay behind any
	 * pending delayed start.
	 */
	public void trackExit(boolean isVod, int action , Object obj) {
		if(BusinessConfig.sEnableCollectV3) {
			// V3 receives only whether action equals 1.
			V3TrackHelper.me.trackVodExit(isVod,action == 1,obj,"0");
			return;
		}
		if(BusinessConfig.sEnableCollectV2){
			AppICHelper.me.trackExit(isVod, action , obj);
			return;
		}
		if(!enabled)return;
		LogHelper.d(TAG,"trackExit isVod = "+isVod+";pa = "+action);
		playStatus  = 7;
		Message msg = uiHandler.obtainMessage(isVod ? TYPE_VOD: TYPE_STARTOVER,19, action , obj);
		uiHandler.sendMessage(msg);
		ICManager.getInstance(StbApp.sApp).createInfoHeartBeat().commit();
		
		StbApp.sApp.mOpApp.commonOp(30);
	}
	
	/**
	 * Chains through the five- and six-argument overloads: no playUrl, isRelated false, full
	 * screen true, and isAckDoneForce false.
	 */
	public void trackStart(String label,boolean isVod,Object obj) {
		trackStart(label,null, isVod, false,obj);
	}
	
	/**
	 * Unlike the other overloads this forces isAckDoneForce true and leaves isRelated unchanged.
	 */
	public void trackStart(String label,boolean isVod,String playUrl,boolean isFullSreen,Object obj) {
		isFullScreen = isFullSreen;
		trackStart( label,playUrl,isVod,obj, true);
	}
	
	public void trackStart(String label,String playUrl,boolean isVod,boolean isRelated,boolean isFullSreen,Object obj) {
		this.isRelated = isRelated;
		isFullScreen = isFullSreen;
		trackStart( label,playUrl,isVod,obj, false);
	}
	
	public void trackStart(String label,String playUrl, boolean isVod,boolean isRelated,Object obj) {
		trackStart(label, playUrl, isVod, isRelated,true,obj);
	}
	
	/**
	 * label, playUrl and playStatus are reset even when V3 or V2 takes over.
	 */
	public void trackStart(String label,String playUrl,boolean isVod,Object obj, boolean isAckDoneForce) {
		LogHelper.d(TAG,"trackStart isVod = "+isVod+", label="+label+" ,isAckDoneForce = "+isAckDoneForce+" ,sEnableCollectV2 = "+BusinessConfig.sEnableCollectV2);
		this.label = label;
		this.playUrl = playUrl;
		this.playStatus = 0;
		
		if(BusinessConfig.sEnableCollectV3){
			V3TrackHelper.me.trackVodStart(isVod,obj,"0");
			return;
		}
		
		if(BusinessConfig.sEnableCollectV2){
			if(isAckDoneForce){
				LogHelper.d(TAG,"trackStar send custom msg");
				// Built with what 3 or 4 and passed to commonOp rather than sent to the handler; a
				// null result means the operator layer did not take it, so the start is collected
				// at once.
				Message msg  = uiHandler.obtainMessage(isVod ? 3: 4, 1 ,0, obj);
				//业务未处理该消息时, 立即采集播放信息
				if(StbApp.sApp.mOpApp.commonOp(115, msg) == null){
					AppICHelper.me.setStartAtOnceAction(label, isVod, obj);
					AppICHelper.me.trackStartAtOnceAction(AppICHelper.me.currentAction);
				}
			}else{
				LogHelper.d(TAG,"trackStar collect v2 data");
				AppICHelper.me.setStartAtOnceAction(label, isVod, obj);
				AppICHelper.me.trackStartAtOnceAction(AppICHelper.me.currentAction);
			}
			
			return;
		}
		
		Message msg  = uiHandler.obtainMessage(isVod ? TYPE_VOD: TYPE_STARTOVER, 1 ,0, obj);
		// Example: with sVodMinActiveTimeForTracking at 3000 the start report fires after 3200 ms
		// unless clearDelayedMessage or removePendingMessage removes it first.
		uiHandler.sendMessageDelayed(msg, BusinessConfig.sVodMinActiveTimeForTracking+200);//如果没有任何操作，则延迟上传
		vodStartTime = SystemClock.elapsedRealtime();
		
		StbApp.sApp.mOpApp.commonOp(28, isVod, obj);
	}
	
	/**
	 * Has no V3 branch; unlike trackStart it keeps the previous playUrl.
	 */
	public void trackStartAtOnce(String label,boolean isVod,Object obj) {
		if(BusinessConfig.sEnableCollectV2){
			AppICHelper.me.setStartAtOnceAction(label, isVod, obj);
			AppICHelper.me.trackStartAtOnceAction(AppICHelper.me.currentAction);
			return;
		}
		
		LogHelper.d(TAG,"trackStartAtOnce isVod = "+isVod+", label="+label);
		this.label = label;
		playStatus = 0;
		vodStartTime = SystemClock.elapsedRealtime();
		Message msg  = uiHandler.obtainMessage(isVod ? TYPE_VOD: TYPE_STARTOVER, 1 ,0, obj);
		// This is queued to the handler thread at once, without the delay used by trackStart.
		uiHandler.sendMessage(msg);
	}
	
	public void trakVodFavorite(boolean isVod,boolean isFav,String favType,Object obj) {
		if(BusinessConfig.sEnableCollectV2){
			AppICHelper.me.trackVodFavoriteAction(isFav, obj, favType);
			return;
		}
		LogHelper.d(TAG,"trakVodFavorite isVod = "+isVod+";isFav = "+isFav);
		// Favorite is action 2, unfavorite action 3.
		Message msg  = uiHandler.obtainMessage(isVod ? TYPE_VOD: TYPE_STARTOVER,isFav ? 2 : 3, 0 , obj);
		uiHandler.sendMessage(msg);
	}
	
	public void trakVodPraise(boolean isVod,int state,Object obj) {
		if(BusinessConfig.sEnableCollectV2){
			AppICHelper.me.trackVodPraiseAction(state, obj);
			return;
		}
		LogHelper.d(TAG,"trakVodFavorite isVod = "+isVod+";state = "+state);
		// State -1 sends nothing on the legacy path; 1 maps to action 4, any other state to 5.
		if(state == -1)return;
		Message msg  = uiHandler.obtainMessage(isVod ? TYPE_VOD: TYPE_STARTOVER,state == 1 ? 4 : 5, 0 , obj);
		uiHandler.sendMessage(msg);
	}
	
	/**
	 * Pause is reported as action 18 with status 6.
	 */
	public void trackPause(boolean isVod,Object obj) {
		if(BusinessConfig.sEnableCollectV3){
			V3TrackHelper.me.trackVodPause(isVod, obj, "0");
			return;
		}
		if(BusinessConfig.sEnableCollectV2){
			AppICHelper.me.trackPause(isVod,obj);
			return;
		}
		LogHelper.d(TAG,"trackPause isVod = "+isVod);
		playStatus = 6;
		Message msg  = uiHandler.obtainMessage(isVod ? TYPE_VOD: TYPE_STARTOVER,18, 0 , obj);
		
		//加上缓冲反馈，判断播放活动时长是否达到最小上传时长，达到则上传，未达到则延迟上传。
		long duration = SystemClock.elapsedRealtime() - vodStartTime;
		// Example: minimum 5000 ms and 1200 ms since start delays the report by 3800 ms; a minimum
		// of 0 or less sends at once.
		if(BusinessConfig.sVodMinActiveTimeForTracking > 0 && duration < BusinessConfig.sVodMinActiveTimeForTracking ){
			uiHandler.sendMessageDelayed(msg, BusinessConfig.sVodMinActiveTimeForTracking - duration);
		}else{
			uiHandler.sendMessage(msg);
		}
	}
	
	/**
	 * Resume is reported as action 28 with status 15, under the same minimum-active-time delay as
	 * pause.
	 */
	public void trackResume(boolean isVod,Object obj) {
		if(BusinessConfig.sEnableCollectV3){
			V3TrackHelper.me.trackVodResume(isVod,obj,"0");
			return;
		}
		if(BusinessConfig.sEnableCollectV2){
			AppICHelper.me.trackResume(isVod,obj);
			return;
		}
		LogHelper.d(TAG,"trackResume isVod = "+isVod);
		playStatus = 15;
		Message msg  = uiHandler.obtainMessage(isVod ? TYPE_VOD: TYPE_STARTOVER,28, 0 , obj);
		//加上缓冲反馈，判断播放活动时长是否达到最小上传时长，达到则上传，未达到则延迟上传。
		long duration = SystemClock.elapsedRealtime() - vodStartTime;
		if(BusinessConfig.sVodMinActiveTimeForTracking > 0 &&  duration < BusinessConfig.sVodMinActiveTimeForTracking){
			uiHandler.sendMessageDelayed(msg, BusinessConfig.sVodMinActiveTimeForTracking - duration);
		}else{
			uiHandler.sendMessage(msg);
		}
	}
	
	
	
	public void trackSeek(boolean isVod,long position,Object obj) {
		
		if(BusinessConfig.sEnableCollectV3){
			String scene = "0";
			Activity currentActivity = StbApp.sApp.getCurrentActivity();
			if(currentActivity instanceof VideoPlayerActivity){
				VideoPlayerActivity videoPlayerActivity = (VideoPlayerActivity) currentActivity;
				// Removing the marker means only the first seek after a time-choice selection gets
				// scene "1".
				String vodTimeChoose = (String) videoPlayerActivity.removeTrackInfo("vodTimeChoose");
				LogHelper.d(TAG,"trackSeek vodTimeChoose = "+vodTimeChoose);
				if(TextUtils.equals("vodTimeChoose", vodTimeChoose)) {
					scene = "1";
				}
			}
			V3TrackHelper.me.trackVodSeek(isVod, position, obj, scene);
			return;
		}
		
		if(BusinessConfig.sEnableCollectV2){
			AppICHelper.me.trackVodSeekAction(AppICHelper.me.currentAction);
			return;
		}
		
		// Milliseconds to seconds before narrowing into arg2. Example: 125500 ms becomes 125.
		position = position/1000;
		LogHelper.d(TAG,"trackSeek isVod = "+isVod+";position = "+position);
		playStatus = 5;
		Message msg  = uiHandler.obtainMessage(isVod ? TYPE_VOD: TYPE_STARTOVER,17, (int)position , obj);
		
		//加上缓冲反馈，判断播放活动时长是否达到最小上传时长，达到则上传，未达到则延迟上传。
		long duration = SystemClock.elapsedRealtime() - vodStartTime;
		if(BusinessConfig.sVodMinActiveTimeForTracking > 0 && duration < BusinessConfig.sVodMinActiveTimeForTracking){
			uiHandler.sendMessageDelayed(msg, BusinessConfig.sVodMinActiveTimeForTracking - duration);
		}else{
			uiHandler.sendMessage(msg);
		}
	}
	
	/**
	 * Drops every queued message and posted Runnable, including pending ad reports.
	 */
	public void removePendingMessage() {
		uiHandler.removeCallbacksAndMessages(null);
	}
	
	/**
	 * Picks the listener of the active collection path; the legacy one reports form 2.
	 */
	public ImgAdView2.OnAdShowedListener getAdShowedListener() {
		if(BusinessConfig.sEnableCollectV3) {
			return V3TrackHelper.me.adShowedListener;
		}
		if(BusinessConfig.sEnableCollectV2) {
			return AppICHelper.me.adShowedListener;
		}
		return adShowedListener;
	}
	
	/**
	 * Has no V3 branch: V3 falls through to the legacy click listener unless V2 is also on.
	 */
	public ImgAdView2.OnAdShowClickListener getAdShowClickListener() {
		if(BusinessConfig.sEnableCollectV2) {
			return AppICHelper.me.adOnClickListener;
		}
		
		return adShowClickListener;
	}
	
	/**
	 * Always AppICHelper's listener, whatever collection path is active.
	 */
	public ImgAdView2.OnAdShowDefaultListener getAdShowedDefaultListener() {
		return AppICHelper.me.adShowDefaultListener;
	}
	
	public ImgAdView2.OnAdShowedListener adShowedListener = new ImgAdView2.OnAdShowedListener() {
		
		@Override
		public void onAdShowed(Uri uri, ListAd ad) {
			trackAd(ad.adsoltid, 2, ad.adid, ad.getAdUrl(),uri);
		}
	};
	
	public ImgAdView2.OnAdShowClickListener adShowClickListener = new ImgAdView2.OnAdShowClickListener() {
		
		@Override
		public void onAdClick(ListAd ad) {
			trackAd(ad.adsoltid, 3, ad.adid, ad.getAdUrl(),null);
		}
	};
	
	/**
	 * Runs on the handler thread; null slot id, ad id or content are left out, and a channel id is
	 * added only when the uri has a "chnlid" query parameter.
	 */
	public void trackAd(final String adSlotId,final int type,final String adid,final String content,final Uri uri) {
		Log.d(TAG, "trackAd slotid="+adSlotId+", type="+type+", adid="+adid+", content="+content+", uri="+uri);
		uiHandler.post(new Runnable() {
			
			@Override
			public void run() {
				InfoAd ad = new InfoAd();
				if(adSlotId != null){
					ad.reportAdslotid(adSlotId);
				}
				ad.reportForm(String.valueOf(type));
				if(adid != null) {
					ad.reportAdid(adid);
				}
				if(content != null) {
					ad.reportContent(content);
				}
				ad.reportAreaCode(StbApp.sApp.mOpApp.getHomedAdAreaCode());
				if(uri != null) {
					String channelId = uri.getQueryParameter("chnlid");
					if(channelId != null){
						ad.reportChannelId(channelId);
					}
				}
				ad.commit();
			}
		});
	}
	
	/**
	 * The legacy report uses form 7 and carries playedTime in the tsid field.
	 */
	public void trackVideoAd(final AdListResp.AdItem adItem, final String videoId, final String label,
			final int action, final long playedTime) {
		Log.d(TAG, "trackVideoAd videoId="+videoId+", label="+label+", action="+action+", playedTime="+playedTime);
		if(BusinessConfig.sEnableCollectV3) {
			V3TrackHelper.AdTrackInfo trackInfo = V3TrackHelper.me.getVideoAdTrackInfo(action, adItem,videoId,label,"",playedTime,"","","1","7");
			V3TrackHelper.me.trackAd(trackInfo);
			return;
		}
		if(BusinessConfig.sEnableCollectV2) {
			AppICHelper.me.trackVideoAd(adItem,videoId,label,action, playedTime);
			return;
		}
		uiHandler.post(new Runnable() {
			
			@Override
			public void run() {
				InfoAd ad = new InfoAd();
				ad.reportForm(String.valueOf(7));
				if(adItem.adid != null) {
					ad.reportAdid(adItem.adid);
				}
				ad.reportAreaCode(StbApp.sApp.mOpApp.getHomedAdAreaCode());
				ad.reportTime_offset(String.valueOf(adItem.insert_time));
				ad.reportAction(action);
				ad.reportAssetId(videoId);
				ad.reportTsid(String.valueOf(playedTime));
				if(label != null){
					ad.reportCatalogId(label);
				}
				
				ad.commit();
			}
		});
	}
	
	/**
	 * Unlike removePendingMessage, the legacy branch removes only VOD and lookback messages and
	 * leaves posted ad Runnables queued.
	 */
	public void clearDelayedMessage() {
		Log.d(TAG,"clearDelayedMessage sEnableCollectV2 = "+BusinessConfig.sEnableCollectV2);
		
		if(BusinessConfig.sEnableCollectV2){
			AppICHelper.me.clearVodDelayedMessage();
		}else{
			uiHandler.removeMessages(TYPE_VOD);
			uiHandler.removeMessages(TYPE_STARTOVER);
		}
		
		Log.d(TAG,"clearDelayedMessage end");
	}


}
