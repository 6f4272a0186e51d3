/*
 * Carries the user's system settings as a name-to-value map, plus a Twitter Serial serializer that
 * stores the reply as ret followed by that map. Reading must follow the same order as writing.
 */
package com.melsadex.join.homed.lib.data.system;

import com.melsadex.join.homed.lib.data.BaseResponse;
import com.twitter.serial.serializer.CollectionSerializers;
import com.twitter.serial.serializer.CoreSerializers;
import com.twitter.serial.serializer.ObjectSerializer;
import com.twitter.serial.serializer.SerializationContext;
import com.twitter.serial.stream.SerializerInput;
import com.twitter.serial.stream.SerializerOutput;

import java.io.IOException;
import java.util.Map;

/**
 * The system settings of the user (control: name to value).
 */
public class RespSystem extends BaseResponse {
	private static final long serialVersionUID = 1L;

	public static final ObjectSerializer<RespSystem> SERIALIZER = new ObjectSerializer<RespSystem>() {
		@Override
		protected void serializeObject(SerializationContext context, SerializerOutput output, RespSystem object)
				throws IOException {
			output.writeLong(object.ret);
			// Only ret and control are stored, so any other field of a read-back reply keeps its
			// default. Keys and values both go through the string serializer, so the map may hold
			// strings only.
			output.writeObject(context, object.control, CollectionSerializers.getMapSerializer(CoreSerializers.STRING, CoreSerializers.STRING));
		}

		@Override
		protected RespSystem deserializeObject(SerializationContext context, SerializerInput input, int version)
				throws IOException, ClassNotFoundException {
			RespSystem result = new RespSystem();
			// Reads ret first, then the map, the same order serializeObject writes them in.
			result.ret = input.readLong();
			result.control = input.readObject(context, CollectionSerializers.getMapSerializer(CoreSerializers.STRING, CoreSerializers.STRING));
			return result;
		}
	};

	public Map<String, String> control;
}
