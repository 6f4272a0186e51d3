/*
 * Keeps one entry of a list reply as plain public fields and stores it in binary form through
 * SERIALIZER, whose write and read methods walk one fixed field sequence. Nested items in
 * program_list go through the same serializer, and reading rebuilds each nested item's parent
 * link, which is transient and never written. The Channel constructor copies a channel's fields
 * into a type 1 item. getUserInfoType reads a number from extend_content through getExtendJson,
 * which parses the text again on each call and returns null instead of throwing.
 */
package com.melsadex.join.homed.lib.data.homed;

import android.text.TextUtils;

import com.melsadex.google.gson.annotations.SerializedName;
import com.melsadex.join.homed.lib.data.BaseMedia;
import com.melsadex.join.homed.lib.data.PFInfo;
import com.melsadex.join.homed.lib.data.PosterList;
import com.melsadex.join.homed.lib.data.config.tag.RespTagList;
import com.melsadex.join.homed.lib.data.media.Channel;
import com.melsadex.join.homed.lib.data.utils.UrlUtil;
import com.twitter.serial.serializer.CollectionSerializers;
import com.twitter.serial.serializer.CoreSerializers;
import com.twitter.serial.serializer.ObjectSerializer;
import com.twitter.serial.serializer.SerializationContext;
import com.twitter.serial.stream.SerializerInput;
import com.twitter.serial.stream.SerializerOutput;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.util.List;

/**
 * An item of a list reply: by type 1 a channel, 2 a video, 3 an app or link, 4 an event, and so
 * on. A subject holds its items in program_list.
 */
public class Program extends BaseMedia {
	private static final long serialVersionUID = 1L;

	/**
	 * Written in this order, read back in the same order.
	 */
	public static final ObjectSerializer<Program> SERIALIZER = new ObjectSerializer<Program>() {
		// Values are written by position, with no names or tags, so only their order gives them
		// meaning; a field added here without the matching read at the same place in
		// deserializeObject shifts every later read onto the wrong field. Only the fields named
		// here are kept: idx, iframe_url, is_viewed, last_viewd_time, show_vip, update_info,
		// singer_name, matching_word, reach_uv, start_time, end_time, list and label_list are not
		// written, so they come back at their defaults after a round trip.
		@Override
		protected void serializeObject(SerializationContext context, SerializerOutput output, Program object)
				throws IOException {
			output.writeLong(object.id);
			output.writeString(object.name);
			output.writeInt(object.type);
			output.writeInt(object.ext_type);
			output.writeLong(object.series_id);
			output.writeString(object.series_idx);
			output.writeLong(object.video_id);
			output.writeLong(object.chnl_id);
			output.writeString(object.chnl_name);
			output.writeInt(object.chnl_type);
			output.writeInt(object.channel_num);
			output.writeInt(object.is_tstv);
			// Lists and nested objects go through writeObject with an element serializer, and
			// scalars use the typed write calls; the read side must use the same serializer for
			// each slot.
			output.writeObject(context, object.url, CollectionSerializers.getListSerializer(CoreSerializers.STRING));
			output.writeString(object.original_id);
			output.writeString(object.original_series_id);
			output.writeString(object.related_id);
			output.writeString(object.current_idx);
			output.writeInt(object.idx_type);
			output.writeInt(object.series_num);
			output.writeInt(object.series_total);
			output.writeLong(object.duration);
			output.writeString(object.abstract_);
			output.writeString(object.actors);
			output.writeString(object.director);
			output.writeString(object.screen_time);
			output.writeString(object.release_time);
			output.writeString(object.desc);
			output.writeObject(context, object.poster_list, PosterList.SERIALIZER);
			output.writeObject(context, object.poster, HomedPoster.SERIALIZER);
			output.writeObject(context, object.itemposter, ItemPoster.SERIALIZER);
			output.writeInt(object.posteridx);
			output.writeInt(object.is_purchased);
			output.writeInt(object.is_favorite);
			output.writeInt(object.is_binge_viewing);
			output.writeInt(object.is_hide);
			output.writeInt(object.is_free);
			output.writeInt(object.free_trial_type);
			output.writeInt(object.score);
			output.writeLong(object.times);
			output.writeLong(object.praise_num);
			output.writeString(object.label);
			output.writeString(object.sub_type);
			output.writeString(object.subtype_name);
			output.writeLong(object.content_type);
			output.writeString(object.extend_content);
			output.writeObject(context, object.tag_list, CollectionSerializers.getListSerializer(RespTagList.TagItem.SERIALIZER));
			output.writeObject(context, object.pf_info, CollectionSerializers.getListSerializer(PFInfo.SERIALIZER));
			// Passing this makes the list recursive: each nested item is written by this same
			// method, including its own program_list, so items that hold items are kept at every
			// depth.
			output.writeObject(context, object.program_list, CollectionSerializers.getListSerializer(this));
			output.writeInt(object.total);
			output.writeString(object.package_id);
			output.writeString(object.providerid);
			output.writeString(object.provider_name);
			output.writeString(object.tts);
			output.writeString(object.position);
			output.writeString(object.datafrom);
			// detailpage goes through the boxed INTEGER serializer rather than writeInt, and
			// deserializeObject reads it back with that same serializer.
			output.writeObject(context, object.detailpage, CoreSerializers.INTEGER);
			output.writeString(object.templatekey);
			output.writeString(object.externurl);
			output.writeString(object.extern_url);
			output.writeString(object.package_name);
			output.writeString(object.bindpackages);
			output.writeString(object.column_dir);
			output.writeInt(object.updatetype);
			output.writeInt(object.usage);
			output.writeString(object.request_id);
		}

		@Override
		protected Program deserializeObject(SerializationContext context, SerializerInput input, int version)
				throws IOException, ClassNotFoundException {
			// Starts from the no-argument constructor and fills the fields in the exact sequence
			// serializeObject wrote them; the version argument is not consulted, so every stored
			// version is read with the same layout.
			Program result = new Program();
			result.id = input.readLong();
			result.name = input.readString();
			result.type = input.readInt();
			result.ext_type = input.readInt();
			result.series_id = input.readLong();
			result.series_idx = input.readString();
			result.video_id = input.readLong();
			result.chnl_id = input.readLong();
			result.chnl_name = input.readString();
			result.chnl_type = input.readInt();
			result.channel_num = input.readInt();
			result.is_tstv = input.readInt();
			result.url = input.readObject(context, CollectionSerializers.getListSerializer(CoreSerializers.STRING));
			result.original_id = input.readString();
			result.original_series_id = input.readString();
			result.related_id = input.readString();
			result.current_idx = input.readString();
			result.idx_type = input.readInt();
			result.series_num = input.readInt();
			result.series_total = input.readInt();
			result.duration = input.readLong();
			result.abstract_ = input.readString();
			result.actors = input.readString();
			result.director = input.readString();
			result.screen_time = input.readString();
			result.release_time = input.readString();
			result.desc = input.readString();
			result.poster_list = input.readObject(context, PosterList.SERIALIZER);
			result.poster = input.readObject(context, HomedPoster.SERIALIZER);
			result.itemposter = input.readObject(context, ItemPoster.SERIALIZER);
			result.posteridx = input.readInt();
			result.is_purchased = input.readInt();
			result.is_favorite = input.readInt();
			result.is_binge_viewing = input.readInt();
			result.is_hide = input.readInt();
			result.is_free = input.readInt();
			result.free_trial_type = input.readInt();
			result.score = input.readInt();
			result.times = input.readLong();
			result.praise_num = input.readLong();
			result.label = input.readString();
			result.sub_type = input.readString();
			result.subtype_name = input.readString();
			result.content_type = input.readLong();
			result.extend_content = input.readString();
			result.tag_list = input.readObject(context, CollectionSerializers.getListSerializer(RespTagList.TagItem.SERIALIZER));
			result.pf_info = input.readObject(context, CollectionSerializers.getListSerializer(PFInfo.SERIALIZER));
			// Reading with this recurses, so each nested item is fully built, with its own
			// children's parent links already set, before this list is assigned.
			result.program_list = input.readObject(context, CollectionSerializers.getListSerializer(this));
			result.total = input.readInt();
			result.package_id = input.readString();
			result.providerid = input.readString();
			result.provider_name = input.readString();
			result.tts = input.readString();
			result.position = input.readString();
			result.datafrom = input.readString();
			result.detailpage = input.readObject(context, CoreSerializers.INTEGER);
			result.templatekey = input.readString();
			result.externurl = input.readString();
			result.extern_url = input.readString();
			result.package_name = input.readString();
			result.bindpackages = input.readString();
			result.column_dir = input.readString();
			result.updatetype = input.readInt();
			result.usage = input.readInt();
			result.request_id = input.readString();
			// The top item's parent stays null. For example, a subject S with items A and B, where
			// A holds C, comes back with A.parent = S, B.parent = S and C.parent = A; C was linked
			// when A was read.
			if (result.program_list != null) {
				for (Program p : result.program_list) {
					p.parent = result;
				}
			}
			return result;
		}
	};

	public long id;
	public String name;
	public int type;
	public int ext_type;
	public long series_id;
	public String series_idx;
	public long video_id;
	public long chnl_id;
	public String chnl_name;
	public int chnl_type;
	public int channel_num;
	public int is_tstv;
	/**
	 * The Channel constructor fills this from livetv_url or url, and getServiceId looks up the
	 * delivery url in it.
	 */
	public List<String> url;
	public String original_id;
	public String original_series_id;
	public String related_id;
	public String current_idx;
	/**
	 * Unlike current_idx and series_idx, idx is not written by SERIALIZER, so it is null after a
	 * round trip.
	 */
	public String idx;
	public int idx_type;
	public int series_num;
	public int series_total;
	public long duration;
	@SerializedName("abstract")
	public String abstract_;
	public String actors;
	public String director;
	public String screen_time;
	public String release_time;
	public String iframe_url;
	public int free_trial_type;
	public int is_viewed;
	public long last_viewd_time;
	public int show_vip;
	public String update_info;
	public int updatetype;
	public int usage;
	public String tts;
	public String singer_name;
	public String matching_word;
	public String datafrom;
	public String position;
	public String package_name;
	public String bindpackages;
	public String column_dir;
	public String externurl;
	public String extern_url;
	public int reach_uv;
	public long start_time;
	public long end_time;
	public int total;
	public List<PFInfo> pf_info;
	/** The items of a subject. */
	public List<Program> program_list;
	/** The items of a group element of a recommend list. */
	public List<Program> list;
	/** The columns a search result belongs to. */
	public List<LabelOf> label_list;

	/** The subject this item was shown in; not part of the reply. */
	public transient Program parent;
	/**
	 * Like parent, these are skipped by Java serialization, and SERIALIZER neither writes nor
	 * reads them, so a restored item has them at 0, false or null.
	 */
	public transient int index;
	public transient String _subject_id_;
	public transient String _last_play_id;
	public transient int _internal_flag_;
	public transient Long _selfRefreshTime;
	public transient boolean _series_tag_list;
	public transient int _vod_manager_type;
	public transient BaseMedia _originMedia;

	/**
	 * Leaves every field at its default; deserializeObject calls it and then assigns the stored
	 * values.
	 */
	public Program() {
	}

	/**
	 * A channel as a list item (type 1); the reverse of Channel(Program).
	 */
	public Program(Channel channel) {
		// id and chnl_id both take the channel id, and name and chnl_name both take its name, so
		// code that reads either field of a pair sees the same value.
		this.type = 1;
		this.id = channel.chnl_id;
		this.chnl_id = channel.chnl_id;
		this.name = channel.chnl_name;
		this.chnl_name = channel.chnl_name;
		this.channel_num = channel.chnl_num;
		this.chnl_type = channel.chnl_type;
		// livetv_url is used whenever it is non-null, even if it is empty, and url is taken only
		// when it is null. The lists and poster_list are assigned by reference, so the item and
		// the channel share them and a change to one shows in the other.
		this.url = channel.livetv_url != null ? channel.livetv_url : channel.url;
		this.is_tstv = channel.is_tstv;
		this.is_hide = channel.is_hide;
		this.is_favorite = channel.is_favorite;
		this.is_purchased = channel.is_purchased;
		this.label = channel.label;
		this.label_name = channel.label_name;
		this.poster_list = channel.poster_list;
		this.original_id = channel.original_id;
		this.package_id = channel.package_id;
		this.sub_type = channel.sub_type;
		this.subtype_name = channel.subtype_name;
		this.pf_info = channel.pf_info;
	}

	/**
	 * One entry of label_list, holding a single column under its label field.
	 */
	public static class LabelOf implements java.io.Serializable {
		private static final long serialVersionUID = 1L;
		public ProgramType label;
	}

	public long getDuration() {
		return duration;
	}

	/**
	 * The service id from the delivery url of a channel item.
	 */
	public String getServiceId() {
		// Returns null when UrlUtil finds no delivery url, and then the service id parser is never
		// called.
		String delivery = UrlUtil.getDeliveryUrl(url);
		return delivery != null ? UrlUtil.getServiceIdFromDelivery(delivery) : null;
	}

	/**
	 * extend_content as JSON, or null when it is empty or not an object.
	 */
	public JSONObject getExtendJson() {
		// Null or empty text returns null at once, before any parse is attempted.
		if (TextUtils.isEmpty(extend_content)) {
			return null;
		}
		// Each call parses again and returns a new object, so edits to a returned JSONObject are
		// not seen by later calls. Text that is not a JSON object, such as a bare array, throws a
		// JSONException, which is caught here and turned into null.
		try {
			return new JSONObject(extend_content);
		} catch (JSONException e) {
			return null;
		}
	}

	/**
	 * Which user value a user-info item shows (1 device no., 2 user name, 3 nick name, 4 external
	 * id, 5 second device no.), from "userinfotype" in extend_content; 0 when not set.
	 */
	public int getUserInfoType() {
		// For example, {"userinfotype":3} gives 3. The string "3" also gives 3, because optInt
		// coerces numeric strings. A missing key, a null extend_content or text that is not a JSON
		// object all give 0.
		JSONObject json = getExtendJson();
		return json != null ? json.optInt("userinfotype") : 0;
	}

	/**
	 * Shows only id, name and type, so that nested lists are not printed.
	 */
	@Override
	public String toString() {
		return "Program{id=" + id + ", name=" + name + ", type=" + type + "}";
	}
}
