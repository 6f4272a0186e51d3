package com.melsadex.join.homed.stbportal;

import android.content.res.ColorStateList;
import android.graphics.Rect;
import android.text.TextUtils;
import cn.melsadex.android.reflect.SysUtils;
import com.melsadex.join.homed.lib.data.homed.RespUsedLayout;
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

public class ThemeManager {
    public static Theme mainTheme;
    protected static CommonConfig commonConfig;

    public static class AbsPosition {
        public static final int SERIALIZER_VER = 11;
        public static final ObjectSerializer<AbsPosition> SERIALIZER = new ObjectSerializer<AbsPosition>(SERIALIZER_VER) {
            @Override
            protected void serializeObject(final SerializationContext context, final SerializerOutput output, final AbsPosition entity) throws IOException {
                // Field order here is the wire format and must match deserializeObject exactly. A
                // new field goes at the end, with SERIALIZER_VER raised by one and a matching
                // version check added to the reader.
                output.writeInt(entity.x);
                output.writeInt(entity.y);
                output.writeInt(entity.width);
                output.writeInt(entity.height);
                output.writeString(entity.focusKey);
                // Boxed fields go through writeObject so that a null value survives a round trip
                // and stays distinct from 0 or false.
                output.writeObject(context, entity.cornerRadius, CoreSerializers.FLOAT);
                output.writeObject(context, entity.nameOnPoster, CoreSerializers.BOOLEAN);
                output.writeObject(context, entity.nameOutsideFocusRect, CoreSerializers.BOOLEAN);
                output.writeString(entity.imgKey);
                output.writeObject(context, entity.nameHeight, CoreSerializers.INTEGER);
                output.writeObject(context, entity.mode, CoreSerializers.INTEGER);
                output.writeObject(context, entity.posterTopOffset, CoreSerializers.INTEGER);
                output.writeObject(context, entity.hideInfo, CoreSerializers.BOOLEAN);
                // Primitive booleans are stored as a single byte, 1 or 0, and the reader treats
                // any non-zero byte as true.
                output.writeByte((byte) (entity.focusable ? 1 : 0));
                output.writeInt(entity.marqueeType);
                output.writeObject(context, entity.nameSize, CoreSerializers.INTEGER);
                output.writeInt(entity.itemType);
                output.writeInt(entity.historyStyle);
                output.writeInt(entity.adidIndex);
                // subLine is the last field that streams of every version carry. Everything after
                // it is read only when the stream's version is high enough.
                output.writeObject(context, entity.subLine, PortalLine.SERIALIZER);
                output.writeFloat(entity.focusFactor);
                output.writeInt(entity.cellLayout);
                output.writeObject(context, entity.textFocusColor, CoreSerializers.INTEGER);
                output.writeObject(context, entity.textColor, CoreSerializers.INTEGER);
                output.writeObject(context, entity.bgFocusColor, CoreSerializers.INTEGER);
                output.writeObject(context, entity.bgColor, CoreSerializers.INTEGER);
                output.writeString(entity.bgKey);
                output.writeObject(context, entity.gravity, CoreSerializers.INTEGER);
                output.writeObject(context, entity.padding, ArraySerializer.RECT);
                output.writeByte((byte) (entity.displayFocusIcon ? 1 : 0));
                output.writeObject(context, entity.cornerRadii, CoreSerializers.FLOAT_ARRAY);
                output.writeObject(context, entity.subNameSize, CoreSerializers.INTEGER);
                output.writeString(entity.styleId);
                output.writeObject(context, entity.cell, RespUsedLayout.Cell.SERIALIZER);
                output.writeByte((byte) (entity.displayIndicator ? 1 : 0));
            }

            @Override
            protected AbsPosition deserializeObject(final SerializationContext context, final SerializerInput input, int version) throws IOException, ClassNotFoundException {
                final AbsPosition entity = new AbsPosition();
                entity.x = input.readInt();
                entity.y = input.readInt();
                entity.width = input.readInt();
                entity.height = input.readInt();
                entity.focusKey = input.readString();
                entity.cornerRadius = input.readObject(context, CoreSerializers.FLOAT);
                entity.nameOnPoster = input.readObject(context, CoreSerializers.BOOLEAN);
                entity.nameOutsideFocusRect = input.readObject(context, CoreSerializers.BOOLEAN);
                entity.imgKey = input.readString();
                entity.nameHeight = input.readObject(context, CoreSerializers.INTEGER);
                entity.mode = input.readObject(context, CoreSerializers.INTEGER);
                entity.posterTopOffset = input.readObject(context, CoreSerializers.INTEGER);
                entity.hideInfo = input.readObject(context, CoreSerializers.BOOLEAN);
                entity.focusable = input.readByte() != 0;
                entity.marqueeType = input.readInt();
                entity.nameSize = input.readObject(context, CoreSerializers.INTEGER);
                entity.itemType = input.readInt();
                entity.historyStyle = input.readInt();
                entity.adidIndex = input.readInt();
                entity.subLine = input.readObject(context, PortalLine.SERIALIZER);
                // fields below were added in later serializer versions
                if (version <= 0)
                    return entity;
                // Present from version 1 onward. Each later `version <= N` check marks where a
                // stream of version N ends.
                entity.focusFactor = input.readFloat();
                if (version <= 1)
                    return entity;
                entity.cellLayout = input.readInt();
                if (version <= 2)
                    return entity;
                entity.textFocusColor = input.readObject(context, CoreSerializers.INTEGER);
                entity.textColor = input.readObject(context, CoreSerializers.INTEGER);
                entity.bgFocusColor= input.readObject(context, CoreSerializers.INTEGER);
                entity.bgColor = input.readObject(context, CoreSerializers.INTEGER);
                if (version <= 3)
                    return entity;
                entity.bgKey = input.readString();
                if (version <= 4)
                    return entity;
                entity.gravity = input.readObject(context, CoreSerializers.INTEGER);
                entity.padding = input.readObject(context, ArraySerializer.RECT);
                if (version <= 5)
                    return entity;
                entity.displayFocusIcon = input.readByte() != 0;
                if (version <= 6)
                    return entity;
                entity.cornerRadii = input.readObject(context, CoreSerializers.FLOAT_ARRAY);
                if (version <= 7)
                    return entity;
                entity.subNameSize = input.readObject(context, CoreSerializers.INTEGER);
                if (version <= 8)
                    return entity;
                entity.styleId = input.readString();
                if (version <= 9)
                    return entity;
                entity.cell = input.readObject(context, RespUsedLayout.Cell.SERIALIZER);
                if (version <= 10)
                    return entity;
                // Read only for version 11 and above. That is the current SERIALIZER_VER, so a
                // current stream is read in full.
                entity.displayIndicator = input.readByte() != 0;
                return entity;
            }
        };

        public int x;
        public int y;
        public int width;
        public int height;
        public int itemType;
        public String focusKey;
        public boolean focusable;
        public Float cornerRadius;
        public Boolean nameOnPoster;
        public Integer nameHeight;
        public Integer nameSize;
        public String imgKey;
        public Integer mode;
        public Boolean nameOutsideFocusRect;
        public Integer posterTopOffset;
        public Boolean hideInfo;
        public int marqueeType;
        /**
         * Not written by SERIALIZER, so a deserialized instance always has null here.
         */
        public String focusStyle;
        public int historyStyle;
        public int adidIndex;
        public PortalLine subLine;
        public float focusFactor;
        public int cellLayout;
        public String styleId;
        public Integer textColor, bgColor;
        public Integer textFocusColor, bgFocusColor;
        /**
         * Transient and not written by SERIALIZER, so it is null after deserialization and must be
         * rebuilt from the source data.
         */
        public transient ColorStateList nameColor;
        public Integer subNameSize;
        public String bgKey;
        public Integer gravity;
        public Rect padding;
        public boolean displayFocusIcon;
        public boolean displayIndicator;
        public float[] cornerRadii;
        public RespUsedLayout.Cell cell;

        {
            // This initializer runs before every constructor body, including the one the
            // deserializer calls. These values are therefore the defaults for fields that an older
            // stream does not contain.
            focusFactor = -1;
            focusable = true;
            marqueeType = 0;
            adidIndex = 0;
            displayFocusIcon = true;
            displayIndicator = true;
        }

        public AbsPosition() {}

        public AbsPosition(int x, int y, int w, int h, String key) {
            this.x = x;
            this.y = y;
            this.width = w;
            this.height = h;
            this.imgKey = key;
        }


        /**
         * Builds a position from a layout cell. Position, size, focusability and style come
         * straight from the cell, and the cell's display value is mapped onto nameHeight, mode,
         * cornerRadius or cellLayout.
         */
        public AbsPosition(RespUsedLayout.Cell cell) {
            this.cell = cell;
            x = cell.x;
            y = cell.y;
            width = cell.w;
            height = cell.h;
            focusable = cell.focusable;
            styleId = cell.styleId;
            focusStyle = cell.focusStyle;
            if (cell.fontSize != null)
                nameSize = Integer.parseInt(cell.fontSize);
            if (cell.fontColor != null)
                nameColor = parseColorList(cell.fontColor);
            if (cell.poster != null)
                imgKey = cell.poster.get("1080P");
            if (imgKey == null) imgKey = "_dummy_";
            switch (cell.display) {
                case 5:
                    nameHeight = 0;
                    // The radius is half the height, which rounds the short ends fully. For
                    // example, a height of 120 passes 60 to dp2px.
                    cornerRadius = SysUtils.dp2px((float)height / 2);
                    break;
                case 4:
                    nameHeight = 0;
                    mode = 4;
                    break;
                // Display 3 leaves every field at its default.
                case 3:
                    break;
                case 2:
                    nameHeight = 0;
                    mode = 3;
                    break;
                case 1:
                    nameHeight = 0;
                    break;
                case 6:
                    cornerRadius = SysUtils.dp2px((float)height / 2);
                    break;
                case 7:
                    cellLayout = 6;
                    break;
                case 8:
                    cellLayout = 7;
                    break;
                case 9:
                    cellLayout = 17;
                    break;
                // Any other display value, including 0, is used directly as cellLayout. Cases 1
                // through 6 leave cellLayout at 0.
                default:
                    cellLayout = cell.display;
                    break;
            }
            // Orientation takes precedence over type. With any other orientation, only a type of 1
            // or 3 sets itemType, and otherwise it stays 0.
            if (cell.orientation == 1) {
                itemType = 20001;
            } else if (cell.orientation == 2) {
                itemType = 20002;
            } else {
                if (cell.type == 1 || cell.type == 3)
                    itemType = 20003;
            }
        }

        /**
         * This is a shallow copy. padding, cornerRadii and cell are shared with src, so changing
         * them in place affects both objects.
         */
        public AbsPosition(AbsPosition src) {
            x = src.x; y = src.y; width = src.width; height = src.height;
            itemType = src.itemType;
            focusKey = src.focusKey;
            focusable = src.focusable;
            imgKey = src.imgKey;
            mode = src.mode;
            cornerRadius = src.cornerRadius;
            nameOnPoster = src.nameOnPoster;
            nameHeight = src.nameHeight;
            nameSize = src.nameSize;
            nameOutsideFocusRect = src.nameOutsideFocusRect;
            posterTopOffset = src.posterTopOffset;
            hideInfo = src.hideInfo;
            marqueeType = src.marqueeType;
            historyStyle = src.historyStyle;
            adidIndex = src.adidIndex;
            focusFactor = src.focusFactor;
            cellLayout = src.cellLayout;
            cell = src.cell;
            textFocusColor = src.textFocusColor;
            textColor = src.textColor;
            bgFocusColor = src.bgFocusColor;
            bgColor = src.bgColor;
            bgKey = src.bgKey;
            gravity = src.gravity;
            padding = src.padding;
            displayFocusIcon = src.displayFocusIcon;
            cornerRadii = src.cornerRadii;
            subNameSize = src.subNameSize;
        }

        /**
         * The setters below return this so that calls can be chained when building a layout.
         */
        public AbsPosition corner(float r) {
            cornerRadius = r;
            return this;
        }
        public AbsPosition type(int type) {
            itemType = type;
            return this;
        }
        public AbsPosition historyStyle(int style) {
            historyStyle = style;
            return this;
        }
        public AbsPosition adIdx(int idx) {
            adidIndex = idx;
            return this;
        }
        // scales coordinates given for 1080p down by 1.5
        public AbsPosition h1080(int x, int y, int w, int h, String imgKey) {
            // Converts coordinates given for a 1080-line layout down to a 720-line one, truncating
            // toward zero. For example, 1920x1080 becomes 1280x720, and x = 100 becomes 66.
            final float ratio = 1.5f;
            this.x = (int)(x / ratio); this.y = (int)(y / ratio);
            this.width = (int)(w / ratio); this.height = (int)(h / ratio);
            this.imgKey = imgKey;
            return this;
        }
        public AbsPosition cell() {
            // Makes sure cell is non-null before chained cell* setters or other code use it.
            if (cell == null)
                cell = new RespUsedLayout.Cell();
            return this;
        }
        /**
         * The cell* setters create the Cell lazily, so they can be called in any order without
         * calling cell() first.
         */
        public AbsPosition cellId(String id, int idx) {
            if (cell == null)
                cell = new RespUsedLayout.Cell();
            cell.id = id;
            cell.dataLink = idx;
            return this;
        }
        public AbsPosition cellLinkId(String id) {
            if (cell == null)
                cell = new RespUsedLayout.Cell();
            cell.linkId = id;
            return this;
        }
        public AbsPosition cellDataNum(int num, int maxNum) {
            if (cell == null)
                cell = new RespUsedLayout.Cell();
            cell.dataNum = num;
            cell.maxDataNum = maxNum;
            return this;
        }
        public AbsPosition cellLoop(int orientation, int num) {
            if (cell == null)
                cell = new RespUsedLayout.Cell();
            cell.cycleOrientation = orientation;
            cell.cycleNum = num;
            return this;
        }
        public AbsPosition layout(int layout) {
            cellLayout = layout;
            return this;
        }
        public AbsPosition nameHeight(Integer h) {
            nameHeight = h;
            return this;
        }
        public AbsPosition nameOnPoster(Boolean nameOnPoster) {
            this.nameOnPoster = nameOnPoster;
            return this;
        }

        public AbsPosition mode(int m) {
            mode = m;
            return this;
        }
        public AbsPosition topOffset(int offset) {
            posterTopOffset = offset;
            return this;
        }
        public AbsPosition hideInfo(boolean hide) {
            hideInfo = hide;
            return this;
        }

        public AbsPosition focusF(float v) {
            focusFactor = v;
            return this;
        }
        public AbsPosition textFocusColor(String color) {
            // A null or empty string leaves the previous color in place, so a missing value never
            // clears a color that is already set.
            if (!TextUtils.isEmpty(color)) {
                textFocusColor = parseColor(color);
            }
            return this;
        }
        public AbsPosition textColor(String color) {
            if (!TextUtils.isEmpty(color)) {
                textColor = parseColor(color);
            }
            return this;
        }
        public AbsPosition bgFocusColor(String color) {
            if (!TextUtils.isEmpty(color)) {
                bgFocusColor = parseColor(color);
            }
            return this;
        }
        public AbsPosition bgColor(String color) {
            if (!TextUtils.isEmpty(color)) {
                bgColor = parseColor(color);
            }
            return this;
        }

        public AbsPosition displayFocusIcon(boolean display) {
            displayFocusIcon = display;
            return this;
        }

        public AbsPosition cornerRadii(float[] radii) {
            cornerRadii = radii;
            return this;
        }
        public AbsPosition displayIndicator(boolean display) {
            displayIndicator = display;
            return this;
        }
    }

    /**
     * Top-level theme settings. Its serializer is still at version 0, so any added field needs the
     * same append-and-version-check scheme that AbsPosition uses.
     */
    public static class ThemeConfig {
        public static final int SERIALIZER_VER = 0;
        public static final ObjectSerializer<ThemeConfig> SERIALIZER = new ObjectSerializer<ThemeConfig>(SERIALIZER_VER) {
            @Override
            protected void serializeObject(final SerializationContext context, final SerializerOutput output, final ThemeConfig entity) throws IOException {
                // Write order must match the reads in deserializeObject.
                output.writeString(entity.appId);
                output.writeInt(entity.version);
                output.writeString(entity.mainTheme);
                output.writeObject(context, entity.commonConfig, CommonConfig.SERIALIZER);
                // themeList is written with ThemeItem's serializer, so a change to ThemeItem's
                // format changes this stream as well.
                output.writeObject(context, entity.themeList, CollectionSerializers.getListSerializer(ThemeItem.SERIALIZER));
            }

            @Override
            protected ThemeConfig deserializeObject(final SerializationContext context, final SerializerInput input, final int version) throws IOException, ClassNotFoundException {
                final ThemeConfig entity = new ThemeConfig();
                entity.appId = input.readString();
                entity.version = input.readInt();
                entity.mainTheme = input.readString();
                entity.commonConfig = input.readObject(context, CommonConfig.SERIALIZER);
                entity.themeList = input.readObject(context, CollectionSerializers.getListSerializer(ThemeItem.SERIALIZER));
                return entity;
            }
        };

        public String appId;
        public int version;
        public String mainTheme;
        public List<ThemeItem> themeList;
        public CommonConfig commonConfig;

        public static class ThemeItem {
            //数据结构改变，version改变
            public static final int SERIALIZER_VER = 7;

        }
    }

    public static class PortalColumnConfig {
        public static final int SERIALIZER_VER = 0;

        public static final ObjectSerializer<PortalColumnConfig> SERIALIZER = new ObjectSerializer<PortalColumnConfig>(SERIALIZER_VER) {
            @Override
            protected void serializeObject(final SerializationContext context, final SerializerOutput output, final PortalColumnConfig entity) throws IOException {
                // Field order is the wire format and must match deserializeObject. There are no
                // version checks yet, so a new field must be appended and gated by version, as in
                // AbsPosition.
                output.writeObject(context, entity.lines, CollectionSerializers.getListSerializer(PortalLine.SERIALIZER));
                output.writeObject(context, entity.staticLineData, CollectionSerializers.getMapSerializer(CoreSerializers.STRING, CollectionSerializers.getListSerializer(PortalStaticItem.SERIALIZER)));
                output.writeObject(context, entity.level2LineMap, CollectionSerializers.getMapSerializer(CoreSerializers.STRING, PortalLine.SERIALIZER));
                output.writeString(entity.contenttype);
                output.writeInt(entity.maxL2Lines);
                // Booleans are stored as one byte each, 1 or 0.
                output.writeByte((byte) (entity.disabled ? 1 : 0));
                output.writeByte((byte) (entity.noAllBtn ? 1 : 0));
                output.writeByte((byte) (entity.noEndOfLine ? 1 : 0));
                output.writeString(entity.layout_ids);
                output.writeString(entity.layout_loopids);
            }

            @Override
            protected PortalColumnConfig deserializeObject(final SerializationContext context, final SerializerInput input, final int version) throws IOException, ClassNotFoundException {
                final PortalColumnConfig entity = new PortalColumnConfig();
                entity.lines = input.readObject(context, CollectionSerializers.getListSerializer(PortalLine.SERIALIZER));
                entity.staticLineData = input.readObject(context, CollectionSerializers.getMapSerializer(CoreSerializers.STRING, CollectionSerializers.getListSerializer(PortalStaticItem.SERIALIZER)));
                entity.level2LineMap = input.readObject(context, CollectionSerializers.getMapSerializer(CoreSerializers.STRING, PortalLine.SERIALIZER));
                entity.contenttype = input.readString();
                entity.maxL2Lines = input.readInt();
                entity.disabled = input.readByte() != 0;
                entity.noAllBtn = input.readByte() != 0;
                entity.noEndOfLine = input.readByte() != 0;
                entity.layout_ids = input.readString();
                entity.layout_loopids = input.readString();
                return entity;
            }
        };
        public List<PortalLine> lines;
        public Map<String, List<PortalStaticItem>> staticLineData;
        public Map<String, PortalLine> level2LineMap;
        public String contenttype;
        /**
         * -1 is the default when nothing else is set. A deserialized instance always takes the
         * stored value instead.
         */
        public int maxL2Lines = -1;
        public boolean disabled = false;
        public boolean noAllBtn = false;
        public boolean noEndOfLine = false;

        public String layout_ids;
        public String layout_loopids;
    }

}
