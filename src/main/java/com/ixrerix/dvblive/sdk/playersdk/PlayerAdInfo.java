/*
 * Holds ad details as a mutable bean: each private field has one getter and one setter, and
 * nothing checks or derives values, so a field reads back exactly what was last set.
 */
package com.ixrerix.dvblive.sdk.playersdk;

public final class PlayerAdInfo {
    private int adDuration;
    private int trueViewDuration;
    private int adVideoWidth;
    private int adVideoHeight;
    private String adTag;
    private String url;
    private boolean canPause;
    private String adButtonName;
    private String vipText;
    /**
     * Read through isTrueViewAd() and written through setTrueViewAd().
     */
    private boolean isTrueViewAd;

    /**
     * Leaves every field at its Java default: 0, false or null.
     */
    public PlayerAdInfo() {
    }

    /**
     * Sets only vipText and adTag; the int fields stay 0, the booleans false and the other strings
     * null until their setters run.
     */
    public PlayerAdInfo(String vipText, String adTag) {
        this.vipText = vipText;
        this.adTag = adTag;
    }

    public String getAdButtonName() {
        return this.adButtonName;
    }

    public int getAdDuration() {
        return this.adDuration;
    }

    public String getAdTag() {
        return this.adTag;
    }

    public int getAdVideoHeight() {
        return this.adVideoHeight;
    }

    public int getAdVideoWidth() {
        return this.adVideoWidth;
    }

    public int getTrueViewDuration() {
        return this.trueViewDuration;
    }

    public String getUrl() {
        return this.url;
    }

    public String getVipText() {
        return this.vipText;
    }

    /**
     * Getter for canPause, named isCanPause rather than canPause.
     */
    public boolean isCanPause() {
        return this.canPause;
    }

    public boolean isTrueViewAd() {
        return this.isTrueViewAd;
    }

    public void setAdButtonName(String adButtonName) {
        this.adButtonName = adButtonName;
    }

    public void setAdDuration(int adDuration) {
        this.adDuration = adDuration;
    }

    public void setAdTag(String adTag) {
        this.adTag = adTag;
    }

    public void setAdVideoHeight(int adVideoHeight) {
        this.adVideoHeight = adVideoHeight;
    }

    public void setAdVideoWidth(int adVideoWidth) {
        this.adVideoWidth = adVideoWidth;
    }

    public void setCanPause(boolean canPause) {
        this.canPause = canPause;
    }

    public void setTrueViewAd(boolean trueViewAd) {
        this.isTrueViewAd = trueViewAd;
    }

    public void setTrueViewDuration(int trueViewDuration) {
        this.trueViewDuration = trueViewDuration;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public void setVipText(String vipText) {
        this.vipText = vipText;
    }
}
