/*
 * Holds the type and codec strings of one stream, with a serializer that writes them in a fixed
 * binary layout.
 */
package com.melsadex.join.homed.lib.data;

import com.twitter.serial.serializer.ObjectSerializer;
import com.twitter.serial.serializer.SerializationContext;
import com.twitter.serial.stream.SerializerInput;
import com.twitter.serial.stream.SerializerOutput;

import java.io.IOException;
import java.io.Serializable;

/**
 * Codec of one stream of a channel.
 */
public class CodecInfo implements Serializable {
	private static final long serialVersionUID = 1L;

	/**
	 * type is written before codec and read back in that order. Swapping the order on only one
	 * side makes each field take the other's value.
	 */
	public static final ObjectSerializer<CodecInfo> SERIALIZER = new ObjectSerializer<CodecInfo>() {
		@Override
		protected void serializeObject(SerializationContext context, SerializerOutput output, CodecInfo object)
				throws IOException {
			output.writeString(object.type);
			output.writeString(object.codec);
		}

		@Override
		protected CodecInfo deserializeObject(SerializationContext context, SerializerInput input, int version)
				throws IOException {
			CodecInfo result = new CodecInfo();
			result.type = input.readString();
			result.codec = input.readString();
			return result;
		}
	};

	public String type;
	public String codec;
}
