/*
 * Carries playback parameters for a video; each field is public and also has a plain getter and
 * setter, so code may read or write it either way with the same effect.
 */
package com.ixrerix.dvblive.sdk.playersdk;

import java.util.List;

/**
 * 播放参数
 */
public final class PlayerVideoInfo {
    public int videoDuration;
    public String playUrl;
    public int videoHeight;
    public int videoWidth;
    public List<Integer> allDefinitions;
    public List<StreamInfo> streamInfos;
    public boolean isPreview;
    public boolean supportDlna;
    public int previewDuration;
    public boolean canBuffering;
    /**
     * Explicitly false, the same as the Java default; isLive below is set the same way.
     */
    public boolean isOffLine = false;
    public boolean isDrmVideo;

    //是否是直播
    public boolean isLive = false;

    /**
     * Leaves all fields at defaults: ints 0, lists and playUrl null, booleans false.
     */
    public PlayerVideoInfo() {
    }

    /**
     * Takes height before width, so a 1920x1080 video is passed as (duration, 1080, 1920); the
     * other fields keep their defaults.
     */
    public PlayerVideoInfo(int videoDuration,
                           int videoHeight,
                           int videoWidth) {
        this.videoDuration = videoDuration;
        this.videoHeight = videoHeight;
        this.videoWidth = videoWidth;
    }

    public List<Integer> getAllDefinitions() {
        return this.allDefinitions;
    }

    public String getPlayUrl() {
        return this.playUrl;
    }

    public int getPreviewDuration() {
        return this.previewDuration;
    }

    public List<StreamInfo> getStreamInfos() {
        return this.streamInfos;
    }

    public int getVideoDuration() {
        return this.videoDuration;
    }

    public int getVideoHeight() {
        return this.videoHeight;
    }

    public int getVideoWidth() {
        return this.videoWidth;
    }

    public boolean isCanBuffering() {
        return this.canBuffering;
    }

    public boolean isDrmVideo() {
        return this.isDrmVideo;
    }

    public boolean isLive() {
        return this.isLive;
    }

    public boolean isOffLine() {
        return this.isOffLine;
    }

    public boolean isPreview() {
        return this.isPreview;
    }

    public boolean isSupportDlna() {
        return this.supportDlna;
    }

    /**
     * Stores the caller's list reference, not a copy, so later changes to that list are seen
     * through getAllDefinitions() and the public field.
     */
    public void setAllDefinitions(List<Integer> allDefinitions) {
        this.allDefinitions = allDefinitions;
    }

    public void setCanBuffering(boolean canBuffering) {
        this.canBuffering = canBuffering;
    }

    /**
     * Writes the isDrmVideo field; the getter keeps the is prefix while the setter drops it.
     */
    public void setDrmVideo(boolean drmVideo) {
        this.isDrmVideo = drmVideo;
    }

    public void setLive(boolean live) {
        this.isLive = live;
    }

    public void setOffLine(boolean offLine) {
        this.isOffLine = offLine;
    }

    public void setPlayUrl(String playUrl) {
        this.playUrl = playUrl;
    }

    public void setPreview(boolean preview) {
        this.isPreview = preview;
    }

    public void setPreviewDuration(int previewDuration) {
        this.previewDuration = previewDuration;
    }

    /**
     * Like setAllDefinitions, keeps the list reference as given, null included.
     */
    public void setStreamInfos(List<StreamInfo> streamInfos) {
        this.streamInfos = streamInfos;
    }

    public void setSupportDlna(boolean supportDlna) {
        this.supportDlna = supportDlna;
    }

    public void setVideoDuration(int videoDuration) {
        this.videoDuration = videoDuration;
    }

    public void setVideoHeight(int videoHeight) {
        this.videoHeight = videoHeight;
    }

    public void setVideoWidth(int videoWidth) {
        this.videoWidth = videoWidth;
    }
}
