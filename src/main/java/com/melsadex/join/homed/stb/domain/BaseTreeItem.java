package com.melsadex.join.homed.stb.domain;

import com.melsadex.join.homed.lib.data.PosterList;

import java.util.List;

/**
 * A node of the navigation tree (a column and its sub-columns).
 */
public class BaseTreeItem extends BaseItem {
    public List<BaseTreeItem> children;
    public PosterList poster_list;
    /**
     * For a day node of a channel's events: days from today (0 today, -1 yesterday).
     */
    public int offsetToToday;

    @Override
    public String getImgUrl(String... sizes) {
        if (poster_list != null) {
            String u = poster_list.getUrl(true, sizes);
            if (u != null) return u;
        }
        return super.getImgUrl(sizes);
    }
}
