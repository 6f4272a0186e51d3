/*
 * Holds an album, its poster_list and its music_list tracks as public fields, with no logic of its
 * own.
 */
package com.melsadex.join.homed.lib.data.media;

import com.melsadex.google.gson.annotations.SerializedName;
import com.melsadex.join.homed.lib.data.BaseResponse;
import com.melsadex.join.homed.lib.data.PosterList;

import java.util.List;

public class Album extends BaseResponse {
	private static final long serialVersionUID = -5862063354222007881L;
	public String singer_name;
    public long album_id;
    public String release_time;
    public int album_type;
    public long times;
    public String desc;
    /**
     * "abstract" is a Java reserved word and can't be a field name, so Gson maps that JSON key to
     * abstract_desc.
     */
    @SerializedName("abstract")
    public String abstract_desc;
    public String second_lang_name;
    public PosterList poster_list;
    public List<Music> music_list;
    public String album_name;
    public String label;
    public String company;
    public String label_name;
}
