/*
 * Receives voice-command broadcasts and turns them into calls on a registered video or TV
 * executor. Registering either executor attaches two receivers to the context. One matches the
 * per-command action names, where an action's index in actionList picks the call. The other
 * matches VOICE_CONTROL_ACTION, where the first extra present picks the call. A receiver drops a
 * command whose executor is missing. unregisterExecutor detaches both receivers and clears both
 * executors. A TV executor that also implements VideoControlExecutor serves video commands too.
 */
package com.melsadex.join.topway.homed.live.voice;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.util.Log;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

/**
 * 语音控制 Manager
 */
public class VoiceControlManager {

	protected static final String TAG = VoiceControlManager.class.getSimpleName();

	private static final String FORWARD_PREFIX = "forward.";
	private static final String BACKWARD_PREFIX = "backward.";

	/**
	 * Action of the combined control broadcast; its extras, keyed by the constants below, choose
	 * the command.
	 */
	public static final String VOICE_CONTROL_ACTION = "cn.ccdt.VOICE_PLAY_CONTROL";

	/**
	 * Accepted values of the CONTROL_KEY extra; the received string is trimmed before comparison,
	 * so " play " still matches CONTROL_PLAY.
	 */
	public static final String CONTROL_NEXT = "next";
	public static final String CONTROL_PREVIOUS = "previous";
	public static final String CONTROL_PAUSE = "pause";
	public static final String CONTROL_PLAY = "play";

	/**
	 * Extra keys: FULLSCREEN and COLLECTION carry booleans, SPEED carries a numeric string.
	 */
	public static final String FULLSCREEN = "fullscreen";
	public static final String COLLECTION = "collection";
	public static final String SPEED = "speed";

	/**
	 * Extra keys are checked in the order direction, seekToTime, control, episode, collection,
	 * fullscreen, speed, and only the first one present is acted on.
	 */
	public static final String DIRECTION_KEY = "direction";
	public static final String EPISODE_KEY = "episode";
	public static final String SEEK_TIME_KEY = "seekToTime";
	public static final String CONTROL_KEY = "control";

	/**
	 * Per-command action names. Their position in actionList, not their declaration order, fixes
	 * which switch case in onVoiceKeyReceiver handles them.
	 */
	private String BC_VIDEO_CONTORL_PLAY = "voice_search_play_video";
	private String BC_VIDEO_CONTORL_SEEK = "voice_search_seek_video";
	private String BC_VIDEO_CONTORL_FASTFORWARD = "voice_search_fastForward_video";
	private String BC_VIDEO_CONTORL_REWIND = "voice_search_rewind_video";
	private String BC_VIDEO_CONTORL_PREVIOUS = "voice_search_previous_video";
	private String BC_VIDEO_CONTORL_NEXT = "voice_search_next_video";
	private String BC_VIDEO_CONTORL_PAUSE = "voice_search_pause_video";
	private String BC_VIDEO_CONTORL_STOP = "voice_search_stop_video";
	private String BC_VIDEO_CONTORL_CLOSE = "voice_search_close_video";
	/**
	 * Int extra with seconds for seek, fast-forward and rewind actions; when absent, -1 is passed
	 * to the executor.
	 */
	private String BC_VIDEO_EXTRA_SEEK_TIME = "voice_search_seek_video_extra";
	
	private String BC_TV_CONTORL_PREVIOUS = "voice_search_previous_tv";
	private String BC_TV_CONTORL_NEXT = "voice_search_next_tv";
	private String BC_TV_CONTORL_CLOSESTATION = "voice_search_closeStation_tv";
	private String BC_TV_CONTORL_SHIFT = "voice_search_shift_tv";
	private String BC_TV_EXTRA_CHANNEL_NAME = "voice_search_channel_name_tv_extra";
	private String BC_TV_EXTRA_CHANNEL_NUM = "voice_search_channel_num_tv_extra";
	private Context context;
	/**
	 * Ordered action names: indices 0 to 8 are video commands and 9 to 12 are TV commands, which
	 * the receiver's switch and its executor checks rely on.
	 */
	private List<String> actionList;

	public VoiceControlManager(Context context) {
		this.context = context;
		actionList = new ArrayList<String>();
		actionList.add(BC_VIDEO_CONTORL_PLAY);
		actionList.add(BC_VIDEO_CONTORL_SEEK);
		actionList.add(BC_VIDEO_CONTORL_FASTFORWARD);
		actionList.add(BC_VIDEO_CONTORL_REWIND);
		actionList.add(BC_VIDEO_CONTORL_PREVIOUS);
		actionList.add(BC_VIDEO_CONTORL_NEXT);
		actionList.add(BC_VIDEO_CONTORL_PAUSE);
		actionList.add(BC_VIDEO_CONTORL_STOP);
		actionList.add(BC_VIDEO_CONTORL_CLOSE);
		
		// TV entries go in as previous, shift, next, close station, giving indices 9, 10, 11 and
		// 12; changing this order changes which executor method runs.
		actionList.add(BC_TV_CONTORL_PREVIOUS);
		actionList.add(BC_TV_CONTORL_SHIFT);
		actionList.add(BC_TV_CONTORL_NEXT);
		actionList.add(BC_TV_CONTORL_CLOSESTATION);
	}

	private VideoControlExecutor mVideoExecutor;
	private TVControlExecutor mTVExecutor;

	/**
	 * True while both receivers are attached; it keeps them from being registered twice or
	 * unregistered when never registered.
	 */
	private boolean registered;

	/**
	 * 注册 Receiver 和控制执行器
	 * 
	 * @param executor
	 */
	public void registerVideoExecutor(VideoControlExecutor executor) {
		// The filter is rebuilt on each call but only used on the first registration.
		IntentFilter fliter = new IntentFilter();
		if(actionList != null){
			for (int i = 0; i < actionList.size(); i++) {
				fliter.addAction(actionList.get(i));
			}
		}
		// Receivers are attached once; a later register call of either kind only stores its
		// executor, so a video and a TV executor can be active together.
		if (!registered) {
			context.registerReceiver(onVoiceKeyReceiver, fliter);
			context.registerReceiver(mVoiceControlReceiver, new IntentFilter(VOICE_CONTROL_ACTION));
		}
		mVideoExecutor = executor;
		registered = true;
	}
	/**
	 * 注册 Receiver 和控制执行器
	 * 
	 * @param executor
	 */
	public void registerTVExecutor(TVControlExecutor executor) {
		IntentFilter fliter = new IntentFilter();
		if(actionList != null){
			for (int i = 0; i < actionList.size(); i++) {
				fliter.addAction(actionList.get(i));
			}
		}
		if (!registered) {
			context.registerReceiver(onVoiceKeyReceiver, fliter);
			context.registerReceiver(mVoiceControlReceiver, new IntentFilter(VOICE_CONTROL_ACTION));
		}
		mTVExecutor = executor;
		registered = true;
	}

	/**
	 * 注销 Receiver 和控制执行器
	 */
	public void unregisterExecutor() {
		// Both executors are dropped together, whichever one was registered.
		if (registered) {
			context.unregisterReceiver(onVoiceKeyReceiver);
			context.unregisterReceiver(mVoiceControlReceiver);
		}
		registered = false;
		mTVExecutor = null;
		mVideoExecutor = null;
	}

	private BroadcastReceiver onVoiceKeyReceiver = new BroadcastReceiver(){
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// An action not in the list yields -1. That value falls under the video check and,
			// when a video executor exists, reaches the default toast.
			int actionCode = actionList.indexOf(action);
			Log.i(TAG, action + " : " +actionCode);
			// This local lookup shadows the field, so a TV executor that also implements
			// VideoControlExecutor can serve video actions.
			VideoControlExecutor mVideoExecutor = getVideoControlExecutor();
			// Indices up to 8 need a video executor and indices above 8 a TV executor; without the
			// needed one the broadcast is dropped silently.
			if(actionCode <= 8 && mVideoExecutor == null){
				return;
			}
			if(actionCode > 8 && mTVExecutor == null){
				return;
			}
			switch (actionCode) {
			case 0:
				mVideoExecutor.playVideo();
				break;
			case 1:
				mVideoExecutor.seekVideo(intent.getIntExtra(BC_VIDEO_EXTRA_SEEK_TIME, -1));
				break;
			case 2:
				mVideoExecutor.fastForwardVideo(intent.getIntExtra(BC_VIDEO_EXTRA_SEEK_TIME, -1));
				break;
			case 3:
				mVideoExecutor.rewindVideo(intent.getIntExtra(BC_VIDEO_EXTRA_SEEK_TIME, -1));
				break;
			case 4:
				mVideoExecutor.previousEpisode();
				break;
			case 5:
				mVideoExecutor.nextEpisode();
				break;
			case 6:
				mVideoExecutor.pauseVideo();
				break;
			case 7:
				mVideoExecutor.stopVideo();
				break;
			case 8:
				mVideoExecutor.closeVideo();
				break;
			case 9:
				mTVExecutor.previousChannel();
				break;
			case 10:
				mTVExecutor.startShfit();
				break;
			case 11:
				mTVExecutor.nextChannel();
				break;
			case 12:
				mTVExecutor.close();
				break;

			default:
				Toast.makeText(context, "It's not working.", Toast.LENGTH_LONG).show();
				break;
			}
		}
	};
	private BroadcastReceiver mVoiceControlReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// The log prints the field, which can be null while the fallback lookup on the next
			// line still finds a TV executor.
			Log.d(TAG, "intent : " + intent.toUri(0) + ";mVideoExecutor : " + String.valueOf(mVideoExecutor));
			VideoControlExecutor mVideoExecutor = getVideoControlExecutor();
			// Only VOICE_CONTROL_ACTION with a usable video executor is handled; a TV executor
			// without video support gets nothing from this receiver.
			if (VOICE_CONTROL_ACTION.equals(intent.getAction()) && mVideoExecutor != null) {

				if (intent.hasExtra(DIRECTION_KEY)) {
					// Signed seconds: 30 fast-forwards by 30, -15 rewinds by 15 after the sign
					// flip, and 0 does nothing.
					int direction = intent.getIntExtra(DIRECTION_KEY, 0);
					Log.d(TAG, "direction : " + direction);
					if (direction > 0) {
						mVideoExecutor.fastForwardVideo(direction);
					} else if (direction < 0) {
						mVideoExecutor.rewindVideo(-direction);
					}
				} else if (intent.hasExtra(SEEK_TIME_KEY)) {
					// 0 and positive values seek to that time, -1 and -2 pass through unchanged,
					// and any other negative value is ignored.
					int time = intent.getIntExtra(SEEK_TIME_KEY, 0);
					if (time == 0) {
						mVideoExecutor.seekVideo(0);
					} else if (time > 0) {
						mVideoExecutor.seekVideo(time);
					} else if (time == -1) {
						mVideoExecutor.seekVideo(time);
					} else if (time == -2) {
						mVideoExecutor.seekVideo(time);
					}
				} else if (intent.hasExtra(CONTROL_KEY)) {
					String control = intent.getStringExtra(CONTROL_KEY);
					if (control != null) {
						control = control.trim();
					}
					Log.d(TAG, "control : " + control);
					if (CONTROL_PLAY.equals(control)) {
						mVideoExecutor.playVideo();
					} else if (CONTROL_PAUSE.equals(control)) {
						mVideoExecutor.pauseVideo();
					} else if (CONTROL_PREVIOUS.equals(control)) {
						mVideoExecutor.previousEpisode();
					} else if (CONTROL_NEXT.equals(control)) {
						mVideoExecutor.nextEpisode();
					}
				} else if (intent.hasExtra(EPISODE_KEY)) {
					// Negative episodes, including the -1 default, are ignored.
					int episode = intent.getIntExtra(EPISODE_KEY, -1);
					Log.d(TAG, "episode : " + episode);
					if (episode >= 0) {
						mVideoExecutor.changeToEpisode(episode);
					}
				} else if (intent.hasExtra(COLLECTION)) {
					boolean collect = intent.getBooleanExtra(COLLECTION, false);
					mVideoExecutor.collection(collect);
				} else if (intent.hasExtra(FULLSCREEN)) {
					boolean fullscreen = intent.getBooleanExtra(FULLSCREEN, false);
					mVideoExecutor.fullscreen(fullscreen);
				} else if (intent.hasExtra(SPEED)) {
					// Speed arrives as a string such as "1.5"; null is ignored, and unparsable
					// text is logged and dropped.
					String speedValue = intent.getStringExtra(SPEED);
					if (speedValue != null) {
						try {
							float speed = Float.parseFloat(speedValue.trim());
							mVideoExecutor.setSpeed(speed);
						} catch (NumberFormatException e) {
							Log.w(TAG, "speed : " + speedValue);
						}
					}
				}
			}
		}
	};
	/**
	 * 视频控制执行器
	 * <ul>
	 * <li>播放 {@link #playVideo()}</li>
	 * <li>暂停 {@link #pauseVideo()}</li>
	 * <li>停止 {@link #stopVideo()}</li>
	 * <li>关闭 {@link #closeVideo()}</li>
	 * <li>快进 {@link #fastForwardVideo(int)}</li>
	 * <li>指定进度 {@link #seekVideo(int)}</li>
	 * <li>倒退 {@link #rewindVideo(int)}</li>
	 * <li>切换剧集 {@link #changeToEpisode(int)}</li>
	 * <li>下一集 {@link #nextEpisode()}</li>
	 * <li>上一集 {@link #previousEpisode()}</li>
	 * <li>全屏 {@link #fullscreen(boolean)}</li>
	 * <li>收藏 {@link #collection(boolean)}</li>
	 * <li>加速播放 {@link #setSpeed(float)}</li>
	 * </ul>
	 */
	public interface VideoControlExecutor {
		/**
		 * 从暂停处继续播放视频
		 */
		public void playVideo();

		/**
		 * 暂停视频
		 */
		public void pauseVideo();

		/**
		 * 停止播放视频，并停留在当前画面
		 */
		public void stopVideo();

		/**
		 * 关闭视频（返回视频列表画面）
		 */
		public void closeVideo();

		/**
		 * 快进播放视频到指定时间点 （单位：秒）
		 * 
		 * @param time
		 *            指定快进时间（单位：秒）
		 */
		public void fastForwardVideo(int time);

		/**
		 * 跳转到指定时间点 （单位：秒）
		 * 
		 * @param time
		 *            指定时间点 （单位：秒）
		 */
		public void seekVideo(int time);

		/**
		 * 快退视频到指定时间点 （单位：秒）
		 * 
		 * @param time
		 *            指定快退时间 （单位：秒）
		 */
		public void rewindVideo(int time);

		/**
		 * 切换到指定集数的视频
		 * 
		 * @param step
		 *            集数
		 */
		public void changeToEpisode(int step);

		/**
		 * 播放下一集
		 */
		public void nextEpisode();

		/**
		 * 播放上一集
		 */
		public void previousEpisode();

		/**
		 * 调整大小或者全屏
		 * 
		 * @param fullscreen
		 *            true: 全屏; false: 恢复默认大小
		 */
		public void fullscreen(boolean fullscreen);

		/**
		 * 收藏这个视频
		 * 
		 * @param b
		 *            true: 收藏; false: 取消收藏
		 */
		public void collection(boolean b);

		/**
		 * 加速播放
		 * 
		 * @param speed
		 *            播放倍速
		 */
		public void setSpeed(float speed);
	}
	
	/**
	 * 电视控制执行器
	 * <ul>
	 * <li>下一个频道 {@link #nextChannel()}</li>
	 * <li>上一个频道 {@link #previousChannel()}</li>
	 * <li>启动时移 {@link #startShfit()}</li>
	 * <li>关闭 {@link #close()}</li>
	 * </ul>
	 */
	public interface TVControlExecutor {
		/**
		 * 播放下一个频道
		 */
		public void nextChannel();

		/**
		 * 播放上一个频道
		 */
		public void previousChannel();

		/**
		 * 启动时移
		 */
		public void startShfit();

		/**
		 * 关闭
		 */
		public void close();
		
	}
	/**
	 * Returns mVideoExecutor if set; otherwise mTVExecutor when it also implements
	 * VideoControlExecutor; else null.
	 */
	private VideoControlExecutor getVideoControlExecutor(){
		return mVideoExecutor == null ? (mTVExecutor instanceof VideoControlExecutor ? ((VideoControlExecutor)mTVExecutor) : null) : mVideoExecutor;  
	}

}
