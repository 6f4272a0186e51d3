package com.melsadex.join.homed.stb.domain;

import android.content.Intent;
import android.graphics.Rect;

import java.util.List;

/**
 * An item of the portal and video-portal lists: a programme, a column, a menu entry.
 */
public class BaseItem {
    public String id;
    public String name;
    public int type;
    public int extType;
    /**
     * Second line shown under the name.
     */
    public String info;
    public String url;
    public String tag;
    public Intent intent;
    public BaseItem parentBaseItem;
    /**
     * Items shown with this one (the events of a channel, the episodes of a series, actors).
     */
    public List<BaseItem> relatedPersons;
    public Rect margin;
    public boolean focusable = true;
    public boolean isShowChild;
    public boolean isShowIcon = true;

    /**
     * The image of the item for the first size that has one; url by default.
     */
    public String getImgUrl(String... sizes) {
        return url;
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "{id=" + id + ", name=" + name + ", type=" + type + "}";
    }
}
