/*
 * Pairs an int resolution value with a free-form extraInfo string; both are public fields with
 * matching getters and setters.
 */
package com.ixrerix.dvblive.sdk.playersdk;

/**
 * 清晰度信息
 */
public class StreamInfo {
    public int resolution;//清晰度值
    public String extraInfo;//可以拓展存放码率等信息

    /**
     * Leaves resolution at 0 and extraInfo null.
     */
    public StreamInfo() {
    }

    public StreamInfo(int resolution) {
        this.resolution = resolution;
    }

    public String getExtraInfo() {
        return this.extraInfo;
    }

    public int getResolution() {
        return this.resolution;
    }

    public void setExtraInfo(String extraInfo) {
        this.extraInfo = extraInfo;
    }

    public void setResolution(int resolution) {
        this.resolution = resolution;
    }
}
