package com.melsadex.join.homed.lib.data.media;

import android.text.TextUtils;

import com.melsadex.google.gson.annotations.SerializedName;
import com.melsadex.join.homed.lib.data.BaseMedia;
import com.melsadex.join.homed.lib.data.PictureDir;
import com.melsadex.join.homed.lib.data.PictureInfo;
import com.melsadex.join.homed.lib.data.PosterList;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * A VOD video, as the video info reply and the series list give it.
 */
public class Video extends BaseMedia {
    private static final long serialVersionUID = 1L;

    public String video_id;
    public String video_name;
    public String video_idx;
    public long series_id;
    public String series_idx;
    public String series_name;
    public int series_num;
    public int series_total;
    public int video_num;
    public int duration;
    public long play_time;
    public long off_time;
    public List<String> demand_url;
    public long free_trial_time;
    public int free_trial_type;
    public List<PreviewMediaInfo> preview_relation;
    public OriginalInfo originalinfo;
    public String mark_info;
    @SerializedName("abstract")
    public String abstracts;
    public String actors;
    public String actorid;
    public String director;
    public String directorid;
    public String country;
    public String languages;
    public String subtitle_language;
    public String second_lang_name;
    public String year;
    public String screen_time;
    public String filter_column;
    public String filter_id;
    public String iframe_url;
    public String vip_type;
    public int ad_needed;
    public int is_viewed;
    public long last_viewd_time;
    public int show_vip;
    public int usage;
    public int video_source;
    public String vidioExcit;
    public PosterList video_poster_list;
    public List<PictureDir> picture_dir;
    public List<PictureInfo> pictures;

    /** Set on a video fetched to play as an ad. */
    public transient boolean isAdMedia;

    /**
     * A trailer or preview of this video that can be played instead.
     */
    public static class PreviewMediaInfo implements Serializable {
        private static final long serialVersionUID = 1L;
        public long id;
        public String name;
        public int type;
        public int duration;
    }

    /**
     * The ids of this video at its original provider.
     */
    public static class OriginalInfo implements Serializable {
        private static final long serialVersionUID = 1L;
        public String seriesid;
        public String programid;
    }

    /**
     * Unpaid videos play only for free_trial_time seconds; none means no trial.
     */
    public boolean allowFreeTrial() {
        return free_trial_time > 0;
    }

    public List<String> getPictureList(int type, String size) {
        return getPictureList(pictures, picture_dir, type, size);
    }

    /**
     * The urls of the pictures of a type, each under the folder of that type; a non-empty size
     * keeps only names that contain it.
     */
    public static List<String> getPictureList(List<PictureInfo> pictures, List<PictureDir> dirs, int type, String size) {
        List<String> result = new ArrayList<>();
        if (pictures == null) {
            return result;
        }
        String dir = "";
        if (dirs != null) {
            for (PictureDir d : dirs) {
                if (d.type == type && d.dir != null) {
                    dir = d.dir;
                    break;
                }
            }
        }
        for (PictureInfo info : pictures) {
            if (info.type != type || info.list == null) {
                continue;
            }
            for (String name : info.list) {
                if (!TextUtils.isEmpty(name) && (TextUtils.isEmpty(size) || name.contains(size))) {
                    result.add(dir + name);
                }
            }
        }
        return result;
    }
}
