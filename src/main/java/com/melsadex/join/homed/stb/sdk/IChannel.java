package com.melsadex.join.homed.stb.sdk;

/**
 * A live channel as the USB-live SDK gives it to other apps.
 */
public interface IChannel {
    String getChannelId();

    String getChannelName();

    /**
     * The name the operator gives it, before any local renaming.
     */
    String getOriginChannelName();

    String getChannelOriginalId();

    int getChannelNumber();

    long getFrequency();

    int getServiceId();

    int getServiceType();
}
