/*
 * Models one node of a column tree, with children below it and a transient parent link above, and
 * stores whole subtrees through SERIALIZER. SERIALIZER recurses into children and uses two private
 * serializers, one for the group list and one for the portal theme. Reading rebuilds each node's
 * parent link, since parent is never written; setParentRefs does the same for a tree built some
 * other way. findChild searches the whole subtree depth first, by id or by name. The
 * findDirectChild methods and getTagItemByPosition look only at one level and return the first
 * match.
 */
package com.melsadex.join.homed.lib.data.homed;

import android.text.TextUtils;

import com.melsadex.google.gson.annotations.JsonAdapter;
import com.melsadex.join.homed.lib.data.PosterList;
import com.melsadex.join.homed.lib.data.config.tag.RespTagList;
import com.melsadex.join.homed.lib.data.gson.adapter.ProgramTypeAdapter;
import com.twitter.serial.serializer.CollectionSerializers;
import com.twitter.serial.serializer.ObjectSerializer;
import com.twitter.serial.serializer.SerializationContext;
import com.twitter.serial.stream.SerializerInput;
import com.twitter.serial.stream.SerializerOutput;

import java.io.IOException;
import java.io.Serializable;
import java.util.List;

/**
 * A column (label) of the column tree; children are its sub-columns and parent links back. Gson
 * reads it through ProgramTypeAdapter, which also sets the parent links.
 */
@JsonAdapter(ProgramTypeAdapter.class)
public class ProgramType implements Serializable {
	private static final long serialVersionUID = 1L;

	/**
	 * Writes the tree below the column too; reading sets the parent links again.
	 */
	public static final ObjectSerializer<ProgramType> SERIALIZER = new ObjectSerializer<ProgramType>() {
		// Values are positional, so the read side must follow the same sequence.
		// patchwall_data_url, _depth_loaded_, _isOffline_ and parent are not written, so they come
		// back at their defaults.
		@Override
		protected void serializeObject(SerializationContext context, SerializerOutput output, ProgramType object)
				throws IOException {
			output.writeLong(object.id);
			output.writeString(object.name);
			output.writeLong(object.subcolumn);
			output.writeString(object.desc);
			output.writeString(object.styleurl);
			output.writeString(object.layout_ids);
			output.writeString(object.layout_loopids);
			output.writeInt(object.focus);
			output.writeInt(object.fixed);
			output.writeBoolean(object.locked);
			output.writeString(object.origin_id);
			// program_property is reduced to its content_type, and -1 stands for no property. For
			// example, a property holding 5 is written as 5 and read back as a new ProgramProperty
			// holding 5. A null property is written as -1 and read back as null. So is a property
			// that really holds -1.
			output.writeLong(object.program_property != null ? object.program_property.content_type : -1);
			output.writeLong(object.columnidx);
			output.writeLong(object.columntype);
			output.writeInt(object.labelPosition);
			output.writeString(object.androidurl);
			output.writeObject(context, object.poster_list, PosterList.SERIALIZER);
			// Passing this recurses into each child, so the whole subtree below the column is
			// written, not just one level.
			output.writeObject(context, object.children, CollectionSerializers.getListSerializer(this));
			output.writeInt(object.programsource);
			output.writeString(object.message);
			output.writeString(object.original_id);
			output.writeString(object.defaultImage);
			output.writeString(object.focusImage);
			output.writeString(object.backgroundImage);
			output.writeInt(object.marginandroid);
			output.writeString(object.selectImage);
			output.writeString(object.top_widget_data_id);
			output.writeString(object.chnl_id);
			output.writeInt(object.focus_block_idx);
			output.writeInt(object.focus_item_idx);
			output.writeObject(context, object.tag_list, CollectionSerializers.getListSerializer(RespTagList.TagItem.SERIALIZER));
			output.writeObject(context, object.group_list, CollectionSerializers.getListSerializer(GROUP_SERIALIZER));
			output.writeString(object.portalL1TextColor);
			output.writeString(object.portalL1TextFocusColor);
			output.writeString(object.portalL1BgFocusColorStart);
			output.writeString(object.portalL1BgFocusColorEnd);
			output.writeObject(context, object.portal_info, PORTAL_INFO_SERIALIZER);
			output.writeString(object.translate_channel_ids);
			output.writeString(object.translate_server_url);
			output.writeString(object.tts);
		}

		@Override
		protected ProgramType deserializeObject(SerializationContext context, SerializerInput input, int version)
				throws IOException, ClassNotFoundException {
			// The constructor sets programsource, focus_block_idx and focus_item_idx to -1, but
			// the reads below overwrite them with the stored values.
			ProgramType result = new ProgramType();
			result.id = input.readLong();
			result.name = input.readString();
			result.subcolumn = input.readLong();
			result.desc = input.readString();
			result.styleurl = input.readString();
			result.layout_ids = input.readString();
			result.layout_loopids = input.readString();
			result.focus = input.readInt();
			result.fixed = input.readInt();
			result.locked = input.readBoolean();
			result.origin_id = input.readString();
			// Any value other than the -1 sentinel recreates a ProgramProperty holding only that
			// content_type.
			long contentType = input.readLong();
			if (contentType != -1) {
				result.program_property = new ProgramProperty();
				result.program_property.content_type = contentType;
			}
			result.columnidx = input.readLong();
			result.columntype = input.readLong();
			result.labelPosition = input.readInt();
			result.androidurl = input.readString();
			result.poster_list = input.readObject(context, PosterList.SERIALIZER);
			result.children = input.readObject(context, CollectionSerializers.getListSerializer(this));
			result.programsource = input.readInt();
			result.message = input.readString();
			result.original_id = input.readString();
			result.defaultImage = input.readString();
			result.focusImage = input.readString();
			result.backgroundImage = input.readString();
			result.marginandroid = input.readInt();
			result.selectImage = input.readString();
			result.top_widget_data_id = input.readString();
			result.chnl_id = input.readString();
			result.focus_block_idx = input.readInt();
			result.focus_item_idx = input.readInt();
			result.tag_list = input.readObject(context, CollectionSerializers.getListSerializer(RespTagList.TagItem.SERIALIZER));
			result.group_list = input.readObject(context, CollectionSerializers.getListSerializer(GROUP_SERIALIZER));
			result.portalL1TextColor = input.readString();
			result.portalL1TextFocusColor = input.readString();
			result.portalL1BgFocusColorStart = input.readString();
			result.portalL1BgFocusColorEnd = input.readString();
			result.portal_info = input.readObject(context, PORTAL_INFO_SERIALIZER);
			result.translate_channel_ids = input.readString();
			result.translate_server_url = input.readString();
			result.tts = input.readString();
			// Children were built by this same method, so their own children are already linked,
			// and only the direct level is set here. For example, with root R, child A and
			// grandchild B, B.parent = A was set while A was read, and A.parent = R is set now. R
			// itself keeps a null parent.
			if (result.children != null) {
				for (ProgramType child : result.children) {
					child.parent = result;
				}
			}
			return result;
		}
	};

	/**
	 * Private, and used only for group_list entries. Declaring it after SERIALIZER works because
	 * it is referenced only inside methods, and those run after static setup has finished.
	 */
	private static final ObjectSerializer<ProgramTypeGroup> GROUP_SERIALIZER = new ObjectSerializer<ProgramTypeGroup>() {
		@Override
		protected void serializeObject(SerializationContext context, SerializerOutput output, ProgramTypeGroup object)
				throws IOException {
			output.writeLong(object.main_id);
			output.writeString(object.group_name);
			output.writeString(object.label_list);
			output.writeObject(context, object.poster_list, PosterList.SERIALIZER);
		}

		@Override
		protected ProgramTypeGroup deserializeObject(SerializationContext context, SerializerInput input, int version)
				throws IOException, ClassNotFoundException {
			ProgramTypeGroup result = new ProgramTypeGroup();
			result.main_id = input.readLong();
			result.group_name = input.readString();
			result.label_list = input.readString();
			result.poster_list = input.readObject(context, PosterList.SERIALIZER);
			return result;
		}
	};

	/**
	 * Writes the eleven PortalInfo strings in declaration order, and the reader takes them back in
	 * the same order.
	 */
	private static final ObjectSerializer<PortalInfo> PORTAL_INFO_SERIALIZER = new ObjectSerializer<PortalInfo>() {
		@Override
		protected void serializeObject(SerializationContext context, SerializerOutput output, PortalInfo object)
				throws IOException {
			output.writeString(object.stayDuration);
			output.writeString(object.cycleTime);
			output.writeString(object.displayStyle);
			output.writeString(object.startDate);
			output.writeString(object.endDate);
			output.writeString(object.themeImageUrl);
			output.writeString(object.cornerPictureStartDate);
			output.writeString(object.cornerPictureEndDate);
			output.writeString(object.cornerPictureUrl);
			output.writeString(object.cornerPicturePosition);
			output.writeString(object.navigationHiddenFlag);
		}

		@Override
		protected PortalInfo deserializeObject(SerializationContext context, SerializerInput input, int version)
				throws IOException {
			PortalInfo result = new PortalInfo();
			result.stayDuration = input.readString();
			result.cycleTime = input.readString();
			result.displayStyle = input.readString();
			result.startDate = input.readString();
			result.endDate = input.readString();
			result.themeImageUrl = input.readString();
			result.cornerPictureStartDate = input.readString();
			result.cornerPictureEndDate = input.readString();
			result.cornerPictureUrl = input.readString();
			result.cornerPicturePosition = input.readString();
			result.navigationHiddenFlag = input.readString();
			return result;
		}
	};

	public long id;
	public String name;
	public long subcolumn;
	public String desc;
	public String styleurl;
	public String layout_ids;
	public String layout_loopids;
	public int focus;
	public int fixed;
	public boolean locked;
	public String origin_id;
	public ProgramProperty program_property;
	public long columnidx;
	public long columntype;
	public int labelPosition;
	public String androidurl;
	public PosterList poster_list;
	public List<ProgramType> children;
	/**
	 * These -1 defaults, and those of focus_block_idx and focus_item_idx, hold only for a column
	 * built with new before anything assigns them.
	 */
	public int programsource = -1;
	public String message;
	public String original_id;
	public String defaultImage;
	public String focusImage;
	public String backgroundImage;
	public int marginandroid;
	public String selectImage;
	public String top_widget_data_id;
	public String chnl_id;
	public int focus_block_idx = -1;
	public int focus_item_idx = -1;
	public List<RespTagList.TagItem> tag_list;
	public List<ProgramTypeGroup> group_list;
	public String portalL1TextColor;
	public String portalL1TextFocusColor;
	public String portalL1BgFocusColorStart;
	public String portalL1BgFocusColorEnd;
	public PortalInfo portal_info;
	public String translate_channel_ids;
	public String translate_server_url;
	public String tts;
	/** The url of the patch-wall data of an offline column. */
	public String patchwall_data_url;

	/**
	 * Neither SERIALIZER nor Java serialization writes this link; deserializeObject sets it for
	 * the children it reads, and setParentRefs sets it for a whole tree.
	 */
	public transient ProgramType parent;
	/** How many levels below this column have been loaded (1 children, 2 grandchildren). */
	public transient int _depth_loaded_;
	public transient boolean _isOffline_;

	/**
	 * Only content_type survives serialization, carried as a single long.
	 */
	public static class ProgramProperty implements Serializable {
		private static final long serialVersionUID = 1L;
		public long content_type;
	}

	/**
	 * The theme of a portal column: how long and when it shows, its images and corner picture.
	 */
	public static class PortalInfo implements Serializable {
		private static final long serialVersionUID = 1L;
		public String stayDuration;
		public String cycleTime;
		public String displayStyle;
		public String startDate;
		public String endDate;
		public String themeImageUrl;
		public String cornerPictureStartDate;
		public String cornerPictureEndDate;
		public String cornerPictureUrl;
		public String cornerPicturePosition;
		public String navigationHiddenFlag;
	}

	/**
	 * Sets the parent link of every column below root.
	 */
	public static void setParentRefs(ProgramType root) {
		// A null root, or a root without children, does nothing. The walk goes depth first and
		// links every level below root, leaving root's own parent unchanged. For example, R with
		// child A, where A has child B, ends with A.parent = R and B.parent = A.
		if (root != null && root.children != null) {
			for (ProgramType child : root.children) {
				child.parent = root;
				setParentRefs(child);
			}
		}
	}

	/**
	 * The column with this id, this one or any below it, or null.
	 */
	public ProgramType findChild(long id) {
		// Checks this node before its children and returns the first hit in depth-first order, so
		// when ids repeat, the column reached first wins. For example, searching for 7 in R(1)
		// with children A(2) and C(7), where A has child B(7), returns B.
		if (this.id == id) {
			return this;
		}
		if (children != null) {
			for (ProgramType child : children) {
				ProgramType found = child.findChild(id);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	/**
	 * The column with this name, this one or any below it, or null.
	 */
	public ProgramType findChild(String name) {
		// TextUtils.equals counts two nulls as equal, so findChild(null) returns the first column
		// whose name is null. Otherwise it walks the tree and picks the first hit the same way as
		// the id version.
		if (TextUtils.equals(this.name, name)) {
			return this;
		}
		if (children != null) {
			for (ProgramType child : children) {
				ProgramType found = child.findChild(name);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	public ProgramType findDirectChildByContenType(long contentType) {
		if (children != null) {
			for (ProgramType child : children) {
				// Only direct children are checked, and children without a program_property are
				// skipped; the first whose content_type equals the argument is returned.
				if (child.program_property != null && child.program_property.content_type == contentType) {
					return child;
				}
			}
		}
		return null;
	}

	public ProgramType findDirectChildByLabelPosition(int labelPosition) {
		if (children != null) {
			for (ProgramType child : children) {
				// Direct children only, first match; a child whose labelPosition was never
				// assigned holds 0, so a search for 0 can return it.
				if (child.labelPosition == labelPosition) {
					return child;
				}
			}
		}
		return null;
	}

	public RespTagList.TagItem getTagItemByPosition(int position) {
		if (tag_list != null) {
			for (RespTagList.TagItem item : tag_list) {
				// Skips null entries and returns the first item whose position matches; it gives
				// null when tag_list is null or nothing matches.
				if (item != null && item.position == position) {
					return item;
				}
			}
		}
		return null;
	}

	@Override
	public String toString() {
		return "ProgramType{id=" + id + ", name=" + name + "}";
	}
}
