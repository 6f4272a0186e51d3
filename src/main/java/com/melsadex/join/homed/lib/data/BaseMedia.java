/*
 * Holds the fields common to media replies, filled by Gson under the JSON names as written. The
 * two nested poster types carry hand-written binary serializers that write their three strings in
 * a fixed order, and the reader must follow that order exactly. getTagItemByPosition is the only
 * lookup. The transient fields hold play state set at run time and are skipped by Java
 * serialization and by Gson alike.
 */
package com.melsadex.join.homed.lib.data;

import com.melsadex.google.gson.annotations.SerializedName;
import com.melsadex.join.homed.lib.data.config.tag.RespTagList;
import com.melsadex.join.homed.lib.data.homed.Program;
import com.twitter.serial.serializer.ObjectSerializer;
import com.twitter.serial.serializer.SerializationContext;
import com.twitter.serial.stream.SerializerInput;
import com.twitter.serial.stream.SerializerOutput;

import java.io.IOException;
import java.io.Serializable;
import java.util.List;
import java.util.Map;

/**
 * Fields shared by every media reply (channel, event, video, series, program). A subclass must
 * not declare a field of the same JSON name again, or Gson refuses the class.
 */
public class BaseMedia extends BaseResponse {
	/**
	 * Changing this value makes Java serialization reject data written with the old one.
	 */
	private static final long serialVersionUID = 1L;

	public PosterList poster_list;
	public PosterList provider_poster_list;
	public HomedPoster poster;
	public ItemPoster itemposter;
	public Map<String, HomedPoster> poster_link;
	public int posteridx;
	public int is_favorite;
	public int is_binge_viewing;
	public int is_hide;
	public int is_free;
	public int is_future;
	public int is_purchased;
	public int definition;
	public int dimension;
	public String label;
	public String label_name;
	public String providerid;
	public String provider_name;
	public String provider_icon_font;
	public String premiere_time;
	public String price;
	public String package_id;
	public String play_token;
	public String shift_play_token;
	public int my_score;
	public int my_praise_record;
	public int my_score_record;
	public long praise_num;
	public long degrade_num;
	public int score;
	public long score_num;
	public long times;
	public String desc;
	public List<String> rate_list;
	public String starid;
	public String star_list;
	public String star_highlights;
	public long content_type;
	public String sub_type;
	public String subtype_name;
	public String tab;
	public String tag;
	public String tag_time;
	public List<RespTagList.TagItem> tag_list;
	public String extend_content;
	public String last_extend_content;
	public Integer detailpage;
	public Template template;
	public String templatekey;
	public List<Program> ads_list;
	public String third_cdn;
	public String keywords;
	public String _purchase_order_id;

	/** Play server picked for this media before playing; never read from or written to JSON. */
	public transient String _rtsp_server_;
	/**
	 * Paired with _rtsp_server_ and also transient, so a deserialized copy has 0 here and null
	 * there.
	 */
	public transient int _rtsp_server_type_;

	/**
	 * Returns the first tag whose position matches, or null.
	 */
	public RespTagList.TagItem getTagItemByPosition(int position) {
		// A null tag_list or no match gives null, and null entries are skipped. When two tags
		// share a position the earlier one wins: for positions [2, 1, 1], asking for 1 returns the
		// second tag.
		if (tag_list != null) {
			for (RespTagList.TagItem item : tag_list) {
				if (item != null && item.position == position) {
					return item;
				}
			}
		}
		return null;
	}

	/**
	 * A highlight of one star: the [start, end] seconds where the star appears.
	 */
	public static class StarTimeSequence implements Serializable {
		private static final long serialVersionUID = 1L;
		public String star_name;
		public List<List<Integer>> star_time;
	}

	/**
	 * Images of an item by state.
	 */
	public static class HomedPoster implements Serializable {
		private static final long serialVersionUID = 1L;
		/**
		 * Writes default_, focus and select in that order and reads them back in the same order,
		 * ignoring version. A new field therefore has to be added at the same spot in both
		 * methods.
		 */
		public static final ObjectSerializer<HomedPoster> SERIALIZER = new ObjectSerializer<HomedPoster>() {
			@Override
			protected void serializeObject(SerializationContext context, SerializerOutput output, HomedPoster object)
					throws IOException {
				output.writeString(object.default_);
				output.writeString(object.focus);
				output.writeString(object.select);
			}

			@Override
			protected HomedPoster deserializeObject(SerializationContext context, SerializerInput input, int version)
					throws IOException {
				HomedPoster result = new HomedPoster();
				result.default_ = input.readString();
				result.focus = input.readString();
				result.select = input.readString();
				return result;
			}
		};

		/**
		 * "default" is a Java keyword, so the JSON name is mapped to default_ here. The binary
		 * serializer above does not use names at all.
		 */
		@SerializedName("default")
		public String default_;
		public String focus;
		public String select;
	}

	/**
	 * Images of an item as the portal layout names them.
	 */
	public static class ItemPoster implements Serializable {
		private static final long serialVersionUID = 1L;
		/**
		 * Uses the same fixed three-string layout as HomedPoster: default, focus, then select
		 * image.
		 */
		public static final ObjectSerializer<ItemPoster> SERIALIZER = new ObjectSerializer<ItemPoster>() {
			@Override
			protected void serializeObject(SerializationContext context, SerializerOutput output, ItemPoster object)
					throws IOException {
				output.writeString(object.defaultImage);
				output.writeString(object.focusImage);
				output.writeString(object.selectImage);
			}

			@Override
			protected ItemPoster deserializeObject(SerializationContext context, SerializerInput input, int version)
					throws IOException {
				ItemPoster result = new ItemPoster();
				result.defaultImage = input.readString();
				result.focusImage = input.readString();
				result.selectImage = input.readString();
				return result;
			}
		};

		public String defaultImage;
		public String focusImage;
		public String selectImage;
	}
}
