package com.melsadex.join.homed.stbportal;

import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;

import cn.melsadex.android.CallbackT;
import cn.melsadex.android.graphics.drawable.TextDrawable;
import cn.melsadex.android.net.imgcache.ImageFetchTask;
import cn.melsadex.android.net.imgcache.SharedImageFetcher;
import cn.melsadex.android.reflect.SysUtils;
import cn.melsadex.android.util.JSONUtil;

import com.melsadex.google.gson.annotations.SerializedName;
import com.melsadex.join.homed.stb.HomedDataManager;
import com.melsadex.join.homed.stb.StaticResources;
import com.melsadex.join.homed.stb.StbApp;
import com.melsadex.join.homed.stb.keys.VKeyAction;
import com.melsadex.join.homed.stbportal.ui.TextIconDrawable;
import com.twitter.serial.serializer.ArraySerializer;
import com.twitter.serial.serializer.CollectionSerializers;
import com.twitter.serial.serializer.CoreSerializers;
import com.twitter.serial.serializer.ObjectSerializer;
import com.twitter.serial.serializer.SerializationContext;
import com.twitter.serial.stream.SerializerInput;
import com.twitter.serial.stream.SerializerOutput;
import java.io.IOException;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class ThemeManager {
	final static String TAG = ThemeManager.class.getSimpleName();

	/**
	 * 公共配置表
	 */
	public static class CommonConfig{
		public static final int SERIALIZER_VER = 1;
		/**
		 * The JSON key may be either "bussinessConfig" or the alternate "businessConfig". The Java
		 * field name, and so the written key, stays "bussinessConfig".
		 */
		@SerializedName(value="bussinessConfig", alternate={"businessConfig"})
		public Map<String, Object> bussinessConfig;

		public Map<String, Object> stringConfig;

		/**
		 * 各种来源的自定义应用类别
		 */
		public Map<String, PortalLine> portalCustomType;

		public Map<String, PortalLineExtConfig> portalExtConfig;

		/**
		 * 键值定制表：<p>
		 * 注意这里放的是一个键的多种配置，通过key查找的实际上是一个键值列表。
		 */
		public Map<String, List<VKeyAction>> keyConfig;

		public Map<String, String> posterSizeMap;

		public  Map<String, String> posterSizeMap1080;
		/**
		 * 主题[颜色]配置项，键值为[颜色]ID
		 */
		public Map<String, ThemeConfig.ThemeItem> themeColorMap;
		/**
		 * 主题[文字大小]配置项，键值为[文字大小]ID
		 */
		public Map<String, ThemeConfig.ThemeItem> themeTextSizeMap;

		/**
		 * 标题配置
		 */
		public Map<String, TitleLine> titleConfig;

		public Map<String, ButtonItem> buttonConfig;

		public static final ObjectSerializer<CommonConfig> SERIALIZER = new ObjectSerializer<CommonConfig>(SERIALIZER_VER) {

			@Override
			protected void serializeObject(SerializationContext ctx, SerializerOutput dest, CommonConfig obj)
				throws IOException
			{
				dest.writeObject(ctx, obj.bussinessConfig, CollectionSerializers.getMapSerializer(CoreSerializers.STRING, ArraySerializer.OBJECT));
				dest.writeObject(ctx, obj.stringConfig, CollectionSerializers.getMapSerializer(CoreSerializers.STRING,
					ArraySerializer.OBJECT));
				dest.writeObject(ctx, obj.portalCustomType, CollectionSerializers.getMapSerializer(CoreSerializers.STRING, PortalLine.SERIALIZER));
				dest.writeObject(ctx, obj.portalExtConfig, CollectionSerializers.getMapSerializer(CoreSerializers.STRING, PortalLineExtConfig.SERIALIZER));
				dest.writeObject(ctx, obj.keyConfig, CollectionSerializers.getMapSerializer(CoreSerializers.STRING, CollectionSerializers.getListSerializer(VKeyAction.SERIALIZER)));
				dest.writeObject(ctx, obj.posterSizeMap, CollectionSerializers.getMapSerializer(CoreSerializers.STRING, CoreSerializers.STRING));
				dest.writeObject(ctx, obj.posterSizeMap1080, CollectionSerializers.getMapSerializer(CoreSerializers.STRING, CoreSerializers.STRING));
				dest.writeObject(ctx, obj.themeColorMap, CollectionSerializers.getMapSerializer(CoreSerializers.STRING, ThemeConfig.ThemeItem.SERIALIZER));
				dest.writeObject(ctx, obj.themeTextSizeMap, CollectionSerializers.getMapSerializer(CoreSerializers.STRING, ThemeConfig.ThemeItem.SERIALIZER));
				dest.writeObject(ctx, obj.titleConfig, CollectionSerializers.getMapSerializer(CoreSerializers.STRING, TitleLine.SERIALIZER));
				dest.writeObject(ctx, obj.buttonConfig, CollectionSerializers.getMapSerializer(CoreSerializers.STRING, ButtonItem.SERIALIZER));
			}

			@Override
			protected CommonConfig deserializeObject(SerializationContext ctx, SerializerInput source, int versionNumber)
				throws IOException, ClassNotFoundException
			{
				CommonConfig obj = new CommonConfig();
				obj.bussinessConfig = source.readObject(ctx, CollectionSerializers.getMapSerializer(CoreSerializers.STRING, ArraySerializer.OBJECT));
				obj.stringConfig = source.readObject(ctx, CollectionSerializers.getMapSerializer(CoreSerializers.STRING,
					ArraySerializer.OBJECT));
				obj.portalCustomType = source.readObject(ctx, CollectionSerializers.getMapSerializer(CoreSerializers.STRING, PortalLine.SERIALIZER));
				obj.portalExtConfig = source.readObject(ctx, CollectionSerializers.getMapSerializer(CoreSerializers.STRING, PortalLineExtConfig.SERIALIZER));
				obj.keyConfig = source.readObject(ctx, CollectionSerializers.getMapSerializer(CoreSerializers.STRING, CollectionSerializers.getListSerializer(VKeyAction.SERIALIZER)));
				obj.posterSizeMap = source.readObject(ctx, CollectionSerializers.getMapSerializer(CoreSerializers.STRING, CoreSerializers.STRING));
				obj.posterSizeMap1080 = source.readObject(ctx, CollectionSerializers.getMapSerializer(CoreSerializers.STRING, CoreSerializers.STRING));
				obj.themeColorMap = source.readObject(ctx, CollectionSerializers.getMapSerializer(CoreSerializers.STRING, ThemeConfig.ThemeItem.SERIALIZER));
				obj.themeTextSizeMap = source.readObject(ctx, CollectionSerializers.getMapSerializer(CoreSerializers.STRING, ThemeConfig.ThemeItem.SERIALIZER));
				// Fields must be read in exactly the order serializeObject writes them. Streams
				// written at version 0 end after themeTextSizeMap, so titleConfig and buttonConfig
				// stay null for them. A new field belongs at the end of both methods, with
				// SERIALIZER_VER raised and the read gated on the new version.
				if (versionNumber <= 0) {
					return obj;
				}
				obj.titleConfig = source.readObject(ctx, CollectionSerializers.getMapSerializer(CoreSerializers.STRING,TitleLine.SERIALIZER));
				obj.buttonConfig = source.readObject(ctx, CollectionSerializers.getMapSerializer(CoreSerializers.STRING, ButtonItem.SERIALIZER));
				return obj;
			}
		};
	}


	/**
	 * Supplies url, version and priority to the file cache. targetScreenWidth records the screen
	 * width the image was designed for.
	 */
	public static class ImageItem implements FileCacheManager.FileItem{
		public static final int SERIALIZER_VER = 1;
		public String url;
		public int targetScreenWidth;
		public int version;
		public Rect margin;
		public int gravity;
		public int priority;

		@Override
		public String getFileUrl() {
			return url;
		}

		@Override
		public int getVersion() {
			return version;
		}

		@Override
		public int getPriority() {
			return priority;
		}

		/**
		 * Rescales the fetched bitmap's density when the image was authored for a different screen
		 * width or the display density has been changed, so it is drawn at its intended relative
		 * size.
		 */
		public void setTaskDensity(ImageFetchTask task) {
			DisplayMetrics dm = SysUtils.currentApplication().getResources().getDisplayMetrics();
			// && binds tighter than ||, so a width mismatch alone triggers the rescale even when
			// url is null. The density checks only count when url is non-null.
			if (dm.widthPixels != targetScreenWidth ||
				(SharedImageFetcher.sDensityDelta != 1.f || (StbApp.originDensity > 0 && StbApp.originDensity != dm.densityDpi)) && null != url) {
				// The multiplication happens before the integer division to keep precision. For
				// example, densityDpi 240, targetScreenWidth 1920 and widthPixels 1280 give 240 *
				// 1920 / 1280 = 360.
				task.setBitmapDensity(dm.densityDpi * targetScreenWidth / dm.widthPixels);
			}
		}

		public static final ObjectSerializer<ImageItem> SERIALIZER = new ObjectSerializer<ImageItem>(SERIALIZER_VER) {
			@Override
			protected void serializeObject(SerializationContext ctx, SerializerOutput dest, ImageItem obj)
				throws IOException
			{
				dest.writeString(obj.url);
				dest.writeInt(obj.targetScreenWidth);
				dest.writeInt(obj.version);
				dest.writeObject(ctx, obj.margin, ArraySerializer.RECT);
				dest.writeInt(obj.gravity);
				dest.writeInt(obj.priority);
			}

			@Override
			protected ImageItem deserializeObject(SerializationContext ctx, SerializerInput source, int versionNumber)
				throws IOException, ClassNotFoundException
			{
				ImageItem obj = new ImageItem();
				obj.url = source.readString();
				obj.targetScreenWidth = source.readInt();
				obj.version = source.readInt();
				obj.margin = source.readObject(ctx, ArraySerializer.RECT);
				obj.gravity = source.readInt();
				// A version 0 stream carries no priority, so it keeps its default of 0.
				if (versionNumber <= 0) {
					return obj;
				}
				obj.priority = source.readInt();
				return obj;
			}
		};
	}



	public static class GradientItem {

		public static final int SERIALIZER_VER = 2;
		public int shape;
		public int type;
		public String[] colors;
		public String orientation;
		public float[] cornerRadii;
		public Float cornerRadius;
		public int frameWidth;
		public String frameColor;

		public static final ObjectSerializer<GradientItem> SERIALIZER = new ObjectSerializer<GradientItem>(SERIALIZER_VER) {
			@Override
			protected void serializeObject(SerializationContext ctx, SerializerOutput dest, GradientItem obj)
				throws IOException
			{
				dest.writeInt(obj.shape);
				dest.writeInt(obj.type);
				dest.writeObject(ctx, obj.colors, ArraySerializer.STRING_ARRAY);
				dest.writeString(obj.orientation);
				dest.writeObject(ctx, obj.cornerRadii, CoreSerializers.FLOAT_ARRAY);
				dest.writeObject(ctx, obj.cornerRadius, CoreSerializers.FLOAT);
				dest.writeInt(obj.frameWidth);
				dest.writeString(obj.frameColor);
			}

			@Override
			protected GradientItem deserializeObject(SerializationContext ctx, SerializerInput source, int versionNumber)
				throws IOException, ClassNotFoundException
			{
				GradientItem obj = new GradientItem();
				obj.shape = source.readInt();
				obj.type = source.readInt();
				obj.colors = source.readObject(ctx, ArraySerializer.STRING_ARRAY);
				obj.orientation = source.readString();
				obj.cornerRadii = source.readObject(ctx, CoreSerializers.FLOAT_ARRAY);
				// Each version only appends fields. Version 0 stops after cornerRadii, version 1
				// adds cornerRadius, and version 2 adds frameWidth and frameColor. Fields missing
				// from older streams keep their defaults: null, 0 and null.
				if (versionNumber <= 0) {
					return obj;
				}
				obj.cornerRadius = source.readObject(ctx, CoreSerializers.FLOAT);
				if (versionNumber <= 1) {
					return obj;
				}
				obj.frameWidth = source.readInt();
				obj.frameColor = source.readString();
				return obj;
			}
		};

		public Drawable toDrawable() {
			// With no configured radius, this gives square corners (radius 0).
			return toDrawable(0);
		}

		/**
		 * Corner precedence is cornerRadii, then this.cornerRadius, then the argument. The first
		 * two are in dp and get converted to px. The argument is passed to setCornerRadius
		 * unconverted, so callers give it in px.
		 */
		public Drawable toDrawable(float cornerRadius) {
			GradientDrawable dr = new GradientDrawable(getOrientation(), getColors());
			dr.setShape(shape);
			dr.setGradientType(type);
			if (cornerRadii != null) {
				dr.setCornerRadii(StaticResources.dp2px(cornerRadii));
			} else if (this.cornerRadius != null) {
				dr.setCornerRadius(SysUtils.dp2px(this.cornerRadius.floatValue()));
			} else {
				dr.setCornerRadius(cornerRadius);
			}
			// A border is drawn only when both a positive width (in dp) and a colour are set.
			if (frameWidth > 0 && frameColor != null) {
				dr.setStroke(SysUtils.dp2px(frameWidth), parseColor(frameColor));
			}
			return dr;
		}

		/**
		 * Returns null when no colours are configured. Otherwise it returns one parsed colour per
		 * entry, in the same order.
		 */
		public int[] getColors() {
			if (colors != null) {
				int code[] = new int[colors.length];
				for (int i = 0; i < colors.length; i++) {
					code[i] = parseColor(colors[i]);
				}
				return code;
			}
			return null;
		}

		public GradientDrawable.Orientation getOrientation() {
			if (orientation != null) {
				// top_bottom
				return GradientDrawable.Orientation.valueOf(orientation.toUpperCase(Locale.ROOT));
			}
			// A null orientation falls back to a top-to-bottom gradient.
			return GradientDrawable.Orientation.TOP_BOTTOM;
		}
	}


	public static class TextIconItem {

		public static final int SERIALIZER_VER = 1;
		public String font;
		public String text;
		public String color;
		public int font_size;
		public int width;
		public String bg;
		public int radius;
		public int height = -1;

		public static final ObjectSerializer<TextIconItem> SERIALIZER = new ObjectSerializer<TextIconItem>(SERIALIZER_VER) {

			@Override
			protected void serializeObject(SerializationContext ctx, SerializerOutput output, TextIconItem obj)
				throws IOException
			{
				output.writeString(obj.font);
				output.writeString(obj.text);
				output.writeString(obj.color);
				output.writeInt(obj.font_size);
				output.writeInt(obj.width);
				output.writeString(obj.bg);
				output.writeInt(obj.radius);
				output.writeInt(obj.height);
			}

			@Override
			protected TextIconItem deserializeObject(SerializationContext ctx, SerializerInput input, int versionNumber)
				throws IOException, ClassNotFoundException
			{
				TextIconItem obj = new TextIconItem();
				obj.font = input.readString();
				obj.text = input.readString();
				obj.color = input.readString();
				obj.font_size = input.readInt();
				obj.width = input.readInt();
				obj.bg = input.readString();
				obj.radius = input.readInt();
				// A version 0 stream carries no height, so it stays -1, which toDrawable treats as
				// "same as width".
				if (versionNumber <= 0) {
					return obj;
				}
				obj.height = input.readInt();
				return obj;
			}
		};

		public Drawable toDrawable(Theme theme) {
			TextDrawable.Builder builder = TextDrawable.builder();
			// Sizes are given in dp. A height of -1 makes the icon square, using width for both
			// sides.
			builder.width(SysUtils.dp2px(width)).height(SysUtils.dp2px(height == -1 ? width : height)).fontSize(SysUtils.dp2px(font_size)).textColor(ThemeManager
				.parseColor(color));
			// A background shape and colour are applied only for a non-empty bg. A positive radius
			// rounds the corners, otherwise the shape is a plain rectangle.
			if (!TextUtils.isEmpty(bg)) {
				if (radius > 0) {
					builder.roundRect(SysUtils.dp2px(radius));
				} else {
					builder.rect();
				}
				builder.color = ThemeManager.parseColor(bg);
			}
			builder.text = text;
			TextIconDrawable dr = new TextIconDrawable(builder);
			dr.setFontItem(theme.getImgFile(font));
			return dr;
		}
	}


	public static class ScoreColor {

		public static final int SERIALIZER_VER = 0;
		public int score;
		public String color;

		/**
		 * Version 0 holds only score and color. A field added later needs SERIALIZER_VER raised
		 * and its read gated on the stream version.
		 */
		public static final ObjectSerializer<ScoreColor> SERIALIZER = new ObjectSerializer<ScoreColor>(SERIALIZER_VER) {

			@Override
			protected void serializeObject(SerializationContext ctx, SerializerOutput dest, ScoreColor obj)
				throws IOException
			{
				dest.writeInt(obj.score);
				dest.writeString(obj.color);
			}

			@Override
			protected ScoreColor deserializeObject(SerializationContext ctx, SerializerInput source, int versionNumber)
				throws IOException, ClassNotFoundException
			{
				ScoreColor obj = new ScoreColor();
				obj.score = source.readInt();
				obj.color = source.readString();
				return obj;
			}
		};
	}

	public static class SPDetailsConfig {
		public String intent;
		public String install_intent;
		public int extend_type;

		public Map<String, String> typeMap;

		public static final int SERIALIZER_VER = 0;

		/**
		 * Version 0 writes intent, install_intent, extend_type and typeMap, and reads them back in
		 * that same order.
		 */
		public static final ObjectSerializer<SPDetailsConfig> SERIALIZER = new ObjectSerializer<SPDetailsConfig>(SERIALIZER_VER) {
			@Override
			protected void serializeObject(SerializationContext ctx, SerializerOutput dest, SPDetailsConfig obj)
				throws IOException {
				dest.writeString(obj.intent);
				dest.writeString(obj.install_intent);
				dest.writeInt(obj.extend_type);
				dest.writeObject(ctx, obj.typeMap, CollectionSerializers.getMapSerializer(CoreSerializers.STRING, CoreSerializers.STRING));
			}

			@Override
			protected SPDetailsConfig deserializeObject(SerializationContext ctx, SerializerInput source, int versionNumber)
				throws IOException, ClassNotFoundException {
				SPDetailsConfig obj = new SPDetailsConfig();
				obj.intent = source.readString();
				obj.install_intent = source.readString();
				obj.extend_type = source.readInt();
				obj.typeMap = source.readObject(ctx, CollectionSerializers.getMapSerializer(CoreSerializers.STRING, CoreSerializers.STRING));
				return obj;
			}
		};

		/**
		 * Falls back to the input type itself when there is no map or no entry for it.
		 */
		public String getMappedType(String catchupType) {
			if (typeMap != null){
				String mappedTypeStr = typeMap.get(catchupType);
				if (mappedTypeStr != null) {
					return mappedTypeStr;
				}
			}
			return catchupType;
		}

		public String getIntentFor(String id, String seriesID, String mappedType){
			// Returns null when no intent template is configured. Otherwise every argument must be
			// non-null, because String.replace throws NullPointerException on a null replacement.
			if (intent != null) {
				// Placeholders are replaced in sequence. A substituted value that itself contains
				// a later placeholder, such as an id containing "$TYPE$", gets replaced as well.
				return intent.replace("$ID$", id)
					.replace("$TYPE$", getMappedType(mappedType))
					.replace("$seriesID$", seriesID);
			}
			return null;
		}
		public String getIntentFor_hunan(String id,String o_id,String seriesID,String o_seriesID,String chanID,String name,String mappedType,String _extend_content){
			if (intent != null) {
				Log.d(TAG, "extend_type=" + extend_type + ", extendContent: " + _extend_content);
				// extend_type 0 passes the content through parseExtendContentSafely, 1
				// JSON-escapes it, and any other value inserts it unchanged.
				switch(extend_type) {
					case 0:
						_extend_content = HomedDataManager.parseExtendContentSafely(_extend_content);break;
					case 1:
						_extend_content = JSONUtil.escapeString(_extend_content);break;
					default:
						break;
				}
				// As in getIntentFor, every argument must be non-null here, and replacements run
				// in sequence. None of the placeholder names contains another, so their order does
				// not change which tokens match.
				return intent
					.replace("$O_ID$",o_id)
					.replace("$ID$", id)
					.replace("$TYPE$", getMappedType(mappedType))
					.replace("$seriesID$", seriesID)
					.replace("$O_seriesID$", o_seriesID)
					.replace("$C_ID$",chanID)
					.replace("$NAME$",name)
					.replace("$EXTEND_CONTENT$",_extend_content);
			}
			return null;
		}
	}

	public static class VoiceSceneConfig {
		public static final int SERIALIZER_VER = 0;

		public Map<String,VoiceSceneCommand> commandMap;

		/**
		 * A null commandMap is written and read back through the map serializer as an object value
		 * like any other.
		 */
		public static final ObjectSerializer<VoiceSceneConfig> SERIALIZER = new ObjectSerializer<VoiceSceneConfig>(SERIALIZER_VER) {
			@Override
			protected void serializeObject(SerializationContext ctx, SerializerOutput dest, VoiceSceneConfig obj)
				throws IOException
			{
				dest.writeObject(ctx, obj.commandMap, CollectionSerializers.getMapSerializer(CoreSerializers.STRING, VoiceSceneCommand.SERIALIZER));
			}

			@Override
			protected VoiceSceneConfig deserializeObject(SerializationContext ctx, SerializerInput source, int versionNumber)
				throws IOException, ClassNotFoundException
			{
				VoiceSceneConfig obj = new VoiceSceneConfig();
				obj.commandMap = source.readObject(ctx,
					CollectionSerializers.getMapSerializer(CoreSerializers.STRING, VoiceSceneCommand.SERIALIZER));
				return obj;
			}
		};
	}

	public static class VoiceSceneCommand {
		public static final int SERIALIZER_VER = 0;

		public String[] keywords;
		public String intent;

		/**
		 * Not written by SERIALIZER, so it is always null on a freshly deserialized command and
		 * has to be attached at runtime.
		 */
		public transient CallbackT<String> cmdTask;

		public static final ObjectSerializer<VoiceSceneCommand> SERIALIZER = new ObjectSerializer<VoiceSceneCommand>(SERIALIZER_VER) {
			@Override
			protected void serializeObject(SerializationContext ctx, SerializerOutput dest, VoiceSceneCommand obj)
				throws IOException
			{
				dest.writeObject(ctx, obj.keywords, ArraySerializer.STRING_ARRAY);
				dest.writeString(obj.intent);
			}

			@Override
			protected VoiceSceneCommand deserializeObject(SerializationContext ctx, SerializerInput source, int versionNumber)
				throws IOException, ClassNotFoundException
			{
				VoiceSceneCommand obj = new VoiceSceneCommand();
				obj.keywords = source.readObject(ctx, ArraySerializer.STRING_ARRAY);
				obj.intent = source.readString();
				return obj;
			}
		};
	}

	/**
	 * 静态入口项
	 */
	public static class PortalStaticItem {
		public static final int SERIALIZER_VER = 0;

		public int id;
		public String name;
		public ImageItem icon;
		public String intent;

		public static final ObjectSerializer<PortalStaticItem> SERIALIZER = new ObjectSerializer<PortalStaticItem>(SERIALIZER_VER) {
			@Override
			protected void serializeObject(SerializationContext ctx, SerializerOutput dest, PortalStaticItem obj)
				throws IOException
			{
				// name is written before id, and deserializeObject must read them in that same
				// order.
				dest.writeString(obj.name);
				dest.writeInt(obj.id);
				dest.writeObject(ctx, obj.icon, ImageItem.SERIALIZER);
				dest.writeString(obj.intent);
			}

			@Override
			protected PortalStaticItem deserializeObject(SerializationContext ctx, SerializerInput source, int versionNumber)
				throws IOException, ClassNotFoundException
			{
				PortalStaticItem obj = new PortalStaticItem();
				obj.name = source.readString();
				obj.id = source.readInt();
				obj.icon = source.readObject(ctx, ImageItem.SERIALIZER);
				obj.intent = source.readString();
				return obj;
			}
		};
	}
}
