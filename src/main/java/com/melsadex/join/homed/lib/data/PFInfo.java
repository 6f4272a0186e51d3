/*
 * Holds one programme slot of a channel (id, name, start and end time) and a binary serializer
 * that writes and reads these four values in one fixed order.
 */
package com.melsadex.join.homed.lib.data;

import com.twitter.serial.serializer.ObjectSerializer;
import com.twitter.serial.serializer.SerializationContext;
import com.twitter.serial.stream.SerializerInput;
import com.twitter.serial.stream.SerializerOutput;

import java.io.IOException;
import java.io.Serializable;

/**
 * A present or following event of a channel (times in seconds).
 */
public class PFInfo implements Serializable {
	private static final long serialVersionUID = 1L;

	/**
	 * The layout is a long id, a string name, a long start and a long end. The reader must match
	 * both the types and the order, since it reads each slot as the type it expects. The version
	 * argument is not checked.
	 */
	public static final ObjectSerializer<PFInfo> SERIALIZER = new ObjectSerializer<PFInfo>() {
		@Override
		protected void serializeObject(SerializationContext context, SerializerOutput output, PFInfo object)
				throws IOException {
			output.writeLong(object.id);
			output.writeString(object.name);
			output.writeLong(object.start_time);
			output.writeLong(object.end_time);
		}

		@Override
		protected PFInfo deserializeObject(SerializationContext context, SerializerInput input, int version)
				throws IOException {
			PFInfo result = new PFInfo();
			result.id = input.readLong();
			result.name = input.readString();
			result.start_time = input.readLong();
			result.end_time = input.readLong();
			return result;
		}
	};

	public long id;
	public String name;
	public long start_time;
	public long end_time;
}
