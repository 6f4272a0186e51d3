package com.ixrerix.dvblive.base;

/**
 * Configuration of the player side: channel 28 (JSRHYW). Province code and name are set per play.
 */
public class PlaySdkConfig extends AbstractSdkConfig {

    public PlaySdkConfig() {
        setChannelId(SdkInitManager.CHANNEL_ID_JSRHYW);
        setChannelName("JSRHYW");
        setInfoUrl("https://info.service.example");
    }

    @Override
    public String getErrorCodePrefix() {
        return "60";
    }
}
