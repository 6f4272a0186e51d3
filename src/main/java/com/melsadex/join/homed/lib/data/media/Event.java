/*
 * Holds one program-guide event: its timing, series and channel references, a merge_list of nested
 * Event objects, and an optional RestrictionMsg. Only RestrictionMsg has a binary SERIALIZER here,
 * at version 0, writing and reading type then content in the same order. hasNextOrLastId reports
 * whether a neighbouring event id is usable.
 */
package com.melsadex.join.homed.lib.data.media;

import android.text.TextUtils;

import com.melsadex.join.homed.lib.data.BaseMedia;
import com.twitter.serial.serializer.ObjectSerializer;
import com.twitter.serial.serializer.SerializationContext;
import com.twitter.serial.stream.SerializerInput;
import com.twitter.serial.stream.SerializerOutput;

import java.io.IOException;
import java.io.Serializable;
import java.util.List;

public class Event extends BaseMedia {

    private static final long serialVersionUID = -6976980790474172914L;
    public long event_id;
    public String event_name;
    public long start_time;
    public long end_time;
    public long off_time;
    public long play_time;
    public int series_total;
    public String event_idx;
    public long series_id;
    public long chnl_id;
    public String chnl_name;
    public String actors;
    public String languages;
    public String country;
    public int event_total;
    /**
     * Holds further Event objects of the same class, so each of them can carry its own merge_list.
     */
    public List<Event> merge_list;
    public String merge_name;
    public int is_order;
    public RestrictionMsg restriction_msg;
    public int volume_compensation;
    public String director;
    public int content_grade;
    public int video_source;
    public String iframe_url;
    public String relation_series_id;
    public String relation_video_id;
    public int copyright_restriction;
    public List<String> demand_url;
    public String extend_info;
    public int idx_type;
    public String screen_time;

    public String original_id;
    public String last_id;
    public String next_id;
    public String org_chnl_id;
    
    public String mark_info;
    public int is_autotsplay;

    public static class RestrictionMsg implements Serializable {
		private static final long serialVersionUID = -2670211791211564873L;
		public static final ObjectSerializer<RestrictionMsg> SERIALIZER = new ObjectSerializer<RestrictionMsg>(0) {

			@Override
			protected void serializeObject(SerializationContext context, SerializerOutput output, RestrictionMsg object)
					throws IOException {
				// Read back as type then content. Swapping either side would exchange the two
				// values.
				output.writeString(object.type);
				output.writeString(object.content);
			}

			@Override
			protected RestrictionMsg deserializeObject(SerializationContext context, SerializerInput input,
					int version) throws IOException, ClassNotFoundException {
				RestrictionMsg result = new RestrictionMsg();
				result.type = input.readString();
				result.content = input.readString();
				return result;
			}

		};
		
		public static final int SERIALIZER_VER = 0;
		
		public String type;
        public String content;
    }
    
    /**
     * null, empty and "0" all count as absent, and the result is true when either id is present.
     * Example: last_id "0" and next_id "12" gives true, and both "0" gives false.
     */
    public boolean hasNextOrLastId() {
    	if (!TextUtils.isEmpty(last_id) && !"0".equals(last_id)) {
    		return true;
    	}
    	if (!TextUtils.isEmpty(next_id) && !"0".equals(next_id)) {
    		return true;
    	}
    	return false;
    }
}
