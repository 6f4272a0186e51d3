/*
 * Keeps a popular programme's id, name and type as a small serializable record; SERIALIZER writes
 * these three values and reads them back in the same sequence.
 */
package com.melsadex.join.homed.lib.data.homed;

import com.twitter.serial.serializer.ObjectSerializer;
import com.twitter.serial.serializer.SerializationContext;
import com.twitter.serial.stream.SerializerInput;
import com.twitter.serial.stream.SerializerOutput;

import java.io.IOException;
import java.io.Serializable;

/**
 * A popular programme of a channel: its id, name and type only.
 */
public class ProgramLite implements Serializable {
	private static final long serialVersionUID = 1L;

	public static final ObjectSerializer<ProgramLite> SERIALIZER = new ObjectSerializer<ProgramLite>() {
		@Override
		protected void serializeObject(SerializationContext context, SerializerOutput output, ProgramLite object)
				throws IOException {
			// The reader takes a long, then a string, then an int, so swapping any two writes here
			// misreads every stored record.
			output.writeLong(object.id);
			output.writeString(object.name);
			output.writeInt(object.type);
		}

		@Override
		protected ProgramLite deserializeObject(SerializationContext context, SerializerInput input, int version)
				throws IOException {
			ProgramLite result = new ProgramLite();
			result.id = input.readLong();
			result.name = input.readString();
			result.type = input.readInt();
			return result;
		}
	};

	public long id;
	public String name;
	public int type;
}
