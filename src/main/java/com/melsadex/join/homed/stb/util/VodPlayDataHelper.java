/*
 * Loads the playback data for one Program through a chain of asynchronous requests and reports one
 * result through OnDataResultListener. load picks an endpoint from the program type: a series
 * first resolves to one episode, then loads that video or lookback event. The chain then runs the
 * operator play-start hook, or price and authority requests, before onDataResult records
 * loadSuccess and notifies the caller. The results land in public fields (vodInfo, btvInfo,
 * monitorChannel, seriesInfo, programId) that getPlayUrl and the other getters read, so those
 * getters mean something only after load has reported. Every request shares the one ServiceHelper,
 * so its root URL is set again before each call.
 */
package com.melsadex.join.homed.stb.util;

import android.app.Activity;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Log;

import cn.melsadex.android.net.http.RequestParams;

import com.melsadex.join.homed.lib.data.BaseMedia;
import com.melsadex.join.homed.lib.data.HomedAPI;
import com.melsadex.join.homed.lib.data.homed.Program;
import com.melsadex.join.homed.lib.data.media.Event;
import com.melsadex.join.homed.lib.data.media.RespAuthorityInfo;
import com.melsadex.join.homed.lib.data.media.SeriesInfo;
import com.melsadex.join.homed.lib.data.media.Video;
import com.melsadex.join.homed.lib.data.monitor.MonitorChannel;
import com.melsadex.join.homed.pay.data.PriceItem;
import com.melsadex.join.homed.pay.data.RespPriceInfo;
import com.melsadex.join.homed.stb.AppICHelper;
import com.melsadex.join.homed.stb.BusinessConfig;
import com.melsadex.join.homed.stb.HomedDataManager;
import com.melsadex.join.homed.stb.StbApp;
import com.melsadex.join.homed.stb.StringConfig;
import com.melsadex.join.protocol.a7.ServiceHelper;
import com.melsadex.join.topway.homed.vod.ICHelper;
import com.melsadex.join.topway.homed.vod.OnPlayAuthResultListener;

import org.json.JSONException;
import org.json.JSONObject;

//VOD media info loader
public class VodPlayDataHelper{
	static final String TAG = VodPlayDataHelper.class.getSimpleName();
	
	/**
	 * Set by getVideoInfo on success; getPlayUrl, getProviderId and the other getters check it
	 * before btvInfo, so it takes precedence when both are set.
	 */
	public Video vodInfo;
	/**
	 * Lookback event set by getEventInfo on success; its event_id is overwritten with the
	 * requested id.
	 */
	public Event btvInfo;
	public MonitorChannel monitorChannel;
	public SeriesInfo seriesInfo;
	/**
	 * Id of the video, event or channel actually requested, which differs from program.id when a
	 * series resolved to an episode; the price, authority and play-URL calls use it.
	 */
	public String programId;
	public Program program;
	public ServiceHelper sHelper;
	/**
	 * Reset to 0 by load and set to -100 when a hook, purchase, price or authority check fails, so
	 * a caller can tell an authorization failure from a missing-media failure (still 0).
	 */
	public int errorType;

	/**
	 * Optional label, sent with video and series requests only when
	 * BusinessConfig.sAppUINewPerform is on.
	 */
	public String labelId;
	/**
	 * When true, a series load resumes at the response's last_viewed_idx; otherwise, or when no
	 * video matches that index, it starts at the first video in the list.
	 */
	public boolean useLastVideoIdx = false;
	/**
	 * Switches the passed helper to JSON serialization; the helper object is shared, so this also
	 * affects anything else using it.
	 */
	public VodPlayDataHelper(Program program, ServiceHelper sHelper) {
		this.program = program;
		this.sHelper = sHelper;
		sHelper.setSerializerType(ServiceHelper.SerializerType.JSON);
	}
	
	/**
	 * Mirrors the ret of the most recent onDataResult, and is false until a load reports.
	 */
	public boolean loadSuccess = false;
	
	public interface OnDataResultListener {
		void onDataResult(VodPlayDataHelper vodHelper, boolean ret, String errinfo);
	}
	
	/**
	 * Stores the result before notifying, so the listener can already read loadSuccess; a null
	 * listener only records the result.
	 */
	void onDataResult(OnDataResultListener vodListener, VodPlayDataHelper vodHelper, boolean ret, String errinfo) {
		loadSuccess = ret;
		if(vodListener != null){
			vodListener.onDataResult(vodHelper, ret, errinfo);
		}
		
	}
	/**
	 * Dispatches on program.type: 2 is a video, 4 a lookback event, 9 a monitor channel, and any
	 * other type fails at once. A type 2 or 4 program whose id equals its series_id is treated as
	 * a whole series and goes through getSeriesInfo first.
	 */
	public void load(OnDataResultListener vodListener){
		errorType = 0;
		
		if (program.id == program.series_id && (program.type == 2 || program.type == 4)) {
			getSeriesInfo(vodListener);
		} else  if(program.type == 2){
			// With the option set to 1 and a URL list present, success is reported without
			// fetching anything; vodInfo stays null, so getPlayUrl falls through to
			// program.url.get(0).
			if (BusinessConfig.getExtIntOption("vod.skip_get_info") == 1 && program.url != null && !program.url.isEmpty()) {
				Log.i(TAG, "vod.skip_get_info skipped for " + program.url);
				onDataResult(vodListener, this, true, "skip vod get_info");
			} else {
				getVideoInfo(String.valueOf(program.id), vodListener);
			}
		} else if(program.type == 4){
			getEventInfo(String.valueOf(program.id), vodListener);
		} else if(program.type == 9){
			getMonitorInfo(String.valueOf(program.id), vodListener);
		} else {
			onDataResult(vodListener, this, false, "无效媒资");
		}
	}
	
	public String getPlayUrl(String rate) {
		return getPlayUrl(HomedDataManager.getVodType(), rate);
	}
	
	/**
	 * Builds the URL from the first loaded source in the order vodInfo, btvInfo, monitorChannel,
	 * program; a null rate becomes BusinessConfig.sVodPreferRate. Each call that yields a
	 * non-empty video or lookback URL also records a play-start event, so calling it twice tracks
	 * two starts.
	 */
	public String getPlayUrl(int playType, String rate){
		String playUrl = null;
		
		if(rate == null){
			rate = BusinessConfig.sVodPreferRate;
		}
		
		if(vodInfo != null){
			playUrl = HomedDataManager.buildVodPlayUrlWithRate(playType, vodInfo, programId, rate);
			if(!TextUtils.isEmpty(playUrl)){
				Activity activity = StbApp.sApp.getCurrentActivity();
				String columnId = "" + HomedDataManager.getColumnID(activity);
				// Picks between the V2 collection helper and the older ICHelper tracker; the
				// boolean argument is true for video and false for lookback.
				if(BusinessConfig.sEnableCollectV2){
					AppICHelper.me.trackVodBaseParam(AppICHelper.me.currentAction);
					AppICHelper.me.setVodPlayStartAction(SystemClock.elapsedRealtime(), columnId, playUrl, true, vodInfo, false);
				}else{
					ICHelper.helper.trackStart(columnId, playUrl, true, false,  false, vodInfo);
				}
			}
		}else if(btvInfo != null){
			playUrl = HomedDataManager.buildLookbackPlayUrl(playType, btvInfo, programId, rate);
			if(!TextUtils.isEmpty(playUrl)){
				Activity activity = StbApp.sApp.getCurrentActivity();
				String columnId = "" + HomedDataManager.getColumnID(activity);
				if(BusinessConfig.sEnableCollectV2){
					AppICHelper.me.trackVodBaseParam(AppICHelper.me.currentAction);
					AppICHelper.me.setVodPlayStartAction(SystemClock.elapsedRealtime(), columnId, playUrl, false, btvInfo, false);
				}else{
					ICHelper.helper.trackStart(columnId, playUrl, false, false,  false, btvInfo);
				}
			}
		}else if(monitorChannel != null){
			// Monitor channels use the channel's own play token and ignore rate and playType, and
			// no play start is tracked.
			playUrl = HomedDataManager.buildLivePlayUrl(monitorChannel.demand_url, programId, monitorChannel.play_token);
		}else if(this.program != null){
			// Fallback for the skip-info path: returns the first raw URL unchanged, ignoring
			// playType and rate.
			if(this.program.url != null && !this.program.url.isEmpty()){
				return  this.program.url.get(0);
			}
		}
		
		return playUrl;
	}
	
	/**
	 * Falls back from video to event to the original program, and returns null only when all three
	 * are missing.
	 */
	public String getProviderId(){
		if(vodInfo != null){
			return vodInfo.providerid;
		}else if(btvInfo != null){
			return btvInfo.providerid;
		}else{
			return program != null ? program.providerid : null;
		}
	}
	
	/**
	 * True only for a loaded video that is unpurchased and has a positive trial time; lookback and
	 * monitor media always give false.
	 */
	public boolean isFreeTrial(){
		if(vodInfo != null){
			return vodInfo.is_purchased == 0 && vodInfo.free_trial_time > 0;
		}
		
		return false;
	}
	
	/**
	 * Returns null unless a series with at least one video was loaded, so a directly loaded single
	 * video yields null even if its series_idx is set.
	 */
	public String getSeriesIdx(){
		if(seriesInfo != null && seriesInfo.video_list != null && seriesInfo.video_list.size() > 0){
			if(vodInfo != null){
				return vodInfo.series_idx;
			}else if(btvInfo != null){
				return btvInfo.event_idx;
			}
		}
		
		return null;
	}
	
	/**
	 * -1 signals that neither a video nor an event is loaded.
	 */
	public long getSeriesOffTime(){
		if(vodInfo != null){
			return vodInfo.off_time;
		}else if(btvInfo != null){
			return btvInfo.off_time;
		}
		
		return -1;
	}

	//加载btv节目信息
	private void getEventInfo(final String id, final OnDataResultListener vodListener) {
		// Recorded before the request so later price or authority calls and getPlayUrl use this
		// id.
		programId = id;
		
		// The root URL must be set before each call because the same helper serves every request
		// in the chain.
		sHelper.setRootUrl(HomedAPI.MEDIA_EVENT_GET_INFO);
		final RequestParams params = new RequestParams();
		HomedDataManager.fillCommonParams(params);
		
		params.put("eventid", id);
		params.put("vcontrol", "0");

		sHelper.callServiceAsync(StbApp.sApp, params, Event.class,
				new ServiceHelper.ResponseHandlerT<Event>() {
					@Override
					public void onResponse(boolean ret, Event resp) {
						// A server ret of 0 is success; anything else, or a transport failure,
						// reports the generic 404 text.
						if (ret && resp != null && resp.ret == 0) {
							btvInfo = resp;
							btvInfo.event_id = Long.parseLong(id);
							hookStartPlayVideo(vodListener, btvInfo, new Runnable() {
								@Override
								public void run() {
									onDataResult(vodListener, VodPlayDataHelper.this, true, null);
								}
							});
						}else{
							onDataResult(vodListener, VodPlayDataHelper.this, false, StringConfig.sVodError404);
						}
					}
			
				});
	}
	

	private void getVideoInfo(final String id, final OnDataResultListener vodListener) {
		// On success the chain continues either to the BOSS price check or to the play-start hook;
		// the two paths are exclusive.
		programId = id;
		
		sHelper.setRootUrl(HomedAPI.MEDIA_VIDEO_GET_INFO);
		
		final RequestParams params = new RequestParams();
		HomedDataManager.fillCommonParams(params);

		params.put("videoid", id);

		// The extra star, label and series parameters are sent only under the new UI mode.
		if (BusinessConfig.sAppUINewPerform) {
			params.put("isstar", "1");
			if (!TextUtils.isEmpty(labelId)) {
				params.put("label", labelId);
			}
			if (program != null) {
				params.put("seriesid", ""+program.series_id);
			}
		}
		
		Log.d(TAG, "getVideoInfo id = " + id + ", this = " + this);
		
		sHelper.callServiceAsync(StbApp.sApp, params, Video.class,
				new ServiceHelper.ResponseHandlerT<Video>() {
					@Override
					public void onResponse(boolean ret, Video resp) {
						Log.d(TAG, "getVideoInfo result=" + resp);
						if (ret && resp != null && resp.ret == 0) {
							vodInfo = resp;
							vodInfo.video_id = id;
							
							if(program != null){
								// Stores the episode id on the program for use elsewhere.
								program._last_play_id = id;
							}
							
							// With BOSS authentication on, hookStartPlayVideo is not called on
							// this path; getPriceInfo decides the result alone.
							if (BusinessConfig.sVodBossAuthentication) {
								getPriceInfo(vodListener);
							} else {
								hookStartPlayVideo(vodListener, vodInfo, new Runnable() {
									@Override
									public void run() {
										// After the hook passes, play is still refused unless the
										// video is purchased or allowFreeTrial() accepts it, with
										// errorType set to -100.
										if (vodInfo.is_purchased > 0 || vodInfo.allowFreeTrial()) {
											onDataResult(vodListener, VodPlayDataHelper.this, true, null);
										} else {
											errorType = -100;
											onDataResult(vodListener, VodPlayDataHelper.this, false, "媒资播放鉴权失败");
										}
									}
								});
							}
						}else{
							// A missing response is reported with code -1, giving a JSON string
							// such as {"code":-1,"apiUrl":...,"msg":...}.
							String errInfo = buildAPIAccessErrorInfo(resp == null ? -1 : resp.ret, HomedAPI.MEDIA_VIDEO_GET_INFO, StringConfig.sVodError404);
							onDataResult(vodListener, VodPlayDataHelper.this, false, errInfo);
						}
					}
			
				});
	}

	//加载剧集信息
	private void getSeriesInfo(final OnDataResultListener vodListener) {
		// Requests the first page of at most sSeriesInfoReqMaxNum episodes, then chains into
		// getVideoInfo or getEventInfo with the chosen episode id.
		sHelper.setRootUrl(HomedAPI.MEDIA_SERIES_GET_INFO);
		final RequestParams params = new RequestParams();
		HomedDataManager.fillCommonParams(params);
		
		params.put("seriesid", String.valueOf(program.series_id));
		params.put("pageidx", "1");
		params.put("pagenum", ""+BusinessConfig.sSeriesInfoReqMaxNum);
		params.put("isdesc", "0");

		// Index types 2 and 3 add asc=0 to the request.
		if (program.idx_type == 2 || program.idx_type == 3){
			params.put("asc", "0");
		}

		if(BusinessConfig.sAppUINewPerform && !TextUtils.isEmpty(labelId)){
			params.put("label", labelId);
		}

		Log.d(TAG, "getSeriesInfo series_id = " + program.series_id + ", this = " + this);
				
		sHelper.callServiceAsync(StbApp.sApp, params, SeriesInfo.class,
				new ServiceHelper.ResponseHandlerT<SeriesInfo>() {
					@Override
					public void onResponse(boolean ret, SeriesInfo resp) {
						Log.d(TAG, "getSeriesInfo result = " + resp);
						// A successful reply with an empty or missing video_list counts as
						// failure, because there is no episode to play.
						if (ret && resp != null && resp.ret == 0 && resp.video_list != null && resp.video_list.size() > 0) {
							seriesInfo = resp;
							
							String videoId = String.valueOf(program.id);
							// When the program stands for the whole series, an episode is chosen.
							// For example, with useLastVideoIdx on and last_viewed_idx "5", the
							// video with that index is used if getVideoBy finds it, otherwise
							// video_list.get(0).
							if(program.id == program.series_id){
								String latestIdx = resp.last_viewed_idx;
								Video resumeVideo = null;
								
								if (useLastVideoIdx) {
									resumeVideo = resp.getVideoBy(latestIdx);
								}
								if (resumeVideo==null) {
									resumeVideo = resp.video_list.get(0);
								}
								
								if(resumeVideo != null){
									videoId = resumeVideo.video_id;
									Log.d(TAG, "getSeriesInfo last_viewed_idx = " + resp.last_viewed_idx+" ,series_idx  :"+resumeVideo.series_idx);
								}else{
									onDataResult(vodListener, VodPlayDataHelper.this, false, StringConfig.sVodError404);
									return;
								}
							}
							
							// Episodes of a video series load as videos, and those of a lookback
							// series as events.
							if(program.type == 2){
								getVideoInfo(videoId, vodListener);
							}
							else if(program.type == 4){
								getEventInfo(videoId, vodListener);
							}
						}
						else{
							onDataResult(vodListener, VodPlayDataHelper.this, false, StringConfig.sVodError404);
						}
					}
			
				});
	}
	
	//加载监控频道信息
	private void getMonitorInfo(final String id, final OnDataResultListener vodListener) {
		programId = id;
		
		sHelper.setRootUrl(HomedAPI.MONITOR_GET_INFO);
		sHelper.setSerializerType(ServiceHelper.SerializerType.JSON);
		
		// Uses HomedDataManager.getRequestParams rather than fillCommonParams, and re-applies JSON
		// serialization before the call.
		final RequestParams params = HomedDataManager.getRequestParams();
		
		params.put("chnlid", id);

		sHelper.callServiceAsync(StbApp.sApp, params, MonitorChannel.class,
				new ServiceHelper.ResponseHandlerT<MonitorChannel>() {
					@Override
					public void onResponse(boolean ret, MonitorChannel resp) {
						if (ret && resp.isSuccess()) {
							monitorChannel = resp;
							hookStartPlayVideo(vodListener, monitorChannel, new Runnable() {
								@Override
								public void run() {
									onDataResult(vodListener, VodPlayDataHelper.this, true, null);
								}
							});
							
						}else{
							onDataResult(vodListener, VodPlayDataHelper.this, false, StringConfig.sVodError404);
						}
					}
			
				});
	}

	/**
	 * Lets the operator app intercept play start. If hookStartPlay returns true, the operator owns
	 * the decision and later calls back: success runs playRunnable, failure sets errorType to -100
	 * and reports the operator's message or a default. If it returns false, playRunnable runs at
	 * once. program must be non-null because its name is logged.
	 */
	public void hookStartPlayVideo(final OnDataResultListener vodListener, final BaseMedia media, final Runnable playRunnable)
	{
		boolean intercept = StbApp.sApp.mOpApp.hookStartPlay(StbApp.sApp, media, new OnPlayAuthResultListener() {
			@Override
			public void onAuthResult(boolean successed, AuthResult result) {
				Log.d(TAG, "hookStartPlayVideo successed:" + successed);
				if (result!=null) {
					Log.d(TAG, "hookStartPlayVideo AuthResult msg:" + result.message);
				}
				if (successed) {
					playRunnable.run();
				}else {
					String message;
					if(result != null && result.message != null){
						message = result.message;
					}else{
						message = "鉴权失败，未知错误";
					}
					
					// Writes the chosen message back into the result object, so it holds the same
					// text that was reported.
					if (result != null) {
						result.message = message;
					}
					errorType = -100;
					onDataResult(vodListener, VodPlayDataHelper.this, false, message);
				}
			}
		});

		Log.d(TAG, "hookStartPlayVideo " + program.name + ", intercept=" + intercept);
		if (!intercept) {
			playRunnable.run();
		}
	}
	
	private void getPriceInfo(final OnDataResultListener vodListener) {
		// Authentication is bypassed when the skip option is set or operator command 178 returns
		// non-null: the media is marked purchased, its trial time is cleared and success is
		// reported without any request.
		if(BusinessConfig.sVodBossSkipAuthentication || StbApp.sApp.mOpApp.commonOp(178, vodInfo) != null){
			if(vodInfo != null){
				vodInfo.is_purchased = 1;
				vodInfo.free_trial_time = 0;
			}else if(btvInfo != null){
				btvInfo.is_purchased = 1;
			}
			
			onDataResult(vodListener, VodPlayDataHelper.this, true, null);
			return;
		}
		
		sHelper.setRootUrl(HomedAPI.FEEMANAGER_ORDERMANAGER_GET_PRICE_INFO);
		final RequestParams params = new RequestParams();
		HomedDataManager.fillCommonParams(params);

		params.put("programid", programId);
		// Lookback programs (type 4) are priced as program type 3, and everything else as type 2.
		if (4 == program.type) {
			params.put("programtype", "3");
		} else {
			params.put("programtype", "2");
		}
		params.put("apiVersion", "v2");
		// Gives the operator app a chance to adjust the parameters for this URL before sending.
		StbApp.sApp.mOpApp.handleHomedApiParams(sHelper.getRootUrl(), params);

		sHelper.callServiceAsync(StbApp.sApp, params, RespPriceInfo.class,
				new ServiceHelper.ResponseHandlerT<RespPriceInfo>() {
					@Override
					public void onResponse(boolean ret, RespPriceInfo resp) {
						if (ret && resp.isSuccess() && resp.list != null) {							
							Log.d(TAG, "getPriceInfo is purchased=" + resp.is_purchased + ", list size=" + resp.list.size());

							PriceItem priceItem = null;
							// Only the first price item is used; its target_id becomes the
							// packageid for the authority request. An empty list succeeds only if
							// the server says the item is already purchased.
							if (resp.list.size() > 0) {
								priceItem = resp.list.get(0);
								getAuthorityInfo(vodListener, resp.is_purchased, priceItem);
							}else{
								if (resp.is_purchased == 0) {
									errorType = -100;
									String errInfo = "鉴权失败，未知错误";
									if(resp != null && resp.message != null){
										errInfo = resp.message;
									}
									
									onDataResult(vodListener, VodPlayDataHelper.this, false, errInfo);
								}else{
									onDataResult(vodListener, VodPlayDataHelper.this, true, null);
								}
							}
						}else{
							errorType = -100;
							String errInfo = "鉴权失败，未知错误";
							if(resp != null && resp.message != null){
								errInfo = resp.message;
							}
							
							onDataResult(vodListener, VodPlayDataHelper.this, false, errInfo);
						}
					}
				});
	}
	
	/**
	 * Succeeds only when the response carries a non-empty play_token. It then copies the token,
	 * the purchase flag from the price step and, for video, the trial time onto the loaded media.
	 * demand_url is replaced only by a non-empty play_url list. If neither vodInfo nor btvInfo is
	 * set, it falls through to failure.
	 */
	private void getAuthorityInfo(final OnDataResultListener vodListener, final int is_purchased, final PriceItem priceItem) {
		sHelper.setRootUrl(HomedAPI.MEDIA_GET_AUTHORITY_INFO);
		final RequestParams params = new RequestParams();
		HomedDataManager.fillCommonParams(params);

		params.put("programid", programId);
		if (4 == program.type) {
			params.put("playtype", "lookback");
		} else {
			params.put("playtype", "demand");
		}
		params.put("protocol", "http");
		params.put("packageid", String.valueOf(priceItem.target_id));
		StbApp.sApp.mOpApp.handleHomedApiParams(sHelper.getRootUrl(), params);
		
		sHelper.callServiceAsync(StbApp.sApp, params, RespAuthorityInfo.class,
				new ServiceHelper.ResponseHandlerT<RespAuthorityInfo>() {
					@Override
					public void onResponse(boolean ret, RespAuthorityInfo resp) {
						if (resp != null && resp.isSuccess() && !TextUtils.isEmpty(resp.play_token)) {
							if(vodInfo != null){
								if (resp.play_url != null && resp.play_url.size() > 0) {
									vodInfo.demand_url = resp.play_url;
								}
								vodInfo.play_token = resp.play_token;
								vodInfo.is_purchased = is_purchased;
								vodInfo.free_trial_time = resp.free_trial_time;
								
								onDataResult(vodListener, VodPlayDataHelper.this, true, null);
								return;
							}else if(btvInfo != null){
								if (resp.play_url != null && resp.play_url.size() > 0) {
									btvInfo.demand_url = resp.play_url;
								}
								btvInfo.play_token = resp.play_token;
								btvInfo.is_purchased = is_purchased;
								onDataResult(vodListener, VodPlayDataHelper.this, true, null);
								return;
							}
						}
						errorType = -100;
						String errInfo = "鉴权失败，未知错误";
						if(resp != null && resp.message != null){
							errInfo = resp.message;
						}
						
						onDataResult(vodListener, VodPlayDataHelper.this, false, errInfo);
					}
				});
	}
	

	/**
	 * Packs the code, API URL and message into a JSON string used as the error text; if a put
	 * throws, the fields added so far are still returned.
	 */
	private String buildAPIAccessErrorInfo(long code, String apiUrl, String text){
		JSONObject json = new JSONObject();
		try {
			json.put("code", code);
			json.put("apiUrl", apiUrl);
			json.put("msg", text);
		} catch (JSONException e) {
			Log.d(TAG, "buildAPIAccessErrorInfo e = " + e);
		}
		
		return json.toString();
	}
	
}
