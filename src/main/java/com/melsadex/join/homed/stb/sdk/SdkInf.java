package com.melsadex.join.homed.stb.sdk;

import java.util.List;

/**
 * The USB-live SDK: live TV through a USB dongle or a vGate for other apps. init first (the SDK
 * verifies its licence), then authorize a channel to get its play URL, and play it with a player
 * of createPlayer.
 */
public interface SdkInf {

    /**
     * The end of a long operation (a firmware upgrade, the dongle pairing): code 0 on success.
     */
    interface Callback {
        void onResult(int code, String data);
    }

    void setClassLoader(ClassLoader cl);

    void init(Object context, OnSdkStateListener listener);

    String getRegion();

    void startRegionSelection(Object context);

    void authorize(String channelId, String channelName, long frequency, int serviceId, OnAuthorizeResultListener listener);

    List<IChannel> getAllChannels();

    List<IChannelGroup> getChannelGroups();

    List<IChannel> getGroupChannels(String groupId);

    String getErrorMsg(long tick);

    int setProp(String type, String key, String value);

    String getProp(String type, String key);

    Object eval(Object ctx, String func);

    IPNPlayer createPlayer();

    Object commonOp(int opCode, Object... params);
}
