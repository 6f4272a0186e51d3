/*
 * Mutable body of one play pingback: int counters and flags, long durations and time, string
 * fields, the PlayType event, the VideoType, and an optional nested VideoStreamMessageBody for the
 * stream. The class only stores values, so a field is omitted simply by never setting it. Each
 * setter overwrites without checks. The nested body is kept by reference, so changing it after
 * setVideoStreamMessageBody also changes what this message holds.
 */
package com.ixrerix.dvblive.player.protobuf.data;

import com.ixrerix.dvblive.player.protobuf.rule.PlayType;
import com.ixrerix.dvblive.player.protobuf.rule.VideoType;

/**
 * One play pingback. Numbers left at -99 and empty strings are not sent.
 */
public class PlayDvbMessageBody {

    /**
     * Every number starts at -99, the marker for unset; a real value of -99 can't be told apart
     * from unset when read back through the getter.
     */
    private int blockType = -99;
    private int playOrder = -99;
    private int pchange = -99;
    private int streamtype = -99;
    /**
     * Same names as PingbackInfo's flags, but nothing in this class copies values across or checks
     * that they use the same codes.
     */
    private int isPreview = -99;
    private int isH265 = -99;
    /**
     * The durations and realTime are long, unlike the int counters above, but they share the same
     * -99 starting value.
     */
    private long playDuration = -99;
    private long blockDuration = -99;
    private long duration = -99;
    private long realTime = -99;
    /**
     * String fields start null rather than empty, and no marker value applies to them.
     */
    private String accesstoken;
    private String codeRate;
    private String trit;
    private String extinfo;
    private String contentid;
    /**
     * Both enums give their number through intValue(), for example PlayType.STOP gives 7 and
     * VideoType.LIVE gives 1; they stay null until set.
     */
    private PlayType playType;
    private VideoType videoType;
    /**
     * Nested stream details, null unless set and held by reference, not copied.
     */
    private VideoStreamMessageBody videoStreamMessageBody;

    public int getBlockType() {
        return blockType;
    }

    public void setBlockType(int blockType) {
        this.blockType = blockType;
    }

    public int getPlayOrder() {
        return playOrder;
    }

    public void setPlayOrder(int playOrder) {
        this.playOrder = playOrder;
    }

    public int getPchange() {
        return pchange;
    }

    public void setPchange(int pchange) {
        this.pchange = pchange;
    }

    public int getStreamtype() {
        return streamtype;
    }

    public void setStreamtype(int streamtype) {
        this.streamtype = streamtype;
    }

    public int getIsPreview() {
        return isPreview;
    }

    public void setIsPreview(int isPreview) {
        this.isPreview = isPreview;
    }

    public int getIsH265() {
        return isH265;
    }

    public void setIsH265(int isH265) {
        this.isH265 = isH265;
    }

    public long getPlayDuration() {
        return playDuration;
    }

    public void setPlayDuration(long playDuration) {
        this.playDuration = playDuration;
    }

    public long getBlockDuration() {
        return blockDuration;
    }

    public void setBlockDuration(long blockDuration) {
        this.blockDuration = blockDuration;
    }

    public long getDuration() {
        return duration;
    }

    public void setDuration(long duration) {
        this.duration = duration;
    }

    public long getRealTime() {
        return realTime;
    }

    public void setRealTime(long realTime) {
        this.realTime = realTime;
    }

    public String getAccesstoken() {
        return accesstoken;
    }

    public void setAccesstoken(String accesstoken) {
        this.accesstoken = accesstoken;
    }

    public String getCodeRate() {
        return codeRate;
    }

    public void setCodeRate(String codeRate) {
        this.codeRate = codeRate;
    }

    public String getTrit() {
        return trit;
    }

    public void setTrit(String trit) {
        this.trit = trit;
    }

    public String getExtinfo() {
        return extinfo;
    }

    public void setExtinfo(String extinfo) {
        this.extinfo = extinfo;
    }

    public String getContentid() {
        return contentid;
    }

    public void setContentid(String contentid) {
        this.contentid = contentid;
    }

    public PlayType getPlayType() {
        return playType;
    }

    public void setPlayType(PlayType playType) {
        this.playType = playType;
    }

    public VideoType getVideoType() {
        return videoType;
    }

    public void setVideoType(VideoType videoType) {
        this.videoType = videoType;
    }

    public VideoStreamMessageBody getVideoStreamMessageBody() {
        return videoStreamMessageBody;
    }

    public void setVideoStreamMessageBody(VideoStreamMessageBody videoStreamMessageBody) {
        this.videoStreamMessageBody = videoStreamMessageBody;
    }
}
