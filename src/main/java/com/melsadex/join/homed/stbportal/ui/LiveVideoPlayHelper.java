/*
 * Runs the small preview video of one portal line. It decides what to show: a VOD program, the
 * first item of a subject, a live channel fetched from the server, or a DVB channel. It loads data
 * asynchronously, starts or stops the player, and shows poster, error, lock and mute overlays.
 * setVodProgram, onLineActive and setPortalIdleState all lead into getOffChannel, which loads data
 * and ends in playOrStopVideo or dvbPlayOrStop. The loadingVersion counter discards stale
 * callbacks, uiHandler holds every delayed step, and Otto events are received only while the line
 * is active.
 */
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
import android.widget.RelativeLayout;
import cn.melsadex.android.net.http.RequestParams;
import cn.melsadex.android.otto.OttoUtils;
import com.melsadex.join.homed.lib.data.HomedAPI;
import com.melsadex.join.homed.lib.data.subject.RespSubjectProgramList;
import com.melsadex.join.homed.stb.HostActivity;
import com.melsadex.join.homed.stb.StaticResources;
import com.melsadex.join.homed.stb.subject.SubjectActivity;
import com.melsadex.join.homed.stbportal.PortalSharedStates;
import com.melsadex.join.mediaplayer.SharedVideoSurfaceHost;
import java.util.List;
import java.util.Iterator;
import com.melsadex.join.homed.lib.data.PFInfo;
import com.melsadex.join.homed.lib.data.media.EventLite;
import com.melsadex.join.homed.stb.account.admin.AccountAdminManager;
import com.melsadex.join.topway.homed.vod.OnPlayAuthResultListener;
import java.util.ArrayList;
import org.json.JSONException;
import org.json.JSONObject;
import android.widget.ImageView;
import com.melsadex.join.homed.lib.data.BaseMedia;
import com.melsadex.join.homed.stb.BaseOperatorApp;
import android.content.Context;
import android.graphics.drawable.Drawable;
import cn.melsadex.android.Func;
import cn.melsadex.android.ObjHolder;
import com.melsadex.join.homed.stb.V3TrackHelper;
import com.melsadex.join.homed.stb.domain.SceneItem;
import com.melsadex.join.homed.stbportal.ThemeWidgetBuilder;
import com.melsadex.join.homed.stbportal.ui.widget.FullscreenVideoPager;
import com.melsadex.join.topway.homed.vod.ICHelper;
import cn.melsadex.android.net.imgcache.ImageWorker;
import com.melsadex.join.homed.lib.data.media.Event;
import com.melsadex.join.homed.lib.data.media.RespEventList;
import java.util.Date;
import android.media.AudioManager;
import cn.melsadex.android.reflect.SysUtils;
import com.melsadex.join.homed.stbportal.ui.widget.BaseLine;

/**
 * Drives the small preview video of one portal line: live, DVB or VOD playback, error display with
 * retries, the mute icon, the auto-to-live countdown, and click/focus handling on the container.
 * All work runs on uiHandler. Play is started only while the line is active and idleState is 0.
 */
public class LiveVideoPlayHelper {
	private static final String TAG = LiveVideoPlayHelper.class.getSimpleName();

	/**
	 * Key for an optional Func in ObjHolder. maybeHookPlayUrl and stopPlayer look it up by the
	 * same literal string. When one is registered, it may rewrite each play URL ("hook_play") and
	 * is told when playback stops ("hook_stop").
	 */
	public static final String PORTAL_PLAY_HOOK = "portal_play_hook";
	/**
	 * Message codes for uiHandler. dvbPlayOrStop posts the literal 4 for the end of an ad's trial
	 * time, so MSG_PLAY_DVB_CHANNEL must keep the value 4. The constructor also uses the value of
	 * MSG_SET_STATE (2) as a starting idle state.
	 */
	private final int MSG_UPDATE_CHANNEL_INFO = 1;
	private final int MSG_SET_STATE = 2;	
	private final int MSG_ERROR_RETRY = 3;
	private final int MSG_PLAY_DVB_CHANNEL = 4;
	private final int MSG_REFRSH_MUTE_ICON = 5;
	private final int MSG_REFRESH_COUNTDOWN_TIME = 6;
	
	/**
	 * Zero lets the preview start. Most call sites test it before calling playOrStopVideo, and the
	 * video-surface path of playOrStopVideo stops the player when it is nonzero.
	 * setPortalIdleState sets it, and the delayed MSG_SET_STATE message clears it.
	 */
	private int idleState;

	// 0: 未开启倒计时功能, 1: 开启倒计时功能
	private int countdownState;
	
	/**
	 * Handles every uiHandler message. It always returns true, so each message is treated as
	 * handled here.
	 */
	private Handler.Callback callback = new Handler.Callback() {
		
		@Override
		public boolean handleMessage(Message msg) {
			switch (msg.what) {
			// Periodic guide refresh that updateChannelInfo schedules. It reloads present and
			// following events for activeChannelId with play=false, so it never starts playback by
			// itself.
			case MSG_UPDATE_CHANNEL_INFO:
				updateChannelPf(activeChannelId, false);
				break;
			// Delayed end of idle, posted by setPortalIdleState(0) after 250 or 400 ms. It clears
			// idleState, records lastActive for an active line and aligns the host surface. It
			// then starts playback unless one of the guards below says playback must wait.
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
				
				// The host surface and the video hole are aligned before any play decision, so a
				// stream that is reused or already playing appears at this line's position.
				syncHostVideoPosition();
				
				if (baseLine.isActive() && !isPlaying && idleState == 0) {
					// _auth_state -1 is set by the hookStartPlay callback when authorisation fails
					// without a nonzero result code. Such a channel is not played again from here.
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
					// Reached when the line is inactive, idle or already playing. On an active
					// line, the line's shared DVB holder is only asked to adjust its position.
					SharedDvbPlayerHolder h = baseLine.getSharedDvbHolder();
					if (h != null && baseLine.isActive()) {
						Log.d(TAG, "try to fix video position");
						h.adjustPosition();
					}
				}
			    break;
			case MSG_ERROR_RETRY:
					// Retries only while the line is active and not idle. The callback handler is
					// cleared and loadingVersion is incremented before getOffChannel. Any
					// getChannelInfo or getVodData response still in flight from the failed
					// attempt then sees a changed version and drops itself.
					if (baseLine.isActive() && idleState == 0) {
						sHelper.clearCallbackHandler();
						int ver = loadingVersion.incrementAndGet();
						Log.d(TAG, "MSG_ERROR_RETRY ver = " + ver);
						
						getOffChannel();
					}
				break;
			
			case MSG_PLAY_DVB_CHANNEL:
				// Runs when an ad channel's trial time ends, because dvbPlayOrStop posts message 4
				// with that delay. It moves the DVB holder from the ad to dvbChannel. For a Homed
				// channel it also adopts the channel's data and refreshes the info panel and the
				// PF events.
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
				// Queued by onMuteStateChange. showMuteIcon reads the mute flag from MainActivity
				// when it can, so the icon follows the activity rather than the event alone.
				showMuteIcon(true);
				break;
			case MSG_REFRESH_COUNTDOWN_TIME:
				
				// The remaining seconds are computed from the elapsed time since countdownStart,
				// not by counting ticks, so a late tick cannot make the count drift. Example:
				// countdownTime 10 and 3,200 ms elapsed give delta 3 and second 7.
				long deltaTime = SystemClock.elapsedRealtime() - countdownStart;
				int delta = (int)(deltaTime/1000);
				
				int second = countdownTime - delta;
				Log.d(TAG, "MSG_REFRESH_COUNTDOWN_TIME countdownTime = " + countdownTime + ", delta = " + delta + ", deltaTime = " + deltaTime + ", second = " + second);
				
				// A negative remainder, a tip that stopShowCountdown has already dropped, or an
				// empty hint format ends the tick chain without queuing another tick.
				if (second < 0 || autoToLiveTip == null || TextUtils.isEmpty(StringConfig.sAutoToLiveHint)) {
					Log.d(TAG, "MSG_REFRESH_COUNTDOWN_TIME ignore");
					break;
				}
				
				autoToLiveTip.setVisibility(View.VISIBLE);
				autoToLiveTip.setText(String.format(StringConfig.sAutoToLiveHint, second));
				// Any duplicate tick is removed before the next one may be queued, so only one
				// tick chain stays alive.
				uiHandler.removeMessages(MSG_REFRESH_COUNTDOWN_TIME);
				
				boolean hasAutoToLiveMsg = StbApp.sApp.uiHandler.hasMessages(StbApp.MSG_AUTO_TO_LIVE);  
				boolean hasAutoToLiveBootMsg = StbApp.sApp.uiHandler.hasMessages(StbApp.MSG_BOOT_TO_LIVE);
				
				Log.d(TAG, "MSG_REFRESH_COUNTDOWN_TIME hasAutoToLiveMsg = " + hasAutoToLiveMsg + ", hasAutoToLiveBootMsg = " + hasAutoToLiveBootMsg);
				// The countdown only lives while the app handler still holds MSG_AUTO_TO_LIVE or MSG_BOOT_TO_LIVE.
				// Once both are gone, the tip is taken down.
				if (!hasAutoToLiveMsg && !hasAutoToLiveBootMsg) {
					stopShowCountdown();
					break;
				}
				
				// At zero the hint keeps showing 0 and no further tick is queued. Ticks run every
				// 500 ms, so each new whole second is displayed within half a second.
				if (second > 0) {
					uiHandler.sendEmptyMessageDelayed(MSG_REFRESH_COUNTDOWN_TIME, 500);
				}
				break;
			}
			return true;
		}
	};
	
	/**
	 * WeakRefHandler built on callback. All delayed work of this helper sits in its queue, so
	 * removeCallbacksAndMessages(null) in the stop paths cancels retries, guide refreshes, the
	 * countdown and a pending idle change together.
	 */
	private Handler uiHandler = new WeakRefHandler(callback);
	/**
	 * One helper per instance carries every request made here. clearCallbackHandler is called on
	 * it before new loads and on stops, so an outstanding request is not answered into a newer
	 * state.
	 */
	private ServiceHelper sHelper = ServiceHelper.createOneHelper();
	/**
	 * Generation counter for asynchronous loads. setVodProgram, onLineActive(true) and
	 * MSG_ERROR_RETRY increment it. getChannelInfo, its auth callback and getVodData capture it
	 * when they start and ignore their result if it has moved. Example: a request taken at version
	 * 5 whose response arrives after reactivation (version 6) is dropped.
	 */
	private AtomicInteger loadingVersion = new AtomicInteger();
	public View playerContainer;
	/**
	 * The clickable container of the video (the same view as playerContainer); a click opens what
	 * plays.
	 */
	public View p1;
	/**
	 * Channel icon inside the line. autoLiveCountdown finds it and hides it while the hint shows;
	 * stopShowCountdown may show it again and then sets this reference to null.
	 */
	private View channel;

	/**
	 * True while ottoObject is registered on the bus. onLineActive checks it so that registration
	 * and unregistration stay paired across repeated calls.
	 */
	boolean registered;
	
	/**
	 * Subject id and name saved from the last focus-enter report. collectVideoOnClickData reuses
	 * them when the current block item gives no subject.
	 */
	private String lastVideoSubjectId;
	private String lastVideoSubjectName;

	/**
	 * Player surface found by id R.id.video inside the container. Listeners are attached to it
	 * once, in the constructor.
	 */
	public VideoSurface activeVideo;
	/**
	 * Theme cell position of this player. When its cell has a redirect_url, a click opens that URL
	 * instead of the playing content. setVodProgram sets it to null.
	 */
	public ThemeManager.AbsPosition playerAbsPosition;

	/**
	 * Countdown hint found by autoLiveCountdown. It is null when no countdown is showing, and the
	 * tick handler stops when it finds it null.
	 */
	private TextView autoToLiveTip;
	
	/**
	 * External URL of a program with type 3 and ext_type 10. setVodProgram stores it and plays
	 * such programs on the live path; for any other program it sets this to null.
	 */
	public String extern_url;
	/**
	 * Position of the program passed to setVodProgram. collectVideoOnClickData reports it as
	 * elementPos.
	 */
	private String videoPosition;
	
	/**
	 * Overlay text view above the video. It shows the poster, error text, lock and child-lock
	 * messages, and its tag may hold an intent URI that a click runs.
	 */
	public TextView videoDefaultImageView;
	/**
	 * Elapsed-realtime start of the countdown. The tick handler derives the remaining seconds from
	 * it and countdownTime; stopShowCountdown sets both back to zero.
	 */
	private long countdownStart;
	private int countdownTime;

	/**
	 * Program passed to setVodProgram, or the current item of a subject. It is null for live
	 * playback chosen by channel.
	 */
	public Program rawProgram;
	/**
	 * Subject (type 21) whose program_list supplies rawProgram. onSubjectList ignores its result
	 * when this is null.
	 */
	public Program subjectProgram;
	/**
	 * Live channel currently shown. It comes from getChannelInfo, from rawProgram, or from local
	 * channel data when the request fails.
	 */
	public Channel activeProgram;
	/**
	 * Mute indicator built in the constructor. It is added to the container only while audio is
	 * muted and the line is active.
	 */
	TextView muteView;
	/**
	 * Active state recorded at the last onLineActive change. setVodProgram and several event
	 * handlers reload only when it is true.
	 */
	public boolean lastActive;
	/**
	 * Non-null for VOD playback, set for program types 2, 4 and 9 and for subject items. Its
	 * presence sends getOffChannel to getVodData and playOrStopVideo to the VOD branch.
	 */
	public VodPlayDataHelper vodPlayDataHelper;
	/**
	 * Info string saved from player info code 10018. convertErrorCode and convertErrorCodeMsg
	 * parse it as JSON, and getOffChannel clears it.
	 */
	private String lastErrorMsg;
	/**
	 * Error mapping chosen for the current failure. showVideoMsg uses its template to pick a
	 * themed scene, and getOffChannel resets it.
	 */
	public ErrorCodeMapItem codeMapItem;
	/**
	 * -1 while channel info has not failed. getChannelInfo sets 0 when no response object came
	 * back and 1 when the server reported a failure.
	 */
	public int apiAccessErrorLevel = -1;
	public boolean udpPlayError = false;
	boolean isMute;
	/**
	 * When true, live DVB channels play through activeVideo with a DVB live URI instead of the
	 * shared DVB holder. isDvbPlay returns false in that case unless DVB is forced.
	 */
	public boolean dvbForceUseVideoSurface = false;
	/**
	 * 0 plays a live channel chosen by this helper; 1 plays the program that setVodProgram
	 * supplied.
	 */
	public int playType;
	/**
	 * Set once a play attempt has been issued, not when frames appear. playOrStopVideo also sets
	 * it after showing lock or purchase messages, which is why stop paths rely on it.
	 */
	private boolean isPlaying = false;
	/**
	 * Extended id of the channel the DVB holder plays. On deactivation it is recorded as the pause
	 * id when the play ran longer than one second.
	 */
	private String dvbPlayingId = null;
	/**
	 * Elapsed-realtime stamp of the last live play start. It is appended to some URLs as tick and
	 * compared with CA and VGate messages, so results from earlier plays are ignored.
	 */
	long playTick;
	/**
	 * Channel the DVB holder plays, or will play after an ad ends. A click also uses it to fill
	 * the full-screen live intent.
	 */
	private AbsChannel dvbChannel;
	private String activeChannelId;
	private SharedDvbPlayerHolder dvbHolder;
	/**
	 * Elapsed time at which dvbPlayingId was set, used for the one-second check on deactivation.
	 */
	private long dvbPlayStartTime = 0;
	/**
	 * Set when setPortalIdleState keeps the player alive ahead of play (setKeepPlayer). Stop paths
	 * then perform a full stop even though isPlaying is false.
	 */
	private boolean isPreInited = false;
	private BaseVideoLine baseLine;
	/**
	 * While true, showVideoMsg and playOrStopVideo leave the current overlay in place instead of
	 * clearing it, so an error text stays visible during a retry. Error handling sets it;
	 * setVodProgram and deactivation clear it.
	 */
	private boolean errorRetryState = false;
	/**
	 * Bus subscriber registered only while the line is active. Each handler responds to an
	 * app-wide change by retrying, restarting or stopping playback.
	 */
	final Object ottoObject = new Object() {
		@Subscribe
		public void onMessage(CaProxyManager.MsgTsWatchStart msg) {
			Log.d(TAG, "onMessage " + msg.notice);
			// 防止异步数据覆盖问题
			if (playTick == msg.tick && isPlaying) {
				if (baseLine.isActive()) {
					if (msg.visiable) {
						// HTML text takes priority. Otherwise the notice lines are joined with a
						// newline between them, so two lines become two rows of text.
						if (!TextUtils.isEmpty(msg.msgHtml)) {
							showVideoMsg(msg.msgHtml);
						} else {
							StringBuilder sb = new StringBuilder();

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
			// On reconnect, playback is retried at once if a retry was pending, or if the
			// connection is under 500 ms old while an overlay is showing. The pending retry is
			// removed first, so only one stays queued.
			if (state == null || !state.connected) {
				return;
			}
			
			if (uiHandler.hasMessages(MSG_ERROR_RETRY) ||
					(SystemClock.elapsedRealtime() - state.connectTime < 500 && videoDefaultImageView.getVisibility() == View.VISIBLE)) {
				Log.d(TAG, "onNetStateChange connected, retry immediately");
				uiHandler.removeMessages(MSG_ERROR_RETRY);
				uiHandler.sendEmptyMessage(MSG_ERROR_RETRY);
			}
		}

		@Subscribe
		public void onOttoChannelSourceEvent(ChannelDataSource.OttoChannelSourceEvent e) {
			// The new channel source data may now contain the channel that failed, so a waiting
			// retry runs immediately.
			if (uiHandler.hasMessages(MSG_ERROR_RETRY)) {
				Log.d(TAG, "onOttoChannelSourceEvent, retry playback immediately");
				uiHandler.removeMessages(MSG_ERROR_RETRY);
				uiHandler.sendEmptyMessage(MSG_ERROR_RETRY);
			}
		}

		@Subscribe
		public void onDongleStateChange(OttoDongleState state) {
			Log.d(TAG, "onDongleStateChange " + state);
			// Only state 1 with a nonzero type counts. A pending retry or a visible overlay then
			// causes an immediate retry.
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
			// Only an active line reacts. The icon update goes through the handler, with any
			// queued update removed first, so a burst of events leads to one refresh.
			if(state != null&&baseLine.isActive()){
				Log.d(TAG, "onMuteStateChange mute :" + state.mute);
				isMute = state.mute;
				uiHandler.removeMessages(MSG_REFRSH_MUTE_ICON);
				uiHandler.sendEmptyMessage(MSG_REFRSH_MUTE_ICON);
			}
		}

		@Subscribe
		public void onAccountPlayTimeReached(AccountPlayTimeTracker.OttoAccountPlayTimeReached e) {
			// The playtime quota is used up: the player stops and the child-lock message for the
			// current lock type and layout is shown.
			stopPlayer();
			showChildLockMsg();
		}

		@Subscribe
		public void OttoAccountPlayTimeLockEnd(AccountPlayTimeTracker.OttoAccountPlayTimeLockEnd e) {
			// The lock has been lifted; only the line that was last active reloads and plays.
			if (lastActive) {
				Log.d(TAG, "OttoAccountPlayTimeLockEnd restart play");
				getOffChannel();
			}
		}

		@Subscribe
		public void onDvbNetState(OttoDvbNetState e) {
			Log.d(TAG, "onDvbNetState " + e);
			// DVB network up (type 1, state 1) on the last active line restarts live playback.
			// This applies to live lines (playType 0) and to programs of type 1.
			if (e.type == 1 && e.state == 1 && lastActive && (playType == 0
					|| (rawProgram != null && rawProgram.type == 1))) {
				Log.d(TAG, "restart live play");
				stopPlayback();
				getOffChannel();
			}
		}
	};
	/**
	 * Set when the line becomes active. If a stop happens before any play path clears it,
	 * stopPlayback calls isPlayingMediaId with an empty id.
	 */
	private boolean pendingClearHostPlaying = false;
	/**
	 * -1 means not chosen yet; otherwise it is the type passed to getPlayUrl. With IPQAM fallback,
	 * 1 is tried first and onError switches to 0 once.
	 */
	private int vodType = -1;
	/**
	 * playError marks a player error since the last getOffChannel. errorCount counts failures for
	 * the retry limits and is reset by onPrepared and setVodProgram.
	 */
	public boolean playError = false;
	public int errorCount = 0;
	/**
	 * Binds the helper to a line's container. It reads config, finds the surface and overlay,
	 * builds the mute view and installs the player and container listeners. Nothing plays until
	 * onLineActive(true) or setPortalIdleState(0) leads to a play path.
	 */
	public LiveVideoPlayHelper(final BaseVideoLine line, final View container) {
		super();
		baseLine = line;
		this.playerContainer = container;
		p1 = container;
		// A line that binds no image starts with a nonzero idle state (2), so it waits for
		// setPortalIdleState(0) before playing.
		idleState = line.shouldBindImage() ? 0 : MSG_SET_STATE;
		// Option value 1 turns on the auto-to-live countdown. Template play_content_type 7 also
		// shows the hint (see enableVideoHintShow).
		countdownState =  BusinessConfig.getExtNumOption("portal.auto_to_live.countdown", 0).intValue();
		Log.d(TAG, "create idleState = " + idleState + ", countdownState = " + countdownState);
		
		if (countdownState == 1 || enableVideoHintShow(line)) {
			autoLiveCountdown();
		}
		
		dvbHolder = line.getSharedDvbHolder();

		int lp_height = container.getLayoutParams().height;
		Log.d(TAG, "create p1.tag = " + container.getTag());
		// A negative layout height (MATCH_PARENT or WRAP_CONTENT) is not a final size, so the
		// height adjustment is posted and runs after the view is laid out.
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
			
		// Mute indicator drawn as centered red icon text at 53 dp; showMuteIcon sets its glyph and
		// attaches it.
		muteView = new TextView(line.getContext());
		muteView.setGravity(Gravity.CENTER);
		muteView.setTextColor(Color.parseColor("#e60000"));
		muteView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 53);
		
		activeVideo.setVisibility(View.VISIBLE);
		// On prepare, the error state and errorCount are cleared so retry counting starts again,
		// the surface position is aligned and the overlay is removed.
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

				// On VOD completion the saved resume offset is set to 0 and control passes to
				// onVodComplete. A live stream that has an origin URL is resumed instead.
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
		
		// Errors first pass several early exits. A blocked scheme or a VGate SI change retries at
		// once, and a VGate that is still connecting schedules a delayed retry. Only the remaining
		// errors count in errorCount, are mapped to a message and show the overlay.
		activeVideo.setOnErrorListener(new IMediaPlayer.OnErrorListener() {
			
			@Override
			public boolean onError(IMediaPlayer mp, int what, int extra) {
				// When markLivePlayError returns true, isPlaying is cleared before the retry
				// message, so the retry path starts playback again.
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
				
				// Order matters here. mapVGrateMessage may set codeMapItem from the VGate text;
				// only when none was found is a mapping derived from the player code and the info
				// JSON.
				vgateMsg = mapVGrateMessage(what, vgateMsg);
				if (codeMapItem == null) {
					String[] codeMsg = convertErrorCodeMsg(what);
					codeMapItem = BusinessConfig.getErrorCodeMapItem(codeMsg[0], true);
					// A mapping with neither mapping nor message text takes the text parsed from
					// the info JSON, for example "[E12] content".
					if (codeMapItem != null && TextUtils.isEmpty(codeMapItem.mapping) && TextUtils.isEmpty(codeMapItem.message) && !TextUtils.isEmpty(codeMsg[1])) {
						codeMapItem.message = codeMsg[1];
						Log.d(TAG, "onError set default message = " + codeMapItem.message);
					}
				}

				Log.d(TAG, "onError udpPlayError = " + udpPlayError + ", " + codeMapItem);
				StbApp.sApp.mOpApp.onPlayErrorMsg("" + what, null);
				// IPQAM fallback: an active VOD line that failed with vodType 1 switches to 0 and
				// reloads its data. Because vodType is then 0, a second failure goes through
				// normal error handling.
				if (baseLine.isActive() && vodPlayDataHelper != null && BusinessConfig.sEnableIPQAMFallbackToIP && vodType == 1) {
					vodType = 0;
					activeVideo.stopPlayback();
					isPlaying = false;
					getVodData();
					return true;
				}
				// what 465 with extra 401 on a free-trial VOD ends the trial. commonOp 20 may show
				// its own view; when it returns null, a fixed text is shown. No retry is
				// scheduled.
				if (what == 465 && extra == 401 && vodPlayDataHelper != null && vodPlayDataHelper.isFreeTrial()) {
					Object re = StbApp.sApp.mOpApp.commonOp(20, videoDefaultImageView);
					if (re == null) {
						showVideoMsg("试看结束");
					}
					return true;
				}
				showDefaultVideoImage();

				// Message priority: the VGate text, then the commonOp tip for what and extra, then
				// a generic text that includes the error code.
				String msg = TextUtils.isEmpty(vgateMsg) ? StbApp.sApp.mOpApp.getPlayErrorTipByCode(what, extra) : vgateMsg;
				if (TextUtils.isEmpty(msg)) {
					//播放异常
					msg = "视频播放异常, 错误码 " + what; 
				}
				
				// The mapped code is reported only when no VGate text was found, because
				// mapVGrateMessage already reported in that case. A mapping that is not numeric
				// falls back to what.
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
				// When commonOp 148 returns null, the default applies: keep the error text visible
				// and retry after the configured delay.
				Object re = StbApp.sApp.mOpApp.commonOp(148, activeProgram, LiveVideoPlayHelper.this);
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
				// The three-argument form passes a null info string to the four-argument form, so
				// all info codes are handled in one place.
				return onInfo(mp, what, extra, null);
			}

			@Override
			public boolean onInfo(IMediaPlayer mp, int what, int extra, String info) {
				Log.d(TAG, "onInfo what=" + what + ", info=" + info);
				// Info code 10018 carries error details that are saved for later code mapping.
				if (what == 10018) {
					lastErrorMsg = info;
				}

				// On DVB players, code -2 shows the signal-lost text and 2 hides the overlay. Code
				// 10001 in video-surface mode lets the live context write its message into the
				// overlay, which is first sized to wrap its content.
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

		// Click order: commonOp 100 may consume the click; then an intent stored on a visible
		// overlay; then the cell's redirect URL; then the program; and last the live app for the
		// current channel. Any exception is caught and printed.
		container.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(final View v) {
				try {
					Object re = StbApp.sApp.mOpApp.commonOp(100, v.getContext(), rawProgram, LiveVideoPlayHelper.this);
					if (re != null) { return; }

					// Error scenes store an intent URI in the overlay tag (see showVideoMsg).
					// Clicking a visible error runs it when LocalIntentUtils accepts it.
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
					
					// Program preview: the click is tracked when V2 collection is on, and the
					// program is launched unless specialBlockLaunch handles it. If the video is
					// playing, it is marked as the same video for 1000 ms and its bounds are
					// stretched to the full display.
					if (rawProgram != null) {
						if(BusinessConfig.sEnableCollectV2){
							if(line != null && v.getContext() instanceof MainActivity){
								MainActivity main = (MainActivity) v.getContext();
								// When the line entry is missing, MainActivity's current entry is
								// assigned to it before tracking.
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

						if (activeVideo != null && activeVideo.isPlaying()) {
							activeVideo.setSameVideoSwitch(true, 1000);
							DisplayMetrics dm = activeVideo.getResources().getDisplayMetrics();
							activeVideo.setVideoBounds(new Rect(0, 0, dm.widthPixels, dm.heightPixels));
						}
						return;
					}

					// Live preview: the live app intent is filled from dvbChannel when the DVB
					// player route applies, and otherwise from activeProgram. The live context may
					// fill the parameters itself and returns false when it did not.
					Intent intent = EntryRouter.getLive();
					intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

					Log.d(TAG, "onClick: activeProgram = " + activeProgram);
					BaseLiveContext liveContext = HomedDataManager.getLiveContext();

					if (dvbChannel != null && ((HomedDataManager.isDvbPlayer() && BusinessConfig.sLiveChannelStrategy != 1) || BusinessConfig.sPortalForceDvbPlayer)) {
						if (liveContext == null || !liveContext.fillChannelParams(intent, dvbChannel)) {
							if (dvbChannel != null) {
								// sLiveDvbLaunchType 1 passes the channel id as uni_id; any other
								// value passes the service id as program.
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
					// A playing preview is marked as the same video for 1000 ms and stretched to
					// the full display before the live app starts.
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

		// Passes focus to layout lines. Unless the portal is paused, it then resets the
		// auto-to-live timer, speaks the channel's TTS on focus and reports focus enter (isLeave
		// 0) or leave (isLeave 1) with operateType 0.
		container.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				LogHelper.i(TAG + " onFocusChange v :" + v + " ,hasFocus :" + hasFocus);
				if(line instanceof AbsLayoutLine){
					((AbsLayoutLine) line).onChildFocusChange(v, hasFocus);
				}

				if (activeVideo.getContext() instanceof MainActivity && ((MainActivity)activeVideo.getContext()).paused) {
					Log.d(TAG, "onFocusChange: portal paused return");
					return;
				}

				StbApp.sApp.reSetAutoToLive(true, v, line);

				if (hasFocus && activeProgram != null && !TextUtils.isEmpty(activeProgram.tts)) {
					TalkbackPlayer.sMe.play(activeProgram.tts);
				}

				// A non-null result from commonOp 183 skips the focus reports.
				Object re = StbApp.sApp.mOpApp.commonOp(183, 0);
				if (re != null) { return; }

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

    /**
     * Only an active line moves the shared host surface and MainActivity's video hole onto
     * activeVideo. Inactive lines never touch them, so the active line controls both.
     */
    public void syncHostVideoPosition() {
        SharedVideoSurfaceHost host = HostActivity.getVideoSurfaceHost();
        if (host != null && baseLine.isActive()) {
            host.syncPosition(activeVideo);
        }
        if(baseLine.isActive() && activeVideo.getContext() instanceof MainActivity){
             ((MainActivity) activeVideo.getContext()).syncVideoHole(activeVideo);
        }
    }  
    
    /**
     * Looks up an error mapping by the code extracted from a VGate message. It reports the mapped
     * numeric code (or errorCode) and returns the mapped text if there is one, else the original
     * message. An empty message is returned unchanged and leaves codeMapItem as it was; otherwise
     * codeMapItem is replaced, possibly with null.
     */
    private String mapVGrateMessage(int errorCode, String message) {
        if (!TextUtils.isEmpty(message)) {
            String strCode = CloudApi.extractCode(message);
            codeMapItem = BusinessConfig.getErrorCodeMapItem(strCode, false);
            Log.d(TAG, "mapVGrateMessage by vgateMsg = " + codeMapItem);
            if(codeMapItem != null) {
                int code = errorCode;
                try {
                    code = Integer.parseInt(codeMapItem.mapping);
                } catch (NumberFormatException e) {
                    e.printStackTrace();
                }
                if(!TextUtils.isEmpty(codeMapItem.message)) {
                    message = codeMapItem.message;
                }
                StbApp.sApp.mOpApp.commonOp(165, codeMapItem.report,code,message);
            }
         }
        return message;
    }
    
    /**
     * Called both from the prepare callback and when a stream already playing in the host is
     * reused, so the overlay is cleared in both cases.
     */
    public void onVideoPrepared() {
        clearDefaultImage();
        syncHostVideoPosition();
    }
    /**
     * Looping is taken from the template's play_cycle (1 means loop) when the line config has a
     * template and the entry template defines play_cycle, and otherwise from the global recycle
     * flag. A looping active line stops playback first. getVodData then reloads, and playback
     * starts again when idleState is 0.
     */
    public void  onVodComplete() {
        boolean restart = true;
        if (baseLine.lineEntry.lineConfig != null &&
                baseLine.lineEntry.lineConfig.template != null &&
                baseLine.lineEntry.template.play_cycle != null) {
            restart = baseLine.lineEntry.template.play_cycle == 1;
        } else {
            restart = BusinessConfig.sEnableSmallVideoRecylePlay;
        }
       
        Log.d(TAG, "onVodComplete restart = " + restart);
        if (restart && vodPlayDataHelper != null && baseLine.isActive()) {
            Log.d(TAG, "onCompletion stop");
            this.activeVideo.stopPlayback();
            isPlaying = false;
        }
        getVodData();
    }
    public boolean isPlaying() {
        return isPlaying;
    }
    
    /**
     * MainActivity's mute flag overrides the event value when the context is a MainActivity. In a
     * RelativeLayout container, the icon is added only while muted and active, and only if it has
     * no parent yet; otherwise it is removed. For other container types, only its visibility
     * changes.
     */
    public void showMuteIcon(boolean active) {
        if(activeVideo.getContext() instanceof MainActivity){
           if(((MainActivity) activeVideo.getContext()).getMute()){isMute=true;
           }else{isMute=false;}
        }
            if(isMute){muteView.setVisibility(View.VISIBLE);
                 muteView.setText(StaticResources.buildIconText("\u8003",""));
            }else{muteView.setVisibility(View.GONE);}
            if(playerContainer instanceof RelativeLayout){
                RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
                layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
               if(isMute&&active){
                if(muteView.getParent() == null)
                ((ViewGroup) playerContainer).addView(muteView,layoutParams); 
               }else{((RelativeLayout) playerContainer).removeView(muteView);}
            }
    }
    
    /**
     * Replaces any queued retry with one after sPortalVideoErrorRetryDelay, but only while the
     * line is active and not idle. Option -1 means unlimited. Example: with max 3, errorCount 2
     * retries and errorCount 3 stops. Callers increment errorCount before calling.
     */
    private void scheduleErrorRetry() {
        uiHandler.removeMessages(MSG_ERROR_RETRY);
        if (baseLine.isActive() && idleState == 0) {
            int count;
            count= BusinessConfig.getExtNumOption("portal.video.error.max_retry",-1).intValue();
            Log.d(TAG, "schedule error retry in " + BusinessConfig.sPortalVideoErrorRetryDelay+", errorCount = "+errorCount+", max = "+count);
            if(count==-1||count>errorCount){
            uiHandler.sendEmptyMessageDelayed(MSG_ERROR_RETRY, BusinessConfig.sPortalVideoErrorRetryDelay);
            }else{Log.d(TAG, "skip error retry max retry reached");}
        }
    }
    /**
     * commonOp 71 may take over. Otherwise the overlay is hidden, its intent tag removed and its
     * size restored to full, undoing the wrap-content sizing of info code 10001.
     */
    public void clearDefaultImage() {
        if (StbApp.sApp.mOpApp.commonOp(71, videoDefaultImageView, vodPlayDataHelper) == null) {
            Log.d(TAG, "clearDefaultImage getVisibility = " + videoDefaultImageView.getVisibility());
            videoDefaultImageView.setVisibility(View.GONE);
            videoDefaultImageView.setTag(null);
            ViewGroup.LayoutParams lp = videoDefaultImageView.getLayoutParams();
            if (lp != null) {
                lp.width = ViewGroup.LayoutParams.MATCH_PARENT;
                lp.height = ViewGroup.LayoutParams.MATCH_PARENT;
            }
        }
    }
    
    /**
     * Main entry point for new content. It increments loadingVersion, resets retry state, routes
     * external-URL programs to live, and stops or releases the previous playback. It then chooses
     * the play mode by program type and reloads if the line was active.
     */
    public void setVodProgram(int type, Program program) {
        int version = this.loadingVersion.incrementAndGet();
        this.errorCount=0;
        this.errorRetryState = false;
        playerAbsPosition = null;
        Log.d(TAG, "setVodProgram ver=" + version);

        if(program != null) {
            videoPosition = program.position;
            
        }
        Log.d(TAG, "setVodProgram: videoPosition = " + videoPosition);
        
        // programs that only carry an external url are played like live channels
        if (program != null && program.type == 3 && program.ext_type == 10)
        {
            // Type 0 with a null program makes getOffChannel take the live-channel path.
            type  = 0;
            extern_url = program.extern_url;
            program = null;
        } else {
            extern_url = null;
        }

        // Switching programs during playback: for media types 1, 2, 4 and 9 only the playing flag
        // is dropped (the DVB holder is cleared on DVB players), so the next play can reuse the
        // surface. Other types stop the player fully.
        if (type == 1 && program != rawProgram && isPlaying) {
            Log.d(TAG, "stop or pause last playback active = " +baseLine.isActive());
            if (program != null && (program.type == 1 || program.type == 2
                    || program.type == 4 || program.type == 9))
            {  if (HomedDataManager.isDvbPlayer()) {dvbHolder.clearPlaying();}
                isPlaying = false;
            } else {
                stopPlayer();
            }
        }
        sHelper.clearCallbackHandler();
        Log.d(TAG," setVodProgram playError = "+playError+", rawProgram = "+rawProgram);
        // Replaying the same failed program (same type 1 and the same object) notifies commonOp
        // 164 with the current channel.
        if(playError){
            if (playType == type && type == 1&& rawProgram == program) {
                StbApp.sApp.mOpApp.commonOp(164, activeProgram);
            }
        }
        // All derived state is reset before being rebuilt for the new program. A stale
        // vodPlayDataHelper would otherwise send getOffChannel down the VOD path.
        this.playType = type;
        this.activeProgram = null;
        this.rawProgram = program;
        this.vodPlayDataHelper = null;
        this.subjectProgram = null;
        Log.d(TAG," setVodProgram --0 "+program+" playType = "+playType
                +", program="+program);
        if (program != null) {
            StbApp.sApp.mOpApp.commonOp(199, activeProgram);
            Log.d(TAG," setVodProgram name="+program.name+", id="+program.id);
            // Types 2, 4 and 9 get a VOD helper. Type 21 is a subject: its first item plays, and
            // its list is loaded first if it is missing. Type 1 stays a live program, and any
            // other type is dropped.
            if (program.type == 2||program.type == 4||program.type == 9) {
                this.vodPlayDataHelper =
                        new VodPlayDataHelper(program, sHelper);
            } else if (program.type == 21) {
                this.subjectProgram = program;
                if (program.program_list != null && !program.program_list.isEmpty()) {
                    this.rawProgram = subjectProgram.program_list.get(0);
                    this.vodPlayDataHelper =
                            new VodPlayDataHelper(rawProgram, sHelper);
                } else {
                    this.rawProgram = null;
                    getSubjectPrograms(program);
                }
            } else if (program.type != 1) {
                rawProgram = null;
                Log.d(TAG,"invalid media program "+program.name);
            }
        }
        Log.d(TAG," setVodProgram lastActive = "+lastActive);
        // Only a line that was active reloads now; other lines load when they become active.
        if (lastActive) {
            getOffChannel();
        }
    }

    /**
     * Requests the first page of 15 subject items. Option subject.get = 1 uses cached GET params;
     * otherwise a request object is used. A non-empty result goes to onSubjectList; a failure only
     * logs, leaving rawProgram null.
     */
    private void getSubjectPrograms(final Program program) {
        sHelper.setSerializerType(ServiceHelper.SerializerType.JSON);
        this.sHelper.setRootUrl(HomedAPI.SUBJECT_PROGRAM_GET_LIST);
        final int pageNum = 15;
        if (BusinessConfig.getExtNumOption("subject.get", 0).intValue() == 1) {
            sHelper.setUseCache(true);
            sHelper.setHeaders(StbApp.sApp.getCacheHeader());
            RequestParams params = HomedDataManager.getRequestParams();
            params.put("subjectid", String.valueOf(program.id));
            params.put("pageidx", "1");
            params.put("pagenum", "" + pageNum);
            sHelper.callServiceAsync(this.baseLine.getContext(), params, RespSubjectProgramList.class,
                    new ServiceHelper.ResponseHandlerT<RespSubjectProgramList>() {
                        @Override
                        public void onResponse(boolean success, RespSubjectProgramList result) {
                            if (result == null || result.ret != 0 || result.list == null ||
                                    result.list.size() <= 0) {
                                Log.d(TAG, "failed to get subject list for " + program.name);
                                return;
                            } else {
                                Log.d(TAG, "onResponse2 " + baseLine.lineEntry.title + " - " +
                                        program.name);
                                LiveVideoPlayHelper.this.onSubjectList(result.list);
                            }

                        }
                    });
        } else {
            SubjectActivity.SubjectItemsRequest subjectRequest = new SubjectActivity.SubjectItemsRequest();
            subjectRequest.accesstoken = HomedDataManager.getToken();
            subjectRequest.subjectid = String.valueOf(program.id);
            subjectRequest.pageidx = 1;
            subjectRequest.pagenum = pageNum;
            sHelper.callServiceAsync(this.baseLine.getContext(), subjectRequest,
                    RespSubjectProgramList.class,
                    new ServiceHelper.ResponseHandlerT<RespSubjectProgramList>() {
                        @Override
                        public void onResponse(boolean success, RespSubjectProgramList result) {
                            if (result == null || result.ret != 0 || result.list == null ||
                                    result.list.size() <= 0) {
                                Log.d(TAG, "failed to get subject list for " + program.name);
                                return;
                            } else {
                                Log.d(TAG, "onResponse3 " + baseLine.lineEntry.title + " - " +
                                        program.name);
                                LiveVideoPlayHelper.this.onSubjectList(result.list);
                            }

                        }
                    });
        }
    }
    
    /**
     * Stores the list on the subject, takes its first item and builds a VOD helper for it. It does
     * nothing if subjectProgram has been set to null by a later setVodProgram.
     */
    private void onSubjectList(List<Program> programs) {
        if (subjectProgram == null) {
            Log.d(TAG, "onSubjectList subjectProgram is null");
            return;
        }
        subjectProgram.program_list = programs;
        rawProgram = this.subjectProgram.program_list.get(0);
        vodPlayDataHelper = new VodPlayDataHelper(rawProgram, sHelper);
        if (lastActive) {
            getOffChannel();
        }
    }

    /**
     * Switches to another item and reloads only on the last active line. loadingVersion is not
     * incremented here, so a response for the previous item is filtered out only by the sender
     * check in getVodData.
     */
    public void playNextSubjectProgram(Program program) {
        rawProgram = program;
        vodPlayDataHelper = new VodPlayDataHelper(program, sHelper);
        if (lastActive) {
            getOffChannel();
        }
    }

    /**
     * The button key is childlock.portal.full or childlock.portal.small plus "_" and the lock
     * type. Example: lock type 2 on a small line asks for childlock.portal.small_2, with
     * childlock.portal.small as the second argument.
     */
    private void showChildLockMsg() {
        int type = AccountPlayTimeTracker.sMe.getLockType();
        
        String title = isImmersiveStyle() ? "childlock.portal.full" : "childlock.portal.small";
        showVideoMsg(StringConfig.sChildLockPlayTimeoutHint, ThemeManager.getButton(title + "_" + type, title));
    }

    /**
     * Handles an activation change. With no change, it only re-syncs the position 100 ms later if
     * playing. On activation it claims the shared player, attaches the host surface, increments
     * loadingVersion, loads through getOffChannel and subscribes to events. On deactivation it
     * unsubscribes, records the pause id, stops, clears the video hole, reports exits after errors
     * and detaches the host surfaces.
     */
    public void onLineActive(boolean active) {
        if(baseLine != null && baseLine.lineEntry != null) {
            Log.d(TAG, "onLineActive active = " + active + ", idleState=" + idleState +", "+ baseLine.lineEntry.parent.name+"-"+baseLine.lineEntry.title +", lastActive = " + lastActive+", isPlaying="+isPlaying);
        }

        StbApp.sApp.mOpApp.commonOp(201, active);

        if (active == lastActive) {
            Log.d(TAG, "active state not changed skipped");
            if (active && isPlaying) {
                Log.d(TAG, "syncHostVideoPosition delayed");
                uiHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        Log.d(TAG, "syncHostVideoPosition");
                        syncHostVideoPosition();
                    }
                }, 100);
            }
            return;
        }
        
        if (BusinessConfig.sAppUINewPerform) {
            showMuteIcon(active);
        }
        
        if(active) {
            // Marks this helper as the portal's active player in shared state.
            PortalSharedStates.setActivePlayer(this);

            if (HostActivity.getVideoSurfaceHost() != null) {
                this.activeVideo.setVisibility(View.VISIBLE);
            }

            this.activeVideo.setVideoSurfaceHost(HostActivity.getVideoSurfaceHost(), vodPlayDataHelper != null ? String.valueOf(vodPlayDataHelper.program.type) : "1");
            this.activeVideo.setVideoPlayStrategy(HomedDataManager.getVideoStrategy());

            // Until a play path clears this flag, stopPlayback will reset the host's playing media
            // id.
            this.pendingClearHostPlaying = true;
            int version = this.loadingVersion.incrementAndGet();

            Log.d(TAG, "onLineActive ver=" + version+ ", this = "+this+ ", line = "+baseLine);


            getOffChannel();
            if (!registered) {
                OttoUtils.registerOnUiThread(ottoObject);
                registered = true;
            }
        } else {
            this.errorRetryState = false;
            if (registered) {
                OttoUtils.getBus().unregister(ottoObject);
                registered = false;
            }

            // stopPlayback will wipe the queue, including a pending MSG_SET_STATE, so its effect
            // (idleState 0) is applied now.
            if (uiHandler.hasMessages(MSG_SET_STATE)) {
                idleState = 0;
            }
            boolean needPause = true;
            // Only a paused MainActivity, or a context that is not a MainActivity, records what
            // was playing as the pause id. Moving between lines inside a running portal does not.
            if (activeVideo.getContext() instanceof MainActivity) {
                needPause = ((MainActivity) activeVideo.getContext()).paused;
            }
            if (needPause) {
                Log.d(TAG, "pause playing =" + this.activeVideo.isPlaying() +", activeChannelId="+activeChannelId+", dvbPlayingId="+dvbPlayingId);
                if (activeVideo.isPlaying()) {
                    if (vodPlayDataHelper != null) {
                        HostActivity.setPauseMediaId(String.valueOf(vodPlayDataHelper.program.type),
                                vodPlayDataHelper.programId);
                    } else {
                        HostActivity.setPauseMediaId("1", activeChannelId);
                    }
                } else if (!TextUtils.isEmpty(dvbPlayingId) && SystemClock.elapsedRealtime() - dvbPlayStartTime > 1000) {
                    Log.d(TAG, "setDvbPlay pause media id "+ dvbPlayingId);
                    HostActivity.setPauseMediaId("1", dvbPlayingId);
                }
            }

            stopPlayback();
            if(activeVideo.getContext() instanceof MainActivity){
                ((MainActivity) activeVideo.getContext()).syncVideoHole(null);
            }

            Log.d(TAG, "onLineActive playError = " + playError
                    + ",activeProgram = " + activeProgram + ",vodPlayDataHelper = "
                    + vodPlayDataHelper);
            // After a play error, VOD and live exits are reported here.
            if (playError) {
                if (vodPlayDataHelper != null) {
                    reportVodPlayData(vodPlayDataHelper.labelId,vodPlayDataHelper.getPlayUrl(vodType, null),
                            vodPlayDataHelper.vodInfo, true);
                }

                if (activeProgram != null) {
                    reportLiveExit(new HomedChannel(activeProgram));

                }
            }

            activeVideo.setVideoSurfaceHost(null, null);
            // The DVB holder is detached from the host only when this line was the active one.
            if (dvbHolder != null && lastActive) {
                dvbHolder.setVideoSurfaceHost(null, null);
            }
        }
        lastActive = active;
    }

    /**
     * State 0 ends idle. On an active line it may pre-initialise the player and schedules
     * MSG_SET_STATE after 400 ms, or 250 ms on non-CTC players without a host surface. An inactive
     * line just stores the value. Any other state applies at once and stops playback.
     */
    public void setPortalIdleState(int state) {
        if (baseLine != null && baseLine.lineEntry != null) {
            Log.d(TAG, "setPortalIdleState state " + state + ", " + baseLine.lineEntry.parent.name +
                    "-" + baseLine.lineEntry.title + " isActive = " + baseLine.isActive() + ", idleState = " +
                    idleState + ", this = " + this);
        }
        // Cancel any pending delayed MSG_SET_STATE first, so quick idle/active toggles never leave a
        // stale one scheduled.
        uiHandler.removeMessages(MSG_SET_STATE);
        if (state == 0) {
            // Pre-initialisation on DVB players when the host-activity surface option is not 1:
            // when VOD data exists or the live strategy is 1, the player is kept alive and
            // isPreInited makes later stops complete.
            if (baseLine.isActive() && HomedDataManager.isDvbPlayer() && activeVideo != null &&
                    BusinessConfig.sHostActivityVideoSurface != 1) {
                // pre init if we have play data
                Log.d(TAG, "vodPlayDataHelper = " + vodPlayDataHelper + ", strategy=" +
                        BusinessConfig.sLiveChannelStrategy);
                if (vodPlayDataHelper != null ||
                        BusinessConfig.sLiveChannelStrategy == 1) {
                    activeVideo.setKeepPlayer(true);
                    isPreInited = true;
                }
            }

            if (baseLine.isActive()) {
                int showDelay = 400;
                if (!HomedDataManager.isCtcPlayer() && HostActivity.getVideoSurfaceHost() == null) {
                    showDelay = 250;
                }
                Log.d(TAG, "schedule setState in " + showDelay);
                uiHandler.sendEmptyMessageDelayed(MSG_SET_STATE, showDelay);
            } else {
                idleState = state;
            }
        } else {
            idleState = state;
            stopPlayback();
        }
        if (baseLine != null && baseLine.lineEntry != null) {
            Log.d(TAG, "setPortalIdleState end state " + state + ", " + baseLine.lineEntry.parent.name +
                    "-" + baseLine.lineEntry.title + " isActive = " + baseLine.isActive() + ", idleState = " +
                    idleState + ", this = " + this);
        }
    }

    /**
     * Cancels callbacks and queued messages and clears the host playing id if no play has cleared
     * the pending flag. With nothing playing or pre-initialised, it removes the DVB widget.
     * Otherwise it calls playOrStopVideo, which stops an inactive or idle line or hands the DVB
     * route to dvbPlayOrStop.
     */
    public void stopPlayback() {
        StbApp.sApp.mOpApp.commonOp(195);
        if (baseLine != null && baseLine.lineEntry != null) {
            Log.d(TAG, "stopPlayback " + baseLine.lineEntry.parent.name + "-" + baseLine.lineEntry.title);
        }
        sHelper.clearCallbackHandler();
        // This also drops a delayed MSG_SET_STATE queued by setPortalIdleState.
        uiHandler.removeCallbacksAndMessages(null);
        if (pendingClearHostPlaying) {
            Log.d(TAG, "pendingClearHostPlaying");
            HostActivity.isPlayingMediaId("");
            pendingClearHostPlaying = false;
        }

        if (!isPlaying && !isPreInited) {
            if (null != dvbHolder) {
                dvbHolder.deleteWidget((View) activeVideo.getParent());
            }
        } else {
            playOrStopVideo();
        }
    }

    /**
     * Central load step. It clears the error state, then picks a source: VOD data, a direct
     * player-scheme URI, channel info for a program or channel, a direct DVB play when offline or
     * forced, or the last watched channel. Each branch ends by requesting data or by calling
     * playOrStopVideo.
     */
    public void getOffChannel() {
        apiAccessErrorLevel = -1;
        codeMapItem = null;
        lastErrorMsg = null;
        playError = false;
        Log.i(TAG, " getOffChannel playType :" + playType + " ,rawProgram :" + rawProgram + ", this = " + this);
        // A program request without rawProgram does nothing, for example while a subject list is
        // still loading.
        if (playType == 0 || this.rawProgram != null) {
            sHelper.clearCallbackHandler();
            if (vodPlayDataHelper != null) {
                getVodData();
                return;
            }

            // Template play 6 gives way to a remembered live channel: the program is dropped and
            // the line falls back to live playback of the last channel.
            if (baseLine.lineEntry.template != null && baseLine.lineEntry.template.play != null
                    && baseLine.lineEntry.template.play == 6 && !TextUtils.isEmpty(LiveApp.sLastHomedChannelId)) {
                Log.i(TAG, "getOffChannel play 6 disable for sLastHomedChannelId " + LiveApp.sLastHomedChannelId);
                rawProgram = null;
                activeProgram = null;
                playType = 0;
            }

            // Live program (type 1): with IP access, a URL that maps to the player scheme plays
            // directly, and otherwise channel info is fetched. On a DVB player that is offline or
            // logged out, a Channel built from the program is used for DVB play.
            if ((rawProgram != null) && (rawProgram.type == 1)) {
                if (!HomedDataManager.isDvbPlayer() ||
                        (StbApp.isLogin() && StbApp.netState.connected)) {
                    if (rawProgram.url != null) {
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
            // Direct DVB route: DVB is forced, or DVB playback applies while the device is not
            // logged in or not connected.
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
                // Program mode that already has a channel fetches that channel's info.
                if (playType != 0) {
                    if (null != activeProgram) {
                        getChannelInfo(String.valueOf(activeProgram.chnl_id), activeProgram.original_id);
                        return;
                    }
                }
            }

            // Live mode uses the last Homed channel, or the configured IP channel when not on the
            // DVB route. The id "-1" selects the first Homed channel of service type 1 in the
            // channel source.
            String lastChannelId = LiveApp.sLastHomedChannelId;
            Log.d(TAG, "getOffChannel lastChannelId0=" + lastChannelId +
                    ", sPortalLiveIPLastChannel = " + BusinessConfig.sPortalLiveIPLastChannel);
            if (!TextUtils.isEmpty(BusinessConfig.sPortalLiveIPLastChannel) && !isDvbPlay()) {
                lastChannelId = BusinessConfig.sPortalLiveIPLastChannel;
            }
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
            // A null or empty id makes getChannelInfo call the off-channel API without chnlid.
            getChannelInfo(lastChannelId, null);
        }
    }

	/**
	 * Fetches channel details for an id, or the server's off channel when the id is empty, unless
	 * the screen has just woken without network. On success it normalises URLs and events, runs
	 * the play hook and plays. On failure it falls back to DVB play, to local channel data, or to
	 * an error with a retry. Responses arriving after loadingVersion changed are dropped.
	 */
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
		
		// While offline, the screen-on time is refreshed and shouldWaitForNetwork may put off the
		// whole request by 15 s.
		if (!StbApp.netState.connected) {
			StbApp.sApp.updateScreenOnTime();
		}
		if (shouldWaitForNetwork()) {
			return;
		}
		
		sHelper.callServiceAsync(baseLine.getContext(), params, Channel.class, new ServiceHelper.ResponseHandlerT<Channel>() {
			@Override
			public void onResponse(boolean successed, Channel result) {
				Log.d(TAG, "getChannelInfo success = " + successed + ", result = " + result + " ,original_id = " + (result != null? result.original_id : null) + " ,originalId = " + originalId + " ,beforeVer = " + beforeVer);
				if (loadingVersion.get() != beforeVer) {
					Log.d(TAG, "getChannelInfo version changed, skip beforeVer = " + beforeVer + ", ver = " + loadingVersion.get());
					return;
				}
				
				if (successed && result.isSuccess()) {
					// The requested ids are copied onto the result, so later lookups use the ids
					// this helper asked for.
					if (!TextUtils.isEmpty(channelId)) {
						result.chnl_id = Long.parseLong(channelId);
					}
					if (!TextUtils.isEmpty(originalId)) {
						result.original_id = originalId;
					}
					
					// livetv_url and url are made equal, with livetv_url taking priority.
					if (result.livetv_url != null) {
						result.url = result.livetv_url;
					} else if (result.url != null) {
						result.livetv_url = result.url;
					}
					
					LiveApp.getInstance().dataSourceManager.maybeHookHomedChannel(result);
					
					// pf_info entries are converted to event_list so updateChannelInfo can
					// schedule its refresh.
					if (result.pf_info != null) {
						result.event_list = new ArrayList<EventLite>();
						
						for(PFInfo pfInfo : result.pf_info) {
							result.event_list.add(new EventLite(pfInfo));
						}
					}
					activeProgram = result;
					Log.d(TAG, "chnl_id = " + activeProgram.chnl_id + "original_id = " + activeProgram.original_id);
					// If the server returned neither id, the requested ones are used. A
					// non-numeric channelId leaves chnl_id at 0.
					if (activeProgram.chnl_id==0 && TextUtils.isEmpty(activeProgram.original_id)) {
						try {
							activeProgram.chnl_id = Long.parseLong(channelId);
						} catch (NumberFormatException e) {
							e.printStackTrace();
						}
						activeProgram.original_id = originalId;
					}
					
					// An inactive line keeps the fetched data but starts nothing.
					if (!baseLine.isActive()) {
						Log.d(TAG, "skip channelInfo process line is inactive");
						return;
					}
					
					// hookStartPlay returns true when it will authorise asynchronously;
					// _auth_state is then 1, so playOrStopVideo waits. The callback sets 0 on
					// success, -2 on failure with a nonzero result code, and -1 on any other
					// failure.
					boolean intercept = StbApp.sApp.mOpApp.hookStartPlay(baseLine.getContext(), activeProgram, new OnPlayAuthResultListener() {
						@Override
						public void onAuthResult(boolean successed, OnPlayAuthResultListener.AuthResult result) {
							if (loadingVersion.get() != beforeVer) {
								Log.d(TAG, "getChannelInfo onAuthResult version changed, skip beforeVer = " + beforeVer + ", ver = " + loadingVersion.get());
								return;
							}
							
							Log.d(TAG, "getChannelInfo onAuthResult success=" + successed + " ,_origin_play_url = " + (activeProgram != null ? activeProgram._origin_play_url : ""));
							Log.d(TAG, "getChannelInfo onAuthResult activeProgram=" + activeProgram);
							if (activeProgram != null) {
								activeProgram._auth_state = successed ? 0 : (result != null && result.what != 0? -2 : -1);
							}
							if (successed) {
								Log.d(TAG, "getChannelInfo idleState = " + idleState + ", isActive = " + baseLine.isActive());
								if (baseLine.isActive() && idleState == 0) {
									playOrStopVideo();
								}
							} else {
								Log.d(TAG, "getChannelInfo isPlaying = " + isPlaying);
								// After an authorisation failure, isPlaying is forced to true so
								// stopPlayer performs a full stop and shows the poster before the
								// message.
								maybeSetIsPlaying();
								HostActivity.setPauseMediaId(null, null);
								stopPlayer();
								showVideoMsg(result != null ? result.message : null);
							}
						}
					});
					Log.d(TAG, "getChannelInfo success idleState = " + idleState + ", intercept=" + intercept);
					if (!intercept) {
		            	activeProgram._auth_state = 0;
						if (idleState == 0) {
							playOrStopVideo();
						}
					} else {
		            	activeProgram._auth_state = 1;
					}
				} else {
					apiAccessErrorLevel = result == null ? 0 : 1;
					// DVB fallback: a Channel is rebuilt from rawProgram when present, and play
					// goes through the DVB route.
					if (HomedDataManager.isDvbPlayer() && isDvbPlay()) {
						Log.d(TAG, "getChannelInfo failed just do dvb play idleState = " + idleState);
						if (rawProgram != null) {
							activeProgram = new Channel(rawProgram);
						}
						if (idleState == 0) {
							playOrStopVideo();
						}
					} else {
						// Local fallback order: the requested id, then the last live channel
						// matched by name, then the first channel in the source.
						Log.d(TAG, "getChannelInfo failed try to get local channel data id = " + channelId);
						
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
        					    if (list != null && list.size() > 0) {
        					        channel = list.get(0);
                                }
        					}
    					}
    					Log.d(TAG, "getChannelInfo local channel data = " + channel);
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
							// With no usable channel, the failure is counted, the error shown and
							// a retry scheduled; the host's playing id is also set to empty.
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
     * next attempt goes ahead, and posts MSG_ERROR_RETRY after 15 s.
     */
    private boolean shouldWaitForNetwork() {
        if (StbApp.sScreenOnTime > 0 && errorCount == 0) {
            boolean noNetNow = !StbApp.netState.connected;
            if (noNetNow) {
                long now = SystemClock.elapsedRealtime();
                long delta = now - StbApp.sScreenOnTime;
                String msg = "getChannelInfo ACTION_SCREEN_ON delta = " + delta;
                Log.d(TAG, msg);
                // Example: screen on at 100,000 ms and now 108,000 ms give delta 8,000, below
                // 15,000, so loading waits. errorCount then becomes 1, so the later retry does not
                // wait again.
                if (delta < (15*1000)) {
                    msg = "getChannelInfo wait for network connection";
                    Log.d(TAG, msg);
                    errorCount++;
                    uiHandler.removeMessages(MSG_ERROR_RETRY);
                    uiHandler.sendEmptyMessageDelayed(MSG_ERROR_RETRY, 15000L);
                    return true;
                }
            }
        }
        
        return false;
    }
    
	/**
	 * Loads VOD play data through vodPlayDataHelper, which must be non-null. The result is ignored
	 * if loadingVersion moved or a newer helper replaced the sender. Restricted media shows a
	 * hint; success plays when not idle; failure stops playback, maps an error code and retries
	 * until the max-retry option is reached.
	 */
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
				
				if (vodPlayDataHelper != sender) {
					Log.d(TAG, "drop invalid callback");
					return;
				}
				
				// The restriction check runs even when the load succeeded, so restricted media
				// never plays. Key -200 selects its error scene.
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
					// A visible surface means VOD or IP video is on screen, and it is stopped with
					// async release. Otherwise the DVB holder may be showing, so isPlaying is
					// forced before stopDvbPlayer.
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
						// Any data failure marks the program as not purchased.
						rawProgram.is_purchased = 0;
					}
					// A JSON message is keyed by the API path plus the code. Example: an apiUrl
					// with path /a/b and code 9 gives "/a/b_9", and code -1 gives just "/a/b".
					// Unparsable JSON or an empty message uses vod_unauthorize_-100.
					if (!TextUtils.isEmpty(message)) {
						try {
							JSONObject jsonObject = new JSONObject(message);
							long code = jsonObject.optLong("code");
							String api = jsonObject.optString("apiUrl");
							if (!TextUtils.isEmpty(api)) {
								Uri uri = Uri.parse(api);
								String key;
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
							codeMapItem = BusinessConfig.getErrorCodeMapItem("vod_unauthorize_-100", false);
						}
					} else {
						codeMapItem = BusinessConfig.getErrorCodeMapItem("vod_unauthorize_-100", false);
					}
					
					onVodDataError();
					showVideoMsg(message);
					Log.d(TAG, "onDataResult errorType = " + sender.errorType);
					++errorCount;
					int maxErrorCount = BusinessConfig.getExtNumOption("portal.video.error.max_retry", -1).intValue();
					Log.d(TAG, "errorCount = " + errorCount + ", maxErrorCount = " + maxErrorCount);
					// Example: with max 3, the third failure makes errorCount 3 and no retry
					// follows. For error type -100 the after-retry scene and text replace the
					// message.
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
	 * Empty hook called on VOD data failure before the message is shown; subclasses may override
	 * it.
	 */
	protected void onVodDataError() {
	}

    /**
     * Starts or stops the preview for the current state; commonOp 167 may skip it. DVB-route live
     * lines go to dvbPlayOrStop, and inactive or idle lines stop. Otherwise it plays VOD, waits
     * for channel data or authorisation, or plays a live channel through a DVB URI or an IP URL,
     * showing lock, purchase or tip messages where needed.
     */
    private void playOrStopVideo()
    {
        Log.d(TAG, "playOrStopVideo start");
        StbApp.sApp.mOpApp.commonOp(191, playerContainer, rawProgram);
        Object skipPlay = BaseOperatorApp.create().commonOp(167);
        if (skipPlay != null)
        {
            return;
        }

        long start = SystemClock.elapsedRealtime();
        if (baseLine != null && baseLine.lineEntry != null) Log.d(TAG, "playOrStopVideo start this=" + baseLine.lineEntry.title + ", isPlaying=" + isPlaying + ", idleState=" + idleState + ", forceUdp=" + BusinessConfig.sLiveForceUdp + ", active=" + baseLine.isActive());
        Log.d(TAG, "dvbForceUseVideoSurface =" + this.dvbForceUseVideoSurface);

        try {
            // The do/while(false) block lets each case break out to the shared end, which sets
            // isPlaying, and to the timing log in finally.
            do {
                if (activeVideo == null) {
                    break;
                }

                // live DVB channels go through the shared dvb player instead of the video surface
                if (vodPlayDataHelper == null && dvbHolder != null) {
                    Log.d(TAG, "sLiveChannelStrategy = " + BusinessConfig.sLiveChannelStrategy + ", sLiveForceUdp=" + BusinessConfig.sLiveForceUdp);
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

                if (isPlaying) {
                    Log.d(TAG, "isPlaying skip play");
                    break;
                }

                BaseMedia play_mdia = vodPlayDataHelper != null ? vodPlayDataHelper.program : activeProgram;
                // The account playtime tracker may refuse. Only the child-lock message then shows,
                // and isPlaying stays false.
                if (!AccountPlayTimeTracker.sMe.onPlayStart(play_mdia)) {
                    Log.d(TAG, "Account Play time used out skip play");
                    showChildLockMsg();
                    break;
                }
                activeVideo.setVisibility(View.VISIBLE);

                // The host surface is attached to activeVideo, so it is detached from the DVB
                // holder first.
                if (dvbHolder != null) {
                    dvbHolder.setVideoSurfaceHost(null, null);
                }

                activeVideo.setVideoSurfaceHost(HostActivity.getVideoSurfaceHost(), vodPlayDataHelper != null ? String.valueOf(vodPlayDataHelper.program.type) : "1");
                Log.d(TAG, "playOrStopVideo errorRetryState = " + errorRetryState);
                // Outside an error retry, the overlay shows the poster until playback is running;
                // during a retry the error text stays.
                if (!errorRetryState) {
                    if (!activeVideo.isInPlaybackState()) {
                        showDefaultVideoImage();
                    } else {
                        clearDefaultImage();
                    }
                }
                int padding = StbApp.dp2px(4);
                // The bounds offset extends the video by dp2px(4) beyond each edge of its view.
                Rect boundsOffset = new Rect(-padding, -padding, padding, padding);
                activeVideo.setVideoBoundsOffset(boundsOffset);
                if (vodPlayDataHelper != null) {
                    // With IPQAM fallback, the type is chosen once per playback (1 when IPQAM is
                    // available) and then kept. Otherwise it follows the global VOD type on every
                    // play.
                    if (BusinessConfig.sEnableIPQAMFallbackToIP) {
                        if (vodType == -1) vodType = HomedDataManager.isIPQAMAvailable() ? 1 : 0;
                    } else vodType  = HomedDataManager.getVodType();

                    Log.d(TAG, "vod getPlayUrl vodType = " + vodType);
                    String playUrl = vodPlayDataHelper.getPlayUrl(vodType, null);
                    playUrl = maybeHookPlayUrl(playUrl);
                    if (!TextUtils.isEmpty(playUrl)) {
                        // If the host already plays this program's id, the stream is reused and
                        // only the prepare path runs.
                        if (!HostActivity.isPlayingMediaId(vodPlayDataHelper.programId)) {
                            activeVideo.setPlayType(1);
                            StbApp.sApp.mOpApp.commonOp(133, "playPrepare", activeVideo, playUrl, LiveVideoPlayHelper.this);
                            String vodServer = System.getProperty("vod.vod_server");
                            String vodFlag = System.getProperty("vod.vod_flag");
                            Log.d(TAG, "vodplay vodServer = " + vodServer + ", vodFlag = " + vodFlag + ", url = " + playUrl);
                            if (!TextUtils.isEmpty(vodServer) && !TextUtils.isEmpty(vodFlag)) {
                                activeVideo.setVodServer(vodServer, Integer.parseInt(vodFlag));
                            }
                            activeVideo.setVideoURI(Uri.parse(playUrl));
                            // sPortalSkipVideoPlayTime -1 starts from the beginning. Other values
                            // seek that many seconds in, for example 30 seeks to 30,000 ms.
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
                        // Without a URL, the surface is hidden and the loop exits without marking
                        // playback.
                        activeVideo.setVisibility(View.INVISIBLE);
                        break;
                    }
                } else if (activeProgram == null) {
                    // MSG_ERROR_RETRY is the same retry message queued further down. While one is
                    // pending, getOffChannel is not called.
                    boolean hasErrorRetry = uiHandler.hasMessages(MSG_ERROR_RETRY);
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
                    // commonOp 50 may override the purchase state and commonOp 66 may supply a
                    // tip. 0 shows the not-purchased message; 2 plays even when a tip exists.
                    Object purchaseState = StbApp.sApp.mOpApp.commonOp(50, new HomedChannel(activeProgram));
                    if (purchaseState != null) {
                        is_purchased = (Integer) purchaseState;
                    }
                    Log.d(TAG, "playOrStopVideo: is_purchased = " + is_purchased + ", activeChannelId=" + activeChannelId + ", activeProgram=" + activeProgram);
                    String tips = (String) StbApp.sApp.mOpApp.commonOp(66);
                    Channel vchannel = activeProgram;
                    // A locked channel only shows the lock message, unless the
                    // block.channel.lock.screen option is nonzero.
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
                        // A channel the host already plays is reused; any saved player message is
                        // written into the overlay.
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
                        // A channel with no URL source is retried after 10 minutes (600,000 ms)
                        // unless a retry is already queued.
                        if (activeProgram.url == null && activeProgram._origin_play_url == null) {
                            Log.i(TAG, "no url for activeProgram " + activeProgram.chnl_name);
                            if (!uiHandler.hasMessages(MSG_ERROR_RETRY)) {
                                Log.i(TAG, "schedule retry in 10 minutes");
                                uiHandler.sendEmptyMessageDelayed(MSG_ERROR_RETRY, 600000L);
                            }
                            break;
                        }
                        if (TextUtils.isEmpty(tips) || is_purchased == 2) {
                            AbsChannel liveChannel = new HomedChannel(activeProgram);
                            String playUrl = activeProgram._origin_play_url;
                            String rate = null;
                            // A preferred rate from live.chnl.rate is used only when the channel's
                            // rate_list contains it.
                            if (activeProgram.rate_list != null) {
                                String preferRate = BusinessConfig.getExtOption("live.chnl.rate");
                                Log.d(TAG, "live.chnl.rate = " + preferRate + ", rate_list = " + activeProgram.rate_list);
                                if (preferRate != null && activeProgram.rate_list.contains(preferRate)) {
                                    rate = preferRate;
                                }
                            }
                            // Without an origin URL, one is built from the channel's url list.
                            // Option portal.ip.live.icc set to 0 first removes the first entry
                            // containing httpicc.
                            if (TextUtils.isEmpty(playUrl)) {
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
                            // commonOp 198 may replace the URL completely.
                            if (StbApp.sApp.mOpApp.commonOp(198, activeProgram) != null) {
                                playUrl = (String) StbApp.sApp.mOpApp.commonOp(198, activeProgram);
                            }
                            if (TextUtils.isEmpty(playUrl)) {
                                String msg = StringConfig.sLiveChannelDefaultMsg;
                                if (!HomedDataManager.isUseUdpLive()) {
                                    msg = StringConfig.sLiveChannelEmptyMsg;
                                }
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
                            // playTick marks this play. For ijk players and dvb2IP URLs it is
                            // appended as &tick=..., so CA and VGate results can be matched to
                            // this play.
                            playTick = SystemClock.elapsedRealtime();
                            if (playUrl != null) {
                                if (HomedDataManager.isIjkPlayer() || playUrl.contains("dvb2IP://")) {
                                    playUrl += "&tick=" + playTick;
                                }
                            }
                            activeVideo.setVideoDefinition((vchannel).definition);
                            // A channel the host already plays is reused without restarting the
                            // stream.
                            boolean isPlayingLive = HostActivity.isPlayingMediaId(activeChannelId);
                            if (!isPlayingLive)
                            {
                                activeVideo.setPlayType(0);
                                StbApp.sApp.mOpApp.commonOp(133, "playPrepare", activeVideo, playUrl, LiveVideoPlayHelper.this);
                                LiveApp.setLivePlayUrl(activeChannelId, playUrl);
                                playUrl = maybeHookPlayUrl(playUrl);
                                // When commonOp 203 returns a task, it sets the URI itself and
                                // setVideoURI is skipped.
                                Object mhtask = StbApp.sApp.mOpApp.commonOp(203, playUrl, activeVideo);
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
                    // Recorded for every live outcome, including lock and purchase messages, and
                    // this also restarts the auto-to-live timer.
                    setActiveLiveUniId(activeChannelId);
                }

                isPlaying = true;
                StbApp.setMediaPlayingState(true);
                if (activeVideo != null && activeVideo.getContext() instanceof MainActivity) {
                    ((MainActivity) activeVideo.getContext()).firstPlay = false;
                }
            } while(false);
        } catch(Throwable e) {
            throw e;
        } finally {
            if (baseLine != null && baseLine.lineEntry != null) Log.d(TAG, "playOrStopVideo end this=" + baseLine.lineEntry.title + ", isPlaying=" + isPlaying + ", used time=" + (SystemClock.elapsedRealtime() - start));
        }
    }

    /**
     * A registered Func may return a replacement URL; any result that is not a String keeps the
     * input.
     */
    private String maybeHookPlayUrl(String url) {
        Func portalPlayHook= (Func) ObjHolder.getObj("portal_play_hook");
        Log.d(TAG, "maybeHookPlayUrl " + portalPlayHook);
        if (portalPlayHook != null) {
            Object result = portalPlayHook.call("hook_play", url, this);
            if (result instanceof String)
                url = (String) result;
        }
        return url;
    }

    /**
     * Does a full stop when something played or was pre-initialised. It reports the VOD or live
     * exit, saves the VOD resume position in seconds, stops playback, tells the hook, hides the
     * surface and shows the poster. It always clears the play flags, wipes uiHandler and ends a
     * countdown when that feature is on.
     */
    public void stopPlayer() {
        Log.d(TAG, "stopPlayer");
        if (isPlaying || isPreInited) {
            Log.d(TAG, "stopPlayer: vodPlayDataHelper = " + vodPlayDataHelper);
            if (vodPlayDataHelper != null) {
                reportVodPlayData(vodPlayDataHelper.labelId, vodPlayDataHelper.getPlayUrl(vodType,
                        null), vodPlayDataHelper.vodInfo, true);
                VodBussinessUtils.saveOffTime(vodPlayDataHelper.programId, activeVideo
                        .getCurrentPosition() / 1000L, activeVideo.getDuration() / 1000L);
            }
            if (activeProgram != null) {
                reportLiveExit(new HomedChannel(activeProgram));
            }
            boolean isPaused = true;
            Context context = activeVideo.getContext();
            if (context instanceof MainActivity) {
                isPaused = ((MainActivity) context).paused;
            }
            Log.d(TAG, "stopPlayer pause = " + isPaused);
            // releaseAsync is true while MainActivity is running and false when it is paused or
            // the context is not a MainActivity.
            activeVideo.setOption("releaseAsync", String.valueOf(!isPaused));
            activeVideo.stopPlayback();
            Func portalPlayHook = (Func) ObjHolder.getObj("portal_play_hook");
            if (portalPlayHook != null) {
                portalPlayHook.call("hook_stop", this);
            }
            activeVideo.setVisibility(View.INVISIBLE);
            vodType = -1;
            showDefaultVideoImage();
            StbApp.setMediaPlayingState(false);
            AccountPlayTimeTracker.sMe.onPlayStop();
        }
        isPlaying = false;
        isPreInited = false;
        // A pending MSG_SET_STATE resets idleState to 0 here, because the next line drops every queued
        // message and callback.
        if (uiHandler.hasMessages(MSG_SET_STATE)) {
            idleState = 0;
            Log.d(TAG, "stopPlayer save idle state");
        }
        uiHandler.removeCallbacksAndMessages(null);
        if (countdownState == 1) {
            stopShowCountdown();
        }
    }

    /**
     * V3 collection sets track info (1 for a full-screen pager line) and tracks a channel switch.
     * Otherwise the older tracker records a small-window switch, optionally reporting an exit
     * first.
     */
    private void reportLivePlay(AbsChannel channel) {
        Log.d(TAG, "reportLivePlay: ");
        if (BusinessConfig.sEnableCollectV3) {
            Context context = activeVideo.getContext();
            boolean refreshLayout = false;
            if (context instanceof MainActivity) {
                refreshLayout = baseLine instanceof FullscreenVideoPager;
                ((MainActivity) context).setTrackInfo("SS200", refreshLayout ? "1" : "0", "0", "11");
            }
            V3TrackHelper.me.trackChannelSwitch(0, channel);
        } else {
            if (BusinessConfig.sEnableCollectSmallVideoExitFirst) {
                reportLiveExit(null);
            }
            AppICHelper.me.currentAction.absChannel = channel;
            AppICHelper.me.currentAction.isFullScreen = false;
            AppICHelper.me.currentAction.playAction = 0;
            AppICHelper.me.trackChannelSwitch(AppICHelper.me.currentAction);
            Log.d(TAG, "reportLivePlay: end");
        }

    }

    /**
     * Runs only when small-video exit collection is on. It reports through V3 tracking, or through
     * the older tracker with play status 7.
     */
    private void reportLiveExit(AbsChannel channel) {
        Log.d(TAG, "reportLiveExit: sEnableCollectSmallVideoExit = " + BusinessConfig.sEnableCollectSmallVideoExit);
        if (BusinessConfig.sEnableCollectSmallVideoExit) {
            if (BusinessConfig.sEnableCollectV3) {
                Context context = activeVideo.getContext();
                boolean refreshLayout = false;
                if (context instanceof MainActivity) {
                    refreshLayout = baseLine instanceof FullscreenVideoPager;
                    ((MainActivity) context).setTrackInfo("SS200", refreshLayout ? "1" : "0", "0", "11");
                }
                V3TrackHelper.me.trackLiveExit(false, channel);
            } else {
                AppICHelper.me.currentAction.isFullScreen = false;
                AppICHelper.me.setLiveExitAction(0);
                Log.d(TAG, "reportLiveExit: ColumnId = " + AppICHelper.me.currentAction.ColumnId);
                AppICHelper.me.currentAction.playStatus = 7;
                AppICHelper.me.trackLiveExit3(AppICHelper.me.currentAction);
            }
        }
    }

    /**
     * Publishes the id globally when MainActivity is the default home. A non-empty id also
     * restarts the auto-to-live timer, passing the player and line when the player has focus, and
     * starts the countdown again.
     */
    private void setActiveLiveUniId(String uniId) {
        Log.d(TAG, "setActiveLiveUniId id=" + uniId + ", lineEntry = " + baseLine.lineEntry + ", " +
                "template = " + baseLine.lineEntry.template);
        Context context = activeVideo.getContext();
        if (context instanceof MainActivity) {
            MainActivity mainActivity = (MainActivity) context;
            if (mainActivity.isDefaultHome) {
                StbApp.sPortalActiveLiveUniId = uniId;
            }
        }
        if (!TextUtils.isEmpty(uniId)) {
            if (playerContainer != null && playerContainer.hasFocus())
                StbApp.sApp.reSetAutoToLive(true, playerContainer, baseLine);
            else
                StbApp.sApp.reSetAutoToLive(true);
            Log.d(TAG, "setActiveLiveUniId countdownState = " + countdownState);
            if (countdownState == 1 || enableVideoHintShow(baseLine)) {
                autoLiveCountdown();
            }
        }
    }

    private void showChannelLocked() {
        showVideoMsg(StringConfig.sLiveChannelLocked);
    }

    protected void showVideoMsg(CharSequence msg) {
        showVideoMsg(msg, null);
    }

    /**
     * Renders a message in the overlay. For plain messages, commonOp 111 may take over. If
     * codeMapItem has a template, the scene for the layout may draw a themed button or image.
     * Otherwise the overlay gets the error background and white HTML text, optionally themed by
     * messageItem.
     */
    public void showVideoMsg(CharSequence msg, ThemeManager.ButtonItem messageItem) {
        Log.d(TAG, "showVideoMsg " + msg + ", errorRetryState = " + errorRetryState+", msgItem = "+ messageItem);
        if (!errorRetryState) {
            clearDefaultImage();
        }
        if (messageItem == null) {
            final Object sView = StbApp.sApp.mOpApp.commonOp(111, videoDefaultImageView,
                    msg, this);
            if (sView != null) {
                return;
            }
            // 处理完通用操作 再做主题部分的操作
        }
        Log.d(TAG, "showVideoMsg " + (codeMapItem == null ? "codeMapItem is null" :
                codeMapItem.toString()));
        boolean handled = false;
        if (codeMapItem != null && !TextUtils.isEmpty(codeMapItem.template)) {
            String key;
            // Immersive layouts read scene_1 from the template, and small lines read scene_2.
            if (isImmersiveStyle()) {
                key = "scene_1";
            } else {
                key = "scene_2";
            }

            SceneItem sceneItem = BusinessConfig.getSceneItem(codeMapItem.template, key);
            Log.d(TAG, "showVideoMsg " + (sceneItem == null ? "sceneItem is null" :
                    sceneItem.toString()));
            // A scene applies only when its module and moduleType are set and its display is 0
            // (show text) or 4 (show no text).
            if (sceneItem != null && !TextUtils.isEmpty(sceneItem.module) &&
                    !TextUtils.isEmpty(sceneItem.moduleType) && (sceneItem.display == 0
                    || sceneItem.display == 4)) {
                // Button scene: it applies the button's background, text style and optional
                // intent. The intent tag lets a click on the error run that intent.
                if (TextUtils.equals(sceneItem.moduleType, "buttonItem")) {
                    ThemeManager.ButtonItem item = ThemeManager.getButton(sceneItem.module);
                    Log.d(TAG, "showVideoMsg item = " + item);
                    if (item != null) {
                        item.focusable = false;
                        Log.d(TAG, "showVideoMsg before = " + videoDefaultImageView.getBackground());
                        ThemeManager.ImageItem img = baseLine.getTheme().getImgFile(item.bg);
                        Log.d(TAG, "showVideoMsg imageItem = " + img);
                        if (img != null) {
                            Drawable bg = baseLine.getTheme().syncGetImageItem(img);
                            Log.d(TAG, "showVideoMsg bg = " + bg);
                            if (bg != null) {
                                videoDefaultImageView.setBackgroundDrawable(bg);
                            }
                        }
                        Log.d(TAG, "showVideoMsg after = " + videoDefaultImageView.getBackground());
                        ThemeWidgetBuilder.setTextStyle(baseLine.getTheme(), item, videoDefaultImageView);
                        Log.d(TAG, "showVideoMsg item.text = " + item.text + ", isEmpty = " +
                                "" + TextUtils.isEmpty(item.text));
                        // Text priority for display 0: the button text, then the mapped message,
                        // then msg.
                        if (sceneItem.display == 0) {
                            if (!TextUtils.isEmpty(item.text)) {
                                StringConfig.setHtmlText(videoDefaultImageView, item.text);
                            } else if (!TextUtils.isEmpty(codeMapItem.message)) {
                                StringConfig.setHtmlText(videoDefaultImageView, codeMapItem.message);
                            } else {
                                StringConfig.setHtmlText(videoDefaultImageView, TextUtils
                                        .isEmpty(msg) ? null : msg.toString());
                            }
                        } else {
                            videoDefaultImageView.setText(null);
                        }
                        Log.d(TAG, "showVideoMsg item.intent = " + item.intent);
                        if (TextUtils.isEmpty(item.intent)) {
                            videoDefaultImageView.setTag(null);
                        } else {
                            videoDefaultImageView.setTag(item.intent);
                        }
                        handled = true;
                    }
                } else if (TextUtils.equals(sceneItem.moduleType, "imageItem")) {
                    // Image scene: the theme image is loaded into the overlay, with msg as text
                    // unless display is 4.
                    ThemeManager.ImageItem img = baseLine.getTheme().getImgFile(sceneItem.module);
                    Log.d(TAG, "showVideoMsg bg = " + img);
                    if (img != null) {
                        baseLine.getTheme().loadImage(videoDefaultImageView, img, baseLine.imgFetcher);
                        StringConfig.setHtmlText(videoDefaultImageView, sceneItem.display ==
                                4 || TextUtils.isEmpty(msg) ?
                                null : msg.toString());
                        videoDefaultImageView.setTag(null);
                        handled = true;
                    }
                }
            }
        }
        Log.d(TAG, "showVideoMsg handled = " + handled + ", getVisibility = " +
                videoDefaultImageView.getVisibility()+",getText = "+videoDefaultImageView.getText()
                );
        videoDefaultImageView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 26);
        videoDefaultImageView.setGravity(Gravity.CENTER);
        // clearDefaultImage removes the tag, so the intent is saved first and put back before the
        // overlay is shown.
        if (handled) {
            Object intentTag = videoDefaultImageView.getTag();
            clearDefaultImage();
            videoDefaultImageView.setTag(intentTag);
            videoDefaultImageView.setVisibility(View.VISIBLE);
            Log.d(TAG, "showVideoMsg getVisibility = " + videoDefaultImageView.getVisibility()
                    +",getText = "+videoDefaultImageView.getText()
                    +",getBackground = "+videoDefaultImageView.getBackground());
            return;
        }
        // Default look: configured error background, HTML text when msg is present, white text and
        // no intent.
        videoDefaultImageView.setBackgroundColor(BusinessConfig.sPortalVideoErrorBg);
        if (TextUtils.isEmpty(msg))
            videoDefaultImageView.setText(msg);
        else
            StringConfig.setHtmlText(videoDefaultImageView, msg.toString());
        videoDefaultImageView.setTextColor(Color.WHITE);
        videoDefaultImageView.setVisibility(View.VISIBLE);
        videoDefaultImageView.setTag(null);
        // A theme button overrides the background and the text when it provides them.
        if (messageItem != null) {
            ThemeManager.ImageItem img = baseLine.getTheme().getImgFile(messageItem.bg);
            Log.d(TAG, "showVideoMsg imageItem = " + img);
            if (img != null) {
                Drawable bg = baseLine.getTheme().syncGetImageItem(img);
                if (bg != null) {
                    videoDefaultImageView.setBackgroundDrawable(bg);
                }
            }
            if (!TextUtils.isEmpty(messageItem.text)) {
                StringConfig.setHtmlText(videoDefaultImageView, messageItem.text);
            }
        }
    }

    /**
     * Operator precedence makes this (not video-surface mode, strategy not 1, UDP not forced and a
     * DVB player) or DVB forced. Example: with DVB forced it returns true even in video-surface
     * mode.
     */
    private boolean isDvbPlay() {
        return !dvbForceUseVideoSurface && BusinessConfig.sLiveChannelStrategy != 1 && !BusinessConfig.sLiveForceUdp && HomedDataManager.isDvbPlayer() || BusinessConfig.sPortalForceDvbPlayer;
    }

    /**
     * stop=false reports a start with the URL and label; stop=true reports an exit. Both first set
     * the small-window track info.
     */
    private void reportVodPlayData(String labelId, String url, Object vodInfo, boolean stop) {
        Log.d(TAG, "reportVodPlayData: ");
        AppICHelper.me.currentAction.isFullScreen = false;
        Context context = activeVideo.getContext();
        boolean refreshLayout = false;
        if (context instanceof MainActivity) {
            refreshLayout = baseLine instanceof FullscreenVideoPager;
            ((MainActivity) context).setTrackInfo("SS200", refreshLayout ? "1" : "0", "0", "11");
        }
        if (!stop) {
            AppICHelper.me.currentAction.playAction = 0;
            ICHelper.helper.trackStart(labelId, true, url, false, vodInfo);
        } else {
            ICHelper.helper.trackExit(true, 0, vodInfo);
        }
    }

    // Builds a vgate ts_play URL from the dotted path: frequency, symbol rate, modulation, program number
    private String toVgateUrl(String url) {
        Uri uri = Uri.parse(url);
        String uri_hier = uri.getEncodedPath();
        if (uri_hier.startsWith("/")) uri_hier = uri_hier.substring(1);
        String args[] = uri_hier.split("\\.");
        if ("0".equals(args[1]))
            args[1] = "6875";
        args[2] = args[2].replace("-QAM", "");
        if ("0".equals(args[2]) || TextUtils.isEmpty(args[2]))
            args[2] = "64";

        final Uri.Builder b = uri.buildUpon().scheme("http")
                .encodedPath("ts_play")
                .encodedAuthority("vgate.lan:29163")
                .appendQueryParameter("handle", "1")
                .appendQueryParameter("mode", "S")
                .appendQueryParameter("td", "c")
                .appendQueryParameter("fv", args[0]+"m")
                .appendQueryParameter("fsr", args[1]+"k")
                .appendQueryParameter("fmod", "qam"+args[2])
                .appendQueryParameter("pn", args[3])
                .appendQueryParameter("tick", String.valueOf(SystemClock.elapsedRealtime() / 1000));
        return b.build().toString();
    }


    /**
     * 根据当前状态播放或停止直播视频
     */
	private void dvbPlayOrStop() {
		// A current play is first reported as ended, because this call either stops the channel or
		// switches it.
		if (isPlaying) {
			reportLiveExit(null);
		}
		// Inactive or image-less lines are torn down: the widget is removed if playing, the
		// surface hidden, the poster shown, play accounting ended and uiHandler wiped.
		if (!baseLine.isActive() || !baseLine.shouldBindImage()) {
			if (isPlaying) {
				dvbHolder.deleteWidget((View) activeVideo.getParent());
			}

			activeVideo.setVisibility(View.GONE);
			showDefaultVideoImage();
			sHelper.clearCallbackHandler();
			if (isPlaying) {
				StbApp.setMediaPlayingState(false);
                AccountPlayTimeTracker.sMe.onPlayStop();
			}
			isPlaying = false;
			dvbPlayingId = null;
			// This also drops pending channel info refreshes (MSG_UPDATE_CHANNEL_INFO) and the trial watch end
			// (message 4).
			uiHandler.removeCallbacksAndMessages(null);

			return;
		}
        Log.d(TAG, "dvbPlayOrStop " + (activeProgram != null ? "chnl_name = " + activeProgram.chnl_name + ", chnl_cfg = " + activeProgram.chnl_cfg + ", livetv_url = " + activeProgram.livetv_url : "activeProgram is null") + (rawProgram != null ? ", name = " + rawProgram.name : "rawProgram is null"));
        // chnl_type 4 lets commonOp 190 adjust the channel before play.
        if (rawProgram != null && rawProgram.chnl_type == 4) {
            StbApp.sApp.mOpApp.commonOp(190, rawProgram,activeProgram);
            Log.d(TAG, "dvbPlayOrStop " + (activeProgram != null ? "chnl_name = " + activeProgram.chnl_name + ", chnl_cfg2 = " + activeProgram.chnl_cfg + ", livetv_url2 = " + activeProgram.livetv_url : "activeProgram is null"));
        }


        // If the holder is already playing there is nothing to start, and isPlaying is left
        // unchanged.
        if (dvbHolder.isPlaying()) {
            Log.d(TAG, "dvbPlayOrStop skip for dvbHolder isPlaying");
            return;
        }
		// Program mode cannot play without channel data.
		if (playType != 0 && activeProgram == null) {
			return;
		}

		if (!AccountPlayTimeTracker.sMe.onPlayStart(activeProgram)) {
            Log.d(TAG, "Account Play time used out skip play");
			showChildLockMsg();
			return;
		}

		// On DVB players the surface is hidden because the holder's own view, inserted at index 1,
		// shows the picture.
		activeVideo.setVisibility(HomedDataManager.isDvbPlayer() ? View.GONE : View.VISIBLE);
		View playerView = dvbHolder.initRemoteView(baseLine.getContext(),
				(View) activeVideo.getParent());
		if (playerView != null && playerView.getParent() == null) {
			((ViewGroup) playerContainer).addView(playerView, 1);
		}
        if (dvbHolder != null) {
            Log.d(TAG, "dvbPlayOrStop setVideoSurfaceHost");
            activeVideo.setVideoSurfaceHost(null, null);
            dvbHolder.setVideoSurfaceHost(HostActivity.getVideoSurfaceHost(), "1");
        }

		// playType 0 plays DVB data, except for the boot default channel: when it is also the last
		// channel and has a delivery URI, Homed data is used.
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
			// commonOp 43 may return an ad channel that plays first for its trial time.
			AbsChannel ad = (AbsChannel) StbApp.sApp.mOpApp.commonOp(43);
			// Live type 1 plays Homed data even on DVB. Otherwise the last channel is used if it
			// is the default and has DVB data, and else the last live channel.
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

				// An ad with a positive trial time plays first. Message 4 after that time switches
				// to dvbChannel through MSG_PLAY_DVB_CHANNEL.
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
					// If the host already plays this id, playback resumes instead of restarting;
					// commonOp 197 is told which action ran.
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
				// With no channel, commonOp 73 may supply an image; otherwise the failure is
				// counted, an error shown and a retry scheduled.
				Object videoImage = StbApp.sApp.mOpApp.commonOp(73);
				if (videoImage != null) {
					showDefaultVideoImage((Drawable) videoImage);
				} else {
					errorCount++;
					showVideoMsg("获取频道信息失败");
					scheduleErrorRetry();
				}
			}
		} else {
			// Homed route: when enabled, the channel is matched to DVB data by service id, and an
			// unknown service plays with frequency -1.
			dvbChannel = null;
			onVideoPrepared();
			AbsChannel channel = new HomedChannel(activeProgram);
			if (activeProgram.is_lock == 1
					&& BusinessConfig.getExtIntOption("block.channel.lock.screen", 0) == 0) {
				showChannelLocked();
			} else {
                Log.d(TAG, "resume getServiceId = " + channel.getServiceId());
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
		// Reached on every path of this method that does not return, including the locked Homed
		// case and the no-channel case, so isPlaying becomes true there too.
		setActiveLiveUniId(dvbPlayingId);
		StbApp.setMediaPlayingState(true);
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
	 * Image source order: the given drawable, commonOp 2, the theme image portal_video_image, then
	 * the default poster (tagged for async load while still loading). Text and tag are always
	 * cleared and the overlay is shown.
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
				if (poster instanceof ImageWorker.AsyncDrawable) {
					StaticResources.setTagForView("poster_default", videoDefaultImageView);
				} else {
					videoDefaultImageView.setBackgroundDrawable(StaticResources.getPosterDefault());
				}
			}
		} else {
			videoDefaultImageView.setBackgroundDrawable(videoImage);
		}

		videoDefaultImageView.setText(null);
		videoDefaultImageView.setTag(null);
		videoDefaultImageView.setVisibility(View.VISIBLE);
	}

	/**
	 * Updates the panel and schedules the next PF refresh at the current event's end plus 5 s, or
	 * after 600 s otherwise. Example: an event ending 120 s from now gives 125 s. activeProgram
	 * must be non-null.
	 */
	private void updateChannelInfo() {
        Log.d(TAG, "updateChannelInfo channel name=" + activeProgram.chnl_name + " ,sShowSmallVideoInfo :" + BusinessConfig.sShowSmallVideoInfo);
		if (!BusinessConfig.sShowSmallVideoInfo) return;
		baseLine.updateChannelInfo(activeProgram);

		uiHandler.removeMessages(MSG_UPDATE_CHANNEL_INFO);

		long delay = 10 * 60l;
        if (activeProgram.event_list != null && activeProgram.event_list.size() > 0) {
            EventLite event = activeProgram.event_list.get(0);
            long curTime = System.currentTimeMillis() / 1000;
            Log.d(TAG, "updateChannelInfo present=" + event.event_name + ", start=" + new Date(event.start_time * 1000L));
            if (event.start_time <= curTime && event.end_time >= curTime) {
                delay = event.end_time - curTime + 5; // request new info when show out
            }
        }
        Log.d(TAG, "updateChannelInfo schedule update channel info in " + delay + " seconds");

		uiHandler.sendEmptyMessageDelayed(MSG_UPDATE_CHANNEL_INFO, delay * 1000);
	}

	/**
	 * Loads present and following events for a channel. On DVB players, an id containing '-' is
	 * matched by the service id after the first '-' (e.g. "1-23" gives 23) or by the full id; if
	 * the id still contains '-', the request is skipped. Expired events are dropped, and play=true
	 * plays afterwards when not idle.
	 */
	private void updateChannelPf(String channelId, boolean play) {
        Log.d(TAG, "updateChannelPf channelId=" + channelId);
		if (!StbApp.isLogin() || channelId == null) {
            Log.d(TAG, "skip updateChannelPf");
			return;
		}

		if (channelId.contains("-") || activeProgram == null) {
			if (HomedDataManager.isDvbPlayer()) {
                ChannelDataSource cds = LiveApp.getInstance().dataSourceManager.getChannelSource();
				AbsChannel dvbChannel;

				if (BusinessConfig.sLiveChannelMathByServiceIdOnly) {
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
							// When dvbChannel is set, the channel name follows the DVB channel.
							if (dvbChannel != null) {
								activeProgram.chnl_name = dvbChannel.getChannelName();
                                Log.d(TAG, "sync to dvb channel name " + activeProgram.chnl_name);
							}
							updateChannelInfo();
						}
                        Log.d(TAG, "updateChannelPf resp play = " + play + ", idleState="
                                + idleState);
						if (play && idleState == 0) {
							playOrStopVideo();
						}
					}
				});

	}

    // 是否为沉浸式样式
    public boolean isImmersiveStyle() {
        // Full-screen pager lines, and lines with layout type 3, count as immersive. This picks
        // scene_1 and the full child-lock button.
        return baseLine instanceof FullscreenVideoPager ||
                (baseLine != null && baseLine.lineEntry != null &&
                        baseLine.lineEntry.lineConfig != null &&
                        baseLine.lineEntry.lineConfig.layoutType == 3);
    }

    /**
     * 服务器返回的数据为数字码的，转换需要的字符串码值
     * @param what 视频回调过来的错误码
     * @return 转换后的字符串错误码
     */
    public String convertErrorCode(int what) {
        // The default code is the decimal player code. A JSON info string replaces it with its
        // code field, which org.json's optString returns as "" when missing, and a non-empty field
        // is given the fixed prefix.
        String code = "" + what;
        Log.d(TAG, "convertErrorCode lastErrorMsg = " + lastErrorMsg);
        if (!TextUtils.isEmpty(lastErrorMsg)) {
            try {
                JSONObject errObj = new JSONObject(lastErrorMsg);
                code = errObj.optString("code");
                if (!TextUtils.isEmpty(code)) {
                    code = "iqiyi_error_" + code;
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        Log.d(TAG, "convertErrorCode what = " + what + ", code = " + code);
        return code;
    }

    /**
     * 服务器返回的数据为数字码的，转换需要的字符串码值
     * @param what 视频回调过来的错误码
     * @return
     * 0: 转换后的字符串错误码
     * 1: 要显示的错误信息
     */
    public String[] convertErrorCodeMsg(int what) {
        // Example: info with code 7 and content x gives the prefixed key for 7 and the message
        // "[7] x". Without content the message stays empty; without info both defaults remain.
        String code = "" + what;
        String msg = "";
        Log.d(TAG, "convertErrorCodeMsg lastErrorMsg = " + lastErrorMsg);
        if (!TextUtils.isEmpty(lastErrorMsg)) {
            try {
                JSONObject errObj = new JSONObject(lastErrorMsg);
                code = errObj.optString("code");
                String temp = errObj.optString("content");
                if (!TextUtils.isEmpty(temp)) {
                    if (!TextUtils.isEmpty(code)) {
                        msg = "[" + code + "] " + temp;
                    } else {
                        msg = temp;
                    }
                }
                if (!TextUtils.isEmpty(code)) {
                    code = "iqiyi_error_" + code;
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        Log.d(TAG, "convertErrorCodeMsg what = " + what + ", code = " + code +",msg = " + msg);
        return new String[]{code, msg};
    }


    /**
     * 显示倒计时
     */
    private void autoLiveCountdown() {

        // For play_content_type 7 the hint just becomes visible. Otherwise a countdown starts from
        // the shorter pending auto-to-live delay, the boot timer is restarted to match, the
        // channel icon is hidden and ticks run every 500 ms. No pending jump, a zero time or an
        // empty hint stops the countdown instead.
        if (baseLine  == null) {
            Log.d(TAG, "autoLiveCountdown baseLine is null ignore");
            return;
        }

        autoToLiveTip = (TextView) baseLine.findViewById(R.id.auto_to_live_hint);
        Log.d(TAG, "autoLiveCountdown autoToLiveTip = " + autoToLiveTip);
        if (autoToLiveTip != null) {

            if(enableVideoHintShow(baseLine) == true) {
                autoToLiveTip.setVisibility(View.VISIBLE);
                Log.d(TAG, "autoLiveCountdown: play_content_type == 7 set VISIBLE");
                return;
            }

            // Dropping a pending MSG_REFRESH_COUNTDOWN_TIME keeps a single countdown tick chain when this is called
            // again.
            uiHandler.removeMessages(MSG_REFRESH_COUNTDOWN_TIME);

            boolean hasAutoToLiveMsg = StbApp.sApp.uiHandler.hasMessages(StbApp.MSG_AUTO_TO_LIVE);
            boolean hasAutoToLiveBootMsg = StbApp.sApp.uiHandler.hasMessages(StbApp.MSG_BOOT_TO_LIVE);
            int time = 0;

            // Example: auto delay 30,000 ms and boot delay 10,000 ms both pending give a 10 s
            // countdown.
            if (hasAutoToLiveMsg && hasAutoToLiveBootMsg) {
                time = (int) (Math.min(BusinessConfig.sEnablePortalAutoToLiveTime, BusinessConfig.sPortalFirstLaunchToLiveDelay) / 1000);
            } else if (hasAutoToLiveMsg) {
                time = (int) (BusinessConfig.sEnablePortalAutoToLiveTime / 1000);
            } else if (hasAutoToLiveBootMsg) {
                time = (int) (BusinessConfig.sPortalFirstLaunchToLiveDelay / 1000);
            }

            Log.d(TAG, "autoLiveCountdown " + "hasAutoToLiveMsg = " + hasAutoToLiveMsg + ", hasAutoToLiveBootMsg = " + hasAutoToLiveBootMsg + ", time = " + time + ", sEnablePortalAutoToLiveTime = " + BusinessConfig.sEnablePortalAutoToLiveTime + ", sPortalFirstLaunchToLiveDelay = " + BusinessConfig.sPortalFirstLaunchToLiveDelay);

            // 频道图标
            this.channel = baseLine.findViewById(R.id.channel);

            if ((hasAutoToLiveMsg || hasAutoToLiveBootMsg) && time > 0 && !TextUtils.isEmpty(StringConfig.sAutoToLiveHint)) {
                // 重新发送开机自动进直播消息，重新开始计时
                if (hasAutoToLiveBootMsg) {
                    // Removing and resending MSG_BOOT_TO_LIVE restarts the boot timer at its full delay,
                    // so the jump lines up with the countdown that starts now rather than with the
                    // earlier send.
                    StbApp.sApp.uiHandler.removeMessages(StbApp.MSG_BOOT_TO_LIVE);
                    Log.d(TAG, "autoLiveCountdown " + "hasMessages " + StbApp.sApp.uiHandler.hasMessages(StbApp.MSG_BOOT_TO_LIVE));
                    Message msg = StbApp.sApp.uiHandler.obtainMessage(StbApp.MSG_BOOT_TO_LIVE, 1, 0);
                    StbApp.sApp.uiHandler.sendMessageDelayed(msg, BusinessConfig.sPortalFirstLaunchToLiveDelay);
                    Log.d(TAG, "autoLiveCountdown " + "resend msg = " + msg.getWhen());
                }

                if (channel != null && channel.getVisibility() == View.VISIBLE) {
                    // 隐藏频道图标
                    channel.setVisibility(View.GONE);
                }

                // 设置提示
                countdownTime = time;
                autoToLiveTip.setText(String.format(StringConfig.sAutoToLiveHint, countdownTime));
                autoToLiveTip.setVisibility(View.VISIBLE);
                countdownStart = SystemClock.elapsedRealtime();
                Log.d(TAG, "autoLiveCountdown " + "countdownStart = " + countdownStart);

                uiHandler.sendEmptyMessageDelayed(MSG_REFRESH_COUNTDOWN_TIME, 500);
            } else {
                // 停止倒计时显示
                stopShowCountdown();
                Log.d(TAG, "autoLiveCountdown " + "reset variable");
            }

        }
    }

    /**
     * 停止倒计时
     */
    private void stopShowCountdown() {
        // 恢复频道图标显示
        Log.d(TAG, "stopShowCountdown " + "channel = " + channel);
        // The channel icon comes back only for templates whose play is not 3 and whose content
        // type is 0, 3, 4 or 5. Both references are then set to null, so autoLiveCountdown must
        // find the views again.
        if (channel != null) {
            if (baseLine.lineEntry != null
                    && baseLine.lineEntry.template != null
                    && baseLine.lineEntry.template.play != null) {
                if (baseLine.lineEntry.template.play != 3) {
                    int playContentType = baseLine.lineEntry.template.play_content_type;

                    Log.d(TAG, "stopShowCountdown playContentType = " + playContentType);
                    if (playContentType == 0 || playContentType == 5 || playContentType == 3 || playContentType == 4)
                        channel.setVisibility(View.VISIBLE);
                }
            }
            channel = null;
        }
        // 清空提示
        if (autoToLiveTip != null) {
            autoToLiveTip.setText(null);
            autoToLiveTip.setVisibility(View.INVISIBLE);
            autoToLiveTip = null;
        }
        countdownTime = 0;
        countdownStart = 0;
    }
//自动跳转到频道结束


    // dvb播放器停止，释放资源
    public void stopDvbPlayer() {
        // Same teardown as the inactive branch of dvbPlayOrStop, but only on the DVB route, and a
        // pending end of idle is kept.
        boolean isDvbPlay = isDvbPlay();
        Log.d(TAG, "stopDvbPlayer isDvbPlay = " + isDvbPlay + ", isPlaying = " + isPlaying + ", dvbPlayingId = " + dvbPlayingId);
        if (isDvbPlay) {
            if (isPlaying) {
                dvbHolder.deleteWidget((View) activeVideo.getParent());
            }
            activeVideo.setVisibility(View.GONE);
            showDefaultVideoImage();
            sHelper.clearCallbackHandler();
            if (isPlaying) {
                StbApp.setMediaPlayingState(false);
                AccountPlayTimeTracker.sMe.onPlayStop();
            }
            isPlaying = false;
            dvbPlayingId = null;
            // 空闲消息待处理时重置空闲状态
            if (uiHandler.hasMessages(MSG_SET_STATE)) {
                idleState = 0;
                Log.d(TAG, "stopDvbPlayer save idle state");
            }
            // 释放缓存消息
            uiHandler.removeCallbacksAndMessages(null);
        }
    }

    // 出错重试：清除播放状态并安排重试
    public void dvbPlayerErrorRetry() {
        // Clears the holder and sets the retry state so the error overlay stays. A retry is then
        // scheduled, subject to the max-retry option.
        boolean isDvbPlay = isDvbPlay();
        Log.d(TAG, "dvbPlayerErrorRetry isPlaying = " + isPlaying + ", isDvbPlay = " + isDvbPlay);
        dvbHolder.clearPlaying();// 清除当前正在播放的dvb播放器
        isPlaying = false;
        errorRetryState = true;
        scheduleErrorRetry();
    }

    /**
     * Forces isPlaying, so the next stop call performs a full stop.
     */
    public void maybeSetIsPlaying() {
        Log.d(TAG, "maybeSetIsPlaying isPlaying = " + isPlaying);
        if (!isPlaying) {
            isPlaying = true;
        }
    }

    /**
     * A click (operateType 1) also sends message 18 with the current menu entry to MainActivity.
     * It then builds a column action with program, column, subject and position; the subject falls
     * back to the last remembered one. A focus enter (operateType 0, isLeave 0) remembers the
     * subject.
     */
    private void collectVideoOnClickData(Context ctx, String programName, String programId,
                                         String elementPos, int isLeave, String operateType) {

        Log.d(TAG, "collectVideoOnClickData: position = " + elementPos);
        // 点击播放频道
        if("1".equals(operateType) && StbApp.sApp.getCurrentActivity() instanceof MainActivity){
            MainActivity mainActivity1 = (MainActivity) StbApp.sApp.getCurrentActivity();
            Message message = new Message();
            message.obj = mainActivity1.getCurrentMenuEntry();
            message.arg1 = 1;
            message.what = 18;
            mainActivity1.uiHandler.sendMessage(message);
        }
        // 上报首页推荐埋点
        AppICHelper.Action jsonObject = AppICHelper.me.setColumAction(40, 1,
                0L, 0, "0", null, 0, "1", "0101");
        ((AppICHelper.ColunmAction) jsonObject).programids = AppICHelper.me.getProgramids(HomedDataManager.getColunmData(ctx));
        ((AppICHelper.ColunmAction) jsonObject).programName = programName;
        ((AppICHelper.ColunmAction) jsonObject).programId = programId;
        ((AppICHelper.ColunmAction) jsonObject).columId = HomedDataManager.getColumnID(ctx);
        ((AppICHelper.ColunmAction) jsonObject).columName = HomedDataManager.getColumnName(ctx);

        String videoSubjectId = "";
        String videoSubjectName = "";
        if (StbApp.sApp.getCurrentActivity() instanceof MainActivity) {
            MainActivity mainActivity = (MainActivity) StbApp.sApp.getCurrentActivity();
            if (mainActivity.getCurrentLineEntry() != null && mainActivity.getCurrentLineEntry().blockItem != null) {
                videoSubjectId = mainActivity.getCurrentLineEntry().blockItem.sub_id + "";
                videoSubjectName = mainActivity.getCurrentLineEntry().blockItem.sub_name;
            }
        }
        Log.d(TAG, "collectVideoOnClickData: videoSubjectId = " + videoSubjectId);
        if (TextUtils.isEmpty(videoSubjectId) || TextUtils.isEmpty(videoSubjectName)) {
            videoSubjectId = lastVideoSubjectId;
            videoSubjectName = lastVideoSubjectName;

            Log.d(TAG, "collectVideoOnClickData: videoSubjectId from  lastVideoSubjectId = " + videoSubjectId);
        }

        ((AppICHelper.ColunmAction) jsonObject).subjectId = videoSubjectId;
        ((AppICHelper.ColunmAction) jsonObject).subjectName = videoSubjectName;
        ((AppICHelper.ColunmAction) jsonObject).menuID = HomedDataManager.getColumnID(ctx) + "";
        ((AppICHelper.ColunmAction) jsonObject).menuName = HomedDataManager.getColumnName(ctx);
        ((AppICHelper.ColunmAction) jsonObject).operateType = operateType;
        ((AppICHelper.ColunmAction) jsonObject).elementPos = elementPos;
        ((AppICHelper.ColunmAction) jsonObject).drainageMode = "1";
        ((AppICHelper.ColunmAction) jsonObject).startTime = "";
        ((AppICHelper.ColunmAction) jsonObject).endTime = "";
        ((AppICHelper.ColunmAction) jsonObject).navigateName = "";
        ((AppICHelper.ColunmAction) jsonObject).isLeave = isLeave;
        ((AppICHelper.ColunmAction) jsonObject).appid = "";
        ((AppICHelper.ColunmAction) jsonObject).appName = "";
        ((AppICHelper.ColunmAction) jsonObject).programType = 1;
        ((AppICHelper.ColunmAction) jsonObject).hostId = "home";
        AppICHelper.me.trackColumAction(jsonObject);

        if ("0".equals(operateType) && isLeave == 0) {// 记录subjectId，subjectName
            lastVideoSubjectId = videoSubjectId;
            lastVideoSubjectName = videoSubjectName;
        }
    }

    // 系统静音时将播放器音量设为0
    private void setMediaVolume() {

        // When the system music stream is muted, the player volume is set to 0 after 300 ms on the
        // app handler.
        AudioManager audioManager = (AudioManager) StbApp.sApp.getSystemService(Context.AUDIO_SERVICE);
        boolean audioMute = SysUtils.isMute(audioManager, AudioManager.STREAM_MUSIC);
        Log.d(TAG, "setMediaVolume: audioMute = " + audioMute);

        if (audioMute) {
            StbApp.sApp.uiHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    activeVideo.setVolume(0, 0);
                }
            }, 300);
        }

    }

    /**
     * True only for a template with play_content_type 7; such lines show the hint permanently
     * without a countdown.
     */
    private boolean enableVideoHintShow(BaseLine baseLine) {
        return baseLine != null && baseLine.lineEntry != null && baseLine.lineEntry.template != null && baseLine.lineEntry.template.play_content_type == 7;
    }
}
