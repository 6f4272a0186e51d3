/*
 * Models a live TV channel. It can be filled from JSON through the Gson annotations, from a
 * Program through the copy constructor, or from binary data through SERIALIZER. SERIALIZER writes
 * every field in one fixed order and reads them back in that same order. Reading checks the stored
 * version after each later group of fields and returns early, so data written at versions 0 to 9
 * still loads and leaves the newer fields at their defaults. getServiceId and getChannelPoint work
 * out their values lazily, from chnl_cfg or from delivery URLs, and cache them in private fields
 * that SERIALIZER also stores. getHomedId and getOriginalVodId choose IP-based identifiers when
 * have_record_type allows it.
 */
package com.melsadex.join.homed.lib.data.media;

import android.text.TextUtils;

import com.melsadex.google.gson.annotations.SerializedName;
import com.melsadex.join.homed.lib.data.BaseMedia;
import com.melsadex.join.homed.lib.data.CodecInfo;
import com.melsadex.join.homed.lib.data.PFInfo;
import com.melsadex.join.homed.lib.data.PosterList;
import com.melsadex.join.homed.lib.data.Template;
import com.melsadex.join.homed.lib.data.config.tag.RespTagList;
import com.melsadex.join.homed.lib.data.homed.Program;
import com.melsadex.join.homed.lib.data.homed.ProgramLite;
import com.melsadex.join.homed.lib.data.utils.UrlUtil;
import com.twitter.serial.serializer.CollectionSerializers;
import com.twitter.serial.serializer.CoreSerializers;
import com.twitter.serial.serializer.ObjectSerializer;
import com.twitter.serial.serializer.SerializationContext;
import com.twitter.serial.stream.SerializerInput;
import com.twitter.serial.stream.SerializerOutput;

import java.io.IOException;
import java.util.List;

public class Channel extends BaseMedia {
	private static final long serialVersionUID = 530070200202022151L;
	/**
	 * The 10 passed here is the version stored with each written object, and it comes back to
	 * deserializeObject as version. To add a field, write it after tts, read it after tts behind a
	 * new "if (version <= 10) return result" check, and raise both this number and SERIALIZER_VER.
	 */
	public static final ObjectSerializer<Channel> SERIALIZER = new ObjectSerializer<Channel>(10) {

		@Override
		protected void serializeObject(SerializationContext context, SerializerOutput output,
				Channel object) throws IOException {
			// The stream carries no field names. This order must match deserializeObject exactly,
			// or every later field is read into the wrong slot or with the wrong type.
			output.writeLong(object.chnl_id);
			output.writeInt(object.is_livetv);
			output.writeString(object.chnl_name);
			output.writeString(object.standard_name);
			output.writeInt(object.chnl_num);
			output.writeInt(object.chnl_type);
			output.writeInt(object.is_tstv);
			output.writeInt(object.is_lock);
			// List fields go through writeObject with a list serializer built around each
			// element's own SERIALIZER. Reading must use the same pair.
			output.writeObject(context, object.tstv_url, CollectionSerializers.getListSerializer(CoreSerializers.STRING));
			output.writeString(object.iframe_url);
			output.writeObject(context, object.livetv_url, CollectionSerializers.getListSerializer(CoreSerializers.STRING));
			output.writeObject(context, object.pf_info, CollectionSerializers.getListSerializer(PFInfo.SERIALIZER));
			output.writeObject(context, object.event_list, CollectionSerializers.getListSerializer(EventLite.SERIALIZER));
			output.writeObject(context, object.popular_program, CollectionSerializers.getListSerializer(ProgramLite.SERIALIZER));
			output.writeInt(object.support_playback);
			output.writeObject(context, object.chnl_cfg, ChannelConfig.SERIALIZER);
			output.writeInt(object.ts_id);
			output.writeObject(context, object.url, CollectionSerializers.getListSerializer(CoreSerializers.STRING));
			output.writeInt(object.is_fast_channel_change);
			output.writeInt(object.stream_type);
			// These come from the private cache fields, not from the getters. Whatever has been
			// cached at write time, including nothing, is what gets stored, and a value that was
			// never cached is worked out again after reading.
			output.writeString(object.serviceId);
			output.writeString(object.channelPoint);
			output.writeInt(object.trial_short);
			output.writeInt(object.trial_longest);
			output.writeInt(object.trial_times);
			output.writeObject(context, object.codec_info, CollectionSerializers.getListSerializer(CodecInfo.SERIALIZER));
			output.writeString(object._purchase_order_id);
			output.writeString(object.package_id);
			output.writeObject(context, object.poster_list, PosterList.SERIALIZER);
			output.writeInt(object.is_favorite);
			output.writeInt(object.is_binge_viewing);
			output.writeInt(object.is_hide);
			output.writeInt(object.is_free);
			output.writeInt(object.definition);
			output.writeInt(object.dimension);
			output.writeInt(object.is_purchased);
			output.writeString(object.label);
			output.writeString(object.label_name);
			output.writeString(object.providerid);
			output.writeString(object.provider_name);
			output.writeInt(object.usage);
			output.writeString(object.premiere_time);
			output.writeString(object.provider_icon_font);
			output.writeObject(context, object.provider_poster_list, PosterList.SERIALIZER);
			output.writeString(object.price);
			output.writeString(object.play_token);
			output.writeString(object.shift_play_token);
			
			output.writeInt(object.my_score);
			output.writeInt(object.my_praise_record);
			output.writeInt(object.my_score_record);
			
			output.writeLong(object.praise_num);
			output.writeLong(object.degrade_num);
			output.writeInt(object.score);
			output.writeLong(object.score_num);
			output.writeLong(object.times);
			output.writeString(object.desc);
			output.writeObject(context, object.rate_list, CollectionSerializers.getListSerializer(CoreSerializers.STRING));
			output.writeString(object.starid);
			output.writeString(object.star_list);
			output.writeString(object.star_highlights);
			output.writeLong(object.content_type);
			output.writeString(object.sub_type);
			output.writeString(object.subtype_name);
			output.writeString(object.tab);
			output.writeString(object.tag);
			output.writeString(object.tag_time);
			output.writeObject(context, object.tag_list, CollectionSerializers.getListSerializer(RespTagList.TagItem.SERIALIZER));
			output.writeString(object.extend_content);
			output.writeString(object.last_extend_content);
			output.writeObject(context, object.detailpage, CoreSerializers.INTEGER);
			output.writeObject(context, object.template, Template.SERIALIZER);
			output.writeObject(context, object.ads_list, CollectionSerializers.getListSerializer(Program.SERIALIZER));
			output.writeInt(object.is_future);
			output.writeString(object.third_cdn);
			output.writeString(object.keywords);
			
			// From here on, each group is read back only when the stored version is high enough:
			// original_id needs 1, itemposter/poster/templatekey need 2, the shift times 3,
			// org_ip_chnl_id 4, ip_chnl_id 5, the record and poster_link group 6, video_source 7,
			// drm_url/encryption 8, pay_type 9 and tts 10.
			output.writeString(object.original_id);
			output.writeObject(context, object.itemposter, ItemPoster.SERIALIZER);
			output.writeObject(context, object.poster, HomedPoster.SERIALIZER);
			output.writeString(object.templatekey);
			
			output.writeInt(object.min_shift_time);
			output.writeInt(object.max_shift_time);
			
			output.writeString(object.org_ip_chnl_id);
			output.writeString(object.ip_chnl_id);
			
			output.writeString(object.have_record_type);
			output.writeInt(object.play_type);
			output.writeInt(object.posteridx);
			// A map from String keys to HomedPoster values. deserializeObject reads it back with
			// the same key and value serializers.
			output.writeObject(context, object.poster_link, CollectionSerializers
					.<String, HomedPoster> getMapSerializer(CoreSerializers.STRING,
							HomedPoster.SERIALIZER));
			
			output.writeInt(object.video_source);
			output.writeString(object.drm_url);
			output.writeString(object.encryption);
			output.writeString(object.pay_type);
			output.writeString(object.tts);
		}

		@Override
		protected Channel deserializeObject(SerializationContext context, SerializerInput input,
				int version) throws IOException, ClassNotFoundException {
			// Built through the no-arg constructor, so any field that an older version skips keeps
			// its field initializer. For example, min_shift_time and max_shift_time stay -1
			// instead of 0.
			Channel result = new Channel();
			result.chnl_id = input.readLong();
			result.is_livetv = input.readInt();
			result.chnl_name = input.readString();
			result.standard_name = input.readString();
			result.chnl_num = input.readInt();
			result.chnl_type = input.readInt();
			result.is_tstv = input.readInt();
			result.is_lock = input.readInt();
			result.tstv_url = input.readObject(context, CollectionSerializers.getListSerializer(CoreSerializers.STRING));
			result.iframe_url = input.readString();
			result.livetv_url = input.readObject(context, CollectionSerializers.getListSerializer(CoreSerializers.STRING));
			result.pf_info = input.readObject(context, CollectionSerializers.getListSerializer(PFInfo.SERIALIZER));
			result.event_list = input.readObject(context, CollectionSerializers.getListSerializer(EventLite.SERIALIZER));
			result.popular_program = input.readObject(context, CollectionSerializers.getListSerializer(ProgramLite.SERIALIZER));
			result.support_playback = input.readInt();
			result.chnl_cfg = input.readObject(context, ChannelConfig.SERIALIZER);
			result.ts_id = input.readInt();
			result.url = input.readObject(context, CollectionSerializers.getListSerializer(CoreSerializers.STRING));
			result.is_fast_channel_change = input.readInt();
			result.stream_type = input.readInt();
			result.serviceId = input.readString();
			result.channelPoint = input.readString();
			result.trial_short = input.readInt();
			result.trial_longest = input.readInt();
			result.trial_times = input.readInt();
			result.codec_info = input.readObject(context, CollectionSerializers.getListSerializer(CodecInfo.SERIALIZER));
			result._purchase_order_id = input.readString();
			result.package_id = input.readString();
			result.poster_list = input.readObject(context, PosterList.SERIALIZER);
			result.is_favorite = input.readInt();
			result.is_binge_viewing = input.readInt();
			result.is_hide = input.readInt();
			result.is_free = input.readInt();
			result.definition = input.readInt();
			result.dimension = input.readInt();
			result.is_purchased = input.readInt();
			result.label = input.readString();
			result.label_name = input.readString();
			result.providerid = input.readString();
			result.provider_name = input.readString();
			result.usage = input.readInt();
			result.premiere_time = input.readString();
			result.provider_icon_font = input.readString();
			result.provider_poster_list = input.readObject(context, PosterList.SERIALIZER);
			result.price = input.readString();
			result.play_token = input.readString();
			result.shift_play_token = input.readString();
			
			result.my_score = input.readInt();
			result.my_praise_record = input.readInt();
			result.my_score_record = input.readInt();
			result.praise_num = input.readLong();
			result.degrade_num = input.readLong();
			result.score = input.readInt();
			result.score_num = input.readLong();
			result.times = input.readLong();
			result.desc = input.readString();
			
			result.rate_list = input.readObject(context, CollectionSerializers.getListSerializer(CoreSerializers.STRING));
			result.starid = input.readString();
			result.star_list = input.readString();
			result.star_highlights = input.readString();
			result.content_type = input.readLong();
			result.sub_type = input.readString();
			result.subtype_name = input.readString();
			result.tab = input.readString();
			result.tag = input.readString();
			result.tag_time  = input.readString();
			result.tag_list = input.readObject(context, CollectionSerializers.getListSerializer(RespTagList.TagItem.SERIALIZER));
			result.extend_content = input.readString();
			result.last_extend_content = input.readString();
			result.detailpage = input.readObject(context, CoreSerializers.INTEGER);
			result.template = input.readObject(context, Template.SERIALIZER);
			result.ads_list = input.readObject(context, CollectionSerializers.getListSerializer(Program.SERIALIZER));
			result.is_future = input.readInt();
			result.third_cdn = input.readString();
			result.keywords = input.readString();
			// Example: data written at version 3 reads up to max_shift_time and returns at the
			// version <= 3 check. That leaves org_ip_chnl_id, ip_chnl_id, have_record_type,
			// poster_link, drm_url, pay_type and tts null, and video_source and play_type 0.
			if(version <= 0){
				return result;
			}
			result.original_id = input.readString();
			if(version <= 1){
				return result;
			}
			result.itemposter = input.readObject(context, ItemPoster.SERIALIZER);
			result.poster = input.readObject(context, HomedPoster.SERIALIZER);
			result.templatekey = input.readString();
			if(version <= 2){
				return result;
			}
			result.min_shift_time = input.readInt();
			result.max_shift_time = input.readInt();
			if(version <= 3){
				return result;
			}
			result.org_ip_chnl_id = input.readString();
			if(version <= 4){
				return result;
			}
			result.ip_chnl_id = input.readString();
			if(version <= 5){
				return result;
			}
			result.have_record_type = input.readString();
			result.play_type = input.readInt();
			result.posteridx = input.readInt();
			result.poster_link = input.readObject(context, 
					CollectionSerializers.<String, HomedPoster>getMapSerializer(
							CoreSerializers.STRING, HomedPoster.SERIALIZER));
			if(version <= 6){
				return result;
			}
			result.video_source = input.readInt();
			if(version <= 7){
				return result;
			}
			result.drm_url = input.readString();
			result.encryption = input.readString();
			
			if(version <= 8){
				return result;
			}
			result.pay_type = input.readString();
			
			if(version <= 9){
				return result;
			}
			result.tts = input.readString();
			
			return result;
		}
	};
	
	/**
	 * Mirrors the version given to SERIALIZER's constructor. Keep the two equal when a field is
	 * added.
	 */
	public static final int SERIALIZER_VER = 10;
	
	public long chnl_id;
	public String chnl_name;
	public int chnl_num;
	public int chnl_type;
	public int is_tstv;
	public int is_lock;
	public List<String> tstv_url;
	public int is_livetv;
	public List<EventLite> event_list;
	public String iframe_url;
	public List<PFInfo> pf_info;
	public String standard_name;
	public int trial_short;
	public int trial_longest;
	public int trial_times;
	public List<String> livetv_url;
	public List<String> url;
	public int ts_id;
	/**
	 * A -1 initializer, like is_fast_channel_change and the shift times, holds for instances built
	 * by either constructor until JSON or SERIALIZER overwrites it.
	 */
	public int stream_type = -1;

	public ChannelConfig chnl_cfg;
	
	
	public int support_playback;
	
	public int is_fast_channel_change = -1;
	
	public List<CodecInfo>codec_info;
	/**
	 * Private lazy caches behind getChannelPoint and getServiceId. SERIALIZER stores them
	 * directly.
	 */
	private String channelPoint;
	private String serviceId;
	public List<ProgramLite> popular_program;
	
	/**
	 * transient, so Java serialization and Gson skip it by default, and SERIALIZER doesn't write
	 * it either. It is lost on every round trip.
	 */
	public transient long _shiftRequestTime;
	
	public String drm_url;
	public String encryption;
	
	public int min_shift_time = -1;
	public int max_shift_time = -1;
	
	/**
	 * Only a non-null result is cached. If no source yields a service id, every call runs the
	 * lookup again.
	 */
	public String getServiceId() {
		if (serviceId == null) {
			serviceId = getServiceIdInteranl();
		}
		return serviceId;
	}
	
	public String getChannelPoint() {
		if (channelPoint == null) {
			channelPoint = getChannelPointInternal();
		}
		return channelPoint;
	}
	/**
	 * Sources in priority order: chnl_cfg, then the delivery URL that UrlUtil picks from
	 * livetv_url, then the one it picks from url. Once chnl_cfg is set, its channelPoint is
	 * returned even when null, and the URL lists are never consulted.
	 */
	private String getChannelPointInternal() {
		if (chnl_cfg != null) {
			return chnl_cfg.channelPoint;
		}
		String url = UrlUtil.getDeliveryUrl(livetv_url);
		if (url != null) {
			return UrlUtil.getChannelPointFromDelivery(url);
		}
		url = UrlUtil.getDeliveryUrl(this.url);
		if (url != null) {
			return UrlUtil.getChannelPointFromDelivery(url);
		}
		return null;
	}
	
	/**
	 * Same priority as getChannelPointInternal. A non-null chnl_cfg with a null serviceID yields
	 * null without falling back to the URLs.
	 */
	private String getServiceIdInteranl() {
		if (chnl_cfg != null) {
			return chnl_cfg.serviceID;
		}
		String url = UrlUtil.getDeliveryUrl(livetv_url);
		if (url != null) {
			return UrlUtil.getServiceIdFromDelivery(url);
		}
		url = UrlUtil.getDeliveryUrl(this.url);
		if (url != null) {
			return UrlUtil.getServiceIdFromDelivery(url);
		}
		return null;
	}
	//回看ID
	public String getHomedId() {
		// A null have_record_type, or "IP" in any letter case, allows the IP id, but only when
		// both org_ip_chnl_id and ip_chnl_id are non-empty. Example: "ip", "a", "b" returns "b".
		// Any other case returns chnl_id as text, e.g. 1001 becomes "1001".
		if (have_record_type == null || "IP".equalsIgnoreCase(have_record_type)) {
			if (!TextUtils.isEmpty(org_ip_chnl_id) && !TextUtils.isEmpty(ip_chnl_id)) {
				return ip_chnl_id;
			}
		}
		
		return String.valueOf(chnl_id);
	}
	
	public String getOriginalVodId () {// 回看原始ID
		// Unlike getHomedId, this only needs org_ip_chnl_id to be non-empty. Otherwise it returns
		// original_id, which may be null.
		if (have_record_type == null || "IP".equalsIgnoreCase(have_record_type)) {
			if (!TextUtils.isEmpty(org_ip_chnl_id)) {
				return org_ip_chnl_id;
			}
		}
		return original_id;
	}
	
	public  int video_source;
	
	
	/**
	 * Gson accepts either JSON key when reading and writes the key "org_ip_chnl_id".
	 */
	@SerializedName(alternate = "org_prev_ip_chnl_id", value = "org_ip_chnl_id")
	public String org_ip_chnl_id;
	public String ip_chnl_id;
	public String have_record_type;
	

	public String original_id;
	
	/**
	 * livetv_url and tstv_url both end up referring to the same program.url list object.
	 * support_playback is taken from is_tstv, and is_hide, label and label_name are copied from
	 * the program.
	 */
	public Channel(Program program) {
		this.chnl_id = program.id;
		this.chnl_name = program.name;
		this.chnl_num = program.channel_num;
		this.chnl_type = program.chnl_type;
		this.livetv_url = program.url;
		this.tstv_url = program.url;
		this.is_hide= program.is_hide;
		this.label = program.label;
		this.label_name = program.label_name;
		this.is_favorite = program.is_favorite;
		this.is_tstv = program.is_tstv;
		this.poster_list = program.poster_list;
		this.original_id = program.original_id;
		this.package_id = program.package_id;
		this.support_playback = this.is_tstv;
		this.subtype_name = program.subtype_name;
		this.sub_type = program.sub_type;
		// is_purchased 1 from the program becomes 2, and every other value passes through
		// unchanged, e.g. 0 stays 0 and 2 stays 2.
		if(1 == program.is_purchased) {
			this.is_purchased = 2;
		}else {
			this.is_purchased = program.is_purchased;
		}
	}
	public Channel() {}
	
	/**
	 * transient, and not written by SERIALIZER, so both values exist only on the in-memory
	 * instance.
	 */
	public transient int _auth_state;
	public transient String _origin_play_url;
	public int play_type;
	
	public boolean isOverseasChannel(){
		// Null-tolerant: a null pay_type, or any value other than exactly "1", gives false.
		return TextUtils.equals(pay_type, "1");//0国内，1国外
	}

	/**
	 * Restored by SERIALIZER only from data at version 9 or later (pay_type) and 10 or later
	 * (tts). Older data leaves them null.
	 */
	public String pay_type;
	public String tts;
	public int usage;
}
