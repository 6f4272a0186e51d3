package com.melsadex.join.homed.stbportal;

import com.twitter.serial.serializer.ArraySerializer;
import com.twitter.serial.serializer.CollectionSerializers;
import com.twitter.serial.serializer.CoreSerializers;
import com.twitter.serial.serializer.ObjectSerializer;
import com.twitter.serial.serializer.SerializationContext;
import com.twitter.serial.stream.SerializerInput;
import com.twitter.serial.stream.SerializerOutput;
import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ThemeManager {
	
	public static class ThemeConfig {
		public static class ThemeItem {
			public String id;
			public String primaryBgColor;
			public String primaryFocusColor;	
			public String primaryTypeface;
			
			public String primaryTextColor;
			public String primaryTextFocusColor;
			public String primaryTextSelectedColor;
			public String primaryTextHighlightColor;
			
			public String secondaryTextFocusColor;
			public String primarySelectedColor;
			public String secondarySelectedColor;
			public String secondaryTypeface;
			
			public String primaryFocusGradient;
			public String primarySelectedGradient;
			public Map<String, GradientItem> gradientDrawables;
			
			public String seriesNumberColor;
			public boolean seriesShowScore = false;
			
			public List<ScoreColor> scoreColorList;
			public Map<String, List<ScoreColor>> levelColorMap;
			
			public String portalTopBgColor;
			public String commonItemBgColor;//common背景
			
			public boolean portalNoUserInfo = false;	// possible value: false | true
			public boolean portalNoMarquee = false;	// possible value: false | true
			public boolean portalTitleTextBold = false;
			public boolean portalSearchBtnRight = false;		//搜索按钮要在最右侧
			public int portalMaxL1Labels = 15 ;
			public int portalDefaultLabelPostion = 1000;
			
			public boolean portalL1LabelBottomTag = false;
			
			public String portalL1PrimaryTextColor;
			public String portalL1PrimaryTextFocusColor;
			public String portalL1PrimaryTextSelectedColor;
			
			public boolean portalEnableNetstateIcon = false;	// 是否显示网络状态图标
			
			public LineLayoutConfig portalHorizontalLineLayout;
			public LineLayoutConfig portalVerticalLineLayout;
			
			public boolean useRoundedButton;
			public boolean isElderVersion;
			
			public boolean noFocusFrameForText;
			
			public Map<String, GradientItem> detailsProgressDrawable;
			
			public Integer textDp16;
			public Integer textDp18;
			public Integer textDp20;
			public Integer textDp21;
			public Integer textDp22;
			public Integer textDp24;
			public Integer textDp25;
			public Integer textDp26;
			public Integer textDp28;
			public Integer textDp28_portal_label;
			public Integer textDp30;
			public Integer textDp32;
			public Integer textDp36;
			public Integer textDp40;
			public Integer textDp18_2;
			
			public String portalL2LabelTextSize;
			
			public String searchHotKeywordTextColor;  //热词关键字色 搜索页
			public String searchHotKeywordTextMatchColor; //热词匹配词色
			public String searchDefaultLabel;   //搜索框中默认值 
			
			public String portalSearchFocusId;
			
			public String portalTimeFormat;
			
			public String portalScrollMessage = null;
			
			public boolean portalExcludeNameFromFocus = false;
			
			public ImageItem primaryBgImage;
			public ImageItem portalLogoImage;
			public ImageItem portalLiveAdImage;
			public ImageItem detailAdImage;
			public ImageItem livePfAdImage;
			public boolean livePfFullHeight;
			public Map<String, ImageItem> focusMap;
			
			public String posterFocusColor;
			public boolean useLivePoster;
			public Float posterCornerRaiusDp;
			public Float posterFocusZoom;
			public ImageItem posterDefault;
			public String posterTextFocusColor;
			
			public Map<String, Object> themedConfig;
			public Map<String, Object> themedString;
			public Map<String, String> extOptions;
			public Map<String, Integer> textSizeMap;
			
			public String posterFocusGradient;

			public Map<String, ImageItem> providerIconMap;
			public Map<String, ImageItem> providerIconDetailsMap;
			
			public Map<String, PortalColumnConfig> portalColumnConfigMap = new HashMap<>();
			public Map<String, SPDetailsConfig> spDetailsConfigMap;
			
			public Map<String, String> entryRouterConfig;
			public List<PortalLine> userTabList;
			
			public Map<String, ImageItem> tagFiles;
			public Map<String, ImageItem> imgFiles;
			public int tagMargin;
			
			public VoiceSceneConfig portalVoiceSceneConfig;
			
			public Map<String, TextIconItem> textIcons;
			
			/**
			 * Version 7 is stored with every record and comes back as objectVersion on read. The
			 * stream carries no field names, so serializeObject and deserializeObject must handle
			 * the same fields in the same order. That is stream order, not declaration order:
			 * textDp18_2 follows textDp18, and textDp28_portal_label sits near the end. To add a
			 * field, append it after themedString in both methods, raise 7 to 8, and read it only
			 * when objectVersion > 7.
			 */
			public static final ObjectSerializer<ThemeItem> SERIALIZER = new ObjectSerializer<ThemeConfig.ThemeItem>(7) {
				@Override
				protected void serializeObject(SerializationContext ctx, SerializerOutput dest, 
						ThemeItem obj) throws IOException {
					// The writer always emits every field, including those under the version
					// comments below. Only the reader branches on version, so the writer never
					// drops a field for old versions.
					dest.writeString(obj.id);
					dest.writeString(obj.primaryBgColor);
					dest.writeString(obj.primaryFocusColor);
					dest.writeString(obj.primaryTypeface);
					dest.writeString(obj.primaryTextColor);
					dest.writeString(obj.primaryTextFocusColor);
					dest.writeString(obj.primaryTextSelectedColor);
					dest.writeString(obj.primaryTextHighlightColor);
					dest.writeString(obj.secondaryTextFocusColor);
					dest.writeString(obj.primarySelectedColor);
					dest.writeString(obj.secondarySelectedColor);
					dest.writeString(obj.secondaryTypeface);
					dest.writeString(obj.primaryFocusGradient);
					dest.writeString(obj.primarySelectedGradient);
					dest.writeObject(ctx, obj.gradientDrawables, CollectionSerializers.getMapSerializer(CoreSerializers.STRING, GradientItem.SERIALIZER));
					dest.writeObject(ctx, obj.scoreColorList, CollectionSerializers.getListSerializer(ScoreColor.SERIALIZER));
					dest.writeString(obj.seriesNumberColor);
					// Each boolean takes one byte, 1 for true and 0 for false. On read, any
					// nonzero byte counts as true.
					dest.writeByte(obj.seriesShowScore ? (byte)1 : 0);
					
					dest.writeString(obj.portalTopBgColor);
					dest.writeString(obj.commonItemBgColor);
					dest.writeByte(obj.portalNoUserInfo ? (byte)1 : 0);
					dest.writeByte(obj.portalNoMarquee ? (byte)1 : 0);
					dest.writeByte(obj.portalTitleTextBold ? (byte)1 : 0);
					dest.writeByte(obj.portalSearchBtnRight ? (byte)1 : 0);
					// Plain ints are written directly, so they always carry a value. The defaults
					// 15 and 1000 only matter for a ThemeItem built in code, because reading
					// overwrites them.
					dest.writeInt(obj.portalMaxL1Labels);
					dest.writeInt(obj.portalDefaultLabelPostion);
					dest.writeByte(obj.portalL1LabelBottomTag ? (byte)1 : 0);
					dest.writeString(obj.portalL1PrimaryTextColor);
					dest.writeString(obj.portalL1PrimaryTextFocusColor);
					dest.writeString(obj.portalL1PrimaryTextSelectedColor);
					dest.writeByte(obj.portalEnableNetstateIcon ? (byte)1 : 0);
					dest.writeString(obj.portalSearchFocusId);
					dest.writeString(obj.portalTimeFormat);
					dest.writeString(obj.portalScrollMessage);
					dest.writeByte(obj.portalExcludeNameFromFocus ? (byte)1 : 0);
					dest.writeObject(ctx, obj.portalHorizontalLineLayout, LineLayoutConfig.SERIALIZER);
					dest.writeObject(ctx, obj.portalVerticalLineLayout, LineLayoutConfig.SERIALIZER);
					dest.writeObject(ctx, obj.detailsProgressDrawable, CollectionSerializers.getMapSerializer(CoreSerializers.STRING, GradientItem.SERIALIZER));
					dest.writeByte(obj.useRoundedButton ? (byte)1 : 0);
					dest.writeByte(obj.isElderVersion ? (byte)1 : 0);
					dest.writeByte(obj.useLivePoster ? (byte)1 : 0);
					// Boxed Float and Integer go through writeObject rather than writeFloat or
					// writeInt, so a null value survives the round trip and stays distinct from
					// zero.
					dest.writeObject(ctx, obj.posterCornerRaiusDp, CoreSerializers.FLOAT);
					dest.writeObject(ctx, obj.posterFocusZoom, CoreSerializers.FLOAT);
					dest.writeObject(ctx, obj.posterDefault, ImageItem.SERIALIZER);
					dest.writeByte(obj.noFocusFrameForText ? (byte)1 : 0);
					
					// The textDp sizes are written in ascending size, with textDp18_2 right after
					// textDp18. textDp28_portal_label is left out here and written later under
					// version 4.
					dest.writeObject(ctx, obj.textDp16, CoreSerializers.INTEGER);
					dest.writeObject(ctx, obj.textDp18, CoreSerializers.INTEGER);
					dest.writeObject(ctx, obj.textDp18_2, CoreSerializers.INTEGER);
					dest.writeObject(ctx, obj.textDp20, CoreSerializers.INTEGER);
					dest.writeObject(ctx, obj.textDp21, CoreSerializers.INTEGER);
					dest.writeObject(ctx, obj.textDp22, CoreSerializers.INTEGER);
					dest.writeObject(ctx, obj.textDp24, CoreSerializers.INTEGER);
					dest.writeObject(ctx, obj.textDp25, CoreSerializers.INTEGER);
					dest.writeObject(ctx, obj.textDp26, CoreSerializers.INTEGER);
					dest.writeObject(ctx, obj.textDp28, CoreSerializers.INTEGER);
					dest.writeObject(ctx, obj.textDp30, CoreSerializers.INTEGER);
					dest.writeObject(ctx, obj.textDp32, CoreSerializers.INTEGER);
					dest.writeObject(ctx, obj.textDp36, CoreSerializers.INTEGER);
					dest.writeObject(ctx, obj.textDp40, CoreSerializers.INTEGER);
					dest.writeString(obj.portalL2LabelTextSize);
					dest.writeString(obj.searchHotKeywordTextColor);
					dest.writeString(obj.searchHotKeywordTextMatchColor);
					dest.writeString(obj.searchDefaultLabel);
					dest.writeObject(ctx, obj.primaryBgImage, ImageItem.SERIALIZER);
					dest.writeObject(ctx, obj.portalLogoImage, ImageItem.SERIALIZER);
					dest.writeObject(ctx, obj.portalLiveAdImage, ImageItem.SERIALIZER);
					dest.writeObject(ctx, obj.detailAdImage, ImageItem.SERIALIZER);
					dest.writeObject(ctx, obj.livePfAdImage, ImageItem.SERIALIZER);
					dest.writeByte(obj.livePfFullHeight ? (byte)1 : 0);
					dest.writeObject(ctx, obj.focusMap, CollectionSerializers.getMapSerializer(CoreSerializers.STRING, ImageItem.SERIALIZER));
					
					dest.writeObject(ctx, obj.providerIconMap, CollectionSerializers.getMapSerializer(CoreSerializers.STRING, ImageItem.SERIALIZER));
					
					dest.writeObject(ctx, obj.providerIconDetailsMap, CollectionSerializers.getMapSerializer(CoreSerializers.STRING, ImageItem.SERIALIZER));
					
					// The field starts as an empty HashMap but is written as it stands. On read it
					// is replaced by whatever was stored.
					dest.writeObject(ctx, obj.portalColumnConfigMap, CollectionSerializers.getMapSerializer(CoreSerializers.STRING, PortalColumnConfig.SERIALIZER));
					
					dest.writeObject(ctx, obj.spDetailsConfigMap, CollectionSerializers.getMapSerializer(CoreSerializers.STRING, SPDetailsConfig.SERIALIZER));	
					dest.writeObject(ctx, obj.entryRouterConfig, CollectionSerializers.getMapSerializer(CoreSerializers.STRING, CoreSerializers.STRING));
					dest.writeObject(ctx, obj.userTabList, CollectionSerializers.getListSerializer(PortalLine.SERIALIZER));

					dest.writeObject(ctx, obj.tagFiles, CollectionSerializers.getMapSerializer(CoreSerializers.STRING, ImageItem.SERIALIZER));
					dest.writeObject(ctx, obj.imgFiles, CollectionSerializers.getMapSerializer(CoreSerializers.STRING, ImageItem.SERIALIZER));
					
					dest.writeInt(obj.tagMargin);
					
					dest.writeObject(ctx, obj.portalVoiceSceneConfig, VoiceSceneConfig.SERIALIZER);
					
					// Values of this Object map are written with ArraySerializer.OBJECT. The
					// reader must use the same value serializer or the stream goes out of step.
					dest.writeObject(ctx, obj.themedConfig, CollectionSerializers.getMapSerializer(CoreSerializers.STRING, ArraySerializer.OBJECT));
					dest.writeObject(ctx, obj.extOptions, CollectionSerializers.getMapSerializer(CoreSerializers.STRING, CoreSerializers.STRING));
					
					/* version > 1 */
					dest.writeString(obj.posterFocusColor);
					dest.writeString(obj.posterTextFocusColor);
					dest.writeString(obj.posterFocusGradient);
					
					/* version > 2 */
					dest.writeObject(ctx, obj.textIcons, CollectionSerializers.getMapSerializer(CoreSerializers.STRING, TextIconItem.SERIALIZER));
					/* version > 3 */
					dest.writeObject(ctx, obj.textDp28_portal_label, CoreSerializers.INTEGER);
					
					// Each key maps to a list of ScoreColor. The nested map-of-list serializer
					// here must match the one built in deserializeObject.
					dest.writeObject(ctx, obj.levelColorMap, CollectionSerializers.getMapSerializer(CoreSerializers.STRING, CollectionSerializers.getListSerializer(ScoreColor.SERIALIZER)));
					
					dest.writeObject(ctx, obj.textSizeMap, CollectionSerializers.getMapSerializer(CoreSerializers.STRING, CoreSerializers.INTEGER));
					
					// Uses the same ArraySerializer.OBJECT value serializer as themedConfig, and
					// the reader has to pair it the same way.
					dest.writeObject(ctx, obj.themedString, CollectionSerializers.getMapSerializer(CoreSerializers.STRING, ArraySerializer.OBJECT));
				}
				@Override
				protected ThemeItem deserializeObject(SerializationContext ctx, SerializerInput source,
						int objectVersion) throws IOException, ClassNotFoundException {
					// Fields that an older record does not contain are never assigned below. All
					// of those are references, so they stay null.
					ThemeItem obj = new ThemeItem();
					obj.id = source.readString();
					obj.primaryBgColor= source.readString();
					obj.primaryFocusColor= source.readString();
					obj.primaryTypeface= source.readString();
					obj.primaryTextColor= source.readString();
					obj.primaryTextFocusColor= source.readString();
					obj.primaryTextSelectedColor= source.readString();
					obj.primaryTextHighlightColor= source.readString();
					obj.secondaryTextFocusColor= source.readString();
					obj.primarySelectedColor= source.readString();
					obj.secondarySelectedColor= source.readString();
					obj.secondaryTypeface= source.readString();
					obj.primaryFocusGradient= source.readString();
					obj.primarySelectedGradient= source.readString();
					obj.gradientDrawables= source.readObject(ctx, CollectionSerializers.getMapSerializer(CoreSerializers.STRING, GradientItem.SERIALIZER));
					obj.scoreColorList= source.readObject(ctx, CollectionSerializers.getListSerializer(ScoreColor.SERIALIZER));
					obj.seriesNumberColor= source.readString();
					// This byte was written as 1 or 0. Any nonzero value reads as true.
					obj.seriesShowScore= source.readByte() == 0 ? false : true;
					
					obj.portalTopBgColor= source.readString();
					obj.commonItemBgColor= source.readString();
					obj.portalNoUserInfo= source.readByte() == 0 ? false : true;
					obj.portalNoMarquee= source.readByte() == 0 ? false : true;
					obj.portalTitleTextBold= source.readByte() == 0 ? false : true;
					obj.portalSearchBtnRight= source.readByte() == 0 ? false : true;
					obj.portalMaxL1Labels= source.readInt();
					obj.portalDefaultLabelPostion= source.readInt();
					obj.portalL1LabelBottomTag = source.readByte() == 0 ? false : true;
					obj.portalL1PrimaryTextColor= source.readString();
					obj.portalL1PrimaryTextFocusColor= source.readString();
					obj.portalL1PrimaryTextSelectedColor= source.readString();
					obj.portalEnableNetstateIcon= source.readByte() == 0 ? false : true;
					obj.portalSearchFocusId= source.readString();
					obj.portalTimeFormat = source.readString();
					obj.portalScrollMessage = source.readString();
					obj.portalExcludeNameFromFocus = source.readByte() == 0 ? false : true;
					obj.portalHorizontalLineLayout= source.readObject(ctx, LineLayoutConfig.SERIALIZER);
					obj.portalVerticalLineLayout= source.readObject(ctx, LineLayoutConfig.SERIALIZER);
					obj.detailsProgressDrawable= source.readObject(ctx, CollectionSerializers.getMapSerializer(CoreSerializers.STRING, GradientItem.SERIALIZER));
					obj.useRoundedButton = source.readByte() == 0 ? false: true;
					obj.isElderVersion = source.readByte() == 0 ? false: true;
					obj.useLivePoster = source.readByte() == 0 ? false: true;
					obj.posterCornerRaiusDp = source.readObject(ctx, CoreSerializers.FLOAT);
					obj.posterFocusZoom = source.readObject(ctx, CoreSerializers.FLOAT);
					obj.posterDefault = source.readObject(ctx, ImageItem.SERIALIZER);
					obj.noFocusFrameForText = source.readByte() == 0 ? false: true;
					
					obj.textDp16 = source.readObject(ctx, CoreSerializers.INTEGER);
					obj.textDp18 = source.readObject(ctx, CoreSerializers.INTEGER);
					obj.textDp18_2 = source.readObject(ctx, CoreSerializers.INTEGER);
					obj.textDp20 = source.readObject(ctx, CoreSerializers.INTEGER);
					obj.textDp21 = source.readObject(ctx, CoreSerializers.INTEGER);
					obj.textDp22 = source.readObject(ctx, CoreSerializers.INTEGER);
					obj.textDp24 = source.readObject(ctx, CoreSerializers.INTEGER);
					obj.textDp25 = source.readObject(ctx, CoreSerializers.INTEGER);
					obj.textDp26 = source.readObject(ctx, CoreSerializers.INTEGER);
					obj.textDp28 = source.readObject(ctx, CoreSerializers.INTEGER);
					obj.textDp30 = source.readObject(ctx, CoreSerializers.INTEGER);
					obj.textDp32 = source.readObject(ctx, CoreSerializers.INTEGER);
					obj.textDp36 = source.readObject(ctx, CoreSerializers.INTEGER);
					obj.textDp40 = source.readObject(ctx, CoreSerializers.INTEGER);
					obj.portalL2LabelTextSize= source.readString();
					obj.searchHotKeywordTextColor = source.readString();
					obj.searchHotKeywordTextMatchColor = source.readString();
					obj.searchDefaultLabel = source.readString();
					obj.primaryBgImage = source.readObject(ctx, ImageItem.SERIALIZER);
					obj.portalLogoImage = source.readObject(ctx, ImageItem.SERIALIZER);
					obj.portalLiveAdImage = source.readObject(ctx, ImageItem.SERIALIZER);
					obj.detailAdImage = source.readObject(ctx, ImageItem.SERIALIZER);
					obj.livePfAdImage = source.readObject(ctx, ImageItem.SERIALIZER);
					obj.livePfFullHeight = source.readByte() != 0;
					obj.focusMap = source.readObject(ctx,  CollectionSerializers.getMapSerializer(CoreSerializers.STRING, ImageItem.SERIALIZER));
					
					obj.providerIconMap = source.readObject(ctx, CollectionSerializers.getMapSerializer(CoreSerializers.STRING, ImageItem.SERIALIZER));
					obj.providerIconDetailsMap = source.readObject(ctx, CollectionSerializers.getMapSerializer(CoreSerializers.STRING, ImageItem.SERIALIZER));
					// This overwrites the empty HashMap from the field initializer. If null was
					// written, the field ends up null rather than empty.
					obj.portalColumnConfigMap = source.readObject(ctx, CollectionSerializers.getMapSerializer(CoreSerializers.STRING,  PortalColumnConfig.SERIALIZER));
					obj.spDetailsConfigMap = source.readObject(ctx, CollectionSerializers.getMapSerializer(CoreSerializers.STRING, SPDetailsConfig.SERIALIZER));
					obj.entryRouterConfig = source.readObject(ctx, CollectionSerializers.getMapSerializer(CoreSerializers.STRING, CoreSerializers.STRING));
					obj.userTabList = source.readObject(ctx, CollectionSerializers.getListSerializer(PortalLine.SERIALIZER));
					obj.tagFiles = source.readObject(ctx, CollectionSerializers.getMapSerializer(CoreSerializers.STRING, ImageItem.SERIALIZER));
					obj.imgFiles = source.readObject(ctx, CollectionSerializers.getMapSerializer(CoreSerializers.STRING, ImageItem.SERIALIZER));
					obj.tagMargin = source.readInt();
					obj.portalVoiceSceneConfig = source.readObject(ctx, VoiceSceneConfig.SERIALIZER);
					obj.themedConfig = source.readObject(ctx, CollectionSerializers.getMapSerializer(CoreSerializers.STRING, ArraySerializer.OBJECT));
					obj.extOptions = source.readObject(ctx, CollectionSerializers.getMapSerializer(CoreSerializers.STRING, CoreSerializers.STRING));
					
					/* version > 1 */
					if (objectVersion > 1) {
						// A record with objectVersion 0 or 1 ends after extOptions, so these three
						// strings stay null for it.
						obj.posterFocusColor = source.readString();
						obj.posterTextFocusColor = source.readString();
						obj.posterFocusGradient = source.readString();
					}
					
					/* version > 2 */
					if (objectVersion > 2) {
						// Present only from version 3 on. Reading it for an older record would run
						// past its end.
						obj.textIcons = source.readObject(ctx, CollectionSerializers.getMapSerializer(CoreSerializers.STRING, TextIconItem.SERIALIZER));
					}
					
					/* version > 3 */
					if (objectVersion > 3) {
						// Present from version 4 on. For older records the label size stays null,
						// unlike the textDp values read unconditionally above.
						obj.textDp28_portal_label = source.readObject(ctx, CoreSerializers.INTEGER);
					}
					
					// Present from version 5 on. A version 4 record has no level colours, and
					// levelColorMap stays null.
					if (objectVersion > 4) {
						obj.levelColorMap = source.readObject(ctx, CollectionSerializers.getMapSerializer(CoreSerializers.STRING, 
								CollectionSerializers.getListSerializer(ScoreColor.SERIALIZER)));
					}
					
					/* version > 5 */
					if (objectVersion > 5) {
						// Present from version 6 on. Older records leave textSizeMap null.
						obj.textSizeMap = source.readObject(ctx, CollectionSerializers.getMapSerializer(CoreSerializers.STRING, CoreSerializers.INTEGER));
					}
					
					// Present only at version 7, the current one. The next added field needs a new
					// objectVersion > 7 block after this one.
					if (objectVersion > 6) {
						obj.themedString = source.readObject(ctx, CollectionSerializers.getMapSerializer(CoreSerializers.STRING, ArraySerializer.OBJECT));
					}
					
					return obj;
				}
			};
			
		}
		
	}
	
	/**
	 * Pairs an int score with a colour string. Instances are stored both in
	 * ThemeItem.scoreColorList and in the lists inside levelColorMap, so a format change here
	 * affects both.
	 */
	public static class ScoreColor {
		public int score;
		public String color;
		
		/**
		 * The reader below ignores objectVersion. Adding a field means raising this number and
		 * reading the new field only under a version check, as ThemeItem does.
		 */
		public static final int SERIALIZER_VER = 0;
		
		public static final ObjectSerializer<ScoreColor> SERIALIZER = new ObjectSerializer<ThemeManager.ScoreColor>(SERIALIZER_VER) 
		{
			@Override
			protected void serializeObject(SerializationContext ctx, SerializerOutput dest, 
					ScoreColor obj) throws IOException 
			{
				// score is written before color. deserializeObject reads them in the same order.
				dest.writeInt(obj.score);
				dest.writeString(obj.color);
				
			}

			@Override
			protected ScoreColor deserializeObject(SerializationContext ctx, SerializerInput source, 
					int objectVersion) throws IOException, ClassNotFoundException 
					{
				ScoreColor obj= new ScoreColor();
				obj.score = source.readInt();
				obj.color = source.readString();
				
				return obj;
			}
		};
		
		
	}
	
}
