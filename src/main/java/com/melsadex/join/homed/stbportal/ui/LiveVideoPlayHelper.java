package com.melsadex.join.homed.stbportal.ui;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import cn.melsadex.android.LogHelper;
import cn.melsadex.android.util.IntentUtils;
import cn.melsadex.android.util.WeakRefHandler;
import com.melsadex.join.homed.lib.data.homed.Program;
import com.melsadex.join.homed.lib.data.media.Channel;
import com.melsadex.join.homed.stb.AppICHelper;
import com.melsadex.join.homed.stb.BusinessConfig;
import com.melsadex.join.homed.stb.CloudApi;
import com.melsadex.join.homed.stb.DeviceCompatibilityUtils;
import com.melsadex.join.homed.stb.EntryRouter;
import com.melsadex.join.homed.stb.HomedDataManager;
import com.melsadex.join.homed.stb.R;
import com.melsadex.join.homed.stb.StbApp;
import com.melsadex.join.homed.stb.StringConfig;
import com.melsadex.join.homed.stb.account.admin.AccountPlayTimeTracker;
import com.melsadex.join.homed.stb.domain.ErrorCodeMapItem;
import com.melsadex.join.homed.stb.dvb.BaseLiveContext;
import com.melsadex.join.homed.stb.dvb.CaProxyManager;
import com.melsadex.join.homed.stb.otto.OttoDongleState;
import com.melsadex.join.homed.stb.otto.OttoDvbNetState;
import com.melsadex.join.homed.stb.otto.OttoMuteState;
import com.melsadex.join.homed.stb.otto.OttoNetworkSate;
import com.melsadex.join.homed.stb.util.LocalIntentUtils;
import com.melsadex.join.homed.stb.util.VodPlayDataHelper;
import com.melsadex.join.homed.stb.voice.TalkbackPlayer;
import com.melsadex.join.homed.stbportal.MainActivity;
import com.melsadex.join.homed.stbportal.PortalConfig;
import com.melsadex.join.homed.stbportal.ThemeManager;
import com.melsadex.join.homed.stbportal.ui.widget.AbsLayoutLine;
import com.melsadex.join.homed.stbportal.ui.widget.BaseVideoLine;
import com.melsadex.join.mediaplayer.IMediaPlayer;
import com.melsadex.join.mediaplayer.VideoSurface;
import com.melsadex.join.protocol.a7.ServiceHelper;
import com.melsadex.join.topway.homed.live.LiveApp;
import com.melsadex.join.topway.homed.live.datasource.AbsChannel;
import com.melsadex.join.topway.homed.live.datasource.ChannelDataSource;
import com.melsadex.join.topway.homed.live.datasource.homed.HomedChannel;
import com.melsadex.join.topway.homed.vod.VodBussinessUtils;
import com.squareup.otto.Subscribe;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Drives the small preview video of one portal line: live, DVB or VOD playback, error display with
 * retries, the mute icon, the auto-to-live countdown, and click/focus handling on the container.
 * All work runs on uiHandler.
 */
public class LiveVideoPlayHelper {
	private static final String TAG = LiveVideoPlayHelper.class.getSimpleName();

	public static final String PORTAL_PLAY_HOOK = "portal_play_hook";
	private final int MSG_UPDATE_CHANNEL_INFO = 1;
	private final int MSG_SET_STATE = 2;	
	private final int MSG_ERROR_RETRY = 3;
	private final int MSG_PLAY_DVB_CHANNEL = 4;
	private final int MSG_REFRSH_MUTE_ICON = 5;
	private final int MSG_REFRESH_COUNTDOWN_TIME = 6;
	
	private int idleState;

	// 0: 未开启倒计时功能, 1: 开启倒计时功能
	private int countdownState;
	
	private Handler.Callback callback = new Handler.Callback() {
		
		@Override
		public boolean handleMessage(Message msg) {
			switch (msg.what) {
			case MSG_UPDATE_CHANNEL_INFO:
				updateChannelPf(activeChannelId, false);
				break;
			case MSG_SET_STATE:
				idleState = 0;
				if (baseLine != null && baseLine.lineEntry != null) {
					Log.d(TAG, "MSG set state idle " + baseLine.lineEntry.parent.name
							+ "-" + baseLine.lineEntry.title + ", isPlaying="
							+ isPlaying + ", isActive =" + baseLine.isActive());
					if (baseLine.isActive()) {
						lastActive = true;
					}
				}
				
				syncHostVideoPosition();
				
				// idleState is cleared just above, so this check always passes here; only the
				// active line starts playback. Each skip branch has its own rule: failed auth
				// never retries, a failed VOD load schedules a retry, playType 1 needs a
				// rawProgram, and a pending MSG_ERROR_RETRY is left to drive playback.
				if (baseLine.isActive() && !isPlaying && idleState == 0) {
					if (activeProgram != null
							&& activeProgram._auth_state == -1) {
						Log.d(TAG, "skip play video for auth failed");
					} else if (vodPlayDataHelper != null && !vodPlayDataHelper.loadSuccess) {
						Log.d(TAG, "skip play video for vod load failed");
						scheduleErrorRetry();
					} else if (playType == 1 && rawProgram == null) {
						Log.d(TAG, "skip play video for no program");
					} else if (uiHandler.hasMessages(MSG_ERROR_RETRY)) {
						Log.d(TAG, "skip play video for error retry msg");
					} else {
						playOrStopVideo();
					}
				} else {
					SharedDvbPlayerHolder h = baseLine.getSharedDvbHolder();
					if (h != null && baseLine.isActive()) {
						Log.d(TAG, "try to fix video position");
						h.adjustPosition();
					}
				}
			    break;
			case MSG_ERROR_RETRY:
					if (baseLine.isActive() && idleState == 0) {
						sHelper.clearCallbackHandler();
						// Every retry takes a new loadingVersion, logged so a load can be matched
						// to the retry that started it.
						int ver = loadingVersion.incrementAndGet();
						Log.d(TAG, "MSG_ERROR_RETRY ver = " + ver);
						
						getOffChannel();
					}
				break;
			
			case MSG_PLAY_DVB_CHANNEL:
				Log.d(TAG, "on MSG_PLAY_DVB_CHANNEL");
				baseLine.updateDvbChannelInfo(dvbChannel);
				dvbHolder.play(dvbChannel, dvbChannel.getIPPlayUrl(), dvbChannel.getFrequency(), dvbChannel.getServiceId(),
						dvbChannel.getOnId(), dvbChannel.getTsId());
				
				if (dvbChannel instanceof HomedChannel) {
					activeProgram = ((HomedChannel) dvbChannel).homedChannel;
					activeChannelId = dvbChannel.getChannelId();
					updateChannelInfo();
					updateChannelPf(activeChannelId, false);
				}
				break;
			case MSG_REFRSH_MUTE_ICON:
				showMuteIcon(true);
				break;
			case MSG_REFRESH_COUNTDOWN_TIME:
				
				// elapsedRealtime keeps counting through wall-clock changes. For example,
				// countdownTime 30 with 12.7 s elapsed gives delta 12 and second 18.
				long deltaTime = SystemClock.elapsedRealtime() - countdownStart;
				int delta = (int)(deltaTime/1000);
				
				int second = countdownTime - delta;
				Log.d(TAG, "MSG_REFRESH_COUNTDOWN_TIME countdownTime = " + countdownTime + ", delta = " + delta + ", deltaTime = " + deltaTime + ", second = " + second);
				
				if (second < 0 || autoToLiveTip == null || TextUtils.isEmpty(StringConfig.sAutoToLiveHint)) {
					Log.d(TAG, "MSG_REFRESH_COUNTDOWN_TIME ignore");
					break;
				}
				
				autoToLiveTip.setVisibility(View.VISIBLE);
				autoToLiveTip.setText(String.format(StringConfig.sAutoToLiveHint, second));
				// Removing queued refreshes before re-posting keeps a single refresh chain, even
				// when this message was also sent from elsewhere.
				uiHandler.removeMessages(MSG_REFRESH_COUNTDOWN_TIME);
				
				boolean hasAutoToLiveMsg = StbApp.sApp.uiHandler.hasMessages(10);  
				boolean hasAutoToLiveBootMsg = StbApp.sApp.uiHandler.hasMessages(11);
				
				Log.d(TAG, "MSG_REFRESH_COUNTDOWN_TIME hasAutoToLiveMsg = " + hasAutoToLiveMsg + ", hasAutoToLiveBootMsg = " + hasAutoToLiveBootMsg);
				// The countdown only lives while the app handler still holds message 10 or 11.
				// Once both are gone, the tip is taken down.
				if (!hasAutoToLiveMsg && !hasAutoToLiveBootMsg) {
					stopShowCountdown();
					break;
				}
				
				// The refresh repeats every 500 ms, so the shown second trails the real one by at
				// most half a second. At 0 it shows once more and no further refresh is queued.
				if (second > 0) {
					uiHandler.sendEmptyMessageDelayed(MSG_REFRESH_COUNTDOWN_TIME, 500);
				}
				break;
			}
			return true;
		}
	};
	
	private Handler uiHandler = new WeakRefHandler(callback);
	private ServiceHelper sHelper = ServiceHelper.createOneHelper();
	private AtomicInteger loadingVersion = new AtomicInteger();
	public View playerContainer;
	private View channel;

	boolean registered;
	
	private String lastVideoSubjectId;
	private String lastVideoSubjectName;

	public VideoSurface activeVideo;
	public ThemeManager.AbsPosition playerAbsPosition;

	private TextView autoToLiveTip;
	
	public String extern_url;
	private String videoPosition;
	
	public TextView videoDefaultImageView;
	private long countdownStart;
	private int countdownTime;

	public Program rawProgram;
	public Program subjectProgram;
	public Channel activeProgram;
	TextView muteView;
	public boolean lastActive;
	public VodPlayDataHelper vodPlayDataHelper;
	private String lastErrorMsg;
	public ErrorCodeMapItem codeMapItem;
	public int apiAccessErrorLevel = -1;
	public boolean udpPlayError = false;
	boolean isMute;
	public boolean dvbForceUseVideoSurface = false;
	public int playType;
	private boolean isPlaying = false;
	private String dvbPlayingId = null;
	long playTick;
	private AbsChannel dvbChannel;
	private String activeChannelId;
	private SharedDvbPlayerHolder dvbHolder;
	private long dvbPlayStartTime = 0;
	private boolean isPreInited = false;
	private BaseVideoLine baseLine;
	private boolean errorRetryState = false;
	/**
	 * Event bus subscriber. It reacts only while the owning line state allows: network, dongle and
	 * channel-source events pull a pending retry forward.
	 */
	final Object ottoObject = new Object() {
		@Subscribe
		public void onMessage(CaProxyManager.MsgTsWatchStart msg) {
			Log.d(TAG, "onMessage " + msg.notice);
			// 防止异步数据覆盖问题
			if (playTick == msg.tick && isPlaying) {
				if (baseLine.isActive()) {
					if (msg.visiable) {
						if (!TextUtils.isEmpty(msg.msgHtml)) {
							showVideoMsg(msg.msgHtml);
						} else {
							StringBuilder sb = new StringBuilder();

							// Notice lines are joined with newlines, e.g. ["a", "b"] becomes
							// "a\nb".
							for (String line : msg.notice) {
								if (sb.length() > 0) {
									sb.append("\n");
								}

								sb.append(line);
							}
							showVideoMsg(sb.toString());
						}
					} else {
						videoDefaultImageView.setVisibility(View.GONE);
					}
				}
			} else {
				Log.d(TAG, "drop message, invalid tick playTick = " + playTick
						+ ", msg tick=" + msg.tick + ", playing=" + isPlaying);
			}
		}

		@Subscribe
		public void onNetStateChange(OttoNetworkSate state) {
			if (state == null || !state.connected) {
				return;
			}
			
			// A pending retry, or a connect less than 500 ms old while the default image is
			// showing, is pulled forward. Removing it first ensures it runs once now rather than
			// again after its delay.
			if (uiHandler.hasMessages(MSG_ERROR_RETRY) ||
					(SystemClock.elapsedRealtime() - state.connectTime < 500 && videoDefaultImageView.getVisibility() == View.VISIBLE)) {
				Log.d(TAG, "onNetStateChange connected, retry immediately");
				uiHandler.removeMessages(MSG_ERROR_RETRY);
				uiHandler.sendEmptyMessage(MSG_ERROR_RETRY);
			}
		}

		@Subscribe
		public void onOttoChannelSourceEvent(ChannelDataSource.OttoChannelSourceEvent e) {
			if (uiHandler.hasMessages(MSG_ERROR_RETRY)) {
				Log.d(TAG, "onOttoChannelSourceEvent, retry playback immediately");
				uiHandler.removeMessages(MSG_ERROR_RETRY);
				uiHandler.sendEmptyMessage(MSG_ERROR_RETRY);
			}
		}

		@Subscribe
		public void onDongleStateChange(OttoDongleState state) {
			Log.d(TAG, "onDongleStateChange " + state);
			// Only state 1 with a nonzero type triggers a retry; every other dongle state is
			// ignored.
			if (state == null || state.state != 1 || state.type == 0) {
				return;
			}
			
			if (uiHandler.hasMessages(MSG_ERROR_RETRY) || videoDefaultImageView.getVisibility() == View.VISIBLE) {
				Log.d(TAG, "OttoDongleState connected, retry immediately");
				uiHandler.removeMessages(MSG_ERROR_RETRY);
				uiHandler.sendEmptyMessage(MSG_ERROR_RETRY);
			}
		}
		
		@Subscribe
		public void onMuteStateChange(OttoMuteState state){
			Log.d(TAG, "onMuteStateChange state:" + state + " ,baseLine.isActive():" + baseLine.isActive());
			if(state != null&&baseLine.isActive()){
				Log.d(TAG, "onMuteStateChange mute :" + state.mute);
				isMute = state.mute;
				uiHandler.removeMessages(MSG_REFRSH_MUTE_ICON);
				uiHandler.sendEmptyMessage(MSG_REFRSH_MUTE_ICON);
			}
		}

		@Subscribe
		public void onAccountPlayTimeReached(AccountPlayTimeTracker.OttoAccountPlayTimeReached e) {
			// When the play-time limit is reached, the player stops and the child lock message is
			// shown, whatever line state.
			stopPlayer();
			showChildLockMsg();
		}

		@Subscribe
		public void OttoAccountPlayTimeLockEnd(AccountPlayTimeTracker.OttoAccountPlayTimeLockEnd e) {
			// The lock end restarts playback only for the line that was last active.
			if (lastActive) {
				Log.d(TAG, "OttoAccountPlayTimeLockEnd restart play");
				getOffChannel();
			}
		}

		@Subscribe
		public void onDvbNetState(OttoDvbNetState e) {
			Log.d(TAG, "onDvbNetState " + e);
			// Only type 1 with state 1 restarts, and only for a line that was last active and is
			// showing live (playType 0 or a raw program of type 1). Playback is stopped before the
			// channel is fetched again.
			if (e.type == 1 && e.state == 1 && lastActive && (playType == 0
					|| (rawProgram != null && rawProgram.type == 1))) {
				Log.d(TAG, "restart live play");
				stopPlayback();
				getOffChannel();
			}
		}
	};
	private boolean pendingClearHostPlaying = false;
	private int vodType = -1;
	public boolean playError = false;
	public int errorCount = 0;
	/**
	 * Wires the surface listeners and the container click/focus handlers. The container must
	 * already hold R.id.video and R.id.video_default_img.
	 */
	public LiveVideoPlayHelper(final BaseVideoLine line, final View container) {
		super();
		baseLine = line;
		this.playerContainer = container;
		// Lines that do not bind an image start with a nonzero idleState. MSG_ERROR_RETRY is
		// ignored until MSG_SET_STATE resets it to 0.
		idleState = line.shouldBindImage() ? 0 : MSG_SET_STATE;
		countdownState =  BusinessConfig.getExtNumOption("portal.auto_to_live.countdown", 0).intValue();
		Log.d(TAG, "create idleState = " + idleState + ", countdownState = " + countdownState);
		
		// The countdown starts when the config option is 1 or when the line enables the video
		// hint.
		if (countdownState == 1 || enableVideoHintShow(line)) {
			autoLiveCountdown();
		}
		
		dvbHolder = line.getSharedDvbHolder();

		// A negative height is MATCH_PARENT or WRAP_CONTENT, so the real height is only known
		// after layout; the fix is posted until then.
		int lp_height = container.getLayoutParams().height;
		Log.d(TAG, "create p1.tag = " + container.getTag());
		if (lp_height < 0) {
			container.post(new Runnable() {
				@Override
				public void run() {
					Log.d(TAG, "delayed fixViewHeight " + container);
					DeviceCompatibilityUtils.fixViewHeightForMitv4(container);}
			});
		} else {
			DeviceCompatibilityUtils.fixViewHeightForMitv4(container);
		}

		activeVideo = (VideoSurface) container.findViewById(R.id.video);
		activeVideo.setVideoPlayStrategy(HomedDataManager.getVideoStrategy());
		
		videoDefaultImageView = (TextView) container.findViewById(R.id.video_default_img);
			
		muteView = new TextView(line.getContext());
		muteView.setGravity(Gravity.CENTER);
		muteView.setTextColor(Color.parseColor("#e60000"));
		muteView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 53);
		
		activeVideo.setVisibility(View.VISIBLE);
		activeVideo.setOnPreparedListener(new IMediaPlayer.OnPreparedListener() {

			@Override
			public void onPrepared(IMediaPlayer mp) {
				Log.d(TAG, "onPrepared " + mp + ", width =" + activeVideo.getWidth() + ", height=" + activeVideo.getHeight());
				StbApp.sApp.mOpApp.commonOp(133, "onPrepared", activeVideo, System.getProperty("vod.lastPlayUrl"), LiveVideoPlayHelper.this);
				udpPlayError = false;
				playError = false;
				errorCount = 0;
				syncHostVideoPosition();
				onVideoPrepared();
			}
		});
		activeVideo.setOnCompletionListener(new IMediaPlayer.OnCompletionListener() {

			@Override
			public void onCompletion(IMediaPlayer mp) {
				Log.d(TAG, "onCompletion vodPlayDataHelper = " + vodPlayDataHelper);

				StbApp.sApp.mOpApp.commonOp(133, "onCompletion", activeVideo);

				if (vodPlayDataHelper != null) {
					// 点播结束 去掉与片子对应的续播记录
					VodBussinessUtils.saveOffTime(vodPlayDataHelper.programId, 0L, mp.getDuration() / 1000);
					isPlaying = false;
					onVodComplete();
				} else if (activeProgram != null && !TextUtils.isEmpty(activeProgram._origin_play_url)){
					Log.d(TAG, "onCompletion resume playback");
					activeVideo.resume();
				}
			}
		});
		
		activeVideo.setOnErrorListener(new IMediaPlayer.OnErrorListener() {
			
			@Override
			public boolean onError(IMediaPlayer mp, int what, int extra) {
				// These three cases come first. They reschedule playback without setting
				// playError, counting errorCount, or showing an error message.
				if (activeProgram != null && LiveApp.markLivePlayError(activeChannelId)) {
					Log.d(TAG, "onError replay on scheme blocked");
					isPlaying = false;
					uiHandler.sendEmptyMessage(MSG_ERROR_RETRY);
					return true;
				}

				if (activeProgram != null && CloudApi.isVGateReplay(playTick)) {
					Log.d(TAG, "onError replay on vgate si change");
					isPlaying = false;
					uiHandler.sendEmptyMessage(MSG_ERROR_RETRY);
					return true;
				}

				// VGate连接中时忽略本次错误, 稍后重试
				if (activeProgram != null && CloudApi.isVGateConnecting()) {
					Log.d(TAG, "onError vgate is connection, schedule retry");
					errorRetryState = true;
					scheduleErrorRetry();
					return true;
				}

				Log.d(TAG, "onError what = " + what + ", extra = " + extra);
				playError = true;
				errorCount++;
				
				StbApp.sApp.mOpApp.commonOp(133, "onError", activeVideo, what, extra, LiveVideoPlayHelper.this);
				if (activeProgram != null && !TextUtils.isEmpty(activeProgram._origin_play_url)
						&& activeProgram._origin_play_url.startsWith("udp://")) {
					udpPlayError = true;
				} else {
					udpPlayError = false;
				}

				String vgateMsg = CloudApi.getPlayerErrorMsg(mp, what, extra, playTick);
				Log.d(TAG, "onError vgateMsg = " + vgateMsg);
				
				vgateMsg = mapVGrateMessage(what, vgateMsg);
				// The code map is looked up only while the field is null, so later errors keep the
				// first mapping for as long as it stays set.
				if (codeMapItem == null) {
					String[] codeMsg = convertErrorCodeMsg(what);
					codeMapItem = BusinessConfig.getErrorCodeMapItem(codeMsg[0], true);
					// The built-in message is used only when the config entry has neither a
					// mapping nor a message of its own.
					if (codeMapItem != null && TextUtils.isEmpty(codeMapItem.mapping) && TextUtils.isEmpty(codeMapItem.message) && !TextUtils.isEmpty(codeMsg[1])) {
						codeMapItem.message = codeMsg[1];
						Log.d(TAG, "onError set default message = " + codeMapItem.message);
					}
				}

				Log.d(TAG, "onError udpPlayError = " + udpPlayError + ", " + codeMapItem);
				StbApp.sApp.mOpApp.onPlayErrorMsg("" + what, null);
				// IPQAM VOD falls back to IP once. vodType becomes 0, so a second error on the IP
				// stream takes the normal error path.
				if (baseLine.isActive() && vodPlayDataHelper != null && BusinessConfig.sEnableIPQAMFallbackToIP && vodType == 1) {
					vodType = 0;
					activeVideo.stopPlayback();
					isPlaying = false;
					getVodData();
					return true;
				}
				// Error 465/401 during a free trial means the trial ended. The hook may draw its
				// own view; the default text is used only when it returns null. No retry is
				// scheduled.
				if (what == 465 && extra == 401 && vodPlayDataHelper != null && vodPlayDataHelper.isFreeTrial()) {
					Object re = StbApp.sApp.mOpApp.commonOp(20, videoDefaultImageView);
					if (re == null) {
						showVideoMsg("试看结束");
					}
					return true;
				}
				showDefaultVideoImage();

				String msg = TextUtils.isEmpty(vgateMsg) ? StbApp.sApp.mOpApp.getPlayErrorTipByCode(what, extra) : vgateMsg;
				if (TextUtils.isEmpty(msg)) {
					//播放异常
					msg = "视频播放异常, 错误码 " + what; 
				}
				
				// A mapping that is not a number leaves the reported code as the player's own what
				// value.
				if (TextUtils.isEmpty(vgateMsg) && codeMapItem != null) {
					int code = what;
					try{
						code = Integer.parseInt(codeMapItem.mapping);
					}catch(NumberFormatException e){
						e.printStackTrace();
					}
					String message = msg;
					if(!TextUtils.isEmpty(codeMapItem.message)){
						message = codeMapItem.message;
					}
					StbApp.sApp.mOpApp.commonOp(165, codeMapItem.report,code, message);
				}

				showVideoMsg(msg);
				activeVideo.stopPlayback();
				isPlaying = false;
				boolean isErrorRecoverable = CloudApi.isErrorRecoverable(mp, what, extra, playTick);
				Log.d(TAG, "onError isErrorRecoverable = " + isErrorRecoverable);
				Object re = StbApp.sApp.mOpApp.commonOp(148, activeProgram, LiveVideoPlayHelper.this);
				// A non-null result from hook 148 means the hook took over, so no retry is
				// scheduled.
				if (re == null) {
					Log.d(TAG, "onError scheduleErrorRetry");
					errorRetryState = true;
					scheduleErrorRetry();
				}
				return true;
			}
		});
		
		activeVideo.setOnInfoListener(new IMediaPlayer.OnExtInfoListener() {

			@Override
			public boolean onInfo(IMediaPlayer mp, int what, int extra) {
				return onInfo(mp, what, extra, null);
			}

			@Override
			public boolean onInfo(IMediaPlayer mp, int what, int extra, String info) {
				Log.d(TAG, "onInfo what=" + what + ", info=" + info);
				// Info 10018 carries text that is kept in lastErrorMsg.
				if (what == 10018) {
					lastErrorMsg = info;
				}

				if (HomedDataManager.isDvbPlayer()) {
					if (-2 == what) {
						//没有信号
						showVideoMsg(StringConfig.sDvbSignalLost);
					} else if (2 == what) {
						videoDefaultImageView.setVisibility(View.GONE);
					} else if (10001 == what && dvbForceUseVideoSurface) {
						ViewGroup.LayoutParams lp = videoDefaultImageView.getLayoutParams();
						lp.width = ViewGroup.LayoutParams.WRAP_CONTENT;
						lp.height = ViewGroup.LayoutParams.WRAP_CONTENT;

						HomedDataManager.getLiveContext().processPlayMsg(videoDefaultImageView, info, true);
					}
				} else {
					StbApp.sApp.mOpApp.commonOp(133, "onInfo", activeVideo, what);
				}
				return true;
			}
		});

		container.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(final View v) {
				try {
					// Click priority: the hook, then an intent URI stored in the visible default
					// image's tag, then the cell redirect, then the raw program, and last the live
					// channel.
					Object re = StbApp.sApp.mOpApp.commonOp(100, v.getContext(), rawProgram, LiveVideoPlayHelper.this);
					if (re != null) { return; }

					if (videoDefaultImageView.getVisibility() == View.VISIBLE && videoDefaultImageView.getTag() instanceof String) {
						String intent = (String) videoDefaultImageView.getTag();
						if (LocalIntentUtils.runIntentUri(v.getContext(), Uri.parse(intent), v.getContext())) {
							Log.d(TAG, "run error intent: " + intent);
							return;
						}
					}

					if (playerAbsPosition != null && playerAbsPosition.cell != null
							&& (!TextUtils.isEmpty(playerAbsPosition.cell.redirect_url))) {
						Log.d(TAG, "open cell redirect url " + playerAbsPosition.cell.redirect_url);

						try {
							IntentUtils.runIntentUri(v.getContext(), Uri.parse(playerAbsPosition.cell.redirect_url));
						} catch (Exception e) {
							Log.w(TAG, "failed to open " + playerAbsPosition.cell.redirect_url, e);
						}
						return;
					}
					
					if (rawProgram != null) {
						if(BusinessConfig.sEnableCollectV2){
							if(line != null && v.getContext() instanceof MainActivity){
								MainActivity main = (MainActivity) v.getContext();
								if(line.lineEntry == null){
									line.lineEntry = main.getCurrentLineEntry();
								}
								int lineEntryIndex = main.getCurrentLineEntryIndex();
								Log.d(TAG, "onClick lineEntryIndex = " + lineEntryIndex);
								
								AppICHelper.me.trackLineEntryClick(line.lineEntry, lineEntryIndex);
							}
							String pageUrl = null;
							Activity current = StbApp.sApp.getCurrentActivity();
							if(current!= null){
								pageUrl = current.getClass().getName();
								Log.d(TAG, "onClick get pageUrl = " + pageUrl);
							}
							AppICHelper.me.trackPageInfo(rawProgram, 10000, pageUrl);
						}
						
						Log.d(TAG, "open rawProgram " + rawProgram.type + " - " + rawProgram.name);
						if(!PortalConfig.specialBlockLaunch(v.getContext(), line.lineEntry.blockItem, rawProgram)){
							HomedDataManager.launch(v.getContext(), rawProgram);
						}

						// The playing surface is stretched to the whole display so the video
						// carries on while the full-screen page opens.
						if (activeVideo != null && activeVideo.isPlaying()) {
							activeVideo.setSameVideoSwitch(true, 1000);
							DisplayMetrics dm = activeVideo.getResources().getDisplayMetrics();
							activeVideo.setVideoBounds(new Rect(0, 0, dm.widthPixels, dm.heightPixels));
						}
						return;
					}

					Intent intent = EntryRouter.getLive();
					intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

					Log.d(TAG, "onClick: activeProgram = " + activeProgram);
					BaseLiveContext liveContext = HomedDataManager.getLiveContext();

					// The DVB channel is passed on when one is known and either the DVB player is
					// used with a channel strategy other than 1, or the portal forces DVB.
					// Otherwise the homed channel is passed.
					if (dvbChannel != null && ((HomedDataManager.isDvbPlayer() && BusinessConfig.sLiveChannelStrategy != 1) || BusinessConfig.sPortalForceDvbPlayer)) {
						// The fallback extras are added only when there is no live context, or it
						// could not fill the intent itself.
						if (liveContext == null || !liveContext.fillChannelParams(intent, dvbChannel)) {
							if (dvbChannel != null) {
								if (BusinessConfig.sLiveDvbLaunchType == 1) {
									intent.putExtra("uni_id", dvbChannel.getChannelId());
								} else {
									intent.putExtra("program", String.valueOf(dvbChannel.getServiceId()));
								}
							}
						}

						collectVideoOnClickData(v.getContext(), dvbChannel.getChannelName(), dvbChannel.getChannelId(), videoPosition, 0, "1");
					} else if (activeProgram != null) {
						if (liveContext == null || !liveContext.fillChannelParams(intent, new HomedChannel(activeProgram))) {
							intent.putExtra("live_tag", 0);
							intent.putExtra("live_channel_id_tag", activeProgram.chnl_id);
						}
						collectVideoOnClickData(v.getContext(), activeProgram.chnl_name, activeProgram.chnl_id + "", videoPosition, 0, "1");
					}
					if (activeVideo != null && activeVideo.isPlaying()) {
						activeVideo.setSameVideoSwitch(true, 1000);
						DisplayMetrics dm = activeVideo.getResources().getDisplayMetrics();
						activeVideo.setVideoBounds(new Rect(0, 0, dm.widthPixels, dm.heightPixels));
					}
					intent.putExtra("source", "small_to_full");
					v.getContext().startActivity(intent);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});

		container.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				LogHelper.i(TAG + " onFocusChange v :" + v + " ,hasFocus :" + hasFocus);
				if(line instanceof AbsLayoutLine){
					((AbsLayoutLine) line).onChildFocusChange(v, hasFocus);
				}

				// The line is still told about the focus change, but a paused portal skips the
				// auto-to-live reset, talkback and data collection.
				if (activeVideo.getContext() instanceof MainActivity && ((MainActivity)activeVideo.getContext()).paused) {
					Log.d(TAG, "onFocusChange: portal paused return");
					return;
				}

				StbApp.sApp.reSetAutoToLive(true, v, line);

				if (hasFocus && activeProgram != null && !TextUtils.isEmpty(activeProgram.tts)) {
					TalkbackPlayer.sMe.play(activeProgram.tts);
				}

				// A non-null result from hook 183 suppresses focus data collection.
				Object re = StbApp.sApp.mOpApp.commonOp(183, 0);
				if (re != null) { return; }

				// The fifth argument is 0 when focus is gained and 1 when it is lost. Clicks
				// always pass 0 with "1" as the last argument.
				if (hasFocus) {
					if (activeProgram != null) {
						collectVideoOnClickData(v.getContext(), activeProgram.chnl_name, activeProgram.chnl_id + "", videoPosition, 0, "0");
					}
				} else if (activeProgram != null) {
					collectVideoOnClickData(v.getContext(), activeProgram.chnl_name, activeProgram.chnl_id + "", videoPosition, 1, "0");
				}
			}
		});
	}
}
