/*
 * Holds one process-wide video talk handler: a default instance whose call, classroom and audio
 * operations do nothing until register replaces it with an implementation, and get returns
 * whichever is current. register moves the call-state listener to the new instance and replays
 * init with the stored appid, token and extra, so setup done on the default survives the swap.
 * Audio pushed or fetched through the external audio methods only reaches an implementation; the
 * base returns no data.
 */
package com.melsadex.join.plugin;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.widget.FrameLayout;

/**
 * 云视对讲
 */
public class BaseVideoTalkHandler {

    private static BaseVideoTalkHandler sImpl = new BaseVideoTalkHandler();
    /**
     * Public and not final, so any code may change these defaults at runtime; no method in this
     * class reads them.
     */
    public static int MIC_SAMPLE_RATE = 16000;
    public static String IPANEL_CLOUD_HOST = "videotalk.example";
    protected OnVideoCallStateListener onVideoCallStateListener;
    protected String appid, token, extra;
    /**
     * Plain flag kept only through its getter and setter; no other method here reads it, and
     * register does not copy it to the new instance.
     */
    private boolean remoteVideoControlled;

    public static void register(BaseVideoTalkHandler impl) {
        if (sImpl.onVideoCallStateListener != null)
            impl.onVideoCallStateListener = sImpl.onVideoCallStateListener;
        sImpl.onVideoCallStateListener = null;

        // The replay happens only when an appid was set, so init values given with an empty or
        // null appid are not passed on, and the token and extra then stay unset on the new
        // instance.
        if (!TextUtils.isEmpty(sImpl.appid)) {
            impl.init(sImpl.appid, sImpl.token, sImpl.extra);
        }
        sImpl = impl;
    }

    public static BaseVideoTalkHandler get() {
        return sImpl;
    }

    public void init(String appid, String token, String extra) {
        this.appid = appid;
        this.token = token;
        this.extra = extra;
    }

    /**
     * 加入课堂
     *
     * @param callJson .课堂信息
     * @param extra    .额外信息
     */
    public void joinClass(String callJson, String extra) {
    }

    /**
     * 课堂加入聊天室
     *
     * @param roomID .聊天室ID
     */
    public void joinChatRoom(String roomID) {
    }

    /**
     * 初始化课堂
     *
     * @param board         .白板容器
     * @param remoteVideo   .远端视屏容器
     * @param screenSharing .屏幕共享容器
     */
    public void initRoom(FrameLayout board, FrameLayout remoteVideo, FrameLayout screenSharing) {
    }

    /**
     * 切换屏幕
     *
     * @param fullscreen .
     */
    public void toggleScreen(boolean fullscreen) {
    }

    public boolean isRemoteVideoControlled() {
        return remoteVideoControlled;
    }

    public void setRemoteVideoControlled(boolean remoteVideoControlled) {
        this.remoteVideoControlled = remoteVideoControlled;
    }

    /**
     * 申请/取消发言
     */
    public void speakingRequest(boolean on) {
    }

    /**
     * 发送课堂消息
     *
     * @param action .消息类型
     * @param extra  .
     */
    public void sendClassMessage(String action, String uid, String extra) {
    }

    /**
     * 拒绝来电
     */
    public void rejectCall(String from, String extra) {
    }

    /**
     * 应答来电
     *
     * @param ctx  .ui上下文
     * @param from .主叫方标识
     * @param type .呼入类型
     */
    public void answerCall(Context ctx, String from, int type) {
    }

    /**
     * 发起呼叫
     *
     * @param ctx        .ui上下文
     * @param to         .呼叫目标
     * @param type       .呼叫类型
     */
    public void startCall(Context ctx, String to, int type, String callerInfo) {
    }

    /**
     * 等待和监听
     *
     * @param number   .号码
     * @param callerId .主叫ID
     */
    public void waitingAndListener(String number, String callerId, Object prefix) {
    }

    /**
     * 挂机
     */
    public void hangUp() {
    }

    /**
     * 动态添加视频到当前通话
     */
    public void addPerson(String number, String callerId) {
    }

    /**
     * 从当前通话中动态移除指视频
     */
    public void removePerson(String number, String callerId) {
    }

    /**
     * 使用借助外置扬声器直接播放远端音频
     */
    public void playExternalAudioBySelf(boolean on) {
    }

    /**
     * 禁用/启用录音；
     */
    public void setMute(String number, boolean yes) {
    }

    /**
     * 禁用/启用本地摄像头显示
     *
     * @param number .
     */
    public void setLocalVideo(String number, boolean yes) {
    }

    public void setExternalAudioParam(int sampleRate, int channels, int format) {
    }

    public void pushExternalAudioFrame(byte[] data, long timestamp) {
    }

    /**
     * The base returns null rather than an empty array, so callers must handle null while no
     * implementation is registered.
     */
    public byte[] fetchExternalAudioFrame(int max) {
        return null;
    }

    /**
     * Returns a boxed Boolean; the base always answers false.
     */
    public Boolean isConnected() {
        return false;
    }

    /**
     * Stored on the current instance; when register later swaps implementations, a listener set
     * here moves to the new one.
     */
    public void setOnVideoCallStateListener(OnVideoCallStateListener listener) {
        onVideoCallStateListener = listener;
    }

    /**
     * State codes passed to onVideoCallState: the positive values 1 to 5 track call and
     * participant progress, while failure uses -1.
     */
    public interface OnVideoCallStateListener {
        int STATE_CALLING = 1;
        int STATE_CALL_CONNECTED = 2;
        int STATE_CALL_DISCONNECTED = 3;
        int STATE_USER_JOIN = 4;
        int STATE_USER_LEFT = 5;
        int STATE_CALL_FAILED = -1;

        /**
         * 收到来电
         *
         * @param number   .被叫号码
         * @param callerId .主叫ID
         */
        void onIncomingCall(String number, String callerId, int type, String prefix);

        /**
         * 通话状态改变
         */
        void onVideoCallState(int state, String number, String errMsg);

        /**
         * 通话结束
         */
        void onCallEnd(String number, String errMsg);

        void onLocaleFrame(String title, View view, String prefix);

        void onNewRemoteFrame(String title, String id, View view, String prefix);

        /**
         * 举手状态改变
         *
         * @param userId .
         */
        void onHandUpState(int state, String userId);
    }
}
