/*
 * Models a user account returned by the server: profile text, setting ids, contact and identity
 * details, a home list, account bindings and an optional room application record. Helper methods
 * pick a display name, choose an avatar URL by resolution and find a home by id. SERIALIZER
 * flattens every persisted field into one Twitter Serial stream. It passes lists, the icon map and
 * nested records to their own serializers, and it reads older streams by stopping early according
 * to the version number passed in.
 */
package com.melsadex.join.homed.lib.data.account;

import android.graphics.drawable.Drawable;

import com.melsadex.join.homed.lib.data.BaseResponse;
import com.twitter.serial.serializer.ArraySerializer;
import com.twitter.serial.serializer.CollectionSerializers;
import com.twitter.serial.serializer.CoreSerializers;
import com.twitter.serial.serializer.ObjectSerializer;
import com.twitter.serial.serializer.SerializationContext;
import com.twitter.serial.stream.SerializerInput;
import com.twitter.serial.stream.SerializerOutput;

import java.io.IOException;
import java.io.Serializable;
import java.util.List;
import java.util.Map;

public class User extends BaseResponse {

    /**
     * The labels are listed by position, and the methods of this class never read this array.
     */
    public static String[] PORTALS = {
            "默认portal",
            "T型portal",
            "广告版",
            "右上推荐版",
            "左上推荐版",
            "左侧推荐版",
            "新版portal"
    };

	/** 用户所属家庭列表 */
	public List<Home> home_list;
	public String user_name;
	/** 用户名称 */
	public String nick_name;
	/** 验证密码 */
	public int verify_passwd;
	/** 1表示启用 0表示禁用 */
	public int status;
	public String signature;
	public String address;
	// 分辨率（如 "64*64"） -> 头像地址
	public Map<String,String> icon_url;
	public Object extend;
	/** 样式 */
	public int portal_id;
	/** 用户表情bannerID */
	public long userlabel_id;
    public String portal_name;
    /** 房间样式的ID*/
    public int style_id;
    /**房间样式的名字*/
	public String style_name;
	public int format_id;
    /** 字体ID */
	public int font_id;
	/** 颜色 */
	public int color_id;
    /** 用户性别0表示未设置，1表示男性，2表示女性*/
	public int gender;
	public String birthday;  //1990-10-01
	public String telephone;
	public String email;
	public String last_login_time;
	public String last_device_no;
	public String last_device_type;
	public String create_time;
	public int show_name;
	public int qq_bind_flag;
	public int is_super_user;    //是否为超级用户，0：否，1：是
	public long user_id;       //返回用户ID
	public String administration;   //行政区域

	//AccountBinding
	public List<AccountBinding> bindlist;  //账号绑定列表
	public String ca_deviceid;
	public String ca_isonline;
	public String cacard;
	public String id_number; //身份证号
	public String partyduty;
	public String passport_num;  //护照号
	public int source;
	public RoomInfo room_info;
	public int isrecommend;
	public String rank_name;
	public int rank_id;
	public String bank_id;
	public String bank_name;
    public String mode_id;
    public String mode_name;
    public int user_status;    // 0: 正常; 1: 管理员冻结

	/**
	 * Represents one external account link. The serializer writes openid and then type, and the
	 * reader must consume them in that same sequence.
	 */
	public static class AccountBinding implements Serializable{

		public static final int SERIALIZER_VER = 0;

		public static final ObjectSerializer<AccountBinding> SERIALIZER = new ObjectSerializer<AccountBinding>(0) {
			@Override
			protected AccountBinding deserializeObject(SerializationContext ctx, SerializerInput source, int ver) throws IOException, ClassNotFoundException {
				AccountBinding o = new AccountBinding();
				o.openid = source.readString();
				o.type = source.readInt();
				return o;
			}

			@Override
			protected void serializeObject(SerializationContext ctx,
					SerializerOutput dest, AccountBinding obj) throws IOException {
				dest.writeString(obj.openid);
				dest.writeInt(obj.type);
			}
		};

		public String openid;
    	public int type;   //1表示QQ , 2微信， 3微博
	}

	/**
	 * @param strategy 1 按show_name选择显示名称
	 *                 2 返回user_name
	 *                 其他 返回nick_name
	 */
	public String getDisplayName(int strategy) {
		// For example, strategy 1 with show_name 2 yields nick_name, and strategy 1 with show_name
		// 0 yields user_name. Strategy 2 always yields user_name, and any other value, such as 0
		// or 3, yields nick_name.
		if (strategy == 1) return getDisplayName();
		else if (strategy == 2) return user_name;
		else return nick_name;
	}

	public String getDisplayName(){
		// Only a show_name of 2 selects nick_name. Every other value, including the default 0 of a
		// freshly built object, falls back to user_name, which may itself be null.
		return show_name == 2 ? nick_name : user_name;
	}

	/**
	 * Both fields are transient and are absent from SERIALIZER, so they exist only in memory and
	 * come back null after Java serialization or a Twitter Serial round trip.
	 */
	public transient String _iconTagOverride;
	public transient Drawable _iconOverride;

	/**
	 * When resolutions are given, they are tried in argument order and the first key present in
	 * icon_url wins, so getIconUrl("128*128", "64*64") prefers the first when both exist. With no
	 * arguments, the first value in the map's iteration order is returned. The result is null when
	 * icon_url is null or empty, or when no requested key is present.
	 */
	public String getIconUrl(String ...resolutions){
		if(this.icon_url != null){
			if(resolutions.length > 0){
				for(String r : resolutions) if(this.icon_url.containsKey(r)) return this.icon_url.get(r);
			}else{
				if(this.icon_url.values().size() > 0) return this.icon_url.values().iterator().next();
			}
		}
		return null;
	}

	/**
	 * Scans the list in order and returns the first home whose home_id equals homeId. It returns
	 * null when home_list is null or nothing matches.
	 */
	public Home getHomeById(int homeId) {
		if (home_list == null) return null;
		for (Home h : home_list) {
			if (h.home_id == homeId) return h;
		}
		return null;
	}

	/**
	 * Version 2 added user_status to the version 1 layout, which had added mode_id and mode_name
	 * to the version 0 layout. The writer always emits the newest layout.
	 */
	public static final int SERIALIZER_VER = 2;

	public static final ObjectSerializer<User> SERIALIZER = new ObjectSerializer<User>(SERIALIZER_VER) {
		@Override
		protected User deserializeObject(SerializationContext ctx, SerializerInput source, int ver)
				throws IOException, ClassNotFoundException {
			User obj = new User();
			// The reader uses the same serializer instances as the writer for nested lists and
			// records, so Home, AccountBinding and RoomInfo data are embedded inside this stream
			// with their own layouts.
			obj.home_list = source.readObject(ctx, CollectionSerializers.getListSerializer(Home. SERIALIZER));
			obj.user_name = source.readString();
			obj.nick_name = source.readString();
			obj.verify_passwd = source.readInt();
			obj.status = source.readInt();
			obj.signature = source.readString();
			obj.address = source.readString();
			obj.icon_url = source.readObject(ctx, CollectionSerializers.getMapSerializer(CoreSerializers. STRING, CoreSerializers. STRING));
			obj.extend = source.readObject(ctx, ArraySerializer. OBJECT);
			obj.portal_id = source.readInt();
			obj.userlabel_id = source.readLong();
			obj.portal_name = source.readString();
			obj.style_id = source.readInt();
			obj.style_name = source.readString();
			obj.format_id = source.readInt();
			obj.font_id = source.readInt();
			obj.color_id = source.readInt();
			obj.gender = source.readInt();
			obj.birthday = source.readString();
			obj.telephone = source.readString();
			obj.email = source.readString();
			obj.last_login_time = source.readString();
			obj.last_device_no = source.readString();
			obj.last_device_type = source.readString();
			obj.create_time = source.readString();
			obj.show_name = source.readInt();
			obj.qq_bind_flag = source.readInt();
			obj.is_super_user = source.readInt();
			obj.user_id = source.readLong();
			obj.administration = source.readString();
			obj.bindlist = source.readObject(ctx, CollectionSerializers.getListSerializer(AccountBinding. SERIALIZER));
			obj.ca_deviceid = source.readString();
			obj.ca_isonline = source.readString();
			obj.cacard = source.readString();
			obj.id_number = source.readString();
			obj.partyduty = source.readString();
			obj.passport_num = source.readString();
			obj.source = source.readInt();
			obj.room_info = source.readObject(ctx, RoomInfo. SERIALIZER);
			obj.isrecommend = source.readInt();
			obj.rank_name = source.readString();
			obj.rank_id = source.readInt();
			obj.bank_id = source.readString();
			obj.bank_name = source.readString();
			// A version 0 stream ends after bank_name, so reading further would run past the data.
			// In that case mode_id and mode_name stay null and user_status stays 0.
			if (ver <= 0) return obj;
			obj.mode_id = source.readString();
			obj.mode_name = source.readString();
			// A version 1 stream ends after mode_name, which leaves user_status at 0, the value
			// the field comment treats as normal.
			if (ver <= 1) return obj;
            obj.user_status = source.readInt();
			return obj;
		}

		@Override
		protected void serializeObject(SerializationContext ctx, SerializerOutput dest, User obj) throws IOException {
			// The write sequence must match deserializeObject field for field. A new field belongs
			// after user_status, together with a higher SERIALIZER_VER and a matching ver check in
			// the reader.
			dest.writeObject(ctx, obj.home_list, CollectionSerializers.getListSerializer(Home. SERIALIZER));
			dest.writeString(obj.user_name);
			dest.writeString(obj.nick_name);
			dest.writeInt(obj.verify_passwd);
			dest.writeInt(obj.status);
			dest.writeString(obj.signature);
			dest.writeString(obj.address);
			dest.writeObject(ctx, obj.icon_url, CollectionSerializers.getMapSerializer(CoreSerializers. STRING, CoreSerializers. STRING));
			dest.writeObject(ctx, obj.extend, ArraySerializer. OBJECT);
			dest.writeInt(obj.portal_id);
			dest.writeLong(obj.userlabel_id);
			dest.writeString(obj.portal_name);
			dest.writeInt(obj.style_id);
			dest.writeString(obj.style_name);
			dest.writeInt(obj.format_id);
			dest.writeInt(obj.font_id);
			dest.writeInt(obj.color_id);
			dest.writeInt(obj.gender);
			dest.writeString(obj.birthday);
			dest.writeString(obj.telephone);
			dest.writeString(obj.email);
			dest.writeString(obj.last_login_time);
			dest.writeString(obj.last_device_no);
			dest.writeString(obj.last_device_type);
			dest.writeString(obj.create_time);
			dest.writeInt(obj.show_name);
			dest.writeInt(obj.qq_bind_flag);
			dest.writeInt(obj.is_super_user);
			dest.writeLong(obj.user_id);
			dest.writeString(obj.administration);
			dest.writeObject(ctx, obj.bindlist, CollectionSerializers.getListSerializer(AccountBinding. SERIALIZER));
			dest.writeString(obj.ca_deviceid);
			dest.writeString(obj.ca_isonline);
			dest.writeString(obj.cacard);
			dest.writeString(obj.id_number);
			dest.writeString(obj.partyduty);
			dest.writeString(obj.passport_num);
			dest.writeInt(obj.source);
			dest.writeObject(ctx, obj.room_info, RoomInfo. SERIALIZER);
			dest.writeInt(obj.isrecommend);
			dest.writeString(obj.rank_name);
			dest.writeInt(obj.rank_id);
			dest.writeString(obj.bank_id);
			dest.writeString(obj.bank_name);
			dest.writeString(obj.mode_id);
			dest.writeString(obj.mode_name);
            dest.writeInt(obj.user_status);
		}
	};

	/**
	 * Read by Java's built-in serialization, so changing it makes User objects stored that way
	 * unreadable. The Twitter Serial stream relies on SERIALIZER_VER instead.
	 */
	private static final long serialVersionUID = 3832381438257917180L;
}
