/*
 * Holder for the four strings that identify a stream in a play pingback. All fields start null,
 * and the setters store any value without checks. PlayDvbMessageBody keeps one of these by
 * reference.
 */
package com.ixrerix.dvblive.player.protobuf.data;

/**
 * The stream a play pingback is about.
 */
public class VideoStreamMessageBody {

    private String contentId;
    private String accessToken;
    private String mediaInfo;
    private String extraInfo;

    public String getContentId() {
        return contentId;
    }

    public void setContentId(String contentId) {
        this.contentId = contentId;
    }

    public String getAccessToken() {
        return accessToken;
    }

    public void setAccessToken(String accessToken) {
        this.accessToken = accessToken;
    }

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
}
