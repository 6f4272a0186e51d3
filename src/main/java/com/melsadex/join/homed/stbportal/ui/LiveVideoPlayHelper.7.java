package com.melsadex.join.homed.stbportal.ui;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import cn.melsadex.android.net.http.RequestParams;
import cn.melsadex.android.net.imgcache.ImageWorker;
import com.melsadex.join.homed.lib.data.HomedAPI;
import com.melsadex.join.homed.lib.data.homed.Program;
import com.melsadex.join.homed.lib.data.media.Channel;
import com.melsadex.join.homed.lib.data.media.Event;
import com.melsadex.join.homed.lib.data.media.EventLite;
import com.melsadex.join.homed.lib.data.media.RespEventList;
import com.melsadex.join.homed.stb.BusinessConfig;
import com.melsadex.join.homed.stb.HomedDataManager;
import com.melsadex.join.homed.stb.HostActivity;
import com.melsadex.join.homed.stb.StaticResources;
import com.melsadex.join.homed.stb.StbApp;
import com.melsadex.join.homed.stb.account.admin.AccountPlayTimeTracker;
import com.melsadex.join.homed.stbportal.MainActivity;
import com.melsadex.join.homed.stbportal.ThemeManager;
import com.melsadex.join.homed.stbportal.ui.widget.BaseVideoLine;
import com.melsadex.join.mediaplayer.VideoSurface;
import com.melsadex.join.protocol.a7.ServiceHelper;
import com.melsadex.join.topway.homed.live.LiveApp;
import com.melsadex.join.topway.homed.live.datasource.AbsChannel;
import com.melsadex.join.topway.homed.live.datasource.ChannelDataSource;
import com.melsadex.join.topway.homed.live.datasource.homed.HomedChannel;

import java.util.ArrayList;
import java.util.Date;

/**
 *用于直播播放相关操作
 */
public class LiveVideoPlayHelper {
	private static final String TAG = LiveVideoPlayHelper.class.getSimpleName();
	private ServiceHelper sHelper;
	private Handler uiHandler;

	private BaseVideoLine baseLine;
	public VideoSurface activeVideo;
	public TextView videoDefaultImageView;
	public View playerContainer;
	private View channel;

	private String activeChannelId;

	public Channel activeProgram;
	public int playType;
	private int idleState;

	private boolean pendingClearHostPlaying = false;

	public int errorCount = 0;
	private boolean isPlaying = false;

	private String dvbPlayingId = null;
	private long dvbPlayStartTime = 0;
	private SharedDvbPlayerHolder dvbHolder;
	private AbsChannel dvbChannel;
	public Program rawProgram;


    /**
     * 根据当前状态播放或停止直播视频
     */
	private void dvbPlayOrStop() {
		// Any play still running is reported as exited first, so a replay is counted as a new
		// session.
		if (isPlaying) {
			reportLiveExit(null);
		}
		// Stop branch: nothing plays while the line is inactive or should not bind an image.
		if (!baseLine.isActive() || !baseLine.shouldBindImage()) {
			// The widget is only removed if it was added by an earlier play.
			if (isPlaying) {
				dvbHolder.deleteWidget((View) activeVideo.getParent());
			}

			activeVideo.setVisibility(View.GONE);
			showDefaultVideoImage();
			sHelper.clearCallbackHandler();
			// Clearing the media state and stopping the play-time tracker only when playing keeps
			// each start paired with one stop.
			if (isPlaying) {
				StbApp.setMediaPlayingState(false);
                AccountPlayTimeTracker.sMe.onPlayStop();
			}
			isPlaying = false;
			dvbPlayingId = null;
			// This also drops pending channel info refreshes (message 1) and the trial watch end
			// (message 4).
			uiHandler.removeCallbacksAndMessages(null);

			return;
		}
        Log.d(TAG, "dvbPlayOrStop " + (activeProgram != null ? "chnl_name = " + activeProgram.chnl_name + ", chnl_cfg = " + activeProgram.chnl_cfg + ", livetv_url = " + activeProgram.livetv_url : "activeProgram is null") + (rawProgram != null ? ", name = " + rawProgram.name : "rawProgram is null"));
        // Channels of type 4 go through op 190 before play; the second log shows chnl_cfg and
        // livetv_url after that call.
        if (rawProgram != null && rawProgram.chnl_type == 4) {
            StbApp.sApp.mOpApp.commonOp(190, rawProgram,activeProgram);
            Log.d(TAG, "dvbPlayOrStop " + (activeProgram != null ? "chnl_name = " + activeProgram.chnl_name + ", chnl_cfg2 = " + activeProgram.chnl_cfg + ", livetv_url2 = " + activeProgram.livetv_url : "activeProgram is null"));
        }


        // A player that is already running is left alone rather than restarted.
        if (dvbHolder.isPlaying()) {
            Log.d(TAG, "dvbPlayOrStop skip for dvbHolder isPlaying");
            return;
        }
		// Only playType 0 may continue without activeProgram; the DVB branch then picks a channel
		// itself.
		if (playType != 0 && activeProgram == null) {
			return;
		}

		// The play-time check comes before any view change, so a refused play keeps the current
		// screen.
		if (!AccountPlayTimeTracker.sMe.onPlayStart(activeProgram)) {
            Log.d(TAG, "Account Play time used out skip play");
			showChildLockMsg();
			return;
		}

		activeVideo.setVisibility(HomedDataManager.isDvbPlayer() ? View.GONE : View.VISIBLE);
		View playerView = dvbHolder.initRemoteView(baseLine.getContext(),
				(View) activeVideo.getParent());
		// The player view is inserted at index 1 only when detached; adding a view that already
		// has a parent throws.
		if (playerView != null && playerView.getParent() == null) {
			((ViewGroup) playerContainer).addView(playerView, 1);
		}
        if (dvbHolder != null) {
            Log.d(TAG, "dvbPlayOrStop setVideoSurfaceHost");
            activeVideo.setVideoSurfaceHost(null, null);
            dvbHolder.setVideoSurfaceHost(HostActivity.getVideoSurfaceHost(), "1");
        }

		// At boot, the default channel uses the Homed path when it is also the last Homed channel
		// and has a "delivery" URI.
		boolean playDvb = playType == 0;
		if (playDvb && activeProgram != null
				&& !TextUtils.isEmpty(BusinessConfig.sLiveDefaultChannelId)
				&& BusinessConfig.sLiveDefaultChannelId.equals(LiveApp.sLastHomedChannelId)
				&& HomedDataManager.getUriByScheme(activeProgram.livetv_url, "delivery") != null
				&& BusinessConfig.sLiveDefaultChannelId.equals(String.valueOf(activeProgram.chnl_id))) {
            Log.d(TAG, "use homed data for dvb play for boot default channel");
			playDvb = false;
		}

		if (playDvb) {
			AbsChannel ad = (AbsChannel) StbApp.sApp.mOpApp.commonOp(43);
			if (BusinessConfig.sPortalLiveType == 1 && activeProgram != null) {
                Log.d(TAG, "Use homed data to support pure IP play in dvb");
				dvbChannel = new HomedChannel(activeProgram);
			} else {
				dvbChannel = null;
				if (!TextUtils.isEmpty(LiveApp.sLastHomedChannelId)
						&& LiveApp.sLastHomedChannelId.equals(BusinessConfig.sLiveDefaultChannelId)) {
					dvbChannel = LiveApp.getInstance().dataSourceManager.getChannelSource()
							.getChannelByID(LiveApp.sLastHomedChannelId);
                    Log.d(TAG, "last channel = " + dvbChannel + " for id "
                            + LiveApp.sLastHomedChannelId);
				}

                // A last channel without DVB data falls back to the last live channel.
                dvbChannel =
                        (dvbChannel != null && dvbChannel.hasDvbChannel()) ? dvbChannel : HomedDataManager
                                .getLastLiveChannel();
			}
            Log.d(TAG, "dvb play channel:" + dvbChannel);

            if (dvbChannel != null) {
                //当前节目与DVB频道一致
				if (activeProgram != null && activeProgram.chnl_name.equals(dvbChannel.getChannelName())) {
					activeChannelId = String.valueOf(activeProgram.chnl_id);
					updateChannelInfo();

                    //频道是否加锁
					if (activeProgram.is_lock == 1
							&& BusinessConfig.getExtIntOption("block.channel.lock.screen", 0) == 0) {
						showChannelLocked();
						return;
					}
				} else {
					baseLine.updateDvbChannelInfo(dvbChannel);
					// activeProgram is cleared and only rebuilt when there is no ad channel; its
					// PF data is then fetched without starting play.
					activeProgram = null;
					if (!TextUtils.isEmpty(dvbChannel.getChannelId())) {
						activeChannelId = dvbChannel.getChannelId();
						if (ad == null) {
							activeProgram = new Channel();
							activeProgram.chnl_name = dvbChannel.getChannelName();
							activeProgram.chnl_num = dvbChannel.getChannelNumber();
							updateChannelPf(dvbChannel.getChannelId(), false);
						}
					}
				}

				onVideoPrepared();

				// An ad channel with a positive trial time plays instead, and message 4 fires when
				// that time runs out.
				if (ad != null && ad.getTrialWatchTimeMs() > 0) {
                    Log.d(TAG, "dvb play ad channel " + ad);
					baseLine.updateDvbChannelInfo(ad);
					dvbHolder.play(ad, null, ad.getFrequency(), ad.getServiceId(),
							ad.getOnId(), ad.getTsId());
					uiHandler.removeMessages(4);
					uiHandler.sendEmptyMessageDelayed(4,
								ad.getTrialWatchTimeMs());

				} else {
					dvbPlayingId = dvbChannel.getExtChannelId();
					dvbPlayStartTime = SystemClock.elapsedRealtime();
					// If the host already plays this media id it is resumed, not restarted; the
					// action is passed on through op 197.
					boolean samePlaying = HostActivity.isPlayingMediaId(dvbPlayingId);
					String action = samePlaying ? "resume" : "play";
					if (!samePlaying) {
                        Log.d(TAG, "dvb play dvbChannel = " + dvbChannel + ", activeProgram = " + activeProgram);
						dvbHolder.play(activeProgram != null ? new HomedChannel(activeProgram)
										: dvbChannel, dvbChannel.getIPPlayUrl(), dvbChannel.getFrequency(),
								dvbChannel.getServiceId(),
								dvbChannel.getOnId(), dvbChannel.getTsId());
					} else {
						dvbHolder.resume();
					}

					StbApp.sApp.mOpApp.commonOp(197, action, this);
					pendingClearHostPlaying = false;
				}
			} else {
                Log.d(TAG, "No dvb channel info");
				Object videoImage = StbApp.sApp.mOpApp.commonOp(73);
				if (videoImage != null) {
					showDefaultVideoImage((Drawable) videoImage);
				} else {
					// Each failure adds to errorCount before the retry is scheduled.
					errorCount++;
					showVideoMsg("获取频道信息失败");
					scheduleErrorRetry();
				}
			}
		} else {
			dvbChannel = null;
			onVideoPrepared();
			// activeProgram cannot be null here: a null program with playType 0 always takes the
			// DVB branch.
			AbsChannel channel = new HomedChannel(activeProgram);
			if (activeProgram.is_lock == 1
					&& BusinessConfig.getExtIntOption("block.channel.lock.screen", 0) == 0) {
				showChannelLocked();
			} else {
                Log.d(TAG, "resume getServiceId = " + channel.getServiceId());
				// With Homed-to-DVB mapping on, local DVB data for the same service id replaces
				// the Homed channel.
				if (BusinessConfig.sPortalLiveHomedToDvbData && channel.getServiceId() > 0) {
					AbsChannel liveData = LiveApp.getInstance().dataSourceManager.getChannelSource()
							.getChannelByServiceID(channel.getServiceId());
                    Log.d(TAG, "resume liveData = " + liveData);

					if (liveData != null) {
						channel = liveData;
					} else {
						((HomedChannel) channel).frequency = -1;
					}
				}
				dvbPlayingId = channel.getExtChannelId();
				dvbPlayStartTime = SystemClock.elapsedRealtime();
				boolean samePlaying = HostActivity.isPlayingMediaId(dvbPlayingId);
				String action = samePlaying ? "resume" : "play";
				if (!samePlaying) {
                    Log.d(TAG, "resume play = " + channel);
					dvbHolder.play(channel, channel.getIPPlayUrl(),
							channel.getFrequency(), channel.getServiceId(),
							channel.getOnId(), channel.getTsId());
				} else {
                    Log.d(TAG, "resume dvbPlayingId = " + dvbPlayingId);
					dvbHolder.resume();
					// report live play again on resume
					if (BusinessConfig.sEnableCollectPortalVideoPlay) {
						reportLivePlay(channel);
					}
				}
				StbApp.sApp.mOpApp.commonOp(197, action, this);
				pendingClearHostPlaying = false;
			}
			updateChannelInfo();
		}
		setActiveLiveUniId(dvbPlayingId);
		StbApp.setMediaPlayingState(true);
		// Marks that the next call must report the exit and tear down.
		isPlaying = true;
        //标记已不是首次播放
		if (activeVideo != null && activeVideo.getContext() instanceof MainActivity) {
			((MainActivity) activeVideo.getContext()).firstPlay = false;
		}
	}

    /**
     * 显示默认的图片
     */
	protected void showDefaultVideoImage() {
		showDefaultVideoImage(null);
	}

	/**
	 * Fallback order: the given drawable, op 2, the theme's "portal_video_image", then the default
	 * poster.
	 */
	protected void showDefaultVideoImage(Drawable videoImage) {
		if (videoImage == null) {
			videoImage = (Drawable) StbApp.sApp.mOpApp.commonOp(2);
		}
        Log.d(TAG, "showDefaultVideoImage videoImage = " + videoImage);

		if (videoImage == null) {
			ThemeManager.ImageItem item = baseLine.getTheme().getImgFile("portal_video_image");
            Log.d(TAG, "showDefaultVideoImage item = " + item);
			if (item != null) {
				baseLine.getTheme().loadImage(videoDefaultImageView, item, baseLine.imgFetcher);
			} else {
				Drawable poster = StaticResources.tagHost.getDrawable("poster_default");
				// A poster that is still loading is tagged so the view gets it once loading
				// finishes.
				if (poster instanceof ImageWorker.AsyncDrawable) {
					StaticResources.setTagForView("poster_default", videoDefaultImageView);
				} else {
					videoDefaultImageView.setBackgroundDrawable(StaticResources.getPosterDefault());
				}
			}
		} else {
			videoDefaultImageView.setBackgroundDrawable(videoImage);
		}

		// Clears any message text shown over the image.
		videoDefaultImageView.setText(null);
		videoDefaultImageView.setTag(null);
		videoDefaultImageView.setVisibility(View.VISIBLE);
	}

	private void updateChannelInfo() {
        Log.d(TAG, "updateChannelInfo channel name=" + activeProgram.chnl_name + " ,sShowSmallVideoInfo :" + BusinessConfig.sShowSmallVideoInfo);
		// With small video info off, no refresh is scheduled.
		if (!BusinessConfig.sShowSmallVideoInfo) return;
		baseLine.updateChannelInfo(activeProgram);

		// Keeps at most one refresh pending.
		uiHandler.removeMessages(1);

		// Default refresh is 600 seconds when no current event is known.
		long delay = 10 * 60l;
        if (activeProgram.event_list != null && activeProgram.event_list.size() > 0) {
            EventLite event = activeProgram.event_list.get(0);
            long curTime = System.currentTimeMillis() / 1000;
            Log.d(TAG, "updateChannelInfo present=" + event.event_name + ", start=" + new Date(event.start_time * 1000L));
            // Times are in seconds. If the first event is on now, the refresh is due 5 s after it
            // ends: now 1000, end 1300 gives 305 s.
            if (event.start_time <= curTime && event.end_time >= curTime) {
                delay = event.end_time - curTime + 5; // request new info when show out
            }
        }
        Log.d(TAG, "updateChannelInfo schedule update channel info in " + delay + " seconds");

		uiHandler.sendEmptyMessageDelayed(1, delay * 1000);
	}

	private void updateChannelPf(String channelId, boolean play) {
        Log.d(TAG, "updateChannelPf channelId=" + channelId);
		// PF data needs a login and a channel id.
		if (!StbApp.isLogin() || channelId == null) {
            Log.d(TAG, "skip updateChannelPf");
			return;
		}

		// Ids with "-", or calls with no program, must first be mapped to a Homed id through DVB
		// data.
		if (channelId.contains("-") || activeProgram == null) {
			if (HomedDataManager.isDvbPlayer()) {
                ChannelDataSource cds = LiveApp.getInstance().dataSourceManager.getChannelSource();
				AbsChannel dvbChannel;

				if (BusinessConfig.sLiveChannelMathByServiceIdOnly) {
					// The service id is the text after the first "-", so "123-456" gives "456".
					// Without "-", the whole id is used.
					String sid = channelId.substring(channelId.indexOf("-") + 1);
                    Log.d(TAG, "sid = " + sid);
					if (TextUtils.isEmpty(sid) || !TextUtils.isDigitsOnly(sid)) {
                        Log.d(TAG, "skip invalid serviceId " + sid);
						return;
					}
					dvbChannel = cds.getChannelByServiceID(Integer.parseInt(sid));
				} else {
					dvbChannel = cds.getChannelByID(channelId);
				}
                Log.d(TAG, "match " + channelId + " to " + dvbChannel);
				if (dvbChannel != null) {
					channelId = dvbChannel.getChannelId();
				}
			}

			// An id that still has "-" has no Homed match, so no request is sent.
			if (channelId.contains("-")) {
                Log.d(TAG, "skip updateChannelPf for channel id " + channelId);
				return;
			}
		}

		sHelper.setRootUrl(HomedAPI.MEDIA_EVENT_GET_LIST);
		sHelper.setSerializerType(ServiceHelper.SerializerType.JSON);
		RequestParams params = HomedDataManager.getRequestParams();
		params.put("chnlid", channelId);
		params.put("pfflag", "1");
		sHelper.callServiceAsync(baseLine.getContext(), params,
				RespEventList.class,
				new ServiceHelper.ResponseHandlerT<RespEventList>() {
					@Override
					public void onResponse(boolean ok, RespEventList data) {
						if (ok && data.isSuccess()) {
							if (data.event_list != null && data.event_list.size() > 0) {
								activeProgram.event_list = new ArrayList<EventLite>();
								long curTime = System.currentTimeMillis() / 1000;
								// Events that already ended are dropped. The list is only replaced
								// when the reply has events.
								for (Event event : data.event_list) {
									if (event.end_time < curTime) {
                                        Log.d(TAG,
                                                "drop expired pf " + event.event_name
                                                        + ", end_time = " + event.end_time);
										continue;
									}
									activeProgram.event_list.add(new EventLite(event));
								}
							}
							// This reads the dvbChannel field, not the local above, so the name
							// follows the channel picked for DVB play.
							if (dvbChannel != null) {
								activeProgram.chnl_name = dvbChannel.getChannelName();
                                Log.d(TAG, "sync to dvb channel name " + activeProgram.chnl_name);
							}
							updateChannelInfo();
						}
                        Log.d(TAG, "updateChannelPf resp play = " + play + ", idleState="
                                + idleState);
						// Play only starts if it was asked for and idleState is 0.
						if (play && idleState == 0) {
							playOrStopVideo();
						}
					}
				});

	}

}
