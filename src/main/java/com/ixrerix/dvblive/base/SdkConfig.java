package com.ixrerix.dvblive.base;

/**
 * Configuration of the login and pay side: channel 28 (JSRHYW).
 */
public class SdkConfig extends AbstractSdkConfig {

    public SdkConfig() {
        setChannelId(SdkInitManager.CHANNEL_ID_JSRHYW);
        setChannelName("JSRHYW");
        setInfoUrl("https://info.service.example");
    }

    @Override
    public String getErrorCodePrefix() {
        return "08";
    }
}
