package com.melsadex.join.homed.stbportal.ui;

import android.content.Context;
import android.media.AudioManager;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.TextView;
import cn.melsadex.android.reflect.SysUtils;
import com.melsadex.join.homed.stb.AppICHelper;
import com.melsadex.join.homed.stb.BusinessConfig;
import com.melsadex.join.homed.stb.HomedDataManager;
import com.melsadex.join.homed.stb.R;
import com.melsadex.join.homed.stb.StbApp;
import com.melsadex.join.homed.stb.StringConfig;
import com.melsadex.join.homed.stb.account.admin.AccountPlayTimeTracker;
import com.melsadex.join.homed.stbportal.MainActivity;
import com.melsadex.join.homed.stbportal.ui.widget.BaseLine;
import com.melsadex.join.homed.stbportal.ui.widget.BaseVideoLine;
import com.melsadex.join.homed.stbportal.ui.widget.FullscreenVideoPager;
import com.melsadex.join.mediaplayer.VideoSurface;
import com.melsadex.join.protocol.a7.ServiceHelper;

import org.json.JSONException;
import org.json.JSONObject;

public class LiveVideoPlayHelper {
    private static final String TAG = LiveVideoPlayHelper.class.getSimpleName();
    private Handler uiHandler;
    private boolean isPlaying = false;
    private String dvbPlayingId = null;

    private SharedDvbPlayerHolder dvbHolder;
    private ServiceHelper sHelper;

    private BaseVideoLine baseLine;

    private String lastErrorMsg;

    public VideoSurface activeVideo;

    // 是否为沉浸式样式
    public boolean isImmersiveStyle() {
        // Immersive means either a fullscreen pager or a line whose layoutType is 3.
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
        // code starts as the number's decimal text. If lastErrorMsg parses, it is replaced by the
        // "code" field, which gives an empty string when the field is absent. It is prefixed only
        // when non-empty, e.g. {"code":"A01"} gives "iqiyi_error_A01". On a parse failure the
        // number is kept.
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
        // For {"code":"A01","content":"x"} this returns "iqiyi_error_A01" and "[A01] x". Without
        // content the message stays empty, and with content but no code it is just the content.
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

    private int countdownTime;
    private View channel;
    private long countdownStart;
    private TextView autoToLiveTip;


    /**
     * 显示倒计时
     */
    private void autoLiveCountdown() {

        if (baseLine  == null) {
            Log.d(TAG, "autoLiveCountdown baseLine is null ignore");
            return;
        }

        autoToLiveTip = (TextView) baseLine.findViewById(R.id.auto_to_live_hint);
        Log.d(TAG, "autoLiveCountdown autoToLiveTip = " + autoToLiveTip);
        if (autoToLiveTip != null) {

            // When play_content_type is 7 the hint is only made visible and no countdown starts,
            // so the channel icon is left as it is.
            if(enableVideoHintShow(baseLine) == true) {
                autoToLiveTip.setVisibility(View.VISIBLE);
                Log.d(TAG, "autoLiveCountdown: play_content_type == 7 set VISIBLE");
                return;
            }

            // Dropping a pending message 6 keeps a single countdown tick chain when this is called
            // again.
            uiHandler.removeMessages(6);

            boolean hasAutoToLiveMsg = StbApp.sApp.uiHandler.hasMessages(10);
            boolean hasAutoToLiveBootMsg = StbApp.sApp.uiHandler.hasMessages(11);
            int time = 0;

            // Both delays are in milliseconds and time is in whole seconds; with both messages
            // pending the shorter delay wins, e.g. 30000 and 10000 give 10.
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

            // The countdown runs only when a jump message is pending, the delay is at least one
            // second, and a hint format exists; otherwise any countdown already shown is cleared.
            if ((hasAutoToLiveMsg || hasAutoToLiveBootMsg) && time > 0 && !TextUtils.isEmpty(StringConfig.sAutoToLiveHint)) {
                // 重新发送开机自动进直播消息，重新开始计时
                if (hasAutoToLiveBootMsg) {
                    // Removing and resending message 11 restarts the boot timer at its full delay,
                    // so the jump lines up with the countdown that starts now rather than with the
                    // earlier send.
                    StbApp.sApp.uiHandler.removeMessages(11);
                    Log.d(TAG, "autoLiveCountdown " + "hasMessages " + StbApp.sApp.uiHandler.hasMessages(11));
                    Message msg = StbApp.sApp.uiHandler.obtainMessage(11, 1, 0);
                    StbApp.sApp.uiHandler.sendMessageDelayed(msg, BusinessConfig.sPortalFirstLaunchToLiveDelay);
                    Log.d(TAG, "autoLiveCountdown " + "resend msg = " + msg.getWhen());
                }

                if (channel != null && channel.getVisibility() == View.VISIBLE) {
                    // 隐藏频道图标
                    channel.setVisibility(View.GONE);
                }

                // 设置提示
                countdownTime = time;
                // The hint is a format string that receives the remaining seconds as its argument.
                autoToLiveTip.setText(String.format(StringConfig.sAutoToLiveHint, countdownTime));
                autoToLiveTip.setVisibility(View.VISIBLE);
                // elapsedRealtime is used as the start point so that changes to the wall clock do
                // not shift the countdown.
                countdownStart = SystemClock.elapsedRealtime();
                Log.d(TAG, "autoLiveCountdown " + "countdownStart = " + countdownStart);

                // The first countdown tick is due 500 ms from now.
                uiHandler.sendEmptyMessageDelayed(6, 500);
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
        if (channel != null) {
            // channel is only set after baseLine was checked non-null, so baseLine is not
            // re-checked here.
            if (baseLine.lineEntry != null
                    && baseLine.lineEntry.template != null
                    && baseLine.lineEntry.template.play != null) {
                // The channel icon comes back only when play is not 3 and the content type is 0,
                // 3, 4 or 5; for other types it stays hidden.
                if (baseLine.lineEntry.template.play != 3) {
                    int playContentType = baseLine.lineEntry.template.play_content_type;

                    Log.d(TAG, "stopShowCountdown playContentType = " + playContentType);
                    if (playContentType == 0 || playContentType == 5 || playContentType == 3 || playContentType == 4)
                        channel.setVisibility(View.VISIBLE);
                }
            }
            // Both view references are cleared, so a later stop does not touch views from an
            // earlier line.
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
        boolean isDvbPlay = isDvbPlay();
        Log.d(TAG, "stopDvbPlayer isDvbPlay = " + isDvbPlay + ", isPlaying = " + isPlaying + ", dvbPlayingId = " + dvbPlayingId);
        if (isDvbPlay) {
            // The widget is removed only when playback had started.
            if (isPlaying) {
                dvbHolder.deleteWidget((View) activeVideo.getParent());
            }
            activeVideo.setVisibility(View.GONE);
            showDefaultVideoImage();
            sHelper.clearCallbackHandler();
            // The play state and play-time tracker are stopped only when they were started, so a
            // stop is never sent without a start.
            if (isPlaying) {
                StbApp.setMediaPlayingState(false);
                AccountPlayTimeTracker.sMe.onPlayStop();
            }
            isPlaying = false;
            dvbPlayingId = null;
            // 空闲消息待处理时重置空闲状态
            if (uiHandler.hasMessages(2)) {
                idleState = 0;
                Log.d(TAG, "stopDvbPlayer save idle state");
            }
            // 释放缓存消息
            uiHandler.removeCallbacksAndMessages(null);
        }
    }

    private int idleState;
    private boolean errorRetryState = false;

    // 出错重试：清除播放状态并安排重试
    public void dvbPlayerErrorRetry() {
        boolean isDvbPlay = isDvbPlay();
        Log.d(TAG, "dvbPlayerErrorRetry isPlaying = " + isPlaying + ", isDvbPlay = " + isDvbPlay);
        dvbHolder.clearPlaying();// 清除当前正在播放的dvb播放器
        isPlaying = false;
        // errorRetryState is set before the retry is scheduled.
        errorRetryState = true;
        scheduleErrorRetry();
    }

    public void maybeSetIsPlaying() {
        Log.d(TAG, "maybeSetIsPlaying isPlaying = " + isPlaying);
        if (!isPlaying) {
            isPlaying = true;
        }
    }

    //点击率埋点
    private String lastVideoSubjectId, lastVideoSubjectName;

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
        // When the current line has no subject, the values last recorded for an operateType "0"
        // report with isLeave 0 are reused. These may be null before the first such report.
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

        // Only a report with operateType "0" and isLeave 0 updates the fallback subject.
        if ("0".equals(operateType) && isLeave == 0) {// 记录subjectId，subjectName
            lastVideoSubjectId = videoSubjectId;
            lastVideoSubjectName = videoSubjectName;
        }
    }
//点击率埋点结束

    boolean isMute;

    // 系统静音时将播放器音量设为0
    private void setMediaVolume() {

        AudioManager audioManager = (AudioManager) StbApp.sApp.getSystemService(Context.AUDIO_SERVICE);
        boolean audioMute = SysUtils.isMute(audioManager, AudioManager.STREAM_MUSIC);
        Log.d(TAG, "setMediaVolume: audioMute = " + audioMute);

        if (audioMute) {
            // Volume is set to 0 after 300 ms and only when the music stream is muted; nothing
            // here restores it.
            StbApp.sApp.uiHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    activeVideo.setVolume(0, 0);
                }
            }, 300);
        }

    }

    private boolean enableVideoHintShow(BaseLine baseLine) {
        return baseLine != null && baseLine.lineEntry != null && baseLine.lineEntry.template != null && baseLine.lineEntry.template.play_content_type == 7;
    }

}
