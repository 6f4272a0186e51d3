/*
 * Concrete channel backed by public fields: each abstract getter of AbsChannel returns the
 * matching field and setChannelNumber writes chNum. Only the intent scheme is answered here, which
 * with service type -1 lets maybeLaunchVirtualChannel start an intent, and trialTime feeds the
 * trial watch time in milliseconds.
 */
package com.melsadex.join.topway.homed.live.datasource;

public class BasicChannel extends AbsChannel {

    public String name;
    public String id;
    public int chNum;
    public int serviceId;
    public int serviceType;
    public long frequency;
    public int tsId;
    public int onId;
    public int type;
    public String intent;
    public int trialTime;

    @Override
    public String getUrlByScheme(String scheme) {
        // Every other scheme falls back to the base method, which returns null.
        if ("intent".equals(scheme)) {
            return intent;
        }
        return super.getUrlByScheme(scheme);
    }

    @Override
    public int getTrialWatchTimeMs() {
        return trialTime;
    }

    @Override
    public int getChannelNumber() {
        return chNum;
    }

    @Override
    public String getChannelName() {
        return name;
    }

    @Override
    public int getTsId() {
        return tsId;
    }

    @Override
    public int getOnId() {
        return onId;
    }

    @Override
    public long getFrequency() {
        return frequency;
    }

    @Override
    public int getServiceId() {
        return serviceId;
    }

    @Override
    public int getServiceType() {
        return serviceType;
    }

    @Override
    public int getType() {
        return type;
    }

    @Override
    public String getChannelId() {
        return id;
    }

    @Override
    public void setChannelNumber(int channel_number) {
        chNum = channel_number;
    }

    @Override
    public void setChannelTsTv(int is_tv) {
    }

}
