/*
 * Process-wide holder for the current channel and event list types, program id, channel id and a
 * switch target, so that separate screens can share them without passing arguments. getInstance
 * creates the single instance on its first call. Every field is a plain get/set pair with no
 * validation, so readers get null, or 0 for channelId, until something sets a value.
 */
package com.melsadex.join.topway.homed.search.jx.utils;

import com.melsadex.join.homed.stb.domain.ListType;

public class ViewPagerProgramIdManager {

    private static ViewPagerProgramIdManager instance;

    private ViewPagerProgramIdManager() {
    }

    /**
     * Lazily creates the instance on first access and returns the same object after that.
     */
    public static ViewPagerProgramIdManager getInstance() {
        if (instance == null) {
            instance = new ViewPagerProgramIdManager();
        }
        return instance;
    }

    private ListType channelListType;
    private ListType eventListType;
    private String programId;
    private long channelId;
    private String switchTo;

    public ListType getChannelListType() {
        return channelListType;
    }

    public void setChannelListType(ListType channelListType) {
        this.channelListType = channelListType;
    }

    public ListType getEventListType() {
        return eventListType;
    }

    public void setEventListType(ListType eventListType) {
        this.eventListType = eventListType;
    }

    public String getProgramId() {
        return programId;
    }

    public void setProgramId(String programId) {
        this.programId = programId;
    }

    public long getChannelId() {
        return channelId;
    }

    public void setChannelId(long channelId) {
        this.channelId = channelId;
    }

    public String getSwitchTo() {
        return switchTo;
    }

    public void setSwitchTo(String switchTo) {
        this.switchTo = switchTo;
    }
}
