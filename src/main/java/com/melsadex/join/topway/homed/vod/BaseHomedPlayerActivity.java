/*
 * Abstract base for VOD player activities. It holds the playback fields taken from the launch
 * intent and records played ids in historyList, which onCreate creates. getNextRelateProgram pages
 * through related programs, skips those already played and announces the next one. doEndPlayAction
 * decides at the end of playback whether to show the details UI, restart playback, evaluate a
 * finish intent or finish. Subclasses supply restartPlayback.
 */
package com.melsadex.join.topway.homed.vod;

import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import cn.melsadex.android.LogHelper;
import cn.melsadex.android.net.imgcache.ImageFetcher;

import com.melsadex.join.homed.lib.data.homed.Program;
import com.melsadex.join.homed.stb.BusinessConfig;
import com.melsadex.join.homed.stb.StbApp;
import com.melsadex.join.homed.stb.StringConfig;
import com.melsadex.join.homed.stb.util.LocalIntentUtils;
import com.melsadex.join.mediaplayer.VideoSurface;
import com.melsadex.join.topway.homed.live.Messager;
import com.melsadex.join.topway.homed.live.manager.IManager;
import com.melsadex.join.topway.homed.live.manager.UIManager;

import java.util.HashSet;
import java.util.Set;

public abstract class BaseHomedPlayerActivity extends BasePlayerActivity implements IManager {

	protected static final String TAG = BaseHomedPlayerActivity.class.getSimpleName();
	public ImageFetcher mFetcher;
	public RecommendManager mRecommendManager;
	public OrderedRelativeLayout rootView;
	public VideoSurface videoview;
	public String labelName;
	public String seriesId;
	public int vodType = -1;
	public String name;
	public String chnlid;
	public String label;
	public String currentIdx;
	public String seriesIdx;
	public boolean ifEndEnsure = false;
	public String id; // 播放id
	public int details_type = BusinessConfig.sVodDetailsType;// 点播详情页模版
	public boolean hasNewIntent;
	public long initialSeek; // 设置进入播放的跳转
	public boolean isFromLiveEpg; // 是否从直播跳转进来
	public String _datafrom;
	public String source; // 扩展数据
	public boolean seriesIdChanged = true;// SeriesId是否改变。
	public String lastSeriesId;
	public String errorMsg;
	public boolean hasEnteredPay;// 付费页面启动标记
	public String _subject_id_;
	public String originId; // 原始视频id
	public String originalId;// 原始视频id
	public String originalLabelId;// 原始视频labelid
	public String templateKey;
	public volatile int loadingVersion;
	public String drainageMode;

	protected Set<String> historyList;// 历史记录
	protected long time;

	protected Program nextVideo;// 下一个推荐视频

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must run before isPlayed or getNextRelateProgram, because both read historyList.
		historyList = new HashSet<String>();
	}

	/**
	 * 是否已经播放过
	 */
	protected boolean isPlayed(String videoId) {
		// A null or empty id counts as not played.
		if (TextUtils.isEmpty(videoId)) {
			return false;
		}
		return historyList.contains(videoId);
	}

	/**
	 * 获取下一个视频并处理播放结束事件 若找不到视频 支持退出播放器处理
	 */
	protected void getNextRelateProgram(boolean isExitOnNoRecommondVideo) {
		if (!enablePlayRelateProgram()) {
			nextVideo = null;
			return;
		}
		int page = 0;
		// Asks for pages 0, 1, 2 and so on until one is null or its program is not in the history;
		// for example, if page 0 gives a played "A" and page 1 an unplayed "B", nextVideo is B.
		// The history is checked against the program name.
		do {
			nextVideo = mRecommendManager.getRelateProgram(page++);
			if (nextVideo == null)
				break;
		} while (isPlayed(nextVideo.name));

		if (nextVideo != null) {
			long duration = 0;
			if (videoPlayerControl != null) {
				// Converts milliseconds to seconds, so 125000 becomes 125, which is then compared
				// with the minimum durations.
				duration = videoPlayerControl.getDuration() / 1000;
			}
			Log.d(TAG, "getNextRelateProgram duration = " + duration + ", fragmentMin = " + BusinessConfig.sWillEndFragmentMinDuration + ", toastMin=" + BusinessConfig.sWillEndToastMinDuration);
			// The hint UI is preferred when it is enabled, ID_UI_VOD_DETAILS is not current and the fragment
			// minimum is exceeded. Otherwise a toast is shown only above the toast minimum, and
			// shorter programs get no notice.
			if (BusinessConfig.sVodNextHintFragment && getUIManager().getCurrentUID() != UIManager.ID_UI_VOD_DETAILS
					&& duration > BusinessConfig.sWillEndFragmentMinDuration) {
				getUIManager().showUI(UIManager.ID_UI_VOD_NEXT_HINT, "即将播放： " + nextVideo.name);
			} else if (duration > BusinessConfig.sWillEndToastMinDuration) {
				Messager.show("即将播放  下一节目", nextVideo.name, 2,
						5000);
			}
		} else if (isExitOnNoRecommondVideo) {
			// Only the notice is shown here; nothing in this method exits the player.
			Messager.show(StringConfig.getExtString("vod.recommend.no_next", "没有找到推荐节目，即将退出播放器"),
					5000);
		}
	}

	protected abstract void restartPlayback();

	/**
	 * Takes contentType from vodInfo, or from eventInfo if vodInfo is null, or 0 otherwise. In
	 * news mode, a contentType found in the configured list enables related playback whatever the
	 * global flag says.
	 */
	protected boolean enablePlayRelateProgram() {
		long contentType = 0;
		if (vodInfo != null) {
			contentType = vodInfo.content_type;
		} else if (eventInfo != null) {
			contentType = eventInfo.content_type;
		}
		if (BusinessConfig.sNewsImpl
				&& BusinessConfig.sVodAutoPlayRelateProgramContentTypes != null
				&& BusinessConfig.sVodAutoPlayRelateProgramContentTypes.contains(contentType)) {
			return true;
		}
		return BusinessConfig.sVodAutoPlayRelateProgram;
	}

	/**
	 * needDoCallope is passed to commonOp(151), and when it is true the finish intent is skipped
	 * in favour of finish().
	 */
	public void doEndPlayAction(boolean needDoCallope) {
		Log.d(TAG, "播放结束，没有推荐节目，退出播放器");

		String finishIntent = getIntent().getStringExtra("finish_intent");// 播放器退出事件
		Log.i(TAG, "doEndPlayAction showDetails = " + showDetails + "；details_type = " + details_type + "；hasVideoErrorTips = " + hasVideoErrorTips + ", finishIntent = " + finishIntent);

		// The details path runs only when details are shown, unless detail type 1 also has video
		// error tips.
		if (showDetails && (details_type != 1 || !hasVideoErrorTips)) {
			if (!mDetailsPlayVideo) {
				if (videoPlayerControl != null)
					videoPlayerControl.stop();
			}
			if (BusinessConfig.sVodDetailsEndPoster)// 详情页播放结束显示海报
				videoComplete = true;
			// A non-null result means the operation handled the end of playback, so nothing else
			// runs.
			Object obj = StbApp.sApp.mOpApp.commonOp(151, needDoCallope);
			Log.i(TAG, "doEndPlayAction object = " + obj);
			if (obj != null)
				return;

			if (getUIManager().getCurrentUID() != UIManager.ID_UI_VOD_DETAILS) {
				if (details_type == 1) {
						Log.d(TAG, "doEndPlayAction fullscreen detail, just exit");

					// A non-empty finish intent is evaluated instead of finishing, but only when
					// needDoCallope is false.
					if (!needDoCallope && !TextUtils.isEmpty(finishIntent)) {
						LocalIntentUtils.evalFunc(finishIntent);
					} else {
						finish();
					}
					return;
				}else {
					getUIManager().showUI(UIManager.ID_UI_VOD_DETAILS, null);
				}
				// Reached only after ID_UI_VOD_DETAILS is shown, because detail type 1 returns above.
				StbApp.sApp.mOpApp.commonOp(10);
			}
			LogHelper.i(TAG + " doEndPlayAction hasVideoErrorTips :" + hasVideoErrorTips+" ,errorMsg :"+errorMsg);
			if (hasVideoErrorTips && !TextUtils.isEmpty(errorMsg)) {
				// The error text is shown only if ID_UI_VOD_DETAILS is the current UI.
				if(getUIManager().getCurrentUID() == UIManager.ID_UI_VOD_DETAILS)
					getUIManager().showUI(UIManager.ID_UI_VOD_DETAILS, errorMsg);
			}
			// Playback restarts only when the details page started the video and the end poster is
			// turned off.
			if (mDetailsPlayVideo && !BusinessConfig.sVodDetailsEndPoster) {// 详情页触发
				restartPlayback();
			}
		} else {
			// Without the details path, the same op is tried first, and then the player exits
			// through the finish intent or finish().
			Object obj = StbApp.sApp.mOpApp.commonOp(151, needDoCallope);
			Log.i(TAG, "doEndPlayAction object = " + obj);
			if (obj != null)
				return;
			if (!needDoCallope && !TextUtils.isEmpty(finishIntent)) {
				LocalIntentUtils.evalFunc(finishIntent);
			} else {
				finish();
			}
		}
	}
}
