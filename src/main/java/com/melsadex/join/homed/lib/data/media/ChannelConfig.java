/*
 * Holds a channel's isHigh, videoFormat, channelPoint and serviceID strings. Channel stores it as
 * chnl_cfg and, when it is set, takes its channel point and service id from here instead of the
 * delivery URLs. SERIALIZER writes the four strings in a fixed order and reads them back in that
 * same order, and Channel's SERIALIZER embeds it. Its version is 0 and deserializeObject checks no
 * version, so adding a field means raising the version and guarding the new read as Channel does.
 */
package com.melsadex.join.homed.lib.data.media;

import com.melsadex.join.homed.lib.data.BaseResponse;
import com.twitter.serial.serializer.ObjectSerializer;
import com.twitter.serial.serializer.SerializationContext;
import com.twitter.serial.stream.SerializerInput;
import com.twitter.serial.stream.SerializerOutput;

import java.io.IOException;

public class ChannelConfig extends BaseResponse {
	private static final long serialVersionUID = 532418783528987578L;
	
	public static final ObjectSerializer<ChannelConfig> SERIALIZER = new ObjectSerializer<ChannelConfig>(0) {

		@Override
		protected void serializeObject(SerializationContext context,
				SerializerOutput output, ChannelConfig object)
				throws IOException {
			// This order must match deserializeObject, because the stream carries no field names.
			output.writeString(object.isHigh);
			output.writeString(object.videoFormat);
			output.writeString(object.channelPoint);
			output.writeString(object.serviceID);
		}

		@Override
		protected ChannelConfig deserializeObject(SerializationContext context,
				SerializerInput input, int version) throws IOException,
				ClassNotFoundException {
			ChannelConfig result = new ChannelConfig();
			result.isHigh = input.readString();
			result.videoFormat = input.readString();
			result.channelPoint = input.readString();
			result.serviceID = input.readString();
			return result;
		}
	};

	/**
	 * Mirrors the 0 passed to SERIALIZER's constructor.
	 */
	public static final int SERIALIZER_VER = 0;
	public String isHigh;
	public String videoFormat;
	public String channelPoint;
	public String serviceID;
}
