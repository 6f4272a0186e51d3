/*
 * Plain mutable holder for one source's pingback values: four identifying strings, the play URL, a
 * VideoType and three int flags. It has no logic, so every getter returns exactly what the last
 * setter stored. Nothing checks the values: a null string or a flag outside its codes is kept as
 * given. References that are never set stay null.
 */
package com.ixrerix.dvblive.player.protobuf;

import com.ixrerix.dvblive.player.protobuf.rule.VideoType;

/**
 * What the play pingbacks of one source report about it. isDrm is 2 for DRM and 1 otherwise,
 * isPreview 1 for a trial and 2 otherwise; -99 is unknown.
 */
public class PingbackInfo {

    private String mediaInfo;
    private String extraInfo;
    private String accessToken;
    private String contentId;
    private String playUrl;
    /**
     * Null until set; the enum's intValue() gives its number, for example 3 for PLAYBACK.
     */
    private VideoType videoType;
    /**
     * The three flags start at -99 instead of Java's default 0, so a fresh object reads as unknown
     * rather than as a code; 0 is not among the documented codes for isDrm or isPreview.
     */
    private int isDrm = -99;
    private int isH265 = -99;
    private int isPreview = -99;

    public String getMediaInfo() {
        return mediaInfo;
    }

    public void setMediaInfo(String mediaInfo) {
        this.mediaInfo = mediaInfo;
    }

    public String getExtraInfo() {
        return extraInfo;
    }

    public void setExtraInfo(String extraInfo) {
        this.extraInfo = extraInfo;
    }

    public String getAccessToken() {
        return accessToken;
    }

    public void setAccessToken(String accessToken) {
        this.accessToken = accessToken;
    }

    public String getContentId() {
        return contentId;
    }

    public void setContentId(String contentId) {
        this.contentId = contentId;
    }

    public String getPlayUrl() {
        return playUrl;
    }

    public void setPlayUrl(String playUrl) {
        this.playUrl = playUrl;
    }

    public VideoType getVideoType() {
        return videoType;
    }

    public void setVideoType(VideoType videoType) {
        this.videoType = videoType;
    }

    public int getIsDrm() {
        return isDrm;
    }

    public void setIsDrm(int isDrm) {
        this.isDrm = isDrm;
    }

    public int getIsH265() {
        return isH265;
    }

    public void setIsH265(int isH265) {
        this.isH265 = isH265;
    }

    public int getIsPreview() {
        return isPreview;
    }

    public void setIsPreview(int isPreview) {
        this.isPreview = isPreview;
    }
}
