package com.melsadex.join.homed.stb.sdk;

/**
 * A group of live channels as the USB-live SDK gives it to other apps.
 */
public interface IChannelGroup {
    String getGroupId();

    String getGroupName();
}
