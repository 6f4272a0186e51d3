/*
 * Provides a replaceable process-wide voice control handler for video talk, whose instance methods
 * do nothing in the base and are overridden by whatever register installs, plus static helpers
 * that classify key events and inject key presses. Each key test funnels through matchKey.
 */
package com.melsadex.join.plugin;

import android.app.Instrumentation;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;

import org.json.JSONArray;

/**
 * 云视对讲语音控制
 */
public class BaseVideoTalkVoiceHandler {

    private static final String TAG = BaseVideoTalkVoiceHandler.class.getSimpleName();
    /**
     * Shared by every sendKeyEventCmd call.
     */
    private static Instrumentation instrumentation = new Instrumentation();
    private static BaseVideoTalkVoiceHandler sImpl = new BaseVideoTalkVoiceHandler();

    public static void register(BaseVideoTalkVoiceHandler impl) {
        sImpl = impl;
    }

    public static BaseVideoTalkVoiceHandler get() {
        return sImpl;
    }

    /**
     * 初始化语音VoIP相关组件
     */
    public void initVoIp(boolean forceLogin) {

    }

    /**
     * VoIp挂断
     */
    public void hangUp() {

    }

    /**
     * 保持RC处于唤醒状态
     */
    public void setRCAwake(boolean awake) {

    }

    /**
     * 播放sdk的audio
     */
    public void playAudio() {

    }

    public boolean handleVoice() {
        return false;
    }

    /**
     * The base returns 0 for any level, which is not a valid Android resource id.
     */
    public int getMicLevelResId(int db) {
        return 0;
    }

    public int getDb() {
        return 0;
    }

    public void setVolumeFactor(String factor) {

    }

    public static boolean isVoiceKey(KeyEvent event) {
        int keyCode = event.getKeyCode();
        return matchKey(keyCode, KeyEvent.KEYCODE_Q, "KEYCODE_Q")
                || matchKey(keyCode, KeyEvent.KEYCODE_P, "KEYCODE_P");
    }

    /**
     * True for E or W with no modifier check, unlike isVoiceW, which also needs Alt and Shift
     * held.
     */
    public static boolean isVoiceKeyE(KeyEvent event) {
        int keyCode = event.getKeyCode();
        return matchKey(keyCode, KeyEvent.KEYCODE_E, "KEYCODE_E") || matchKey(keyCode, KeyEvent.KEYCODE_W, "KEYCODE_W");
    }

    public static boolean isVoiceU(KeyEvent event) {
        return matchKey(event.getKeyCode(), KeyEvent.KEYCODE_U, "KEYCODE_U") && event.isAltPressed() && event.isCtrlPressed();
    }

    public static boolean isVoiceO(KeyEvent event) {
        return matchKey(event.getKeyCode(), KeyEvent.KEYCODE_O, "KEYCODE_O") && event.isAltPressed() && event.isShiftPressed();
    }

    public static boolean isVoiceW(KeyEvent event) {
        return matchKey(event.getKeyCode(), KeyEvent.KEYCODE_W, "KEYCODE_W") && event.isAltPressed() && event.isShiftPressed();
    }

    /**
     * Compares numerically when the platform's name for match equals str, as for KEYCODE_Q and
     * "KEYCODE_Q"; otherwise it logs the mismatch and falls back to comparing the name of keyCode
     * with str, so the result then depends on key names rather than numeric codes.
     */
    public static boolean matchKey(int keyCode, int match, String str) {
        String codeStr = KeyEvent.keyCodeToString(keyCode);
        String val = KeyEvent.keyCodeToString(match);
        if (TextUtils.equals(str, val)) {
            return keyCode == match;
        }
        Log.d(TAG, "matchKey val = " + match + ", str = " + str + ", valStr = " + val);
        return TextUtils.equals(codeStr, str);
    }

    /**
     * Injects a key down and up on a new thread each time, because Instrumentation's synchronous
     * key methods throw when called on the main thread and wait until the event has been handled.
     */
    public static void sendKeyEventCmd(final int keycode) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                instrumentation.sendKeyDownUpSync(keycode);
            }
        }).start();
    }

    /**
     * 是否正在录音，如recognizing，录音返回true，否则false
     */
    public boolean isRecording() {
        return false;
    }

    public boolean isVideoTalking() {
        return false;
    }

    public void hangup() {

    }

    public void exitVoip() {

    }

    /**
     * 语义解析
     */
    public void phoneCall(JSONArray slots, String raw_text) throws Exception {

    }

    public void phoneCall(String cmd) throws Exception {

    }

    public boolean handleGlobalKeyEvent(KeyEvent event) {
        return false;
    }

    public void callTalkTv() {

    }
}
