/*
 * Describes a series with its credits, text, pictures, posters and two lists of Video entries. Its
 * two methods look up an episode for playback. getVideoBy scans video_list for the first entry
 * whose series_idx equals the index it is given. getLastVideo first tries last_viewed_idx and,
 * failing that, falls back to the first or last entry of video_list, depending on current_idx.
 */
package com.melsadex.join.homed.lib.data.media;

import com.melsadex.google.gson.annotations.SerializedName;
import com.melsadex.join.homed.lib.data.BaseMedia;
import com.melsadex.join.homed.lib.data.PictureDir;
import com.melsadex.join.homed.lib.data.PictureInfo;
import com.melsadex.join.homed.lib.data.PosterList;

import java.util.List;

public class SeriesInfo extends BaseMedia {
    private static final long serialVersionUID = -5303279504699216017L;


    public String actors;
    @SerializedName("abstract")
    public String abstracts;
    public String all_column_dir;
    public String country;
    public String current_idx;
    public int currency;
    public String director;
    public String filter_column;
    public String filter_id;
    public int idx_type;
    public String languages;
    public String publisher;
    public String update_info;
    public String last_viewed_idx;
    public String original_id;
    public List<PictureDir> picture_dir;
    public List<PictureInfo> pictures;
    public String provider;
    public String provider_business_code;
    public String second_lang_name;
    public String series_desc;
    /**
     * The JSON key is "seriesid" without an underscore, unlike most other keys in this class.
     */
    @SerializedName("seriesid")
    public long series_id;

    public String series_name;
    public int series_num;
    public int series_total;
    public List<Video> series_list;
    public PosterList series_poster_list;
    public PosterList video_poster_list;
    public String video_usage;
    public List<Video> video_list;
    public String vip_type;
    public String year;

    /**
     * Being transient, this field is skipped by Java serialization and by Gson's default settings,
     * and it returns to -1 when read back.
     */
    public transient int _video_list_state = -1;
    public int usage = -1;

    /**
     * Returns null when index is null, when video_list is null, or when no entry matches; a video
     * whose series_idx is null never matches, because equals is called on index.
     */
    public Video getVideoBy(String index) {
        if (index != null && video_list != null) {
            for (Video v : video_list) {
                if (index.equals(v.series_idx)) {
                    return v;
                }
            }
        }
        return null;
    }

    /**
     * When the last viewed episode is not found, a current_idx of eight or more characters selects
     * the last video, and any other value, including null, selects the first. For example, with 5
     * videos, "12345678" gives index 4 and "12" gives index 0. A null or empty list gives null.
     */
    public Video getLastVideo() {
        Video v = getVideoBy(last_viewed_idx);
        if (v == null && video_list != null && video_list.size() > 0) {
            v = video_list.get(current_idx != null && current_idx.length() >= 8 ? video_list.size() - 1 : 0);
        }
        return v;
    }

}
