package com.melsadex.join.homed.stbportal;

import android.app.Application;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.SystemProperties;
import android.text.TextUtils;
import android.util.Log;
import cn.melsadex.android.LogHelper;
import cn.melsadex.android.net.imgcache.ImageFetcher;
import cn.melsadex.android.reflect.SysUtils;
import cn.melsadex.android.reflect.TypefaceUtils;
import cn.melsadex.android.util.JSONUtil;
import com.melsadex.join.homed.lib.data.PosterList;
import com.melsadex.join.homed.stb.BusinessConfig;
import com.melsadex.join.homed.stb.HomedDataManager;
import com.melsadex.join.homed.stb.PosterSizeConfig;
import com.melsadex.join.homed.stb.StaticResources;
import com.melsadex.join.homed.stb.StbApp;
import com.melsadex.join.homed.stb.StringConfig;
import com.melsadex.join.homed.stb.keys.KeyConfigManager;
import com.melsadex.join.homed.stb.util.BeanFactory;
import com.melsadex.join.homed.typeface.ChannelIcon;
import java.io.File;
import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ThemeManager {
    static final String TAG = ThemeManager.class.getSimpleName();

    public static ImageFetcher sImageFetcher;
    public static FileCacheManager fileCacheManager;
    protected static final Map<String, Theme> themeMap;
    public static Theme mainTheme;
    static String defaultThemeId;
    protected static CommonConfig commonConfig;
    public static boolean isOnlineTheme;
    static String URL_THEME;
    private static Map<String, SoftReference<Typeface>> sTypeFaceCache;

    private static boolean loadTheme(ThemeConfig config) {
        if (config.commonConfig != null) {
            CommonConfig cc = config.commonConfig;
            if (cc.bussinessConfig != null) {
                JSONUtil.setStaticFields(cc.bussinessConfig, BusinessConfig.class);
                if (HomedDataManager.isSystemUser() && BusinessConfig.sSysProps != null) {
                    for (Map.Entry<String, String> entry : BusinessConfig.sSysProps.entrySet()) {
                        try {
                            Log.d(TAG, "setting sysProp: "+entry.getKey()
                                    +": "+entry.getValue());
                            SystemProperties.set(entry.getKey(), entry.getValue());
                        } catch (Exception e) {
                            Log.d(TAG, "Failed to set " + entry.getKey() + " to "
                                    + entry.getValue());
                        }
                    }
                }
                if (BusinessConfig.sAppProps != null || BusinessConfig.sAppPropsDef != null) {
                    boolean newSp=false;
                    SharedPreferences.Editor editor = SysUtils.getSysSp(StbApp.sApp).edit();
                    if (BusinessConfig.sAppProps != null) {
                        for (Map.Entry<String, String> entry : BusinessConfig.sAppProps.entrySet()) {
                            Log.d(TAG, "setting sAppProps: "+entry.getKey()
                                    +": "+entry.getValue());
                            editor.putString(entry.getKey(), entry.getValue());
                        }
                        newSp=true;
                    }
                    if (BusinessConfig.sAppPropsDef != null) {
                        for (Map.Entry<String, String> entry : BusinessConfig.sAppPropsDef.entrySet()) {
                            String prop=SysUtils.getSysSpProp(entry.getKey());
                            if(TextUtils.isEmpty(prop)){
                                Log.d(TAG, "setting sAppPropsDef: "+entry.getKey()
                                        +": "+entry.getValue());
                                editor.putString(entry.getKey(), entry.getValue());
                                newSp=true;
                            }
                        }
                    }
                    if(newSp){
                        editor.commit();
                    }
                }

                if(!TextUtils.isEmpty(BusinessConfig.sPosterNamePostfix)) {
                    Log.d(TAG, "set poster name postfix to "+BusinessConfig.sPosterNamePostfix);
                    PosterList.NAME_END=BusinessConfig.sPosterNamePostfix;
                    PosterList.LIVE_NAME_END=BusinessConfig.sPosterNamePostfix;
                    PosterList.CONVERT_LIST=true;
                }

                if(!TextUtils.isEmpty(BusinessConfig.sLivePosterNamePostfix)) {
                    Log.d(TAG, "set live poster name postfix to "+BusinessConfig.sLivePosterNamePostfix);
                    PosterList.LIVE_NAME_END=BusinessConfig.sLivePosterNamePostfix;
                }
            }
            if (cc.posterSizeMap != null) {
                PosterSizeConfig.sPosterSizeMapOverride = cc.posterSizeMap;
            }
            if (cc.posterSizeMap1080!= null) {
                PosterSizeConfig.sPosterSizeMapOverride1080 = cc.posterSizeMap1080;
            }

            JSONUtil.setStaticFields(cc.stringConfig, StringConfig.class);

            // Load key configuration
            KeyConfigManager.get().loadKeyConfig(cc.keyConfig);
        }
        if (config.themeList != null) {
            synchronized (themeMap) {
                themeMap.clear();
            }
            for (ThemeConfig.ThemeItem t : config.themeList) {
                if (t == null) {

                    continue;
                }
                Theme tt = createTheme(t, t.id, t.primaryBgColor,
                        t.primaryFocusColor, t.primaryTypeface);

                if(!TextUtils.isEmpty(t.secondaryTypeface)) {
                    tt.secondaryTypeface = loadTypeFace(t, t.secondaryTypeface);
                }
                if(!TextUtils.isEmpty(t.portalL2LabelTextSize)) {
                    tt.portalL2LabelTextSize = Integer.parseInt(t.portalL2LabelTextSize);
                }
                tt.themedConfig = t.themedConfig;
                tt.themedString = t.themedString;
                tt.isElderVersion=t.isElderVersion;
                tt.primaryBgImage = resolveUrl(t.primaryBgImage);
                tt.portalLogoImage = resolveUrl(t.portalLogoImage);
                tt.portalLiveAdImage = resolveUrl(t.portalLiveAdImage);
                tt.detailAdImage = resolveUrl(t.detailAdImage);
                tt.portalMaxL1Labels = t.portalMaxL1Labels;
                tt.portalDefaultLabelPostion = t.portalDefaultLabelPostion;
                tt.livePfAdImage = resolveUrl(t.livePfAdImage);
                tt.posterDefault = resolveUrl(t.posterDefault);
                tt.livePfFullHeight = t.livePfFullHeight;
                setColorForTheme(t, tt);
                tt.searchDefaultLabel = t.searchDefaultLabel;
                tt.portalNoUserInfo = t.portalNoUserInfo;
                tt.portalNoMarquee = t.portalNoMarquee;
                tt.portalTitleTextBold=t.portalTitleTextBold;
                tt.portalSearchBtnRight=t.portalSearchBtnRight;
                tt.portalL1LabelBottomTag=t.portalL1LabelBottomTag;
                tt.portalExcludeNameFromFocus=t.portalExcludeNameFromFocus;
                tt.portalEnableNetstateIcon=t.portalEnableNetstateIcon;
                tt.portalSearchFocusId = t.portalSearchFocusId;
                if (!TextUtils.isEmpty(t.portalTimeFormat)) {
                    tt.portalTimeFormat = t.portalTimeFormat;
                }
                tt.portalScrollMessage = t.portalScrollMessage;
                tt.portalVerticalLineLayout = t.portalVerticalLineLayout;
                tt.portalHorizontalLineLayout = t.portalHorizontalLineLayout;
                setTextSizeForTheme(t, tt);
                if(t.posterCornerRaiusDp != null ) {
                    tt.posterCornerRaiusDp= t.posterCornerRaiusDp;
                }
                if(t.posterFocusZoom != null ) {
                    tt.posterFocusZoom= t.posterFocusZoom;
                }
                tt.noFocusFrameForText=t.noFocusFrameForText;
                tt.useRoundedButton = t.useRoundedButton;
                tt.useLivePoster = t.useLivePoster;
                tt.portalColumnConfigMap = t.portalColumnConfigMap;
                tt.spDetailsConfigMap= t.spDetailsConfigMap;
                tt.providerIconMap = t.providerIconMap;
                tt.providerIconDetailsMap = t.providerIconDetailsMap;
                tt.entryRouterConfig = t.entryRouterConfig;
                tt.userTabList = t.userTabList;
                tt.detailsProgressDrawable = t.detailsProgressDrawable;
                tt.scoreColorList= t.scoreColorList;
                tt.levelColorMap = t.levelColorMap;
                tt.seriesNumberColor= t.seriesNumberColor;
                tt.seriesShowScore= t.seriesShowScore;

                if (t.focusMap != null && t.focusMap.size() > 0) {
                    tt.focusFiles = new HashMap<>();
                    for (Map.Entry<String, ImageItem> f : t.focusMap.entrySet()) {
                        ImageItem item = f.getValue();
                        item.url = resolvePath(item.url);
                        tt.focusFiles.put(f.getKey(), item);
                    }
                }

                if (t.providerIconMap != null && t.providerIconMap.size() > 0) {
                    for (Map.Entry<String, ImageItem> f : t.providerIconMap.entrySet()) {
                        ImageItem item = f.getValue();
                        item.url = resolvePath(item.url);
                    }
                }
                if(t.providerIconDetailsMap!= null && t.providerIconDetailsMap.size() > 0) {
                    for (Map.Entry<String, ImageItem> f : t.providerIconDetailsMap.entrySet()) {
                        ImageItem item = f.getValue();
                        item.url = resolvePath(item.url);
                    }
                }


                if (t.tagFiles != null && t.tagFiles.size() > 0) {
                    tt.tagFiles = new HashMap<>();
                    for (Map.Entry<String, ImageItem> f : t.tagFiles.entrySet()) {
                        ImageItem item = f.getValue();
                        item.url = resolvePath(item.url);
                        tt.tagFiles.put(f.getKey(), item);
                    }
                }
                if (t.imgFiles != null && t.imgFiles.size() > 0) {
                    tt.imgFiles = new HashMap<>();
                    for (Map.Entry<String, ImageItem> f : t.imgFiles.entrySet()) {
                        ImageItem item = f.getValue();
                        item.url = resolvePath(item.url);
                        tt.imgFiles.put(f.getKey(), item);
                    }
                }
                tt.primaryFocusGradient = t.primaryFocusGradient;
                tt.primarySelectedGradient = t.primarySelectedGradient;
                tt.posterFocusGradient = t.posterFocusGradient;
                tt.gradientDrawables = t.gradientDrawables;
                tt.textIcons = t.textIcons;
                tt.tagMargin = t.tagMargin;
                tt.portalVoiceSceneConfig = t.portalVoiceSceneConfig;
                tt.extOptions=t.extOptions;
                tt.textSizeMap=t.textSizeMap;

                synchronized (themeMap) {
                    themeMap.put(tt.id, tt);
                }
            }
            commonConfig = config.commonConfig;
            Theme main = themeMap.get(config.mainTheme);
            if (main != null) {
                defaultThemeId = config.mainTheme;
                mainTheme = main;
                return true;
            }
        }
        return false;
    }

    private static void setTextSizeForTheme(ThemeConfig.ThemeItem data, Theme theme) {
        if (data.textDp16 !=null) {
            theme.textDp16=data.textDp16;
        }
        if (data.textDp18 !=null) {
            theme.textDp18=data.textDp18;
            theme.textDp18_2=data.textDp18;
        }
        if (data.textDp18_2 !=null) {
            theme.textDp18_2=data.textDp18_2;
        }
        if (data.textDp20 !=null) {
            theme.textDp20=data.textDp20;
        }
        if (data.textDp24 !=null) {
            theme.textDp24=data.textDp24;
        }
        if (data.textDp26 !=null) {
            theme.textDp26=data.textDp26;
        }
        if (data.textDp28 !=null) {
            theme.textDp28=data.textDp28;
        }
        if (data.textDp30 !=null) {
            theme.textDp30=data.textDp30;
        }
        if (data.textDp32 !=null) {
            theme.textDp32=data.textDp32;
        }
        if (data.textDp36 !=null) {
            theme.textDp36=data.textDp36;
        }
        if (data.textDp22 !=null) {
            theme.textDp22=data.textDp22;
        }
        if (data.textDp21 !=null) {
            theme.textDp21=data.textDp21;
        }
        if (data.textDp25 !=null) {
            theme.textDp25=data.textDp25;
        }
        if (data.textDp40 !=null) {
            theme.textDp40=data.textDp40;
        }
        theme.textDp28_portal_label=maybeInt(data.textDp28_portal_label,theme.textDp28);
    }

    private static void setColorForTheme(ThemeConfig.ThemeItem data, Theme tt) {
        tt.primaryTextFocusColor = parseColor(data.primaryTextFocusColor);
        tt.primaryTextSelectedColor=tt.primaryTextFocusColor;
        if(!TextUtils.isEmpty(data.primaryTextSelectedColor)) {
            tt.primaryTextSelectedColor = parseColor(data.primaryTextSelectedColor);
        }
        if(!TextUtils.isEmpty(data.primaryTextHighlightColor)) {
            tt.primaryTextHighlightColor = parseColor(data.primaryTextHighlightColor);
        }
        tt.secondaryTextFocusColor = tt.primaryFocusColor;
        if(!TextUtils.isEmpty(data.secondaryTextFocusColor)) {
            tt.secondaryTextFocusColor = parseColor(data.secondaryTextFocusColor);
        }
        //portal level 1 label color maybe different from others
        //level1 default color = style color
        tt.portalL1PrimaryTextColor = tt.primaryTextColor;
        tt.portalL1PrimaryTextFocusColor = tt.primaryTextFocusColor;
        tt.portalL1PrimaryTextSelectedColor = tt.primaryTextSelectedColor;
        tt.posterFocusColor = tt.primaryFocusColor;
        tt.posterTextFocusColor = tt.primaryTextFocusColor;

        Log.d(TAG, "setColorForTheme portalL1PrimaryTextColor:"+data.portalL1PrimaryTextColor);
        if(!TextUtils.isEmpty(data.portalL1PrimaryTextColor)) {
            tt.portalL1PrimaryTextColor = parseColor(data.portalL1PrimaryTextColor);
        }
        Log.d(TAG, "setColorForTheme portalL1PrimaryTextFocusColor:"+data.portalL1PrimaryTextFocusColor);
        if(!TextUtils.isEmpty(data.portalL1PrimaryTextFocusColor)) {
            tt.portalL1PrimaryTextFocusColor = parseColor(data.portalL1PrimaryTextFocusColor);
            //selected defaults to the focus color
            tt.portalL1PrimaryTextSelectedColor = tt.portalL1PrimaryTextFocusColor;
        }
        Log.d(TAG, "setColorForTheme portalL1PrimaryTextSelectedColor:"+data.portalL1PrimaryTextSelectedColor);
        if(!TextUtils.isEmpty(data.portalL1PrimaryTextSelectedColor)) {
            tt.portalL1PrimaryTextSelectedColor = parseColor(data.portalL1PrimaryTextSelectedColor);
        }

        if(!TextUtils.isEmpty(data.primarySelectedColor)) {
            tt.primarySelectedColor = parseColor(data.primarySelectedColor);
            tt.secondarySelectedColor=tt.primarySelectedColor;
        }

        if(!TextUtils.isEmpty(data.secondarySelectedColor)) {
            tt.secondarySelectedColor = parseColor(data.secondarySelectedColor);
        }

        if(!TextUtils.isEmpty(data.portalTopBgColor)) {
            tt.portalTopBgColor = parseColor(data.portalTopBgColor);
        }
        if(!TextUtils.isEmpty(data.searchHotKeywordTextColor)) {
            tt.searchHotKeywordTextColor = parseColor(data.searchHotKeywordTextColor);
        }
        if(!TextUtils.isEmpty(data.searchHotKeywordTextMatchColor)) {
            tt.searchHotKeywordTextMatchColor = parseColor(data.searchHotKeywordTextMatchColor);
        }
        if(!TextUtils.isEmpty(data.commonItemBgColor)) {
            tt.commonItemBgColor = parseColor(data.commonItemBgColor);
        }
        if(!TextUtils.isEmpty(data.posterFocusColor)) {
            tt.posterFocusColor = parseColor(data.posterFocusColor);
        }
        if(!TextUtils.isEmpty(data.posterTextFocusColor)) {
            tt.posterTextFocusColor = parseColor(data.posterTextFocusColor);
        }
    }

    public static ImageItem resolveUrl(ImageItem url) {
        if (url == null){
            return null;
        }
        url.url=resolvePath(url.url);
        return url;
    }

    public static String resolvePath(String path) {
        if(path==null){
            return null;
        }
        if (path.startsWith("http://") || path.startsWith("https://")) {
            return path;
        }
        if(isOnlineTheme || !BusinessConfig.sUseDefaultThemeFile ){
            // relative to the directory of the theme url
            int idx = URL_THEME.lastIndexOf('/');
            if (idx != -1) {
                return URL_THEME.substring(0, idx + 1) + path;
            }
        } else {
            path = resolveAssetsPath(path);
        }
        return path;
    }

    private static String resolveAssetsPath(String path) {
        //path inside the default theme assets directory
        return BusinessConfig.defaultThemeFileAssetsDir + "/" + path;
    }

    private static Typeface loadTypeFace(ThemeConfig.ThemeItem data, String typeFaceUrl) {
        if (sTypeFaceCache == null) {
            sTypeFaceCache = new HashMap<String, SoftReference<Typeface>>();
        }
        SoftReference<Typeface> typeFaceRef = sTypeFaceCache.get(typeFaceUrl);
        Typeface typeFace = null;
        if (typeFaceRef != null ) {
            typeFace=typeFaceRef.get();
        }

        if(typeFace!=null){
            //found in the cache
            return typeFace;
        }
        try {
            Log.d(TAG, "loadTypeFace fontName=" + typeFaceUrl);
            if (data != null && data.imgFiles != null) {
                ImageItem fontFile = data.imgFiles.get(typeFaceUrl);
                typeFace = getFont(fontFile);
                if (typeFace != null) {
                    Log.d(TAG, "load theme typeface from: " + fontFile.url);
                }
            }
            if (typeFace == null) {
                File f;
                String fontName = "/system/fonts/" + typeFaceUrl;
                Application app = SysUtils.currentApplication();
                f = new File(fontName);
                if (f != null && f.length() > 0) {
                    typeFace = TypefaceUtils.createTypeface(app, fontName);
                } else {
                    typeFace = TypefaceUtils.createTypeface(app, typeFaceUrl);
                }
            }

            sTypeFaceCache.put(typeFaceUrl, new SoftReference<>(typeFace));
            return typeFace;
        } catch (Throwable e) {
            Log.d(TAG, "loadTypeFace failed fontName=" + typeFaceUrl);
            return Typeface.SANS_SERIF;
        }
    }

    public synchronized static void init() {
        if (mainTheme == null) {
            return;
        }
        Log.d(TAG, "init theme id=" + mainTheme.id);

        StbApp.sApp.setupHttpDiskCache();

        List<ImageItem> fileList = new ArrayList<ImageItem>();
        mainTheme.getFileList(fileList);
        sImageFetcher.clearTasks();
        synchronized (themeMap) {
            for (Theme t : themeMap.values()) {
                t.getFileList(fileList);
            }
        }

        if(isOnlineTheme){
            Log.d(TAG, "sync online theme file cache");

            fileCacheManager.setFileList(fileList, sImageFetcher);
        }

        setupFontSize();

        TypefaceUtils.overrideFont("SANS_SERIF", mainTheme.primaryTypeface);

        loadIconFont();

        StaticResources.loadDefault();

        Theme.iconCache.clear();
        mainTheme.loadTagDrawables();
        mainTheme.loadFocusDrawables();

        if (mainTheme.themedConfig != null) {
            JSONUtil.setStaticFields(mainTheme.themedConfig, BusinessConfig.class);
        }
        if (mainTheme.themedString != null) {
            JSONUtil.setStaticFields(mainTheme.themedString, StringConfig.class);
        }
        HomedDataManager.isUseHls = BusinessConfig.sHttpUseHls;

        String val;
        val=BusinessConfig.getExtOption("disable_log");
        if(val!=null) {
            LogHelper.DEBUG = !Boolean.parseBoolean(val);
        }

        if(HomedDataManager.isCtcPlayer()) {
            val = SystemProperties.get("persist.sys.nostreamtimeout");
            Log.d(TAG, "persist.sys.nostreamtimeout: " + val);
            if ("-1000".equals(val)) {
                System.setProperty("ctc.playTimeout", "5000");
            } else {
                System.clearProperty("ctc.playTimeout");
            }


            val = BusinessConfig.getExtOption("ctc.pts.factor");
            Log.d(TAG, "init theme factor = "+val);
            System.setProperty("ctc.pts.factor", TextUtils.isEmpty(val) ? "" : val);

        }

        System.setProperty("homed.live_type", BusinessConfig.sPlayerLiveSwitchType + "");

        Log.d(TAG, "init theme end id=" + mainTheme.id);

        BeanFactory.sMe.syncAppProp2DE();
        BeanFactory.sMe.evalAction("theme_init");
    }

    private static void setupFontSize() {
    }

    private static void loadIconFont() {
        ImageItem iconFontCfg = mainTheme.getImgFile("font_icons");
        if (iconFontCfg != null) {
            File iconFont = fileCacheManager.getCacheFile(iconFontCfg.url);
            Log.d(TAG, "load external font_icons url = " + iconFontCfg.url);
            if (iconFont != null && iconFont.length() > 0) {
                Log.d(TAG, "load external icons font: " + iconFont.getName()
                                + ", ver="+iconFontCfg.version+", size=" + iconFont.length());
                ChannelIcon.setExternalFontPath(iconFont.getAbsolutePath(),iconFontCfg.version);
            }
        }
    }

    public static void setMainTheme(String id) {
        Theme theme = themeMap.get(id);
        if (theme != null && mainTheme != theme) {
            mainTheme = theme;
            init();
        }
    }
}
