/*
 * A playable item that adds channel, series, favourite, purchase and watch-history fields to
 * BaseItem. Its image comes from the poster list first, then img, then the base url, and its name
 * is what IMedia posters show.
 */
package com.melsadex.join.homed.stb.domain;

import com.melsadex.join.homed.lib.data.PosterList;

/**
 * A playable item: a channel, a VOD programme, an event.
 */
public class BaseMediaItem extends BaseItem implements IMedia {
    public String videoId;
    public String videoName;
    public String channelId;
    public int channelNum;
    public String seriesId;
    public String series_idx;
    public int seriesNum;
    public int seriesTotal;
    public int idxType;
    public boolean isSeriesFav;
    public boolean isFavorite;
    public int my_praise_record;
    public int is_purchased;
    public int usage;
    public long duration;
    public long content_type;
    /**
     * Where the user stopped watching, in seconds.
     */
    public long historyBreakPoint;
    public String screen_time;
    public String iframe_url;
    public String actors;
    public String actorid;
    public String corner_mark_image;
    public String img;
    public String text;
    public PosterList poster_list;
    public MenuLabel menuLabel;

    /**
     * Asks poster_list for the requested sizes first. When there is no list or it yields null, img
     * is used, and BaseItem's url only when img is also null. Example: no poster list and img set,
     * so img is returned.
     */
    @Override
    public String getImgUrl(String... sizes) {
        if (poster_list != null) {
            String u = poster_list.getUrl(true, sizes);
            if (u != null) return u;
        }
        return img != null ? img : super.getImgUrl(sizes);
    }

    @Override
    public String getName() {
        return name;
    }
}
