/*
 * Base class for voice scene callbacks. onExecute first acknowledges the intent through the
 * manager, then routes on the "_command" extra to whichever executor interfaces the concrete
 * subclass itself implements. Commands starting with "soft_" or "column_" open software. Commands
 * containing "key_play", "key_episode" or "key_page" dispatch on "_action" to the video or page
 * methods, and anything else goes to handleCustomCmd. Each recognised action sends a text feedback
 * before it calls the executor, and a role the subclass lacks only logs and returns.
 */
package com.melsadex.xiri;

import android.content.Intent;
import android.util.Log;

import com.iflytek.xiri.scene.ISceneListener;
import com.melsadex.xiri.executor.OpenSoftExecutor;
import com.melsadex.xiri.executor.PageControlExecutor;
import com.melsadex.xiri.executor.TVControlExecutor;
import com.melsadex.xiri.executor.VideoControlExecutor;

public abstract class BaseSceneListener implements ISceneListener {

    protected XiriControlManager xiriControlManager;
    protected String TAG;

    public BaseSceneListener(XiriControlManager xiriControlManager) {
        this.xiriControlManager = xiriControlManager;
        // TAG is the runtime subclass's simple name, so the log lines show which concrete listener
        // handled the intent.
        this.TAG = this.getClass().getSimpleName();
    }

    @Override
    public void onExecute(Intent intent) {
        Log.d(TAG, "onExecute is called intent=" + intent.toUri(0));

        // 通知语音服务已接收到调度
        xiriControlManager.feedbackBegin(intent);

        // Only intents carrying "_scene" are dispatched; any other intent stops after the begin
        // acknowledgement.
        if (intent.hasExtra("_scene")) {
            String _command = intent.getStringExtra("_command");
            Log.d(TAG, "_command = " + _command);
            OpenSoftExecutor mOpenSoftExecutor = null;
            VideoControlExecutor mVideoExecutor = null;
            TVControlExecutor mTVControlExecutor = null;
            PageControlExecutor mPageControlExecutor = null;
            // Each instanceof test binds this object to one executor role it implements, and a
            // subclass may fill several roles. Roles it does not implement stay null, and the
            // branches below treat a null role as unregistered.
            if (this instanceof OpenSoftExecutor) {
                mOpenSoftExecutor = (OpenSoftExecutor) this;
            }
            if (this instanceof TVControlExecutor) {
                mTVControlExecutor = (TVControlExecutor) this;
            }
            if (this instanceof VideoControlExecutor) {
                mVideoExecutor = (VideoControlExecutor) this;
            }
            if (this instanceof PageControlExecutor) {
                mPageControlExecutor = (PageControlExecutor) this;
            }


            // Branch order matters: the prefix tests run before the substring tests. A command
            // such as "soft_key_play" is therefore handled as software, not as playback.
            if (_command.startsWith("soft_")) {
                //软件动作
                if (null == mOpenSoftExecutor) {
                    // 未注册或失效
                    Log.d(TAG, "OpenSoftExecutor is null");
                    return;
                }
                if (this instanceof OpenSoftExecutor) {
                    feedback("收到了业务跳转命令", 1);
                    ((OpenSoftExecutor) this).openSoft(_command);
                }

            } else if (_command.startsWith("column_")) {
                //软件栏目动作
                if (null == mOpenSoftExecutor) {
                    // 未注册或失效
                    Log.d(TAG, "OpenSoftExecutor is null");
                    return;
                }

                // This branch calls the manager's feedback directly, so a subclass override of
                // feedback() is not used for column commands.
                xiriControlManager.feedback("收到了栏目跳转命令", 1);
                mOpenSoftExecutor.openSoft(_command);

            } else if (_command.contains("key_play")) {
                //播放控制
                String action = intent.getStringExtra("_action");

                Log.d(TAG, "xiri key_play");
                Log.d(TAG, "xiri _action = " + action);
                if (null == mVideoExecutor) {
                    // 未注册或失效
                    Log.d(TAG, "VideoExecutor is null");
                    return;
                }
                // FORWARD, BACKWARD, SEEK and RESTART must match exactly, while the later actions
                // match by substring.
                if (action.equals("FORWARD")) {
                    //快进指定秒数
                    feedback("收到了快进指定时间", 1);
                    // A missing "offset" extra reaches the executor as -1, unchanged; the same
                    // holds for BACKWARD.
                    int offset = intent.getIntExtra("offset", -1);
                    Log.d(TAG, "xiri 快进" + offset + "秒");
                    mVideoExecutor.fastForwardVideo(offset);
                } else if (action.equals("BACKWARD")) {
                    //快退指定秒数
                    feedback("收到了快退指定时间", 1);
                    int offset = intent.getIntExtra("offset", -1);
                    Log.d(TAG, "xiri 快退" + offset + "秒");
                    mVideoExecutor.rewindVideo(offset);
                } else if (action.equals("SEEK")) {
                    //跳到指定播放位置（秒）
                    feedback("收到了跳到指定位置", 1);
                    // A missing "position" extra defaults to 0, so the seek goes to the start.
                    int position = intent.getIntExtra("position", 0);
                    Log.d(TAG, "xiri 跳转到" + position + "秒");
                    mVideoExecutor.seekVideo(position);
                } else if (action.equals("RESTART")) {
                    feedback("收到了重头播放", 1);
                    Log.d(TAG, "xiri 重头播放");
                    mVideoExecutor.restartVideo();
                } else if (action.contains("PAUSE")) {
                    feedback("收到了暂停", 1);
                    Log.d(TAG, "xiri 暂停");
                    mVideoExecutor.pauseVideo();
                } else if (action.contains("PLAY") || action.contains("RESUME")) {
                    feedback("收到了播放", 1);
                    Log.d(TAG, "xiri 继续播放");
                    mVideoExecutor.playVideo();
                } else if (action.contains("EXIT")) {
                    feedback("收到了退出", 1);
                    Log.d(TAG, "xiri 退出");
                    mVideoExecutor.closeVideo();
                }
            } else if (_command.contains("key_episode")) {
                //选集控制
                String action = intent.getStringExtra("_action");

                Log.d(TAG, "xiri key_episode");
                Log.d(TAG, "xiri _action = " + action);
                if (null == mVideoExecutor) {
                    // 未注册或失效
                    Log.d(TAG, "VideoExecutor is null");
                    return;
                }
                if (action.equals("NEXT")) {
                    //下一集
                    feedback("收到了下一集", 1);
                    Log.d(TAG, "xiri 下一集");
                    mVideoExecutor.nextEpisode();
                } else if (action.equals("PREV")) {
                    //上一集
                    feedback("收到了上一集", 1);
                    Log.d(TAG, "xiri 上一集");
                    mVideoExecutor.previousEpisode();
                } else if (action.equals("INDEX")) {
                    //跳到指定集编号
                    feedback("收到了跳到指定集", 1);
                    // A missing "index" extra is passed on as -1, as in the page branch below.
                    int index = intent.getIntExtra("index", -1);
                    Log.d(TAG, "xiri 切换到第" + index + "集");
                    mVideoExecutor.changeToEpisode(index);
                }
            } else if (_command.contains("key_page")) {
                //翻页控制
                String action = intent.getStringExtra("_action");

                Log.d(TAG, "xiri key_page");
                Log.d(TAG, "xiri _action = " + action);
                if (null == mPageControlExecutor) {
                    // 未注册或失效
                    Log.d(TAG, "PageControlExecutor is null");
                    return;
                }
                if (action.equals("NEXT")) {
                    //下一页
                    feedback("收到了下一页", 1);
                    Log.d(TAG, "xiri 下一页");
                    mPageControlExecutor.nextPage();
                } else if (action.equals("PREV")) {
                    //上一页
                    feedback("收到了上一页", 1);
                    Log.d(TAG, "xiri 上一页");
                    mPageControlExecutor.previousPage();
                } else if (action.equals("INDEX")) {
                    //跳到指定页编号
                    feedback("收到了跳到指定页", 1);
                    int index = intent.getIntExtra("index", -1);
                    Log.d(TAG, "xiri 切换到第" + index + "页");
                    mPageControlExecutor.changeToPage(index);
                }
            } else{
                // Any command matching none of the built-in patterns reaches the hook, together
                // with the full intent, so subclasses can read their own extras.
                handleCustomCmd(_command, intent);
            }
        }
    }

    /**
     * No-op by default; subclasses override it to handle their own commands.
     */
    protected void handleCustomCmd(String _command, Intent intent){}

    /**
     * Funnels feedback through the manager; subclasses may override it. Every call in this class
     * passes 1 as the execution value.
     */
    protected void feedback(String text, int execution) {
        xiriControlManager.feedback(text, execution);
    }
}
