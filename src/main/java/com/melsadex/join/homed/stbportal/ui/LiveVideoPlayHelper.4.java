package com.melsadex.join.homed.stbportal.ui;

import android.net.Uri;
import android.os.Handler;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import cn.melsadex.android.net.http.RequestParams;
import com.melsadex.join.homed.lib.data.HomedAPI;
import com.melsadex.join.homed.lib.data.PFInfo;
import com.melsadex.join.homed.lib.data.homed.Program;
import com.melsadex.join.homed.lib.data.media.Channel;
import com.melsadex.join.homed.lib.data.media.EventLite;
import com.melsadex.join.homed.stb.BusinessConfig;
import com.melsadex.join.homed.stb.HomedDataManager;
import com.melsadex.join.homed.stb.HostActivity;
import com.melsadex.join.homed.stb.StbApp;
import com.melsadex.join.homed.stb.StringConfig;
import com.melsadex.join.homed.stb.account.admin.AccountAdminManager;
import com.melsadex.join.homed.stb.account.admin.AccountPlayTimeTracker;
import com.melsadex.join.homed.stb.domain.ErrorCodeMapItem;
import com.melsadex.join.homed.stb.util.VodPlayDataHelper;
import com.melsadex.join.homed.stbportal.ui.widget.BaseVideoLine;
import com.melsadex.join.mediaplayer.VideoSurface;
import com.melsadex.join.protocol.a7.ServiceHelper;
import com.melsadex.join.topway.homed.live.LiveApp;
import com.melsadex.join.topway.homed.live.datasource.AbsChannel;
import com.melsadex.join.topway.homed.live.datasource.ChannelDataSource;
import com.melsadex.join.topway.homed.live.datasource.homed.HomedChannel;
import com.melsadex.join.topway.homed.vod.OnPlayAuthResultListener;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONException;
import org.json.JSONObject;

public class LiveVideoPlayHelper {
	private static final String TAG = LiveVideoPlayHelper.class.getSimpleName();

	public VodPlayDataHelper vodPlayDataHelper;
    public ErrorCodeMapItem codeMapItem;
    public Channel activeProgram;
    public Program rawProgram;
    
    public int errorCount = 0;
    public VideoSurface activeVideo;
    
    public int apiAccessErrorLevel = -1;

    private ServiceHelper sHelper;
    private boolean isPlaying = false;
    private Handler uiHandler;
    private AtomicInteger loadingVersion;
    
    private View channel;
    private BaseVideoLine baseLine;
    private int idleState;
    private int vodType = -1;

	private void getChannelInfo(final String channelId, final String originalId) {
		final int beforeVer = loadingVersion.get();
		Log.d(TAG, "getChannelInfo channelId = " + channelId
				+ ", originalId = " + originalId + ", version = " + beforeVer);
		
		sHelper.setSerializerType(ServiceHelper.SerializerType.JSON);
		RequestParams params = HomedDataManager.getRequestParams();
		if (!TextUtils.isEmpty(channelId)) {
			sHelper.setRootUrl(HomedAPI.MEDIA_CHANNEL_GET_INFO);
			
			params.put("chnlid", channelId);
			
			if (originalId == null) {
				LiveApp.addParamOriginalId(params, channelId);
			} else {
				params.put("originalid", originalId);
			}
		} else {
			sHelper.setRootUrl(HomedAPI.MEDIA_CHANNEL_GET_OFF_CHANNEL);
		}
		
		if (!StbApp.netState.connected) {
			StbApp.sApp.updateScreenOnTime();
		}
		// The URL and params are already set, but no request is sent while waiting for the
		// network.
		if (shouldWaitForNetwork()) {
			return;
		}
		
		sHelper.callServiceAsync(baseLine.getContext(), params, Channel.class, new ServiceHelper.ResponseHandlerT<Channel>() {
			@Override
			public void onResponse(boolean successed, Channel result) {
				Log.d(TAG, "getChannelInfo success = " + successed + ", result = " + result + " ,original_id = " + (result != null? result.original_id : null) + " ,originalId = " + originalId + " ,beforeVer = " + beforeVer);
				// Each request captures loadingVersion; a newer load changes it, so this late
				// response is dropped rather than replacing the current channel.
				if (loadingVersion.get() != beforeVer) {
					Log.d(TAG, "getChannelInfo version changed, skip beforeVer = " + beforeVer + ", ver = " + loadingVersion.get());
					return;
				}
				
				if (successed && result.isSuccess()) {
					if (!TextUtils.isEmpty(channelId)) {
						// The requested ids take precedence over the ids in the response.
						result.chnl_id = Long.parseLong(channelId);
					}
					if (!TextUtils.isEmpty(originalId)) {
						result.original_id = originalId;
					}
					
					// livetv_url wins when both are set, and afterwards url and livetv_url always
					// match.
					if (result.livetv_url != null) {
						result.url = result.livetv_url;
					} else if (result.url != null) {
						result.livetv_url = result.url;
					}
					
					LiveApp.getInstance().dataSourceManager.maybeHookHomedChannel(result);
					
					if (result.pf_info != null) {
						// Any existing event_list is replaced by the converted PF entries.
						result.event_list = new ArrayList<EventLite>();
						
						for(PFInfo pfInfo : result.pf_info) {
							result.event_list.add(new EventLite(pfInfo));
						}
					}
					activeProgram = result;
					Log.d(TAG, "chnl_id = " + activeProgram.chnl_id + "original_id = " + activeProgram.original_id);
					// When neither id came back, the requested ids are restored. A non-numeric
					// channelId leaves chnl_id at 0.
					if (activeProgram.chnl_id==0 && TextUtils.isEmpty(activeProgram.original_id)) {
						try {
							activeProgram.chnl_id = Long.parseLong(channelId);
						} catch (NumberFormatException e) {
							e.printStackTrace();
						}
						activeProgram.original_id = originalId;
					}
					
					// activeProgram is already updated, but auth and playback are skipped while
					// the line is inactive.
					if (!baseLine.isActive()) {
						Log.d(TAG, "skip channelInfo process line is inactive");
						return;
					}
					
					boolean intercept = StbApp.sApp.mOpApp.hookStartPlay(baseLine.getContext(), activeProgram, new OnPlayAuthResultListener() {
						@Override
						public void onAuthResult(boolean successed, OnPlayAuthResultListener.AuthResult result) {
							// The auth result can arrive after another load has started, so the
							// version is checked again here.
							if (loadingVersion.get() != beforeVer) {
								Log.d(TAG, "getChannelInfo onAuthResult version changed, skip beforeVer = " + beforeVer + ", ver = " + loadingVersion.get());
								return;
							}
							
							Log.d(TAG, "getChannelInfo onAuthResult success=" + successed + " ,_origin_play_url = " + (activeProgram != null ? activeProgram._origin_play_url : ""));
							Log.d(TAG, "getChannelInfo onAuthResult activeProgram=" + activeProgram);
							if (activeProgram != null) {
								// _auth_state is 0 when auth passes, -2 when it fails with a
								// nonzero result.what, and -1 otherwise.
								activeProgram._auth_state = successed ? 0 : (result != null && result.what != 0? -2 : -1);
							}
							if (successed) {
								Log.d(TAG, "getChannelInfo idleState = " + idleState + ", isActive = " + baseLine.isActive());
								if (baseLine.isActive() && idleState == 0) {
									playOrStopVideo();
								}
							} else {
								Log.d(TAG, "getChannelInfo isPlaying = " + isPlaying);
								maybeSetIsPlaying();
								HostActivity.setPauseMediaId(null, null);
								stopPlayer();
								showVideoMsg(result.message);
							}
						}
					});
					Log.d(TAG, "getChannelInfo success idleState = " + idleState + ", intercept=" + intercept);
					// hookStartPlay returning true means auth is pending, so the state stays 1
					// until onAuthResult runs.
					if (!intercept) {
		            	activeProgram._auth_state = 0;
						if (idleState == 0) {
							playOrStopVideo();
						}
					} else {
		            	activeProgram._auth_state = 1;
					}
				} else {
					// 0 means no response object arrived, and 1 means the server reported failure.
					apiAccessErrorLevel = result == null ? 0 : 1;
					if (HomedDataManager.isDvbPlayer() && isDvbPlay()) {
						Log.d(TAG, "getChannelInfo failed just do dvb play idleState = " + idleState);
						if (rawProgram != null) {
							activeProgram = new Channel(rawProgram);
						}
						if (idleState == 0) {
							playOrStopVideo();
						}
					} else {
						Log.d(TAG, "getChannelInfo failed try to get local channel data id = " + channelId);
						
						// Local fallback order is the requested id, then the last live channel
						// looked up by name, then the first channel in the source.
						AbsChannel channel = null;
						ChannelDataSource cds = LiveApp.getInstance().dataSourceManager.getChannelSource();
						if (!TextUtils.isEmpty(channelId)) {
							channel = cds.getChannelByID(channelId);
						}
    					if (channel == null) {
        					channel = HomedDataManager.getLastLiveChannel();
        					if (channel != null) {
            					channel = cds.getChannelByName(channel.getChannelName());
            					Log.d(TAG, "lastLiveChannel convert to " + channel);
        					}
        					if (channel == null) {
        					    List<AbsChannel> list = cds.getAllChannels();
        					    if (list.size() > 0) {
        					        channel = list.get(0);
                                }
        					}
    					}
    					Log.d(TAG, "getChannelInfo local channel data = " + channel);
						// Only a HomedChannel can be played offline. Anything else, including
						// null, counts as an error and schedules a retry.
						if (channel instanceof HomedChannel) {
							activeProgram = ((HomedChannel) channel).homedChannel;
							if (activeProgram.livetv_url != null) {
								activeProgram.url = activeProgram.livetv_url;
							}
							StbApp.sApp.mOpApp.hookPortalOfflinePlay(baseLine.getContext(), activeProgram);
							if (idleState == 0) {
								playOrStopVideo();
							}
						} else {
							errorCount++;
							showVideoMsg(StringConfig.sPortalGetChannelFail);
							scheduleErrorRetry();
							Log.d(TAG, "getChannelInfo clearHostPlaying");
							HostActivity.isPlayingMediaId("");
						}
					}
				}
			}
		});
	}

    /**
     * Returns true only when a screen-on time is recorded, no error has happened yet, there is no
     * network, and fewer than 15 s have passed since screen-on. It then bumps errorCount, so the
     * next attempt goes ahead, and posts message 3 after 15 s.
     */
    private boolean shouldWaitForNetwork() {
        if (StbApp.sScreenOnTime > 0 && errorCount == 0) {
            boolean noNetNow = !StbApp.netState.connected;
            if (noNetNow) {
                long now = SystemClock.elapsedRealtime();
                long delta = now - StbApp.sScreenOnTime;
                String msg = "getChannelInfo ACTION_SCREEN_ON delta = " + delta;
                Log.d(TAG, msg);
                if (delta < (15*1000)) {
                    msg = "getChannelInfo wait for network connection";
                    Log.d(TAG, msg);
                    errorCount++;
                    uiHandler.removeMessages(3);
                    uiHandler.sendEmptyMessageDelayed(3, 15000L);
                    return true;
                }
            }
        }
        
        return false;
    }
    
	public void getVodData() {
		final int beforeVer = loadingVersion.get();
		Log.d(TAG, "getVodData beforeVer = " + beforeVer);
		vodPlayDataHelper.load(new VodPlayDataHelper.OnDataResultListener() {
			@Override
			public void onDataResult(VodPlayDataHelper sender,
					boolean successed, String message) {
				int currentVer = loadingVersion.get();
				Log.d(TAG, "onDataResult success = " + successed + " ,msg = " + message + ", currentVer = " + currentVer);
				if (currentVer != beforeVer) {
					return;
				}
				
				// A result from a helper that has since been replaced is ignored.
				if (vodPlayDataHelper != sender) {
					Log.d(TAG, "drop invalid callback");
					return;
				}
				
				// The restriction check runs before the success branch, so restricted media never
				// plays even when the data loaded.
				if (AccountAdminManager.get().restrictList.hasMedia(rawProgram)) {
					codeMapItem = BusinessConfig.getErrorCodeMapItem("-200", false);
					showVideoMsg(StringConfig.sMediaRestrictedHint);
					return;
				}
				
				if (successed) {
					Log.d(TAG, "onDataResult success idleState = " + idleState);
					if (idleState == 0) {
						playOrStopVideo();
					}
				} else {
					Log.d(TAG, "onDataResult failed isActive = " + baseLine.isActive());
					// A visible video surface means VOD was playing; otherwise whatever is playing
					// is treated as DVB.
					if (baseLine.isActive() && activeVideo.getVisibility() == View.VISIBLE) {
						Log.d(TAG, "onDataResult failed stop last playback");
						activeVideo.setOption("releaseAsync", "true");
						activeVideo.stopPlayback();
						activeVideo.setVisibility(View.INVISIBLE);
						vodType = -1;
						StbApp.setMediaPlayingState(false);
						
						AccountPlayTimeTracker.sMe.onPlayStop();
					} else if (baseLine.isActive()) {
						Log.d(TAG, "onDataResult failed stop last dvb playback");
						maybeSetIsPlaying();
						stopDvbPlayer();
					}
					
					Log.d(TAG, "onDataResult " + (rawProgram != null? ("name = " + rawProgram.name + ", is_purchased = " + rawProgram.is_purchased):"rawProgram is null" ));
					if (rawProgram != null) {
						rawProgram.is_purchased = 0;
					}
					if (!TextUtils.isEmpty(message)) {
						try {
							JSONObject jsonObject = new JSONObject(message);
							// optLong gives 0 when "code" is absent, so the key still gets a
							// suffix unless the code is -1.
							long code = jsonObject.optLong("code");
							String api = jsonObject.optString("apiUrl");
							if (!TextUtils.isEmpty(api)) {
								Uri uri = Uri.parse(api);
								String key;
								// For an apiUrl with path "/a/b" and code 5 the key is "/a/b_5";
								// with code -1 it is just "/a/b".
								if (code != -1) {
									key = uri.getPath() + "_"+ code;
								} else {
									key = uri.getPath();
								}
								
								codeMapItem = BusinessConfig.getErrorCodeMapItem(key, false);
								Log.d(TAG, "onDataResult key = " + key + ", codeMapItem = " + codeMapItem);
							}
						} catch (JSONException e) {
							Log.d(TAG, "onDataResult e = " + e);
							// An unparsable message falls back to the generic unauthorized entry.
							codeMapItem = BusinessConfig.getErrorCodeMapItem("vod_unauthorize_-100", false);
						}
					} else {
						codeMapItem = BusinessConfig.getErrorCodeMapItem("vod_unauthorize_-100", false);
					}
					
					onVodDataError();
					showVideoMsg(message);
					Log.d(TAG, "onDataResult errorType = " + sender.errorType);
					++errorCount;
					// A limit of -1 means retries never stop. Once errorCount reaches the limit,
					// retries end, and an unauthorized error (-100) switches to the after-retry
					// message if one is configured.
					int maxErrorCount = BusinessConfig.getExtNumOption("portal.video.error.max_retry", -1).intValue();
					Log.d(TAG, "errorCount = " + errorCount + ", maxErrorCount = " + maxErrorCount);
					if (maxErrorCount != -1 && errorCount >= maxErrorCount) {
						if (sender.errorType == -100) {
							codeMapItem = BusinessConfig.getErrorCodeMapItem("vod_unauthorize_-100-2", false);
							String msg = StringConfig.getExtString("vod_error_unauthorize_after_retry");
							if (!TextUtils.isEmpty(msg)) {
								showVideoMsg(msg);
							}
						}
					} else {
						scheduleErrorRetry();
					}
				}
			}
		});
	}

	/**
	 * Hook for subclasses, called on VOD data failure before the message is shown. It does nothing
	 * by default.
	 */
	protected void onVodDataError() {
	}
}
