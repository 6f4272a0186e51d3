/*
 * Manages voice-control scenes built on the Xiri Scene API. Each register method stores an
 * executor and, unless its mode is already active, creates a Scene whose listener carries the JSON
 * command configuration, taken from assets or from a caller string. mState records only the latest
 * mode, and switching modes leaves earlier scene fields set until unregisterExecutor releases
 * every non-null one. When a command matches, XiriListener.onExecute routes it to the registered
 * executor by its _command text, speaking a feedback phrase first.
 */
package com.melsadex.xiri;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.util.Log;

import com.iflytek.xiri.Feedback;
import com.iflytek.xiri.scene.ISceneListener;
import com.iflytek.xiri.scene.Scene;
import com.melsadex.xiri.executor.OpenSoftExecutor;
import com.melsadex.xiri.executor.PageControlExecutor;
import com.melsadex.xiri.executor.TVControlExecutor;
import com.melsadex.xiri.executor.VideoControlExecutor;

public class XiriControlManager{
	
	protected static final String TAG = XiriControlManager.class.getSimpleName();
	private Scene vodTVScene;//点播/电视场景
	private Scene pageScene;//电子手册场景
	private Scene softScene;//应用场景
	private Scene customScene;//自定义场景
	
	private Context context;
	
	private VideoControlExecutor mVideoExecutor;//视频执行器
	private TVControlExecutor mTVExecutor;//电视执行器
	private PageControlExecutor mPageControlExecutor;//电子手册执行器
	private OpenSoftExecutor mOpenSoftExecutor;//软件执行器
	private Feedback feedback;

	// XIRI语音模式
	// 未初始化
	private static final int STATE_NOT_INITIALIZED = -1;
	// 软件场景
	private static final int STATE_SOFT_SCENE = 1;
	// 专题场景
	private static final int STATE_CUSTOM_SCENE = 101;
	// 电子手册场景
	private static final int STATE_PAGE_SCENE = 2;
	//点播/电视场景
	private static final int STATE_VOD_TV_SCENE = 0;
	/**
	 * Holds one of the STATE_ constants. A register call in the mode already active only swaps the
	 * executor and does not build a new scene.
	 */
	private int mState = STATE_NOT_INITIALIZED;
	
	public XiriControlManager(Context context){
		this.context = context;
		this.feedback = new Feedback(context);
	}
	
	/**
	 * Video and TV share the vod/TV scene, so registering video and then TV builds that scene once
	 * and only replaces mTVExecutor on the second call.
	 */
	public void registerVideoExecutor(VideoControlExecutor executor){
		Log.i(TAG, "registerVideoExecutor");
		mVideoExecutor = executor;
		if (mState == STATE_VOD_TV_SCENE)
			return;
		// Reached only when the mode differs: after registerPageExecutor mState is 2, so a new
		// vod/TV scene is built and mState becomes 0.
		vodTVScene = new Scene(context);
		vodTVScene.init(new XiriListener(AssetsHelper.readAssetsString(context,"vod_tv_scene.json")));
		mState = STATE_VOD_TV_SCENE;
	}
	
	public void registerTVExecutor(TVControlExecutor executor){
		Log.i(TAG, "registerTVExecutor");
		mTVExecutor = executor;
		if (mState == STATE_VOD_TV_SCENE)
			return;
		vodTVScene = new Scene(context);
		vodTVScene.init(new XiriListener(AssetsHelper.readAssetsString(context,"vod_tv_scene.json")));
		mState = STATE_VOD_TV_SCENE;
	}
	
	public void registerPageExecutor(PageControlExecutor executor){
		Log.i(TAG, "registerPageExecutor");
		mPageControlExecutor = executor;
		if (mState == STATE_PAGE_SCENE)
			return;
		pageScene = new Scene(context);
		pageScene.init(new XiriListener(AssetsHelper.readAssetsString(context,"page_scene.json")));
		mState = STATE_PAGE_SCENE;
	}
	
	public void registerOpenSoftExecutor(OpenSoftExecutor executor){
		Log.i(TAG, "registerOpenSoftExecutor");
		registerOpenSoftExecutor(executor, null);
	}
	
	/**
	 * scene is raw JSON text, and null or empty falls back to the home_scene.json asset. The mode
	 * check ignores this argument, so while already in soft mode a different scene string is not
	 * applied.
	 */
	public void registerOpenSoftExecutor(OpenSoftExecutor executor, String scene){
		Log.i(TAG, "registerOpenSoftExecutor scene = " + scene + ";mState = " + mState);
		mOpenSoftExecutor = executor;
		if (mState == STATE_SOFT_SCENE)
			return;
		softScene = new Scene(context);
		if(TextUtils.isEmpty(scene))
			softScene.init(new XiriListener(AssetsHelper.readAssetsString(context,"home_scene.json")));
		else
			softScene.init(new XiriListener(scene));
		mState = STATE_SOFT_SCENE;
	}
	
	
	/**
	 * The caller's listener receives the queries and commands directly, so none of the executors
	 * in this class are invoked for this scene.
	 */
	public void registerCustomExecutor(ISceneListener listener){
		Log.i(TAG, "registerCustomExecutor listener = " + listener);
		if (mState == STATE_CUSTOM_SCENE)
			return;
		customScene = new Scene(context);
		customScene.init(listener);
		mState = STATE_CUSTOM_SCENE;
	}
	
	/**
	 * Releases the scenes of every mode, not just the current one, then resets the mode so the
	 * next register call rebuilds its scene. Executor fields stay assigned. Does nothing if no
	 * scene was ever registered.
	 */
	public void unregisterExecutor(){
		Log.d(TAG, "unregisterExecutor start mState = " + mState);
		if (mState == STATE_NOT_INITIALIZED)
			return;
		if(vodTVScene != null){
			vodTVScene.release();
			vodTVScene = null;
		}
		if(pageScene != null){
			pageScene.release();
			pageScene = null;
		}
		if(softScene != null){
			softScene.release();
			softScene = null;
		}
		if(customScene != null){
			customScene.release();
			customScene = null;
		}
		mState = STATE_NOT_INITIALIZED;
		Log.d(TAG, "unregisterExecutor end mState = " + mState);
	}
	
	/**
	 * Callers in this class always pass state 1.
	 */
	public void feedback(String words, int state){
		if(feedback != null)
			feedback.feedback(words, state);
	}
	
	public void feedbackBegin(Intent intent){
		if(feedback != null)
			feedback.begin(intent);
	}
	
	/**
	 * Bridges one scene to this manager: onQuery supplies the command configuration, and onExecute
	 * dispatches matched commands to the manager's executor fields.
	 */
	private class XiriListener implements ISceneListener{
		private String queryStr;
		private String TAG = "XiriListener";
		
		public XiriListener(String queryStr){
			this.queryStr = queryStr;
		}
		
		@Override
		public String onQuery() {
			String result = null;
			// 未指定场景配置时使用默认的点播/电视场景
			if(TextUtils.isEmpty(queryStr)){
				result = AssetsHelper.readAssetsString(context,"vod_tv_scene.json");
			} else {
				result = queryStr;
			}
			Log.i(TAG, "onQuery:" + result);
			return result;
		}

		/**
	     * 基于 onQuery()返回的Json字符串，客户端根据识别的语音文本进行匹配，
	     * 当整句或者关键词命令匹配成功，则触发onExecute()，
	     * 方法参数 i 是所匹配成功的命令的intent，其中_scene的value为待执行功能所对应的场景名称；
	     * @note 必选接口
	     */
		@Override
		public void onExecute(Intent i) {
			Log.d(TAG,"onExecute is called");
			//开始播报语音
			if(feedback != null){
				feedback.begin(i);
			}
			// Only intents carrying _scene are handled. The soft_, column_ and tv_ prefix checks
			// run before the key_play, key_episode and key_page substring checks, and the first
			// match wins.
			if(i.hasExtra("_scene")){

				String cmd = i.getStringExtra("_command");
				Log.d(TAG, "_command = " + cmd);
				// Both soft_ and column_ commands pass the whole command string, prefix included,
				// to openSoft, so the executor decides the target.
				if(cmd.startsWith("soft_")){//应用跳转
					// When the needed executor is missing, handling stops silently, although
					// feedback.begin has already run for this intent.
					if(mOpenSoftExecutor == null){
						Log.d(TAG, "OpenSoftExecutor is null");
						return;
					}
					feedback("收到了业务跳转命令", 1);
					//跳转相关应用
					mOpenSoftExecutor.openSoft(cmd);
				} else if(cmd.startsWith("column_")){//栏目跳转
					if(mOpenSoftExecutor == null){
						Log.d(TAG, "OpenSoftExecutor is null");
						return;
					}
					feedback("收到了栏目跳转命令", 1);
					//跳转相关应用
					mOpenSoftExecutor.openSoft(cmd);
				} else if(cmd.startsWith("tv_")){
					if(mTVExecutor == null){
						Log.d(TAG, "TVExecutor is null");
						return;
					}
					// Only these exact tv_ commands act; any other tv_ command speaks nothing and
					// calls nothing.
					if(cmd.equals("tv_onCollect_true")) {
						feedback("收到了收藏", 1);
						mTVExecutor.onCollect(true);
					} else if(cmd.equals("tv_onCollect_false")) {
						feedback("收到了取消收藏", 1);
						mTVExecutor.onCollect(false);
					} else if(cmd.equals("tv_openCollect")) {
						feedback("收到了打开收藏", 1);
						mTVExecutor.openCollect();
					} else if(cmd.equals("tv_openRecommend")) {
						feedback("收到了打开热播推荐", 1);
						mTVExecutor.openRecommend();
					} else if(cmd.equals("tv_openEPG")) {
						feedback("收到了打开EPG", 1);
						mTVExecutor.openEPG();
					} else if(cmd.equals("tv_openBack")) {
						feedback("收到了打开回看", 1);
						mTVExecutor.openBack();
					} else if(cmd.equals("tv_startShfit")) {
						feedback("收到了进入时移", 1);
						mTVExecutor.startShfit();
					}
				} else if (cmd.contains("key_play")) {
					String action = i.getStringExtra("_action");
					Log.d(TAG, "xiri key_play");
					Log.d(TAG, "xiri _action = " + action);
					if(mVideoExecutor == null){
						Log.d(TAG, "VideoExecutor is null");
						return;
					}
					// FORWARD, BACKWARD, SEEK and RESTART must match exactly, while the later
					// branches test substrings. Because PAUSE is tested before PLAY and RESUME, an
					// action containing both PAUSE and PLAY pauses.
					if (action.equals("FORWARD")) { // 快进
						feedback("收到了快进指定时间", 1);
						// A missing offset extra yields -1, which is passed unchanged to the
						// executor, as in the BACKWARD branch.
						int offset = i.getIntExtra("offset", -1);
						Log.d(TAG, "xiri 快进" + offset + "秒");
						mVideoExecutor.fastForwardVideo(offset);
					} else if (action.equals("BACKWARD")) { // 快退
						feedback("收到了快退指定时间", 1);
						int offset= i.getIntExtra("offset", -1);
						Log.d(TAG, "xiri 快退" + offset + "秒");
						mVideoExecutor.rewindVideo(offset);
					} else if (action.equals("SEEK")) { // 跳转指定位置
						feedback("收到了跳到指定位置", 1);
						// A missing position extra defaults to 0, which seeks to the start.
						int position= i.getIntExtra("position", 0);
						Log.d(TAG, "xiri 跳转到" + position + "秒");
						mVideoExecutor.seekVideo(position);
					} else if (action.equals("RESTART")) { // 重头播放
						feedback("收到了重头播放", 1);
						Log.d(TAG, "xiri 重头播放");
						mVideoExecutor.restartVideo();
					} else if (action.contains("PAUSE")) { // 暂停
						feedback("收到了暂停", 1);
						Log.d(TAG, "xiri 暂停");
						mVideoExecutor.pauseVideo();
					} else if (action.contains("PLAY") || action.contains("RESUME")) { // 继续播放
						feedback("收到了播放", 1);
						Log.d(TAG, "xiri 继续播放");
						mVideoExecutor.playVideo();
					} else if (action.contains("EXIT")) { // 退出
						feedback("收到了退出", 1);
						Log.d(TAG, "xiri 退出");
						mVideoExecutor.closeVideo();
					}
				} else if (cmd.contains("key_episode")) {
					String action = i.getStringExtra("_action");
					Log.d(TAG, "xiri key_episode");
					Log.d(TAG, "xiri _action = " + action);

					if(mVideoExecutor == null){
						Log.d(TAG, "VideoExecutor is null");
						return;
					}
					if (action.equals("NEXT")) { // 下一集
						feedback("收到了下一集", 1);
						Log.d(TAG, "xiri 下一集");
						mVideoExecutor.nextEpisode();
					} else if (action.equals("PREV")) { // 上一集
						feedback("收到了上一集", 1);
						Log.d(TAG, "xiri 上一集");
						mVideoExecutor.previousEpisode();
					} else if (action.equals("INDEX")) { // 切换到指定集
						feedback("收到了跳到指定集", 1);
						// A missing index extra yields -1, passed unchanged to changeToEpisode.
						// The page branch below does the same with changeToPage.
						int index = i.getIntExtra("index", -1);
						Log.d(TAG, "xiri 切换到第" + index + "集");
						mVideoExecutor.changeToEpisode(index);
					}
				} else if (cmd.contains("key_page")) {
					String action = i.getStringExtra("_action");
					Log.d(TAG, "xiri key_page");
					Log.d(TAG, "xiri _action = " + action);
					if(mPageControlExecutor == null) {
						Log.d(TAG, "PageControlExecutor is null");
						return;
					}
					if (action.equals("NEXT")) { // 下一页
						feedback("收到了下一页", 1);
						Log.d(TAG, "xiri 下一页");
						mPageControlExecutor.nextPage();
					} else if (action.equals("PREV")) { // 上一页
						feedback("收到了上一页", 1);
						Log.d(TAG, "xiri 上一页");
						mPageControlExecutor.previousPage();
					} else if (action.equals("INDEX")) { // 切换到指定页
						feedback("收到了跳到指定页", 1);
						int index = i.getIntExtra("index", -1);
						Log.d(TAG, "xiri 切换到第" + index + "页");
						mPageControlExecutor.changeToPage(index);
					}
				}
			}
		}
	}
}
