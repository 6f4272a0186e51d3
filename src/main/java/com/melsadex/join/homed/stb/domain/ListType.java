package com.melsadex.join.homed.stb.domain;

import android.text.TextUtils;

/**
 * A tab of a programme list (catch-up by type, by channel, by day): its name, the label it lists
 * (labelStr as given, label as a number), its place and, for a day tab, the day's start (seconds).
 */
public class ListType {
    private String name;
    public String labelStr;
    private long label;
    private int type;
    private int position;
    private long startTime;
    private String iconUrl;

    public ListType() {
    }

    public ListType(String name, int type) {
        this.name = name;
        this.type = type;
    }

    public ListType(String name, String labelStr, int type) {
        this(name, type);
        this.labelStr = labelStr;
        if (!TextUtils.isEmpty(labelStr) && TextUtils.isDigitsOnly(labelStr)) {
            label = Long.parseLong(labelStr);
        }
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getLabelStr() {
        return labelStr != null ? labelStr : String.valueOf(label);
    }

    public long getLabel() {
        return label;
    }

    public void setLabel(long label) {
        this.label = label;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public int getPosition() {
        return position;
    }

    public void setPosition(int position) {
        this.position = position;
    }

    public long getStartTime() {
        return startTime;
    }

    public void setStartTime(long startTime) {
        this.startTime = startTime;
    }

    public String getIconUrl() {
        return iconUrl;
    }

    public void setIconUrl(String iconUrl) {
        this.iconUrl = iconUrl;
    }

    @Override
    public String toString() {
        return "ListType{" + name + ", label=" + getLabelStr() + ", type=" + type + "}";
    }
}
