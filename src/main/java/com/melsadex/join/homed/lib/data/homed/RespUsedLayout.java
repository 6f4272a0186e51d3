/*
 * Holds the layouts of a reply and stores them in binary form through a chain of serializers.
 * SERIALIZER writes the response code ret and the layout list. LAYOUT_SERIALIZER writes each
 * layout's id, height, panel and cells. Cell.SERIALIZER writes every cell field. Each write and
 * read pair walks the same positional sequence, so a change on one side needs the same change at
 * the same place on the other.
 */
package com.melsadex.join.homed.lib.data.homed;

import com.melsadex.join.homed.lib.data.BaseResponse;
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
 * The layouts a column uses: each a panel and its cells (positions in 1080p units).
 */
public class RespUsedLayout extends BaseResponse {
	private static final long serialVersionUID = 1L;

	/**
	 * Of the response, only ret and layout_info are written, so nothing else survives a round
	 * trip.
	 */
	public static final ObjectSerializer<RespUsedLayout> SERIALIZER = new ObjectSerializer<RespUsedLayout>() {
		@Override
		protected void serializeObject(SerializationContext context, SerializerOutput output, RespUsedLayout object)
				throws IOException {
			output.writeLong(object.ret);
			output.writeObject(context, object.layout_info, CollectionSerializers.getListSerializer(LAYOUT_SERIALIZER));
		}

		@Override
		protected RespUsedLayout deserializeObject(SerializationContext context, SerializerInput input, int version)
				throws IOException, ClassNotFoundException {
			RespUsedLayout result = new RespUsedLayout();
			result.ret = input.readLong();
			result.layout_info = input.readObject(context, CollectionSerializers.getListSerializer(LAYOUT_SERIALIZER));
			return result;
		}
	};

	/**
	 * Private, and used only for layout_info entries; the panel goes through the same Cell
	 * serializer as the cells, since it is a Cell too.
	 */
	private static final ObjectSerializer<LayoutInfo> LAYOUT_SERIALIZER = new ObjectSerializer<LayoutInfo>() {
		@Override
		protected void serializeObject(SerializationContext context, SerializerOutput output, LayoutInfo object)
				throws IOException {
			output.writeInt(object.layout_id);
			output.writeInt(object.height);
			output.writeObject(context, object.panel, Cell.SERIALIZER);
			output.writeObject(context, object.cells, CollectionSerializers.getListSerializer(Cell.SERIALIZER));
		}

		@Override
		protected LayoutInfo deserializeObject(SerializationContext context, SerializerInput input, int version)
				throws IOException, ClassNotFoundException {
			LayoutInfo result = new LayoutInfo();
			result.layout_id = input.readInt();
			result.height = input.readInt();
			result.panel = input.readObject(context, Cell.SERIALIZER);
			result.cells = input.readObject(context, CollectionSerializers.getListSerializer(Cell.SERIALIZER));
			return result;
		}
	};

	public List<LayoutInfo> layout_info;

	public static class LayoutInfo implements Serializable {
		private static final long serialVersionUID = 1L;
		public int layout_id;
		public int height;
		public Cell panel;
		public List<Cell> cells;
	}

	/**
	 * A cell of a layout, or the panel holding them (playId, defaultFocusId name cells).
	 */
	public static class Cell implements Serializable {
		private static final long serialVersionUID = 1L;

		/**
		 * Writes 25 values in fixed order; poster uses a string-to-string map serializer, and
		 * every other value uses a typed write call.
		 */
		public static final ObjectSerializer<Cell> SERIALIZER = new ObjectSerializer<Cell>() {
			@Override
			protected void serializeObject(SerializationContext context, SerializerOutput output, Cell object)
					throws IOException {
				output.writeString(object.id);
				output.writeInt(object.type);
				output.writeInt(object.x);
				output.writeInt(object.y);
				output.writeInt(object.w);
				output.writeInt(object.h);
				output.writeInt(object.space);
				output.writeBoolean(object.focusable);
				output.writeString(object.styleId);
				output.writeString(object.focusStyle);
				output.writeString(object.fontSize);
				output.writeString(object.fontColor);
				output.writeObject(context, object.poster, CollectionSerializers.getMapSerializer(CoreSerializers.STRING, CoreSerializers.STRING));
				output.writeInt(object.display);
				output.writeInt(object.orientation);
				output.writeInt(object.medianame);
				output.writeInt(object.dataLink);
				output.writeString(object.linkId);
				output.writeInt(object.dataNum);
				output.writeInt(object.maxDataNum);
				output.writeInt(object.cycleOrientation);
				output.writeInt(object.cycleNum);
				output.writeString(object.playId);
				output.writeString(object.defaultFocusId);
				output.writeString(object.redirect_url);
			}

			@Override
			protected Cell deserializeObject(SerializationContext context, SerializerInput input, int version)
					throws IOException, ClassNotFoundException {
				// focusable starts true from its field default, but readBoolean below replaces it,
				// so a cell saved with false stays false.
				Cell result = new Cell();
				result.id = input.readString();
				result.type = input.readInt();
				result.x = input.readInt();
				result.y = input.readInt();
				result.w = input.readInt();
				result.h = input.readInt();
				result.space = input.readInt();
				result.focusable = input.readBoolean();
				result.styleId = input.readString();
				result.focusStyle = input.readString();
				result.fontSize = input.readString();
				result.fontColor = input.readString();
				// The map must be read with the same string-to-string map serializer that wrote
				// it, or every later field shifts.
				result.poster = input.readObject(context, CollectionSerializers.getMapSerializer(CoreSerializers.STRING, CoreSerializers.STRING));
				result.display = input.readInt();
				result.orientation = input.readInt();
				result.medianame = input.readInt();
				result.dataLink = input.readInt();
				result.linkId = input.readString();
				result.dataNum = input.readInt();
				result.maxDataNum = input.readInt();
				result.cycleOrientation = input.readInt();
				result.cycleNum = input.readInt();
				result.playId = input.readString();
				result.defaultFocusId = input.readString();
				result.redirect_url = input.readString();
				return result;
			}
		};

		public String id;
		public int type;
		public int x;
		public int y;
		public int w;
		public int h;
		public int space;
		/**
		 * True only for a cell built with new; a deserialized cell holds whatever value was saved.
		 */
		public boolean focusable = true;
		public String styleId;
		public String focusStyle;
		public String fontSize;
		public String fontColor;
		/** Poster keys by resolution, e.g. "1080P". */
		public Map<String, String> poster;
		public int display;
		public int orientation;
		public int medianame;
		/** 1 when the cell shows the item of the cell linkId. */
		public int dataLink;
		public String linkId;
		public int dataNum;
		public int maxDataNum;
		public int cycleOrientation;
		public int cycleNum;
		public String playId;
		public String defaultFocusId;
		public String redirect_url;
	}
}
