/*
 * Describes a series with its descriptive text, credits, counts and last viewed index. It also
 * holds a list of SeriesEvent groups, each giving the events one channel offers for the series
 * together with posters, demand urls and purchase state.
 */
package com.melsadex.join.homed.lib.data.media;

import com.melsadex.google.gson.annotations.SerializedName;
import com.melsadex.join.homed.lib.data.BaseMedia;
import com.melsadex.join.homed.lib.data.PosterList;

import java.io.Serializable;
import java.util.List;

public class RespSeriesEventList extends BaseMedia {
    private static final long serialVersionUID = -4604026714266286405L;
    /**
     * Gson maps the JSON key "abstract" to this field, because abstract is a reserved word in
     * Java.
     */
    @SerializedName("abstract")
    public String abstracts;
    public String actor;
    public int chnl_total;
    public String country;
    public String director;
    public String languages;
    public String last_viewed_idx;
    public String series_alias;
    public String series_desc;
    public List<SeriesEvent> series_event;
    public String series_name;
    public int series_num;
    public int series_total;
    public String years;

    /**
     * Its event_list uses EventLite, so each event carries only the compact id, name and time
     * fields, not a full Event.
     */
    public static class SeriesEvent implements Serializable {
        private static final long serialVersionUID = 8063116841998860572L;

        public PosterList series_poster_list;
        public List<EventLite> event_list;
        public List<String> demand_url;
        public long series_id;
        public long series_num;
        public long chnl_id;
        public int event_total;
        public String chnl_name;
        public int idx_type;
        public int is_purchased;
    }
}
