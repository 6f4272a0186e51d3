/*
 * Holds the details of an aggregated program, plus its relation_prgs list with one
 * AggregationSeriesInfo entry for each related series on a channel. Both types only carry public
 * fields and have no logic. The outer class extends BaseResponse and the nested class implements
 * Serializable, and each keeps a fixed serialVersionUID so that stored instances stay readable
 * through Java serialization as long as the field layout stays compatible.
 */
package com.melsadex.join.homed.lib.data.media;

import com.melsadex.join.homed.lib.data.BaseResponse;
import com.melsadex.join.homed.lib.data.PosterList;

import java.io.Serializable;
import java.util.List;

public class AggregationInfo extends BaseResponse {

	private static final long serialVersionUID = -2846164494073648242L;
	
	public String name;
    public String desc;
    public String premiere_time;
    public String actors;
    public int score;
    public String director;
    public String country;
    public String second_lang_name;
    public long content_type;
    public PosterList poster_list;
    public int series_total;
    public List<AggregationSeriesInfo> relation_prgs;
    public String sub_type;
    public String subtype_name;

    /**
     * Declared static, so entries can be created and serialized without an enclosing
     * AggregationInfo instance.
     */
    public static class AggregationSeriesInfo implements Serializable{
		private static final long serialVersionUID = -361105641711749395L;
        public String chnl_name;
        public String chnl_icon_font;
        public String series_name;
        public long chnl_id;
        public PosterList poster_list;
        public int chnl_num;
        public String current_idx;
        public long series_id;
        public String chnl_english;
        public String extend_content;
        public int type;
        public int is_purchased;
        
        public String provider;//节目的提供商id
		public String provider_icon_font;//节目的提供商水印
		public int definition;//清晰度
		public long current_id;//节目单当前在播id
		public int idx_type;//剧集属性
		public PosterList provider_poster_list;//提供商角标，第三方角标
		public String provider_id;
        
    }
}
