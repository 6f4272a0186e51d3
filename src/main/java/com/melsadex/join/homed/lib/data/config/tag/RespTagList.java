/*
 * Reply with the corner tags defined on the server. Each TagItem also has a binary serializer for
 * storage, beside its JSON form.
 */
package com.melsadex.join.homed.lib.data.config.tag;

import com.melsadex.join.homed.lib.data.BaseResponse;
import com.melsadex.join.homed.lib.data.PosterList;
import com.twitter.serial.serializer.ObjectSerializer;
import com.twitter.serial.serializer.SerializationContext;
import com.twitter.serial.stream.SerializerInput;
import com.twitter.serial.stream.SerializerOutput;

import java.io.IOException;
import java.io.Serializable;
import java.util.List;

/**
 * The corner tags (marks such as "new", "VIP" or the series state) defined on the server.
 */
public class RespTagList extends BaseResponse {
	private static final long serialVersionUID = 1L;

	public List<TagItem> tag_list;

	/**
	 * A tag of an item: type says what it shows, position which corner (1 left top, 2 left
	 * bottom, 3 right top, 4 right bottom).
	 */
	public static class TagItem implements Serializable {
		private static final long serialVersionUID = 1L;

		/**
		 * deserializeObject reads the fields in exactly the order serializeObject writes them.
		 * Adding or moving a field must change both together, since the version argument is not
		 * read.
		 */
		public static final ObjectSerializer<TagItem> SERIALIZER = new ObjectSerializer<TagItem>() {
			@Override
			protected void serializeObject(SerializationContext context, SerializerOutput output, TagItem object)
					throws IOException {
				output.writeLong(object.id);
				output.writeString(object.name);
				output.writeInt(object.type);
				output.writeInt(object.position);
				output.writeString(object.corner_mark_image);
				// The nested poster list goes through PosterList's own serializer, so its layout
				// follows that class.
				output.writeObject(context, object.poster_list, PosterList.SERIALIZER);
			}

			@Override
			protected TagItem deserializeObject(SerializationContext context, SerializerInput input, int version)
					throws IOException, ClassNotFoundException {
				TagItem result = new TagItem();
				result.id = input.readLong();
				result.name = input.readString();
				result.type = input.readInt();
				result.position = input.readInt();
				result.corner_mark_image = input.readString();
				result.poster_list = input.readObject(context, PosterList.SERIALIZER);
				return result;
			}
		};

		public long id;
		public String name;
		public int type;
		public int position;
		public String corner_mark_image;
		public PosterList poster_list;

		@Override
		public String toString() {
			// Leaves out corner_mark_image and poster_list to keep log lines short.
			return "TagItem{id=" + id + ", name=" + name + ", type=" + type + ", position=" + position + "}";
		}
	}
}
