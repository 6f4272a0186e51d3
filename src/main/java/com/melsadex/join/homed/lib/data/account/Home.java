/*
 * Holds a home, its binding and its users as parsed from a reply. A hand-written serializer writes
 * ret, eight home fields and the user list in a fixed order, and findByUName looks a user up by
 * name.
 */
package com.melsadex.join.homed.lib.data.account;

import android.text.TextUtils;

import com.melsadex.join.homed.lib.data.BaseResponse;
import com.twitter.serial.serializer.CollectionSerializers;
import com.twitter.serial.serializer.ObjectSerializer;
import com.twitter.serial.serializer.SerializationContext;
import com.twitter.serial.stream.SerializerInput;
import com.twitter.serial.stream.SerializerOutput;

import java.io.IOException;
import java.util.List;

/**
 * A home (family) and its users; also the reply of the user list of a device.
 */
public class Home extends BaseResponse {
	private static final long serialVersionUID = 1L;

	/**
	 * Of the reply head only ret is kept, so ret_msg and request_id come back null after a round
	 * trip. user_list goes through User.SERIALIZER, so the list's layout depends on that class
	 * too.
	 */
	public static final ObjectSerializer<Home> SERIALIZER = new ObjectSerializer<Home>() {
		@Override
		protected void serializeObject(SerializationContext context, SerializerOutput output, Home object)
				throws IOException {
			output.writeLong(object.ret);
			output.writeInt(object.home_id);
			output.writeString(object.home_name);
			output.writeInt(object.home_status);
			output.writeInt(object.is_super_user);
			output.writeLong(object.bind_user_id);
			output.writeString(object.bind_user_name);
			output.writeString(object.last_user_name);
			output.writeString(object.alternative_user_name);
			output.writeObject(context, object.user_list, CollectionSerializers.getListSerializer(User.SERIALIZER));
		}

		@Override
		protected Home deserializeObject(SerializationContext context, SerializerInput input, int version)
				throws IOException, ClassNotFoundException {
			Home result = new Home();
			result.ret = input.readLong();
			result.home_id = input.readInt();
			result.home_name = input.readString();
			result.home_status = input.readInt();
			result.is_super_user = input.readInt();
			result.bind_user_id = input.readLong();
			result.bind_user_name = input.readString();
			result.last_user_name = input.readString();
			result.alternative_user_name = input.readString();
			result.user_list = input.readObject(context, CollectionSerializers.getListSerializer(User.SERIALIZER));
			return result;
		}
	};

	public int home_id;
	public String home_name;
	/** Account state of the home; 0 is normal. */
	public int home_status;
	public int is_super_user;
	public long bind_user_id;
	public String bind_user_name;
	public String last_user_name;
	public String alternative_user_name;
	public List<User> user_list;

	/**
	 * The user of this home with the user name, or null.
	 */
	public User findByUName(String userName) {
		// A null name or a null list gives null without scanning. Names compare with
		// TextUtils.equals, so a user whose name is null never matches, and the first matching
		// user wins.
		if (user_list != null && userName != null) {
			for (User user : user_list) {
				if (TextUtils.equals(userName, user.user_name)) {
					return user;
				}
			}
		}
		return null;
	}
}
