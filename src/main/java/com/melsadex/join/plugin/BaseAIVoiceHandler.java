/*
 * Holds one process-wide voice handler: a default instance whose operations do nothing until
 * register swaps in an implementation, which get then returns. The listener, context and device id
 * set on the default before registration are carried over, so callers may configure the handler
 * before or after an implementation arrives.
 */
package com.melsadex.join.plugin;

import android.content.Context;

import java.util.List;
import java.util.Map;

public class BaseAIVoiceHandler {
    private static BaseAIVoiceHandler sImpl = new BaseAIVoiceHandler();
    protected OnVoiceResultListener onVoiceResultListener;
    protected Context context;
    protected String deviceId;

    public static void register(BaseAIVoiceHandler impl) {
        if (sImpl.onVoiceResultListener != null) impl.onVoiceResultListener = sImpl.onVoiceResultListener;
        // Runs even when the old values are null, so the new instance's context and device id are
        // always replaced by those of the instance it takes over from.
        impl.setContext(sImpl.context, sImpl.deviceId);
        sImpl.onVoiceResultListener = null;
        // The old instance drops its listener and context references once they have been handed
        // over.
        sImpl.context = null;
        sImpl = impl;
    }

    public static BaseAIVoiceHandler get() {
        return sImpl;
    }

    public void config(Map<String, String> ops) {

    }

    public void setOption(String key, String value) {
    }

    public String getOption(String key) {
        return null;
    }

    public void syncContacts(List<String> contacts) {
    }

    public void syncDict(String type, List<String> dict) {
    }

    public void tts(String text) {
    }

    public void nlp(String text, String context) {
    }

    public void initVoiceHandler() {
    }

    public void asrInit(String scene) {
    }

    public void asrPushData(byte[] data, int offset, int nbytes) {
    }

    public void asrEnd() {
    }

    public void setLocalCmds(List<String> cmds) {
    }

    public void setContext(Context context, String clientId) {
        this.context = context;
        this.deviceId = clientId;
    }

    public void setOnVoiceResultListener(OnVoiceResultListener listener) {
        onVoiceResultListener = listener;
    }

    public interface OnVoiceResultListener {
        void onLocalCmd(int type, String text, String intent);

        void onAsrResult(int type, String text, String context);

        void onNlpResult(int type, String text, String intent);

        void onTtsResult(int type, String text, String context);
    }
}
