package com.melsadex.join.plugin;

/**
 * Replaceable default whose commands do nothing. register swaps the instance outright and carries
 * no state over.
 */
public class BaseAIVoiceHandler2 {
    private static BaseAIVoiceHandler2 sImpl = new BaseAIVoiceHandler2();

    public static void register(BaseAIVoiceHandler2 impl) {
        sImpl = impl;
    }

    public static BaseAIVoiceHandler2 get() {
        return sImpl;
    }

    /**
     * 停止录制
     */
    public void stopRecord() {

    }

    /**
     * 清空命令
     *
     * @param id 注册id
     */
    public void clearCmd(String id) {
    }

    /**
     * 注册命令
     *
     * @param id     注册id
     * @param cmds   命令mapping
     */
    public void registerCmd(String id, String prefix, Object cmds) {
    }
}
