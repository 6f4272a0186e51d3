package com.melsadex.join.homed.stbportal;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ClipDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import cn.melsadex.android.net.imgcache.BaseImageFetchTask;
import cn.melsadex.android.net.imgcache.IDrawableHost;
import cn.melsadex.android.net.imgcache.ImageFetchListener;
import cn.melsadex.android.net.imgcache.ImageFetcher;
import cn.melsadex.android.net.imgcache.ImageWorker;
import cn.melsadex.android.otto.OttoUtils;
import com.melsadex.join.homed.lib.data.account.RespLogin;
import com.melsadex.join.homed.lib.data.homed.ProgramType;
import com.melsadex.join.homed.stb.BusinessConfig;
import com.melsadex.join.homed.stb.StaticResources;
import com.melsadex.join.homed.stb.playlist.PlaylistManager;
import com.melsadex.join.homed.stb.util.ResUtils;
import com.twitter.serial.serializer.ObjectSerializer;
import com.twitter.serial.serializer.SerializationContext;
import com.twitter.serial.stream.SerializerInput;
import com.twitter.serial.stream.SerializerOutput;
import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class ThemeManager {
	static final String TAG = ThemeManager.class.getSimpleName();

    public static FileCacheManager fileCacheManager;

	public static ImageFetcher sImageFetcher;
    static String defaultThemeId;
    protected static final Map<String, Theme> themeMap;
	
	public static Theme mainTheme;

	
	public static class OttoMainThemeChanged {
		public Theme main;
		public int source;
		public OttoMainThemeChanged(Theme main) {
			this.main = main;
		}
		/**
		 * Returns this so the source can be chained onto the constructor.
		 */
		public OttoMainThemeChanged source(int source) {
			this.source = source;
			return this;
		}
	}
	
	public static class OttoThemeFileUpdate {

		public int type;
		public OttoThemeFileUpdate type(int type) {
			this.type = type;
			return this;						
		}
	}
	
	public static class Theme implements IDrawableHost {
		public final String id;
		
		/**
		 * Static, so it is shared by every Theme. Weak references let unused icons be collected.
		 */
		public static Map<String, WeakReference<Drawable>> iconCache = new HashMap<String, WeakReference<Drawable>>();
    	
    	public Map<String, Object> themedConfig;
    	public Map<String, Object> themedString;
    	public Map<String, String> extOptions;
    	
    	public Map<String, ImageItem> focusFiles;
    	public Map<String, ImageItem> tagFiles;
    	public Map<String, ImageItem> imgFiles;
    	public Map<String, ImageItem> providerIconMap;
    	public Map<String, ImageItem> providerIconDetailsMap;
    	
    	public Map<String, Integer> textSizeMap;
    	
    	public Map<String, TextIconItem> textIcons;
    	public Map<String, GradientItem> gradientDrawables;
    	
    	public String primaryFocusGradient;
    	public String primarySelectedGradient;
    	public String posterFocusGradient;
    	public String seriesNumberColor;
    	public List<ScoreColor> scoreColorList;
    	public Map<String, List<ScoreColor>> levelColorMap;
        public ImageItem primaryBgImage;
        public int primaryBgColor;
        
        public ImageItem portalLogoImage;
        public ImageItem portalLiveAdImage;
        public ImageItem detailAdImage;
        public ImageItem livePfAdImage;
        public ImageItem posterDefault;
        
        public Map<String, GradientItem> detailsProgressDrawable;
        
        //text colors
        public int primaryTextColor;
        public int primaryFocusColor;
        /**
         * White at alpha 0x26 (38/255, about 15% opacity).
         */
        public int primarySelectedColor = 0x26ffffff;
        public int primaryTextFocusColor;
        public int primaryTextSelectedColor;
        public int primaryTextHighlightColor = ThemeManager.parseColor("#ffb400");
        
        public int portalL1PrimaryTextColor;
        public int portalL1PrimaryTextFocusColor;
        public int portalL1PrimaryTextSelectedColor;
        
        public int posterFocusColor;
        public int posterTextFocusColor;
        
        public int secondaryBgColor;
        public int secondaryFocusColor;
        public int secondarySelectedColor = 0x26ffffff;
        public int secondaryTextFocusColor;
        
        public int iptvTextFocusColor = 0xff03b6ff;
        public int iptvTextSelectedColor = 0xff03b6ff;
        public int iptvTextNormalColor = 0xff656565;
        public int iptvTextColor = 0xffffffff;
        
        public int portalTopBgColor = 0x55000000;
        
        public int commonItemBgColor = 0x26ffffff;
        
        public transient Typeface primaryTypeface;
        public transient Typeface secondaryTypeface;
        public List<PortalLine> userTabList;
        public boolean seriesShowScore = false;
        public Map<String, SPDetailsConfig> spDetailsConfigMap;
        public boolean portalNoUserInfo = false;
        public boolean portalNoMarquee = false;
        public boolean portalTitleTextBold = false;
        public boolean portalSearchBtnRight = false;
        public boolean portalL1LabelBottomTag = false;
        public String portalSearchFocusId;
        public String searchDefaultLabel;
        public int portalMaxL1Labels = 15;
        public int portalDefaultLabelPostion = 1000;
        public boolean portalEnableNetstateIcon = false;
        public String portalTimeFormat = "HH:mm";
        public String portalScrollMessage = null; 
        public boolean portalExcludeNameFromFocus = false;
        public boolean useRoundedButton = false;
        public boolean useLivePoster = false;
        public float posterCornerRaiusDp = 0;
        public float posterFocusZoom = 0;
        public boolean noFocusFrameForText = false;
        public int textDp16 = 16;
        public int textDp18 = 18;
        public int textDp18_2 = 18;
        public int textDp19 = 19;
        public int textDp20 = 20;
        public int textDp21 = 21;
        public int textDp22 = 22;
        public int textDp24 = 24;
        public int textDp25 = 25;
        public int textDp26 = 26;
        public int textDp28 = 28;
        public int textDp28_portal_label = 28;
        public int textDp30 = 30;
        public int textDp32 = 32;
        public int textDp34 = 34;
        public int textDp35 = 35;
        public int textDp36 = 36;
        public int textDp40 = 40;
        public int textDp50 = 50;
        public int textDp65 = 65;
        public int portalL2LabelTextSize = 28;
        
        public int searchHotKeywordTextColor = 0xffffe400;
        public int searchHotKeywordTextMatchColor = 0xffe3fe01;
        
        /**
         * Transient and concurrent, so it can be filled from loader callbacks while being read.
         */
        public transient Map<String, Drawable> focusMap = new ConcurrentHashMap<String, Drawable>();
        public Map<String, PortalColumnConfig> portalColumnConfigMap = new HashMap<String, PortalColumnConfig>();
        public boolean isElderVersion;
        public LineLayoutConfig portalVerticalLineLayout;
        public LineLayoutConfig portalHorizontalLineLayout;
        public VoiceSceneConfig portalVoiceSceneConfig;
        public Map<String, String> entryRouterConfig;
        public boolean livePfFullHeight;
	    public int tagMargin = 0;
	    
	    public boolean _forceImageFocus = false;
	    
		public Theme(String id) {
			this.id = id;
		}
		
		public Object getThemedConfig(String key) {
			return (themedConfig != null) ? themedConfig.get(key) : null;
		}

		/**
		 * A numeric string is parsed with Double.valueOf. Unlike getExtNumber, a malformed string
		 * throws NumberFormatException instead of returning the default.
		 */
		public Number getThemedNumberConfig(String key, Number defaultValue) {
			Object o = getThemedConfig(key);
			if (o instanceof Number) {
				return (Number) o;
			} else if (o instanceof String) {
				return Double.valueOf((String)o);
			} else {
				return defaultValue;
			}
		}

		public String getExtOption(String key) {
			return extOptions == null ? null : extOptions.get(key);
		}
		
		/**
		 * Malformed numbers are logged and fall back to defaultValue. The result is a Double
		 * whenever parsing succeeds.
		 */
		public Number getExtNumber(String key, Number defaultValue) {
			String value = getExtOption(key);
			if (!TextUtils.isEmpty(value)) {
				try {
					return Double.parseDouble(value);
				} catch (Exception e) {
					Log.w(TAG, "invalid number " + value + " for extOptions: " + key);
				}
			}
			return defaultValue;
		}
		
		/**
		 * Invalid colour strings are logged and fall back to defaultColor.
		 */
		public int getExtColor(String key, int defaultColor) {
			String value = getExtOption(key);
			if (!TextUtils.isEmpty(value)) {
				try {
					return Color.parseColor(value);
				} catch (Exception e) {
					Log.w(TAG, "invalid color " + value + " for extOptions: " + key);
				}
			}
			return defaultColor;
		}
		
		/**
		 * The option is added to 1.0, so "0.1" gives 1.1 on focus. An unfocused view always gets
		 * 1.0. A malformed value throws.
		 */
		public float getTextFocusZoom(boolean hasFocus) {
			float result = 1.0f;
			if (hasFocus) {
				String zoom = getExtOption("text.focus.zoom");
				if (!TextUtils.isEmpty(zoom)) {
					result += Float.parseFloat(zoom);
				}
			}
			return result;
		}
    	
	    /**
	     * Appends to the caller's list without clearing it, and skips null maps and images. Text
	     * icons and gradients are not files and are not collected.
	     */
	    public void getFileList(List<ImageItem> fileList) {
	    	if (focusFiles != null) {
		    	for (ImageItem item : focusFiles.values()) {
		    		fileList.add(item);
		    	}
	    	}
	    	if (tagFiles != null)
		    	for (ImageItem item : tagFiles.values()) {
		    		fileList.add(item);
		    	}
	    	
	    	if (primaryBgImage != null) {
	    		fileList.add(primaryBgImage);
	    	}
	    	if (portalLogoImage != null) {
	    		fileList.add(portalLogoImage);
	    	}
	    	if (portalLiveAdImage != null) {
	    		fileList.add(portalLiveAdImage);
	    	}
	    	if (detailAdImage != null) {
	    		fileList.add(detailAdImage);
	    	}
	    	if (livePfAdImage != null) {
	    		fileList.add(livePfAdImage);
	    	}
	    	if (posterDefault != null) {
	    		fileList.add(posterDefault);
	    	}
	    	if (providerIconMap != null)
		    	for (ImageItem item : providerIconMap.values()) {
		    		fileList.add(item);
		    	}
	    	if (providerIconDetailsMap != null)
	    	for (ImageItem item : providerIconDetailsMap.values()) {
	    		fileList.add(item);
	    	}
	    	if (imgFiles != null)
	    	for (ImageItem item : imgFiles.values()) {
	    		fileList.add(item);
	    	}
	    }
	    
	    /**
	     * The poster placeholder is registered under host type "poster_default" and each tag under
	     * its map key, all into StaticResources.tagHost. sImageFetcher must be non-null.
	     */
	    public void loadTagDrawables() {
	    	ImageFetcher imageFetcher;
	    	BaseImageFetchTask task;
	    	
	    	if (posterDefault != null) {
	    		imageFetcher = sImageFetcher;
	    		imageFetcher.setExternalFileCache(fileCacheManager);
	    		task = imageFetcher.getBaseTask(posterDefault.url);
	    		posterDefault.setTaskDensity(task);
	    		task.setDrawableHostType("poster_default");
	    		imageFetcher.loadDrawable(task, StaticResources.tagHost);
	    	}	    	
	    	if (tagFiles == null)
				return;
			for (Map.Entry<String, ImageItem> entry : tagFiles.entrySet()) {
	    		ImageItem item = entry.getValue();
	    		imageFetcher = sImageFetcher;
	    		imageFetcher.setExternalFileCache(fileCacheManager);
	    		task = imageFetcher.getBaseTask(item.url);
	    		item.setTaskDensity(task);
	    		task.setDrawableHostType(entry.getKey());
	    		imageFetcher.loadDrawable(task, StaticResources.tagHost);
	    	}
	    	
	    }
	    
	    public void loadFocusDrawables() {
	    	if (focusFiles == null)
	    		return;
	    	
	    	for (Map.Entry<String, ImageItem> entry : focusFiles.entrySet()) {
	    		ImageItem item = entry.getValue();
	    		String type = entry.getKey();
	    		loadFocusImageItem(item, type);
	    	}
	    }
	    
		
		/**
		 * The drawable is delivered to this theme under the given type key. A failed load is only
		 * logged, so the theme keeps its previous drawable for that key.
		 */
		public void loadFocusImageItem(final ImageItem item, String type) {
    		ImageFetcher imageFetcher = sImageFetcher;
    		imageFetcher.setExternalFileCache(fileCacheManager);
    		BaseImageFetchTask task = imageFetcher.getBaseTask(item.url);
    		item.setTaskDensity(task);
    		task.setListener(new ImageFetchListener() {
				@Override
				public void OnComplete(int status) {
					if (status < 0) {
						Log.w(TAG, "failed to load focus image: " + item.url);
					}
				}
    		});
    		task.setDrawableHostType(type);
    		imageFetcher.loadDrawable(task, this);
		}
		
		public void setBackground(View v, ImageFetcher imageFetcher) {
			setBackground(v, imageFetcher, true);
		}
		
		/**
		 * The image is used only when sBgImageMode is 0 and an image is configured. Otherwise a
		 * solid colour is set, and the previous background goes to reuseBitmap after it has been
		 * replaced.
		 */
		public void setBackground(View v, ImageFetcher imageFetcher, boolean syncLoad) {
			if (BusinessConfig.sBgImageMode == 0 &&  primaryBgImage != null) {
	    		setImageItem(primaryBgImage, v, imageFetcher, syncLoad);
			} else {
				Drawable orig = v.getBackground();
				v.setBackgroundColor(primaryBgColor);
				ImageWorker.reuseBitmap(orig);
			}
		}
		
		public void setBackgroundHost(IDrawableHost v, ImageFetcher imageFetcher) {
			setBackgroundHost(v, imageFetcher, false);
		}
		
		/**
		 * The no-argument-flag overload passes forceColor = false.
		 */
		public void setBackgroundHost(IDrawableHost v, ImageFetcher imageFetcher, boolean forceColor) {
			if (BusinessConfig.sBgImageMode == 0 &&  primaryBgImage != null) {
				// Gives an empty host a colour placeholder so it shows something while the image
				// loads.
				if (!forceColor) {
			    	if (v.getDrawable(null) == null) {
			    		v.setDrawable(null, new ColorDrawable(primaryBgColor));
			    	}
				}
	    		setImageItem(primaryBgImage, v, null, imageFetcher, forceColor);
			} else {
				Drawable orig = v.getDrawable(null);
				v.setDrawable(null, new ColorDrawable(primaryBgColor));
				ImageWorker.reuseBitmap(orig);
			}
		}		
    	
    	/**
    	 * The load is synchronous only when tryCache is set and a non-empty cached file exists. A
    	 * zero-length cache file counts as absent. fileCacheManager must be set whenever tryCache
    	 * is true.
    	 */
    	public void setImageItem(ImageItem item, View view, ImageFetcher fetcher, boolean tryCache) {
    		if (fetcher == null) {
    			fetcher = sImageFetcher;
    		}
    		fetcher.setExternalFileCache(fileCacheManager);
			BaseImageFetchTask task = fetcher.getBaseTask(item.url);
			item.setTaskDensity(task);
			File localFile = (tryCache) ? fileCacheManager.getCacheFile(item.url) : null;
    		if(localFile != null && localFile.length() > 0) {
    			fetcher.syncLoadImage(task, view);
    		} else {
    			fetcher.loadImage(task, view);
    		}
    	}
    	
    	public Drawable syncGetImgOrGradient(String key) {
    		return syncGetImgOrGradient(key, null);
    	}
    	
    	/**
    	 * Lookup order is QR code, font, resource, global gradient, theme image, text icon, theme
    	 * gradient, and the first hit wins. A key found among the image files stops the search
    	 * even when its bitmap is not cached yet, returning defaultVal.
    	 */
    	public Drawable syncGetImgOrGradient(String key, Drawable defaultVal) {
			Drawable d = ResUtils.getQrDrawable(key); //支持生成二维码图片
			if (d != null) {
				return d;
			}
    		d = ResUtils.getFontDrawable(this, key);
    		if (d != null) {
    			return d;
    		}
			d = ResUtils.getResDrawable(key);
			if (d != null) {
				return d;
			}
			d=ResUtils.getGradientDrawable(key);
			if(d!=null){
				return d;
			}
			ImageItem item = getImgFile(key);
			if (item != null) {
				d = syncGetCachedDrawable(item);
				if (d != null) {
					return d;
				}
				return defaultVal;
			}
			d = getTextIcon(key); //Text Icon
			if (d != null) {
				return d;
			}
	    	d = getGradientDrawable(key);
	    	if (d != null) {
	    		return d;
	    	}
	    	// Only a missing key with no fallback is logged. A null key always returns null,
	    	// whatever default was passed.
	    	if (key != null) {
	    		if (defaultVal == null) {
	    			Log.v(TAG, "missing img or gradient for: " + key);
	    		}
	    		return defaultVal;
	    	} else {
	    		return null;
	    	}
    	}
	}
  
    /**
     * Theme id precedence is the playlist theme id, then the user's style_url, then
     * defaultThemeId. An id with no matching theme falls back to the default theme. Returns true
     * only when the main theme actually changes.
     */
    public static boolean setMainThemeForUser(RespLogin user) {
    	if (user == null) {
    		return false;
    	}
    	Theme newTheme = null;
		String styleUrl = PlaylistManager.getPlaylistThemeId();
		Log.d(TAG, "setMainThemeForUser playlist theme id = " + styleUrl);
		if(TextUtils.isEmpty(styleUrl)){
			styleUrl = user.style_url;
		}
		
		String defaultId = defaultThemeId;
		Map<String, Theme> themes = themeMap;
		Log.d(TAG, "setMainThemeForUser style_url = " + styleUrl + ", defaultId=" + defaultId + ", available ids=" + themes.keySet());
		if (TextUtils.isEmpty(styleUrl)) {
			styleUrl = defaultThemeId;
		}
		if (!TextUtils.isEmpty(styleUrl)) {
			newTheme = themes.get(styleUrl);
		} else {
			return false;
		}
		if (newTheme == null) {
			//Theme not found, use default.
			newTheme = themes.get(defaultThemeId);
		}
		if (newTheme != null && newTheme != mainTheme) {
			mainTheme = newTheme;
			// init runs after mainTheme is reassigned, and the change event is posted to the UI
			// thread only after init.
			ThemeManager.init();
            ThemeManager.OttoMainThemeChanged mainThemeChanged = new ThemeManager.OttoMainThemeChanged(mainTheme);
			OttoUtils.postOnUiThread(mainThemeChanged);
			return true;	
		} else {
			return false;
		}
    }

    public static Theme getFor(ProgramType program) {
    	return getFor(program, (Theme)null);
    }
    
    public static Theme getFor(ProgramType program, String id) {
    	Theme defaultTheme = themeMap.get(id);
    	return getFor(program, defaultTheme);
    }

    /**
     * A program's styleurl wins if it names a known theme. Otherwise the caller's default is used,
     * then mainTheme.
     */
    public static Theme getFor(ProgramType program, Theme defaultTheme) {

        if (program != null && !TextUtils.isEmpty(program.styleurl)) {
        	Log.d(TAG, "get theme for " + program.styleurl + ", available ids=" + themeMap.keySet());
            Theme theme = themeMap.get(program.styleurl);
            if (theme != null) {
            	// Focus images are loaded lazily, the first time an image-focus theme is handed
            	// out without its "main" drawable.
            	if (theme.isImageFocus() && theme.getDrawable("main") == null) {
            		theme.loadFocusDrawables();
            	}
            	return theme;
            }
        }
        return (defaultTheme != null) ? defaultTheme : mainTheme;
    }
    
    public static Theme getTheme(String styleUrl) {
    	if (styleUrl != null) {
    		Theme theme = themeMap.get(styleUrl);
    		if (theme != null) {
            	if (theme.isImageFocus() && theme.getDrawable("main") == null) {
            		theme.loadFocusDrawables();
            	}
    			return theme;
    		}
    	}
		return mainTheme;    	
    }
    
	public static Drawable toProgressDrawable(Theme theme, String name, Drawable def) {		
		String[] groups = {
			"background", "progress", "secondaryProgress",
		};
		Map<String, GradientItem> r = null;
		for (String g : groups) {
			String key = name + "." + g;
			GradientItem item = theme.getGradientItem(key);
			if (item != null) {
				if (r == null) {
					r = new HashMap<String, ThemeManager.GradientItem>();
				}
				r.put(g, item);
			}
		}
		
		Drawable d = toProgressDrawable(r);
		return (d != null) ? d : def;
	}
	
	/**
	 * Builds a ProgressBar-style LayerDrawable from up to three gradients keyed "background",
	 * "progress" and "secondaryProgress", matched ignoring case. Layers are stacked in the map's
	 * iteration order. ProgressBar finds them by the android.R.id values set below, not by
	 * position. A null or empty map returns null.
	 */
	public static Drawable toProgressDrawable(Map<String, ThemeManager.GradientItem> r) {
		if (r != null && !r.isEmpty()) {
			Drawable[] drawables = new Drawable[r.size()];
			int[] ids = new int[r.size()];
			int i = 0;
	    	Set<Map.Entry<String, ThemeManager.GradientItem>> set = r.entrySet();
	        for (Map.Entry<String, ThemeManager.GradientItem> entry : set) {
	        	if ("background".equalsIgnoreCase(entry.getKey())) {
        			drawables[i] = entry.getValue().toDrawable();
        			ids[i] = android.R.id.background;
	        		i++;
	        	}
	        	if ("progress".equalsIgnoreCase(entry.getKey())) {
        			drawables[i] = entry.getValue().toDrawable();
        			// The clip grows from the left as the level rises, so the bar fills left to
        			// right.
        			drawables[i] = new ClipDrawable(drawables[i], Gravity.LEFT, ClipDrawable.HORIZONTAL);
        			ids[i] = android.R.id.progress;
	        		i++;
	        	}
	        	if ("secondaryProgress".equalsIgnoreCase(entry.getKey())) {
        			drawables[i] = entry.getValue().toDrawable();
        			drawables[i] = new ClipDrawable(drawables[i], Gravity.LEFT, ClipDrawable.HORIZONTAL);
        			ids[i] = android.R.id.secondaryProgress;
	        		i++;
	        	}
	        }
	        
	    	LayerDrawable layerDrawable = new LayerDrawable(drawables);
	    	// Each slot's id is set by index. This relies on the loop above having filled the
	    	// slots in the same order.
	    	for (i = 0; i < ids.length; i++) {
	    		layerDrawable.setId(i, ids[i]);
	    	}
			return layerDrawable;
		}
		return null;
	}
	
	/**
	 * Only progress and secondary are clipped. The background layer is always drawn in full.
	 */
	public static Drawable toProgressDrawable(Drawable background, Drawable progress, Drawable secondary) {
		Drawable[] drawables = new Drawable[3];
		int[] ids = new int[3];
		int i = 0;
		drawables[i] = background;
		ids[i] = android.R.id.background;
        i++;
        
		drawables[i] = progress;
		drawables[i] = new ClipDrawable(drawables[i], Gravity.LEFT, ClipDrawable.HORIZONTAL);
		ids[i] = android.R.id.progress;
        i++;
        
		drawables[i] = secondary;
		drawables[i] = new ClipDrawable(drawables[i], Gravity.LEFT, ClipDrawable.HORIZONTAL);
		ids[i] = android.R.id.secondaryProgress;
	        		
    	LayerDrawable layerDrawable = new LayerDrawable(drawables);
    	for (i = 0; i < ids.length; i++) {
    		layerDrawable.setId(i, ids[i]);
    	}
		return layerDrawable;		
	}
    
	public static int maybeInt(Integer o, int def) {
		return (o != null) ? o.intValue() : def;
	}
	
	/**
	 * The format is "normal;focus;select". The first colour is the default for all three states.
	 * For example, "#ffffff;#ff0000" gives white normal and selected, and red focused. Empty or
	 * null input returns null.
	 */
	public static ColorStateList parseColorList(String str) {
		if (TextUtils.isEmpty(str)) {
			return null;
		}
		String[] webColors = str.split(";");
		
		int focus = 0, select = 0, normal = 0;
		if (webColors.length > 0) {
			focus = parseColor(webColors[0]);
			select = focus;
			normal = focus;
		}
		if (webColors.length > 1) {
			focus = parseColor(webColors[1]);
		}
		if (webColors.length > 2) {
			select = parseColor(webColors[2]);
		}
		return ResUtils.getColorList(focus, select, normal);
	}
	
	/**
	 * Accepts "rgba(r,g,b,a)" with alpha as a fraction from 0 to 1, or anything Color.parseColor
	 * accepts. For example, "rgba(255,0,0,0.5)" gives alpha (int)127.5 = 127, so 0x7fff0000. Any
	 * parse error, including null input, is logged and returns Color.RED rather than throwing.
	 */
	public static int parseColor(String colorString) {
		try {
			if (colorString != null && colorString.startsWith("rgba")) {
				int idx = colorString.indexOf('(');
				if (idx != -1) {
					String val = colorString.substring(idx + 1);
					idx = val.lastIndexOf(')');
					if (idx != -1) {
						val = val.substring(0, idx);
						String[] secs = val.split(",");
						// With fewer than four components the string falls through to
						// Color.parseColor, which rejects the "rgba" form and so ends in
						// Color.RED.
						if (secs.length >= 4) {
							return Color.argb((int)(Float.parseFloat(secs[3].trim()) * 255), 
									Integer.parseInt(secs[0].trim()),
									Integer.parseInt(secs[1].trim()),
									Integer.parseInt(secs[2].trim()));
						}
					}
				}
			}
			
			return Color.parseColor(colorString);
		} catch (Exception e) {
			Log.w(TAG, e);
			return Color.RED;
		}
	}
	
	/**
	 * Serializes the score first, then the colour string. Reads must keep that order, and any
	 * field change needs a new SERIALIZER_VER.
	 */
	public static class ScoreColor {
		public static final int SERIALIZER_VER = 0; 
	    public static final ObjectSerializer<ScoreColor> SERIALIZER = new ObjectSerializer<ScoreColor>(SERIALIZER_VER) {
	      @Override
	      protected void serializeObject(final SerializationContext context,
	          final SerializerOutput dest, final ScoreColor object) throws IOException {
	        dest.writeInt(object.score);
	        dest.writeString(object.color);
	      }
	      @Override
	      protected ScoreColor deserializeObject(final SerializationContext context, final SerializerInput source,
	          final int version) throws IOException, ClassNotFoundException {
	        final ScoreColor result = new ScoreColor();
	        result.score = source.readInt();
	        result.color = source.readString();
	        return result;
	      }
	    };
	    public int score;
	    public String color;
	}

}
