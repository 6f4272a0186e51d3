/*
 * Carries the patch wall reply as tabs (type_list) of blocks, each block holding its programs, and
 * stores it in Twitter Serial binary form. SERIALIZER writes the response and hands each tab to
 * BLOCK_LIST_SERIALIZER, which hands each block to BLOCK_ITEM_SERIALIZER, which in turn uses the
 * poster and Program serializers. Every deserializeObject must read exactly the fields its
 * serializeObject wrote, in the same order and with the same types, or every later value is
 * misread. Transient fields and fields left out of the writers come back at their defaults after a
 * round trip.
 */
package com.melsadex.join.homed.lib.data.patchwall;

import com.melsadex.join.homed.lib.data.BaseMedia;
import com.melsadex.join.homed.lib.data.BaseResponse;
import com.melsadex.join.homed.lib.data.homed.Program;
import com.twitter.serial.serializer.ArraySerializer;
import com.twitter.serial.serializer.CollectionSerializers;
import com.twitter.serial.serializer.ObjectSerializer;
import com.twitter.serial.serializer.SerializationContext;
import com.twitter.serial.stream.SerializerInput;
import com.twitter.serial.stream.SerializerOutput;

import java.io.IOException;
import java.io.Serializable;
import java.util.List;

/**
 * The patch wall (home page) of a column: blocks (block_list) of items, with the time its layout
 * last changed.
 */
public class RespPatchwalList extends BaseResponse {
	private static final long serialVersionUID = 1L;

	/**
	 * Only ret, request_id and type_list are stored, so any other field of a read-back response
	 * keeps its default value.
	 */
	public static final ObjectSerializer<RespPatchwalList> SERIALIZER = new ObjectSerializer<RespPatchwalList>() {
		@Override
		protected void serializeObject(SerializationContext context, SerializerOutput output, RespPatchwalList object)
				throws IOException {
			output.writeLong(object.ret);
			output.writeString(object.request_id);
			// BLOCK_LIST_SERIALIZER is declared below but only used when this method runs, after
			// class initialisation has set it, so the field order in the class does not matter
			// here.
			output.writeObject(context, object.type_list, CollectionSerializers.getListSerializer(BLOCK_LIST_SERIALIZER));
		}

		@Override
		protected RespPatchwalList deserializeObject(SerializationContext context, SerializerInput input, int version)
				throws IOException, ClassNotFoundException {
			RespPatchwalList result = new RespPatchwalList();
			// The order must mirror serializeObject: a long, then a string, then the list.
			result.ret = input.readLong();
			result.request_id = input.readString();
			result.type_list = input.readObject(context, CollectionSerializers.getListSerializer(BLOCK_LIST_SERIALIZER));
			return result;
		}
	};

	private static final ObjectSerializer<BlockList> BLOCK_LIST_SERIALIZER = new ObjectSerializer<BlockList>() {
		@Override
		protected void serializeObject(SerializationContext context, SerializerOutput output, BlockList object)
				throws IOException {
			output.writeInt(object.total);
			output.writeString(object.backgroundImage);
			// update_info is flattened to its layout_time alone, with -1 standing for a null
			// update_info; a real layout_time of -1 therefore reads back as a null update_info.
			output.writeLong(object.update_info != null ? object.update_info.layout_time : -1);
			output.writeObject(context, object.block_list, CollectionSerializers.getListSerializer(BLOCK_ITEM_SERIALIZER));
		}

		@Override
		protected BlockList deserializeObject(SerializationContext context, SerializerInput input, int version)
				throws IOException, ClassNotFoundException {
			BlockList result = new BlockList();
			result.total = input.readInt();
			result.backgroundImage = input.readString();
			long layoutTime = input.readLong();
			// Rebuilds update_info only when a time was stored, e.g. 1500 gives an UpdateInfo with
			// layout_time 1500, while -1 leaves update_info null.
			if (layoutTime != -1) {
				result.update_info = new UpdateInfo();
				result.update_info.layout_time = layoutTime;
			}
			result.block_list = input.readObject(context, CollectionSerializers.getListSerializer(BLOCK_ITEM_SERIALIZER));
			return result;
		}
	};

	/**
	 * Writes the seventeen stored fields of a block; _patchwallIndex is transient and not written,
	 * so it reads back as 0.
	 */
	private static final ObjectSerializer<BlockItem> BLOCK_ITEM_SERIALIZER = new ObjectSerializer<BlockItem>() {
		@Override
		protected void serializeObject(SerializationContext context, SerializerOutput output, BlockItem object)
				throws IOException {
			output.writeLong(object.sub_id);
			output.writeString(object.sub_name);
			output.writeString(object.sub_dir);
			output.writeString(object.sub_abstract);
			output.writeInt(object.blockidx);
			output.writeString(object.blocklayout);
			output.writeInt(object.channelposter);
			output.writeString(object.datasource);
			output.writeInt(object.elementtotal);
			output.writeString(object.externurl);
			output.writeInt(object.flag);
			output.writeInt(object.nametype);
			output.writeString(object.pwBgImage);
			output.writeString(object.pwImage);
			// The last three fields are nested objects, each written through its own serializer
			// and read back through the same one.
			output.writeObject(context, object.layoutinfo, ArraySerializer.OBJECT);
			output.writeObject(context, object.enterposter, BaseMedia.HomedPoster.SERIALIZER);
			output.writeObject(context, object.list, CollectionSerializers.getListSerializer(Program.SERIALIZER));
		}

		@Override
		protected BlockItem deserializeObject(SerializationContext context, SerializerInput input, int version)
				throws IOException, ClassNotFoundException {
			// The field initialiser sets channelposter to -1 here, but the stored value read below
			// replaces it.
			BlockItem result = new BlockItem();
			result.sub_id = input.readLong();
			result.sub_name = input.readString();
			result.sub_dir = input.readString();
			result.sub_abstract = input.readString();
			result.blockidx = input.readInt();
			result.blocklayout = input.readString();
			result.channelposter = input.readInt();
			result.datasource = input.readString();
			result.elementtotal = input.readInt();
			result.externurl = input.readString();
			result.flag = input.readInt();
			result.nametype = input.readInt();
			result.pwBgImage = input.readString();
			result.pwImage = input.readString();
			result.layoutinfo = input.readObject(context, ArraySerializer.OBJECT);
			result.enterposter = input.readObject(context, BaseMedia.HomedPoster.SERIALIZER);
			// Reading stops after list, mirroring the last write; a field added to the writer
			// needs a matching read at the same position.
			result.list = input.readObject(context, CollectionSerializers.getListSerializer(Program.SERIALIZER));
			return result;
		}
	};

	/**
	 * The tabs of the wall, each a BlockList; this is the only list SERIALIZER stores.
	 */
	public List<BlockList> type_list;

	/**
	 * One tab of the wall: its item total, background image, layout update time and blocks.
	 */
	public static class BlockList implements Serializable {
		private static final long serialVersionUID = 1L;
		public int total;
		public String backgroundImage;
		public UpdateInfo update_info;
		public List<BlockItem> block_list;
	}

	public static class UpdateInfo implements Serializable {
		private static final long serialVersionUID = 1L;
		/** When the layout of the wall last changed. */
		public long layout_time;
	}

	/**
	 * A block of the wall: a subject (sub_id, sub_name) with its items (list).
	 */
	public static class BlockItem implements Serializable {
		private static final long serialVersionUID = 1L;
		public long sub_id;
		public String sub_name;
		public String sub_dir;
		public String sub_abstract;
		public int blockidx;
		public String blocklayout;
		/** Which poster channel items show, -1 none. */
		public int channelposter = -1;
		public String datasource;
		public int elementtotal;
		public String externurl;
		public int flag;
		public int nametype;
		public String pwBgImage;
		public String pwImage;
		public Object layoutinfo;
		public BaseMedia.HomedPoster enterposter;
		public List<Program> list;
		/** Position of the block on the whole wall. */
		public transient int _patchwallIndex;
	}
}
