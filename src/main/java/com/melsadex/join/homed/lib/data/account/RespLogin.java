/*
 * Holds the login reply: the access token; the user, home and device ids; and the portal, style,
 * region, icon and group settings. A hand-written binary serializer stores ret and all 22 declared
 * fields in a fixed order. It reuses the Address serializer and a private one for UserGroup.
 * getUserGroupBy returns the user's group of a given type.
 */
package com.melsadex.join.homed.lib.data.account;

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

/**
 * The login reply: the token and the user, home and device it is for.
 */
public class RespLogin extends BaseResponse {
	private static final long serialVersionUID = 1L;

	/**
	 * The order is the only schema: reading must follow the write order field for field, and
	 * version is not checked, so a new field goes at the same spot in both methods. ret_msg and
	 * request_id are not written, so they come back null.
	 */
	public static final ObjectSerializer<RespLogin> SERIALIZER = new ObjectSerializer<RespLogin>() {
		@Override
		protected void serializeObject(SerializationContext context, SerializerOutput output, RespLogin object)
				throws IOException {
			output.writeLong(object.ret);
			output.writeString(object.access_token);
			output.writeInt(object.user_id);
			output.writeString(object.user_name);
			output.writeString(object.nick_name);
			output.writeInt(object.home_id);
			output.writeLong(object.device_id);
			output.writeInt(object.is_super_user);
			output.writeString(object.mode_id);
			output.writeString(object.mode_name);
			output.writeString(object.userlabel_id);
			output.writeInt(object.portal_id);
			output.writeString(object.portal_url);
			output.writeInt(object.style_id);
			output.writeString(object.style_url);
			output.writeString(object.regioncode);
			output.writeString(object.area_code);
			output.writeString(object.auth_params);
			output.writeObject(context, object.header_params, ArraySerializer.OBJECT);
			output.writeString(object.last_logged_ip);
			output.writeObject(context, object.icon_url, CollectionSerializers.getMapSerializer(CoreSerializers.STRING, CoreSerializers.STRING));
			output.writeObject(context, object.address_region, RespRegionCode.Address.SERIALIZER);
			output.writeObject(context, object.user_group, CollectionSerializers.getListSerializer(GROUP_SERIALIZER));
		}

		@Override
		protected RespLogin deserializeObject(SerializationContext context, SerializerInput input, int version)
				throws IOException, ClassNotFoundException {
			RespLogin result = new RespLogin();
			result.ret = input.readLong();
			result.access_token = input.readString();
			result.user_id = input.readInt();
			result.user_name = input.readString();
			result.nick_name = input.readString();
			result.home_id = input.readInt();
			result.device_id = input.readLong();
			result.is_super_user = input.readInt();
			result.mode_id = input.readString();
			result.mode_name = input.readString();
			result.userlabel_id = input.readString();
			result.portal_id = input.readInt();
			result.portal_url = input.readString();
			result.style_id = input.readInt();
			result.style_url = input.readString();
			result.regioncode = input.readString();
			result.area_code = input.readString();
			result.auth_params = input.readString();
			result.header_params = input.readObject(context, ArraySerializer.OBJECT);
			result.last_logged_ip = input.readString();
			result.icon_url = input.readObject(context, CollectionSerializers.getMapSerializer(CoreSerializers.STRING, CoreSerializers.STRING));
			result.address_region = input.readObject(context, RespRegionCode.Address.SERIALIZER);
			result.user_group = input.readObject(context, CollectionSerializers.getListSerializer(GROUP_SERIALIZER));
			return result;
		}
	};

	/**
	 * Declared after SERIALIZER, but read only inside that serializer's methods, which run after
	 * class setup, so it is set by then. It writes group_type, group_id and group_name in that
	 * order.
	 */
	private static final ObjectSerializer<UserGroup> GROUP_SERIALIZER = new ObjectSerializer<UserGroup>() {
		@Override
		protected void serializeObject(SerializationContext context, SerializerOutput output, UserGroup object)
				throws IOException {
			output.writeInt(object.group_type);
			output.writeString(object.group_id);
			output.writeString(object.group_name);
		}

		@Override
		protected UserGroup deserializeObject(SerializationContext context, SerializerInput input, int version)
				throws IOException {
			UserGroup result = new UserGroup();
			result.group_type = input.readInt();
			result.group_id = input.readString();
			result.group_name = input.readString();
			return result;
		}
	};

	public String access_token;
	public int user_id;
	public String user_name;
	public String nick_name;
	public int home_id;
	public long device_id;
	public int is_super_user;
	public String mode_id;
	public String mode_name;
	public String userlabel_id;
	public int portal_id;
	public String portal_url;
	public int style_id;
	public String style_url;
	public String regioncode;
	public String area_code;
	/** Query string of extra parameters the login asks to send on authorization. */
	public String auth_params;
	/** Extra HTTP headers for requests of this user (name to value). */
	public Object header_params;
	public String last_logged_ip;
	public Map<String, String> icon_url;
	public RespRegionCode.Address address_region;
	public List<UserGroup> user_group;

	/**
	 * A group the user belongs to, by group type (e.g. an ad or a login group type).
	 */
	public static class UserGroup implements Serializable {
		private static final long serialVersionUID = 1L;
		public int group_type;
		public String group_id;
		public String group_name;
	}

	/**
	 * The user's group of that type, or null.
	 */
	public UserGroup getUserGroupBy(int groupType) {
		// A null list gives null, and the first group of the type wins: for types [3, 7, 3],
		// asking for 3 returns the first entry.
		if (user_group != null) {
			for (UserGroup group : user_group) {
				if (group.group_type == groupType) {
					return group;
				}
			}
		}
		return null;
	}
}
