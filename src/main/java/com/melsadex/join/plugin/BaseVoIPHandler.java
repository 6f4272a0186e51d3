package com.melsadex.join.plugin;

import android.content.Context;

/**
 * VOIP
 */
public class BaseVoIPHandler {
    /**
     * Default no-op instance until a plugin calls register.
     */
    private static BaseVoIPHandler sImpl = new BaseVoIPHandler();
    protected OnCallStateListener onCallStateListener;

    /**
     * Moves only the call-state listener to impl and clears it on the old instance. Nothing passed
     * to init is kept, so init must be called again on the new handler.
     */
    public static void register(BaseVoIPHandler impl) {
        if (sImpl.onCallStateListener != null) impl.onCallStateListener = sImpl.onCallStateListener;
        sImpl.onCallStateListener = null;

        sImpl = impl;
    }

    public static BaseVoIPHandler get() {
        return sImpl;
    }

    /**
     * 初始化
     */
    public void init(String localIp, String uid, String uname, String pwd, String ip, String port) {
    }

    /**
     * 是否已登录
     */
    public boolean isLogin() {
        // The base version always reports not logged in.
        return false;
    }

    /**
     * 拒绝呼叫
     *
     * @param extra   .额外信息
     */
    public void rejectCall(String account, String extra) {
    }

    /**
     * 应答来电
     *
     * @param ctx     .ui context
     * @param account .主叫
     */
    public void answerCall(Context ctx, String account) {
    }

    /**
     * 发起呼叫
     *
     * @param ctx     .ui context
     * @param account .被叫
     * @param extra   .额外信息
     */
    public void startCall(Context ctx, String account, String extra) {
    }

    /**
     * 设置静音
     */
    public void setMute(boolean mute) {
    }


    /**
     * 发送
     */
    public void pushExternalAudioFrame(byte[] data, long ts) {
    }

    /**
     * 挂断
     */
    public void hangUp() {

    }

    /**
     * 退出
     */
    public void exit() {

    }

    public void setOutFd(int fd) {
    }

    /**
     * 是否已连接
     */
    public Boolean isConnected() {
        // Boxed Boolean. The base version always returns false.
        return false;
    }

    public void setOnCallStateListener(OnCallStateListener listener) {
        onCallStateListener = listener;
    }

    public interface OnCallStateListener {
        /**
         * Codes for the state argument of onVideoCallState. These match the video talk values, but
         * there are no user join or leave codes.
         */
        int STATE_CALLING = 1;
        int STATE_CALL_CONNECTED = 2;
        int STATE_CALL_DISCONNECTED = 3;
        int STATE_CALL_FAILED = -1;

        /**
         * @param callerId .主叫
         * @param ext      .扩展信息
         */
        void onIncomingCall(String callerId, String ext);

        /**
         * @param state  .状态 , 值
         * @param userId .帐号
         * @param errMsg .错误信息
         */
        void onVideoCallState(int state, String userId, String errMsg);

        /**
         * @param callerId .主叫
         * @param err      .错误信息
         */
        void onCallEnd(String callerId, String err);
    }
}
