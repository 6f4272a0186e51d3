package com.melsadex.join.homed.stbportal;

import android.graphics.Rect;
import android.text.TextUtils;

import com.melsadex.google.gson.annotations.SerializedName;
import com.melsadex.join.homed.lib.data.homed.RespUsedLayout;
import com.melsadex.join.homed.stbportal.domain.LayoutTemplate;
import com.twitter.serial.serializer.ArraySerializer;
import com.twitter.serial.serializer.CollectionSerializers;
import com.twitter.serial.serializer.CoreSerializers;
import com.twitter.serial.serializer.ObjectSerializer;
import com.twitter.serial.serializer.SerializationContext;
import com.twitter.serial.stream.SerializerInput;
import com.twitter.serial.stream.SerializerOutput;
import java.io.IOException;
import java.util.List;
import java.util.Map;

/**
 * Each nested type carries its own Twitter Serial serializer. The write side always emits every
 * field in a fixed order, while the read side stops early according to the version the data was
 * written with. To add a field, append it at the end of both methods, raise SERIALIZER_VER, and
 * guard the new read with the previous version number.
 */
public class ThemeManager {

	public static class TitleLine {

		/**
		 * Raising this value is what lets data written at a lower version still load. The reader
		 * returns before touching fields that version never wrote.
		 */
		public static final int SERIALIZER_VER = 2;

		public static final ObjectSerializer<TitleLine> SERIALIZER = new ObjectSerializer<TitleLine>(SERIALIZER_VER) {

			protected void serializeObject(SerializationContext context, SerializerOutput output, TitleLine object) throws IOException {
				output.writeString(object.left_logo);
				output.writeString(object.right_logo);
				output.writeString(object.bottom_line);
				output.writeObject(context, object.left_btns, CollectionSerializers.<ButtonItem>getListSerializer(ButtonItem.SERIALIZER));
				output.writeInt(object.btn_height);
				output.writeInt(object.btn_space);
				output.writeObject(context, object.margin, ArraySerializer.RECT);
				output.writeObject(context, object.other_views, CollectionSerializers.<String, ButtonItem>getMapSerializer(CoreSerializers.STRING, ButtonItem.SERIALIZER));
				output.writeObject(context, object.options, CollectionSerializers.<String, String>getMapSerializer(CoreSerializers.STRING, CoreSerializers.STRING));
			}

			// Reads must follow the exact order of serializeObject. A swapped or skipped read
			// shifts every later field and corrupts the object.
			protected TitleLine deserializeObject(SerializationContext context, SerializerInput input, int serverVersion) throws IOException, ClassNotFoundException {
				TitleLine res = new TitleLine();
				res.left_logo = input.readString();
				res.right_logo = input.readString();
				res.bottom_line = input.readString();
				res.left_btns = input.readObject(context, CollectionSerializers.<ButtonItem>getListSerializer(ButtonItem.SERIALIZER));
				res.btn_height = input.readInt();
				res.btn_space = input.readInt();
				res.margin = input.readObject(context, ArraySerializer.RECT);
				// Data written at version 0 ends after margin, so other_views and options stay
				// null.
				if (serverVersion <= 0)
					return res;
				res.other_views = input.readObject(context, CollectionSerializers.<String, ButtonItem>getMapSerializer(CoreSerializers.STRING, ButtonItem.SERIALIZER));
				// Version 1 data carries other_views but no options.
				if (serverVersion <= 1)
					return res;
				res.options = input.readObject(context, CollectionSerializers.<String, String>getMapSerializer(CoreSerializers.STRING, CoreSerializers.STRING));
				
				return res;
			};
		};

		public String left_logo;
		public String right_logo;
		public String bottom_line;
		
		/**
		 * JSON can fill this list under either "left_btns" or "btns".
		 */
		@SerializedName(value= "left_btns", alternate = {"btns"})
		public List<ButtonItem> left_btns;
		
		public int btn_height;
		public int btn_space;
		public Rect margin;
		
		public Map<String, ButtonItem> other_views;

		public Map<String, String> options;

		/**
		 * Returns null both when no options map exists and when the key is absent.
		 */
		public String getOption(String key) {
			if (options != null)
				return options.get(key);
			return null;
		}

		/**
		 * Tries the ids in the order given and returns the first view found. It returns null if
		 * ids or other_views is null, or if none of the ids match.
		 */
		public ButtonItem getOtherView(String ... ids) {
			if (ids != null && other_views != null) {
                for (String k : ids) {
                    ButtonItem res = other_views.get(k);
                    if (res != null)
                        return res;
                }
				return null;
			}
			return null;
		}
		
	}
	
	public static class ButtonItem {
		
		/**
		 * The read side has no cut-off between versions 5 and 6, so data written at either version
		 * ends after options.
		 */
		public static final int SERIALIZER_VER = 15;
		
		public static final ObjectSerializer<ButtonItem> SERIALIZER = new ObjectSerializer<ButtonItem>(SERIALIZER_VER) {

			protected void serializeObject(SerializationContext context, SerializerOutput output, ButtonItem object) throws IOException {
				output.writeString(object.text);
				output.writeString(object.icon);
				output.writeString(object.icon_focus);
				output.writeString(object.intent);
				output.writeString(object.bg);
				output.writeString(object.bg_focus);
				output.writeString(object.focus);
				output.writeString(object.text_color);
				output.writeString(object.text_color_focus);
				output.writeString(object.text_color_select);
				output.writeString(object.icon_select);
				output.writeString(object.bg_select);
				output.writeFloat(object.focus_zoom);
				// The boolean travels as one byte, 1 or 0, and any non-zero byte reads back as
				// true.
				output.writeByte((byte)(object.focusable ? 1 : 0));
				output.writeString(object.tag);
				output.writeObject(context, object.layout, CoreSerializers.INTEGER);
				output.writeObject(context, object.gap, CoreSerializers.INTEGER);
				output.writeObject(context, object.bounds, ArraySerializer.RECT);
				output.writeObject(context, object.options, CollectionSerializers.<String, String>getMapSerializer(CoreSerializers.STRING, CoreSerializers.STRING));

				output.writeObject(context, object.padding, ArraySerializer.RECT);
				output.writeInt(object.text_size);
                output.writeString(object.text_size_id);
                output.writeString(object.text_gravity);
                output.writeObject(context, object.margin, ArraySerializer.RECT);
                output.writeString(object.layout_gravity);
                output.writeString(object.secondaryText);
                output.writeString(object.http_icon);
                output.writeString(object.http_icon_focus);
                output.writeString(object.http_icon_select);
                output.writeInt(object.visibility);
                output.writeInt(object.text_min_lines);
                output.writeInt(object.text_max_lines);
                output.writeObject(context, object.corner_item, CornerItem.SERIALIZER);
			}

			protected ButtonItem deserializeObject(SerializationContext context, SerializerInput input, int serverVersion) throws IOException, ClassNotFoundException {
				ButtonItem res = new ButtonItem();
				res.text = input.readString();
				res.icon = input.readString();
				res.icon_focus = input.readString();
				res.intent = input.readString();
				res.bg = input.readString();
				res.bg_focus = input.readString();
				res.focus = input.readString();
				res.text_color = input.readString();
				res.text_color_focus = input.readString();
				res.text_color_select = input.readString();
				res.icon_select = input.readString();
				res.bg_select = input.readString();
				res.focus_zoom = input.readFloat();
				// Versions 0 to 3 end after focus_zoom. focusable then keeps its field default of
				// true rather than false.
				if (serverVersion <= 3)
					return res;
				res.focusable = input.readByte() != 0;
				res.tag = input.readString();
				// Version 4 adds focusable and tag only.
				if (serverVersion <= 4)
					return res;
				res.layout = input.readObject(context, CoreSerializers.INTEGER);
				res.gap = input.readObject(context, CoreSerializers.INTEGER);
				res.bounds = input.readObject(context, ArraySerializer.RECT);
				res.options = input.readObject(context, CollectionSerializers.<String, String>getMapSerializer(CoreSerializers.STRING, CoreSerializers.STRING));

				// Versions 5 and 6 end after options, so padding and everything later stays unset.
				if (serverVersion <= 6)
					return res;
				res.padding = input.readObject(context, ArraySerializer.RECT);
                if (serverVersion <= 7)
                    return res;
                res.text_size = input.readInt();
                if (serverVersion <= 8)
                    return res;
                res.text_size_id = input.readString();
                res.text_gravity = input.readString();
                if (serverVersion <= 9)
                    return res;
                res.margin = input.readObject(context, ArraySerializer.RECT);
                if (serverVersion <= 10)
                    return res;
                res.layout_gravity = input.readString();
                if (serverVersion <= 11)
                    return res;
                res.secondaryText = input.readString();
                res.http_icon = input.readString();
                res.http_icon_focus = input.readString();
                res.http_icon_select = input.readString();
                if (serverVersion <= 12)
                    return res;
                res.visibility = input.readInt();
                if (serverVersion <= 13)
                    return res;
                res.text_min_lines = input.readInt();
                res.text_max_lines = input.readInt();
                if (serverVersion <= 14)
                    return res;
                res.corner_item = input.readObject(context, CornerItem.SERIALIZER);

				return res;
			};
		};
		
		public String text;

        public String secondaryText;

        /**
         * This initial value stays in place when the data predates version 14, because visibility
         * is only read from that version on.
         */
        public int visibility = 1;

        public String icon;
		public String icon_focus;
		public String icon_select;
		public String bg;
		public String bg_focus;
		public String focus;
		public String text_color;
		public String text_color_focus;
		public String text_color_select;
		public String bg_select;
		public float focus_zoom;
		
		/**
		 * Defaults to true. Data older than version 4 does not overwrite it.
		 */
		public boolean focusable = true;
		public String tag;
		
		public Integer layout;
		
		public Integer gap;
		
		public Rect bounds;
		
		public String intent;

		public Map<String, String> options;
		public Rect padding;

		public String getOption(String key) {
			return (options == null) ? null : options.get(key);
		}

		public int text_size;
        public String text_size_id;
        public String text_gravity;
        public Rect margin;
        public String layout_gravity;

		/**
		 * This field is transient and neither serializer writes it, so it always reads back as 0.
		 */
		public transient int _flags;

        public CornerItem corner_item;

        public String http_icon;
        public String http_icon_focus;
        public String http_icon_select;

        public int text_min_lines;
        public int text_max_lines;

        /**
         * When text_size_id is non-empty, it takes precedence over text_size. A missing theme
         * entry falls back to defaultVal, not to text_size. For example, with id "x" missing from
         * the theme, text_size 20 and defaultVal 16, the result is 16. theme must be non-null
         * whenever text_size_id is set.
         */
        public int getTextSize(ThemeManager.Theme theme, int defaultVal) {
            if (!TextUtils.isEmpty(text_size_id)){
                Integer val = theme.getTextSize(text_size_id);
                return (val == null) ? defaultVal : val;
            }
            // A text_size of 0 or below counts as unset.
            return (text_size > 0) ? text_size : defaultVal;
        }
	}

    public static class CornerItem {
        /**
         * At version 0 the read side has no guards. A new field needs a version bump and a guard
         * so that existing data still loads.
         */
        public static final int SERIALIZER_VER = 0;
        public static final ObjectSerializer<CornerItem> SERIALIZER = new ObjectSerializer<CornerItem>(SERIALIZER_VER) {
            @Override
            protected void serializeObject(SerializationContext context, SerializerOutput output, CornerItem object) throws IOException {
                output.writeObject(context, object.corner_offset, ArraySerializer.RECT);
                output.writeString(object.lt);
                output.writeString(object.rt);
                output.writeString(object.lb);
                output.writeString(object.rb);
            }

            @Override
            protected CornerItem deserializeObject(SerializationContext context, SerializerInput input, int serverVersion) throws IOException, ClassNotFoundException {
                CornerItem obj = new CornerItem();
                obj.corner_offset = input.readObject(context, ArraySerializer.RECT);
                obj.lt = input.readString();
                obj.rt = input.readString();
                obj.lb = input.readString();
                obj.rb = input.readString();

                return obj;
            }

        };

        public Rect corner_offset;
        public String lt;
        public String rt;
        public String lb;
        public String rb;
    }

    public static class LineLayoutConfig {
        /**
         * Like CornerItem, this type is unversioned so far. Any appended field must be read behind
         * a serverVersion check.
         */
        public static final int SERIALIZER_VER = 0;
        public static final ObjectSerializer<LineLayoutConfig> SERIALIZER = new ObjectSerializer<LineLayoutConfig>(SERIALIZER_VER) {
            @Override
            protected void serializeObject(SerializationContext context, SerializerOutput output, LineLayoutConfig object) throws IOException {
                output.writeInt(object.height);
                output.writeInt(object.topSpace);
                output.writeInt(object.titlePosterSpace);
                output.writeInt(object.bottomSpace);

            }

            @Override
            protected LineLayoutConfig deserializeObject(SerializationContext context, SerializerInput input, int serverVersion) throws IOException, ClassNotFoundException {
                LineLayoutConfig obj = new LineLayoutConfig();
                obj.height = input.readInt();
                obj.topSpace = input.readInt();
                obj.titlePosterSpace = input.readInt();
                obj.bottomSpace = input.readInt();

                return obj;
            }

        };
        public int height;

        public int topSpace;
        public int titlePosterSpace;
        public int bottomSpace;

    }

    public static class PortalLineExtConfig {
        /**
         * Version 0 data holds only topPadding, and version 1 adds titleTopPadding. Fields a
         * stream lacks stay 0.
         */
        public static final int SERIALIZER_VER = 2;
        public static final ObjectSerializer<PortalLineExtConfig> SERIALIZER = new ObjectSerializer<PortalLineExtConfig>(SERIALIZER_VER) {
            @Override
            protected void serializeObject(SerializationContext context, SerializerOutput output, PortalLineExtConfig object) throws IOException {
                output.writeInt(object.topPadding);
                output.writeInt(object.titleTopPadding);
                output.writeInt(object.bottomPadding);
            }

            @Override
            protected PortalLineExtConfig deserializeObject(SerializationContext context, SerializerInput input, int serverVersion) throws IOException, ClassNotFoundException {
                PortalLineExtConfig obj = new PortalLineExtConfig();
                obj.topPadding = input.readInt();
                if (serverVersion <= 0)
                    return obj;
                obj.titleTopPadding = input.readInt();
                if (serverVersion <= 1)
                    return obj;
                obj.bottomPadding = input.readInt();

                return obj;
            }

        };
        public int topPadding;
        public int titleTopPadding;
        public int bottomPadding;


    }

    public static class PortalLine {
		
		/**
		 * Every field up to extConfig was present at version 0 and is read unconditionally. Later
		 * fields each appear one version at a time, from titleXOffset onward.
		 */
		public static final int SERIALIZER_VER = 7;
		
		public static final ObjectSerializer<PortalLine> SERIALIZER = new ObjectSerializer<PortalLine>(SERIALIZER_VER) {

			protected void serializeObject(SerializationContext context, SerializerOutput output, PortalLine object) throws IOException {
				output.writeInt(object.type);
				output.writeString(object.name);
				output.writeString(object.bgId);
				output.writeInt(object.offset);
				output.writeByte((byte)(object.disabled ? 1 : 0));
				output.writeByte((byte)(object.hideTitle ? 1 : 0));
				output.writeInt(object.itemCount);

				output.writeObject(context, object.xSize, CoreSerializers.INTEGER);
                output.writeObject(context, object.ySize, CoreSerializers.INTEGER);
                output.writeObject(context, object.childXSize, CoreSerializers.INT_ARRAY);
                output.writeObject(context, object.childYSize, CoreSerializers.INT_ARRAY);
                output.writeObject(context, object.xSpace, CoreSerializers.INTEGER);
                output.writeObject(context, object.ySpace, CoreSerializers.INTEGER);
                output.writeObject(context, object.imgKeys, ArraySerializer.STRING_ARRAY);
                output.writeString(object.defaultImgKey);
                output.writeString(object.focusKey);
                output.writeObject(context, object.cornerRadius, CoreSerializers.FLOAT);
                output.writeObject(context, object.nameOnPoster, CoreSerializers.BOOLEAN);
                output.writeObject(context, object.nameOutsideFocusRect, CoreSerializers.BOOLEAN);
                output.writeObject(context, object.nameHeight, CoreSerializers.INTEGER);
                output.writeInt(object.subLineType);
                output.writeObject(context, object.heightDp, CoreSerializers.INTEGER);
                output.writeObject(context, object.rawHeightDp, CoreSerializers.INTEGER);
                output.writeObject(context, object.gridHeightDp, CoreSerializers.INTEGER);
                output.writeObject(context, object.subLineHeight, CoreSerializers.INT_ARRAY);
                output.writeObject(context, object.mode, CoreSerializers.INTEGER);
                output.writeObject(context, object.posterTopOffset, CoreSerializers.INTEGER);
                output.writeObject(context, object.hideInfo, CoreSerializers.BOOLEAN);
                output.writeInt(object.mediaType);
                output.writeInt(object.mediaPosition);
                output.writeInt(object.layoutType);
                output.writeObject(context, object.childPositions, CollectionSerializers.<AbsPosition>getListSerializer(AbsPosition.SERIALIZER));
                output.writeObject(context, object.template, LayoutTemplate.SERIALIZER);

                output.writeString(object.backgroundColor);
                output.writeString(object.dividerColor);

                output.writeObject(context, object.extConfig, PortalLineExtConfig.SERIALIZER);

                output.writeInt(object.titleXOffset);
                output.writeInt(object.firstFocusIndex);

                output.writeObject(context, object.padding, ArraySerializer.RECT);

                output.writeInt(object.morePosition);
                output.writeInt(object.cellLayout);
                output.writeInt(object.maxItemNum);

                output.writeInt(object.titleYOffset);
                output.writeObject(context, object.panel, RespUsedLayout.Cell.SERIALIZER);
			}

			protected PortalLine deserializeObject(SerializationContext context, SerializerInput input, int serverVersion) throws IOException, ClassNotFoundException {
				PortalLine res = new PortalLine();
				res.type = input.readInt();
				res.name = input.readString();
				res.bgId = input.readString();
				res.offset = input.readInt();
				res.disabled = input.readByte() != 0;
				res.hideTitle = input.readByte() != 0;
				res.itemCount = input.readInt();
				
				res.xSize = input.readObject(context, CoreSerializers.INTEGER);
				res.ySize = input.readObject(context, CoreSerializers.INTEGER);
				res.childXSize = input.readObject(context, CoreSerializers.INT_ARRAY);
				res.childYSize = input.readObject(context, CoreSerializers.INT_ARRAY);
				res.xSpace = input.readObject(context, CoreSerializers.INTEGER);
				res.ySpace = input.readObject(context, CoreSerializers.INTEGER);
				res.imgKeys = input.readObject(context, ArraySerializer.STRING_ARRAY);
				res.defaultImgKey = input.readString();
				res.focusKey = input.readString();
				res.cornerRadius = input.readObject(context, CoreSerializers.FLOAT);
				res.nameOnPoster = input.readObject(context, CoreSerializers.BOOLEAN);
                res.nameOutsideFocusRect = input.readObject(context, CoreSerializers.BOOLEAN);
                res.nameHeight = input.readObject(context, CoreSerializers.INTEGER);
				res.subLineType = input.readInt();
				res.heightDp =  input.readObject(context, CoreSerializers.INTEGER);
                res.rawHeightDp =  input.readObject(context, CoreSerializers.INTEGER);
                res.gridHeightDp =  input.readObject(context, CoreSerializers.INTEGER);
				res.subLineHeight = input.readObject(context, CoreSerializers.INT_ARRAY);

				res.mode = input.readObject(context, CoreSerializers.INTEGER);
                res.posterTopOffset = input.readObject(context, CoreSerializers.INTEGER);
                res.hideInfo = input.readObject(context, CoreSerializers.BOOLEAN);
                res.mediaType = input.readInt();

                res.mediaPosition = input.readInt();

                res.layoutType = input.readInt();

                res.childPositions = input.readObject(context, CollectionSerializers.<AbsPosition>getListSerializer(AbsPosition.SERIALIZER));
                res.template = input.readObject(context, LayoutTemplate.SERIALIZER);

                res.backgroundColor = input.readString();
                res.dividerColor = input.readString();

                res.extConfig = input.readObject(context, PortalLineExtConfig.SERIALIZER);

                // Version 0 data ends after extConfig. Fields not read keep their initial values,
                // e.g. morePosition -1 and itemCount 6.
                if (serverVersion <= 0)
                    return res;

                res.titleXOffset = input.readInt();
                res.firstFocusIndex = input.readInt();

                if (serverVersion <= 1)
                    return res;

                // Version 2 adds padding, which stays null for older data.
                res.padding = input.readObject(context, ArraySerializer.RECT);

                if (serverVersion <= 2)
                    return res;

                res.morePosition = input.readInt();
                if (serverVersion <= 3)
                    return res;

                res.cellLayout = input.readInt();
                if (serverVersion <= 4)
                    return res;

                res.maxItemNum = input.readInt();
                if (serverVersion <= 5)
                    return res;

                res.titleYOffset = input.readInt();
                if (serverVersion <= 6)
                    return res;
                // Only version 7 data carries panel. Older data leaves it null, so isVideoCell and
                // isDefaultFocus return false for it.
                res.panel = input.readObject(context, RespUsedLayout.Cell.SERIALIZER);

				return res;
			};
		};

		public int type;
		public String name;
		public String bgId;
		public int offset;
		public boolean disabled = false;
		public boolean hideTitle = false;
		/**
		 * This default survives only where the stored data does not set it. itemCount is always
		 * read, so deserialized lines carry the stored value instead.
		 */
		public int itemCount = 6;

		public Integer xSize;
		public Integer ySize;
		public int[] childXSize;
		public int[] childYSize;
		public Integer xSpace;
		public Integer ySpace;
		public String[] imgKeys;
		public String defaultImgKey;
		public String focusKey;
		public Float cornerRadius;
		public Integer nameHeight;
		public int subLineType;
		public Integer heightDp;
		public Integer rawHeightDp;
        public Integer gridHeightDp;
		public int[] subLineHeight;

		public Integer mode;
		public Integer posterTopOffset;
        public Integer nameFocusYOffset;
        public Boolean nameOnPoster;
        public Boolean nameOutsideFocusRect;
		public Boolean hideInfo;
        /**
         * Returns false if abp, panel or abp.cell is null. Otherwise the result depends on
         * panel.playId matching the cell id.
         */
        public boolean isVideoCell(ThemeManager.AbsPosition abp) {
            return abp != null && panel != null && abp.cell != null && TextUtils.equals(panel.playId, abp.cell.id);
        }

        /**
         * Counts entries with focusable set and returns 0 when childPositions is null. Every entry
         * must be non-null.
         */
        public int getFocusableSize() {
            int c = 0;
            if (childPositions != null) {
                for (ThemeManager.AbsPosition ap : childPositions) {
                    if (ap.focusable) {
                        c++;
                    }
                }
            }
            return c;
        }

        /**
         * abp must be non-null, since abp.cell is read without a check. A missing panel or cell
         * gives false.
         */
        public boolean isDefaultFocus(AbsPosition abp) {
            return panel != null && abp.cell != null && TextUtils.equals(panel.defaultFocusId, abp.cell.id);
        }

        public int mediaType;
		public int mediaPosition = 0;

		public int layoutType;

		public List<AbsPosition> childPositions;

		public LayoutTemplate template;

		public String backgroundColor;
		public String dividerColor;

        public PortalLineExtConfig extConfig;

        public int titleXOffset = 0;

        public int firstFocusIndex = 0;

        public Rect padding;

        public int morePosition = -1;

        public int cellLayout;

        public int maxItemNum = 0;

        public int titleYOffset = 0;

        public RespUsedLayout.Cell panel;

		/**
		 * childPositions must already exist. ref itself is added first, followed by num - 1 more
		 * positions built from it and stepped right. If num is 1 or less, only ref is added.
		 */
		public void addRepeat(int num, float space, AbsPosition ref) {
			childPositions.add(ref);
			float x = ref.x;
			// x accumulates as a float and is truncated separately for each item, so fractional
			// spacing does not drift. For example, ref.x 10, width 100 and space 12.5 give x
			// values 10, 122 and 235.
			for (int i = 1; i < num; ++i) {
				AbsPosition abp = new AbsPosition(ref);
				x += (ref.width + space);
				abp.x = (int) x;
				childPositions.add(abp);
			}
		}

		/**
		 * This is the vertical counterpart of addRepeat. It steps by height + space on y, with the
		 * same precondition and the same truncation of the running float.
		 */
		public void addRepeatV(int num, float space, AbsPosition ref) {
			childPositions.add(ref);
			float y = ref.y;
			for (int i = 1; i < num; ++i) {
				AbsPosition abp = new AbsPosition(ref);
				y += (ref.height + space);
				abp.y = (int) y;
				childPositions.add(abp);
			}
		}

		/**
		 * Returns null when childPositions is null or pos is at or past the end. A negative pos
		 * reaches List.get and throws IndexOutOfBoundsException.
		 */
		public AbsPosition getAbsPosition(int pos) {
			if (childPositions != null && pos < childPositions.size()) {
				return childPositions.get(pos);
			}
			return null;
		}
	}

}
