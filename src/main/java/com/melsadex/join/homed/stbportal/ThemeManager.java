/*
 * Loads and serves the portal's visual themes. A JSON theme config can come from four places: a
 * snapshot kept in the KV store, the file that FileSync keeps in step with URL_THEME, an offline
 * or bundled asset file, or four built-in themes. Each theme entry becomes a Theme object in the
 * static themeMap, and one of them is chosen as mainTheme. The static initializer does the first
 * load. Later, FileSync callbacks and reloadThemeFromUrl rebuild the map, and init() pushes the
 * main theme's fonts, files, drawables and themed static fields into the app; Otto events then
 * announce the change. Theme objects answer drawing queries and hold their own focus drawables as
 * an IDrawableHost, while the remaining nested types are config records read by Gson and stored
 * through versioned serializers.
 */
package com.melsadex.join.homed.stbportal;

import android.app.Activity;
import android.content.Context;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Log;
import cn.melsadex.android.net.imgcache.ImageFetcher;
import cn.melsadex.android.net.imgcache.SharedImageFetcher;
import cn.melsadex.android.otto.OttoUtils;
import cn.melsadex.android.reflect.SysUtils;
import cn.melsadex.android.util.FileSync;
import cn.melsadex.android.util.IOUtils;
import com.melsadex.join.homed.stb.BusinessConfig;
import com.melsadex.join.homed.stb.HomedDataManager;
import com.melsadex.join.homed.stb.KVStore;
import com.melsadex.join.homed.stb.StbApp;
import com.melsadex.join.homed.stb.drawable.JsonFocusProcessor;
import com.melsadex.join.homed.stb.misc.LoadingFragment;
import com.melsadex.join.homed.stbportal.domain.LineEntry;
import com.squareup.otto.Subscribe;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.ref.SoftReference;
import java.lang.ref.WeakReference;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import android.app.Application;
import android.content.SharedPreferences;
import android.os.SystemProperties;
import cn.melsadex.android.LogHelper;
import cn.melsadex.android.reflect.TypefaceUtils;
import cn.melsadex.android.util.JSONUtil;
import com.melsadex.join.homed.lib.data.PosterList;
import com.melsadex.join.homed.stb.PosterSizeConfig;
import com.melsadex.join.homed.stb.StaticResources;
import com.melsadex.join.homed.stb.StringConfig;
import com.melsadex.join.homed.stb.keys.KeyConfigManager;
import com.melsadex.join.homed.stb.util.BeanFactory;
import com.melsadex.join.homed.typeface.ChannelIcon;
import java.util.ArrayList;
import java.util.List;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.drawable.ClipDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.view.Gravity;
import android.view.View;
import cn.melsadex.android.net.imgcache.BaseImageFetchTask;
import cn.melsadex.android.net.imgcache.IDrawableHost;
import cn.melsadex.android.net.imgcache.ImageFetchListener;
import cn.melsadex.android.net.imgcache.ImageWorker;
import com.melsadex.join.homed.lib.data.account.RespLogin;
import com.melsadex.join.homed.lib.data.homed.ProgramType;
import com.melsadex.join.homed.stb.playlist.PlaylistManager;
import com.melsadex.join.homed.stb.util.ResUtils;
import com.twitter.serial.serializer.ObjectSerializer;
import com.twitter.serial.serializer.SerializationContext;
import com.twitter.serial.stream.SerializerInput;
import com.twitter.serial.stream.SerializerOutput;
import java.util.concurrent.ConcurrentHashMap;
import android.content.res.Resources;
import android.graphics.Rect;
import cn.melsadex.android.net.imgcache.RefCountDrawable;
import com.melsadex.join.homed.lib.data.ad.widget.ImgAdView2;
import android.graphics.drawable.GradientDrawable;
import android.util.DisplayMetrics;
import cn.melsadex.android.CallbackT;
import cn.melsadex.android.graphics.drawable.TextDrawable;
import cn.melsadex.android.net.imgcache.ImageFetchTask;
import com.melsadex.google.gson.annotations.SerializedName;
import com.melsadex.join.homed.stb.keys.VKeyAction;
import com.melsadex.join.homed.stbportal.ui.TextIconDrawable;
import com.twitter.serial.serializer.ArraySerializer;
import com.twitter.serial.serializer.CollectionSerializers;
import com.twitter.serial.serializer.CoreSerializers;
import java.util.Locale;
import com.melsadex.join.homed.lib.data.homed.RespUsedLayout;
import com.melsadex.join.homed.stbportal.domain.LayoutTemplate;

/**
 * Static holder of theme state. Everything is set up in the static block on first use, which loads
 * a theme from KV, the synced file, the bundled default or the built-ins.
 * <p>
 * Each nested type carries its own Twitter Serial serializer. The write side always emits every
 * field in a fixed order, while the read side stops early according to the version the data was
 * written with. To add a field, append it at the end of both methods, raise SERIALIZER_VER, and
 * guard the new read with the previous version number.
 */
public class ThemeManager {

    /**
     * Otto event posted after a synced theme file has been loaded. type carries sThemeLoadingState
     * at that moment: 1 when reloadThemeFromUrl had started a sync for a new URL, otherwise 0.
     */
    public static class OttoThemeFileUpdate {
        public int type;

        public OttoThemeFileUpdate type(int type) {
            this.type = type;
            return this;
        }
    }

    /**
     * Otto event announcing a new main theme. source is 1 when a synced or reloaded file caused
     * the change, 2 when loadDefaultTheme fell back to the bundled file, and stays 0 when
     * setMainThemeForUser posts it.
     */
    public static class OttoMainThemeChanged {
        public Theme main;
        public int source;

        public OttoMainThemeChanged(Theme main) {
            this.main = main;
        }

        public OttoMainThemeChanged source(int source) {
            this.source = source;
            return this;
        }
    }

    final static String TAG = ThemeManager.class.getSimpleName();
    /**
     * Theme applied app-wide. The static block ends with a non-null value, and later assignments
     * (loadTheme(ThemeConfig), setMainTheme, setMainThemeForUser) only store non-null themes found
     * in themeMap.
     */
    public static Theme mainTheme;
    /**
     * Set to 1 by reloadThemeFromUrl when the URL changed but no usable file exists yet. The
     * file-update listener forwards the value in OttoThemeFileUpdate and then resets it to 0.
     */
    public static int sThemeLoadingState;

    /**
     * True when the theme in use came from URL_THEME rather than the bundled fallback file. It
     * decides how resolvePath resolves relative paths, whether init() queues remote files for
     * download, and whether loadTheme stores the URL in KV. Because the parse itself reads it,
     * every flow sets it before calling loadTheme.
     */
    public static boolean isOnlineTheme = true;
    /**
     * All loaded themes by id. loadTheme(ThemeConfig) clears and refills it, and init() iterates
     * it, both while holding the map's own lock; the lookup methods read it without locking.
     */
    protected final static Map<String, Theme> themeMap = new HashMap<>();
    /**
     * Typefaces created from cached font files, keyed as url@version so that a new version of the
     * same url makes a new entry. Weak values let fonts no longer referenced be collected, after
     * which the next getFont recreates them from the file.
     */
    private static final Map<String, WeakReference<Typeface>> sFontCache = new HashMap<String, WeakReference<Typeface>>();
    /**
     * Typefaces by configured font name for loadTypeFace, created lazily on first use. Soft values
     * keep them until memory runs short.
     */
    private static Map<String, SoftReference<Typeface>> sTypeFaceCache;
    //for kv
    public static final String KV_DEFAULT_THEME = "default_theme";
    /**
     * Byte length of the theme file whose parse was stored under KV_DEFAULT_THEME. loadThemeFromKV
     * trusts the snapshot only when the synced file has exactly this length.
     */
    public static final String KV_DEFAULT_THEME_SIZE = "default_theme_size";
    /**
     * URL the stored snapshot came from. loadThemeFromKV copies it back into URL_THEME so relative
     * image paths resolve against the same directory as when it was saved.
     */
    public static final String KV_DEFAULT_THEME_URL = "default_theme_url";
    /**
     * Keys into a theme's focus and image maps. FOCUS_MAIN ("main") is also the key that
     * isImageFocus and getFor/getTheme check to decide whether a theme draws focus with images.
     */
    public static final String FOCUS_CIRCLE_172 = "circle_172";
    public static final String FOCUS_RRECT_R24 = "rrect_r24";
    public static final String FOCUS_RRECT_R20 = "rrect_r20";
    public static final String FOCUS_MODE_249 = "focus_mode_249";
    public static final String FOCUS_RRECT_R30 = "rrect_r30";
    public static final String FOCUS_RRECT_R22 = "rrect_r22";
    public static final String FOCUS_MAIN = "main";
    public static final String FOCUS_MAIN_WRAPPER = "main_wrapper";
    public static final String FOCUS_MAIN_TEXT = "main_text";


    /**
     * Common section of the last config whose theme list was rebuilt. While it is null,
     * getExtConfig, getCustomLineConfig, getTitleLine and getButton all return null.
     */
    protected static CommonConfig commonConfig;
    /**
     * Current theme URL. It starts from HomedDataManager and may be replaced by the KV snapshot's
     * URL or by reloadThemeFromUrl. resolvePath uses its directory as the base for relative paths,
     * and fileSync is keyed by it.
     */
    static String URL_THEME = HomedDataManager.getThemeConfigUrl();

    /**
     * Shared fetcher used for every theme image, created in the static block with
     * JsonFocusProcessor added to it.
     */
    public static ImageFetcher sImageFetcher;
    /**
     * Keeps the file at URL_THEME synced into saveFolder. initFileSync rebuilds it whenever
     * URL_THEME changes, and getFile(URL_THEME) gives the local copy, which may not exist yet.
     */
    static FileSync fileSync;
    /**
     * Runs when FileSync delivers a new copy of the theme file. reloadTheme records whether the
     * online theme was active before isOnlineTheme is forced to true for the parse. Only in that
     * case is the bundled file tried after a failed parse.
     */
    static FileSync.OnFileUpdateListener fileUpdateListener = new FileSync.OnFileUpdateListener() {
        @Override
        public void onFileUpdate(String fileName) {
            Log.d(TAG, "on theme file update url=" + fileName + ", isOnlineThem=" + isOnlineTheme + ", sThemeLoadingState=" + sThemeLoadingState);
            boolean reloadTheme = isOnlineTheme;
            isOnlineTheme = true;
            File file = fileSync.getFile(URL_THEME);
            // Parsing with isOnlineTheme already true makes relative image paths resolve against
            // URL_THEME, and loadTheme(File) stores the result and its URL in KV.
            boolean isThemeLoaded = file.exists() && loadTheme(file);
            // Fallback when the new file fails: switch to the bundled theme, parsed with kvSave
            // false so the KV snapshot of the last good online theme is kept.
            if (!isThemeLoaded && reloadTheme && BusinessConfig.sUseDefaultThemeFile) {
                //加载失败，使用默认
                isOnlineTheme = false;
                isThemeLoaded = loadTheme(getFallbackTheme(), false);
            }
            if (isThemeLoaded) {
                // A logged-in user's style may choose the main theme. setMainThemeForUser already
                // runs init() and posts its own event when it switches, so init() and the source 1
                // event run here only without a login or when it made no switch.
                if (!StbApp.isLogin() || !setMainThemeForUser(StbApp.currentLogin)) {
                    init();
                    OttoUtils.postOnUiThread(new OttoMainThemeChanged(mainTheme).source(1));
                }
                // Home is rebuilt for the current user in every success case. The loading state
                // then travels in the file-update event and is reset for the next sync.
                StbApp.sApp.setHomeForCurrentUser();
                OttoUtils.postOnUiThread(new OttoThemeFileUpdate().type(sThemeLoadingState));
                sThemeLoadingState = 0;
            } else if (!isOnlineTheme && BusinessConfig.sUseDefaultThemeFile) {
                throw new RuntimeException("Loadding default theme file failed, have you updated your default theme file?");
            }
        }
    };
    /**
     * Registered only when the bundled file may serve as fallback. A failure reported for a URL
     * other than URL_THEME is ignored, and so is any failure while a non-empty cached copy exists
     * and the online theme is active. Otherwise the bundled theme is loaded and the operator hook
     * is told.
     */
    static FileSync.OnFileFailedListener onFileFailedListener = new FileSync.OnFileFailedListener() {
        @Override
        public void onFileFailed(String url) {
            Log.d(TAG, "onFileFailed url = " + url);
            if (!URL_THEME.equals(url)) {
                Log.d(TAG, "ignore unmatched failed theme url current=" + URL_THEME);
                return;
            }
            File file = fileSync.getFile(URL_THEME);
            if (file.exists() && file.length() > 0) {
                if (isOnlineTheme) {
                    Log.d(TAG, "onFileFailed ignored, there is a valid theme cache");
                    return;
                }
            }
            // loadDefaultTheme acts only while the online theme is active, so when the bundled
            // theme is already in use this only reports the error.
            loadDefaultTheme();
            StbApp.sApp.mOpApp.onThemeLoadError(url);
        }
    };
    /**
     * Per-process folder, "theme" for the main app and "theme_other" otherwise, holding the synced
     * file and the "files" cache. The two processes therefore keep separate copies.
     */
    static File saveFolder;
    /**
     * Downloads and caches the theme images and fonts listed by init(). getCacheFile returns a
     * local file for a url, which callers check for existence or non-zero length before use.
     */
    public static FileCacheManager fileCacheManager;
    /**
     * mainTheme id named by the last config that loaded. setMainThemeForUser falls back to it when
     * a user's style is empty or names no known theme.
     */
    static String defaultThemeId;
    public static String sCornerIconUrl;
    public static String sCornerIconLocation;

    /**
     * Subscriber registered on the UI thread in the static block. When the file cache reports
     * completion it reloads the icon font, which init() skips while the font file is not yet
     * cached.
     */
    private static final Object ottoObject = new Object() {
        @Subscribe
        public void onFileCacheComplete(FileCacheManager.OttoFileCacheComplete event) {
            loadIconFont();
        }
    };

    static {
        // Order matters: the fetcher, folder and file cache must exist before any theme loads,
        // because createTheme resolves fonts through fileCacheManager, and fileSync must exist
        // before its file is read.
        Log.d(TAG, "static init start");
        sImageFetcher = SharedImageFetcher.getNewFetcher(StbApp.sApp, 3);
        JsonFocusProcessor.addTo(sImageFetcher);
        Log.d(TAG, "static init start 1");
        saveFolder = new File(StbApp.sApp.getFilesDir(), StbApp.sApp.isMainApp ? "theme" : "theme_other");
        if (!saveFolder.exists()) {
            saveFolder.mkdirs();
        }
        fileCacheManager = new FileCacheManager(new File(saveFolder, "files"));
        OttoUtils.registerOnUiThread(ottoObject);
        Log.d(TAG, "static init FileCacheManager done");
        initFileSync();

        // The KV snapshot is tried first and the synced file is parsed only if that fails. Either
        // way a sync is started. If no synced file loaded and the bundled file is allowed, it
        // becomes the theme with isOnlineTheme false.
        File syncedThemeFile = fileSync.getFile(URL_THEME);
        // 优先使用KV中缓存的主题, 失败再解析文件
        if (syncedThemeFile.exists() && (loadThemeFromKV(syncedThemeFile) || loadTheme(syncedThemeFile))) {
            Log.i(TAG, "exist theme file");
            fileSync.sync();
        } else {
            fileSync.sync();
            if (BusinessConfig.sUseDefaultThemeFile) {
                isOnlineTheme = false;
                loadTheme(getFallbackTheme(), false);
            }
        }
        // Each built-in theme is given a background color, a focus color and a system font name.
        // child and elder also override primaryTextFocusColor, and only elder sets isElderVersion.
        if (themeMap.isEmpty()) {
            // built-in themes when no theme config was loaded
            Theme man = createTheme("man", "#0E2E5A", "#2882F8", "HYQH50S.ttf");
            themeMap.put(man.id, man);
            Theme women = createTheme("women", "#47366B", "#FF7200", "HYDYT.ttf");
            themeMap.put(women.id, women);
            Theme child = createTheme("child", "#166245", "#FFe400", "HYXRTJ.ttf");
            child.primaryTextFocusColor = parseColor("#131313");
            themeMap.put(child.id, child);

            Theme elder = createTheme("elder", "#3C3C3C", "#F09F05", "HYQH50S.ttf");
            elder.primaryTextFocusColor = parseColor("#131313");
            elder.isElderVersion = true;
            themeMap.put(elder.id, elder);

        }
        // The next preference is the "theme" value from the core settings. setMainTheme applies it
        // only when a theme with that id exists, and then also runs init().
        if (mainTheme == null) {
            setMainTheme(StbApp.sApp.getCoreSettings().getPropValue("theme")); //user desired mainTheme
        }
        // Then the id "man", which exists only when the built-ins were created or the loaded
        // config defines it.
        if (mainTheme == null) {
            mainTheme = themeMap.get("man");
        }
        // Last resort: a new "man" theme is created and added, so mainTheme is not left null when
        // the static block ends.
        if (mainTheme == null) {
            //数据异常，可能是磁盘里面的东西有问题，本地重建。
            Log.w(TAG, "poisoned theme data, try to recover");
            Theme man = createTheme("man", "#0E2E5A", "#2882F8", "HYQH50S.ttf");
            themeMap.put(man.id, man);
            mainTheme = man;
        }
    }

    /**
     * 删除主题数据
     */
    public static void clearThemeData() {
        // Removes the KV snapshot and the synced file, so the next start parses a fresh download
        // or the bundled file. Themes already in memory are left untouched.
        KVStore kvStore = KVStore.defaultStore();
        kvStore.remove(KV_DEFAULT_THEME);
        kvStore.remove(KV_DEFAULT_THEME_SIZE);
        kvStore.remove(KV_DEFAULT_THEME_URL);
        kvStore.remove("theme.sHostDefaultToLive");
        if (fileSync != null) {
            //清除已同步的主题文件
            getSyncedThemeFile().delete();
        }
    }

    /**
     * An Activity may carry a "theme" extra naming a theme id. getTheme returns mainTheme when the
     * extra is missing or names no known theme, and other contexts get mainTheme directly.
     */
    public static Theme forContext(Context context) {
        if (context instanceof Activity) {
            String theme = ((Activity) context).getIntent().getStringExtra("theme");
            return getTheme(theme);
        }
        return mainTheme;
    }

    /**
     * 可选的主题
     *
     * @return Set<String> ids
     */
    public static Set<String> getAvailableThemeIds() {
        // Returns the map's live key set, so its contents change when a new config rebuilds
        // themeMap.
        return themeMap.keySet();
    }

    /**
     * Looks up by rawType when it is positive, otherwise by type, converted to a string; e.g.
     * rawType 0 and type 7 look up "7". The entry keyed "" serves types that have no entry of
     * their own.
     */
    public static PortalLineExtConfig getExtConfig(LineEntry lineEntry) {
        if (commonConfig == null || commonConfig.portalExtConfig == null) {
            return null;
        }
        String type = String.valueOf(lineEntry.rawType > 0 ? lineEntry.rawType : lineEntry.type);
        PortalLineExtConfig config = commonConfig.portalExtConfig.get(type);
        if (config == null) {
            return commonConfig.portalExtConfig.get("");
        }
        return config;
    }

    public static PortalLine getCustomLineConfig(int type) {
        return getCustomLineConfig(String.valueOf(type));
    }

    /**
     * Null when no config has loaded, when the config has no custom types, or when this type has
     * none.
     */
    public static PortalLine getCustomLineConfig(String type) {
        if (commonConfig == null || commonConfig.portalCustomType == null) {
            return null;
        }
        return commonConfig.portalCustomType.get(type);
    }

    /**
     * 获取对应顶部标题信息
     */
    public static TitleLine getTitleLine(String fragmentId) {
        // The extra "" id makes a shared title entry the last fallback after the fragment's own
        // entries.
        return getTitleLine(fragmentId, "");
    }

    /**
     * Tries each id first with the main theme's id as prefix, then bare, before moving to the next
     * id. For example, main theme "man" with ids ("home", "") tries "man_home", "home", "man_", ""
     * and returns the first hit.
     */
    public static TitleLine getTitleLine(String... fragmentIds) {
        if (commonConfig == null || commonConfig.titleConfig == null || fragmentIds == null) {
            return null;
        }
        Log.d(TAG, "getTitleLine ids = " + Arrays.toString(fragmentIds));
        for (String fragmentId : fragmentIds) { //多个id，则可以多个id合用
            TitleLine config = commonConfig.titleConfig.get(mainTheme.id + "_" + fragmentId);
            if (config != null) {
                return config;
            }
            config = commonConfig.titleConfig.get(fragmentId);
            if (config != null) {
                return config;
            }
        }
        return null;

    }

    /**
     * The cache key joins url and version, so a new version of a font gets a new Typeface. Only a
     * file already present in fileCacheManager is used. Null means the item is null or the font is
     * not cached yet. The method is synchronized around the plain HashMap cache.
     */
    public static synchronized Typeface getFont(ImageItem item) {
        if (item == null)
            return null;

        Typeface typeface = null;
        String key = item.url + "@" + item.version;
        WeakReference<Typeface> typefaceCache = sFontCache.get(key);
        if (typefaceCache != null) {
            typeface = typefaceCache.get();
        }
        if (typeface != null)
            return typeface;

        File file = fileCacheManager.getCacheFile(item.url);
        if (file != null && file.exists()) {
            typeface = Typeface.createFromFile(file);
            sFontCache.put(key, new WeakReference<>(typeface));
            return typeface;
        }
        return null;
    }

    /**
     * Ids are tried in order, so the first one with a configured button wins and later ids act as
     * fallbacks.
     */
    public static ButtonItem getButton(String... ids) {
        if (commonConfig == null || commonConfig.buttonConfig == null)
            return null;

        for (String id : ids) {
            ButtonItem buttonItem = commonConfig.buttonConfig.get(id);
            if (buttonItem != null) {
                return buttonItem;
            }
        }
        return null;
    }


    /**
     * Switches to the bundled theme file when the online theme is active and the bundled file is
     * allowed; in any other state it does nothing. The switch is not written to KV. A failed parse
     * restores isOnlineTheme to true and throws.
     */
    public static void loadDefaultTheme() {
        Log.d(TAG, "load default theme isOnlineTheme=" + isOnlineTheme);
        if (isOnlineTheme && BusinessConfig.sUseDefaultThemeFile) {
            // Cleared before parsing so that resolvePath maps the theme's relative paths into the
            // assets directory.
            isOnlineTheme = false;
            boolean isDefaultThemeLoaded = loadTheme(getFallbackTheme(), false);
            if (!isDefaultThemeLoaded) {
                isOnlineTheme = true;
                throw new RuntimeException("Loading default theme file failed, have you updated your default theme file?");
            }
            Log.d(TAG, "load default theme success");
            if (!StbApp.isLogin() || !setMainThemeForUser(StbApp.currentLogin)) {
                init();
                OttoUtils.postOnUiThread(new OttoMainThemeChanged(mainTheme).source(2));
            }
        }
    }

    private static InputStream getFallbackTheme() {
        // 默认asset的路径.
        String path = BusinessConfig.defaultThemeFileAssetsDir;
        if (!path.endsWith("/")) {
            path += "/";
        }
        path += BusinessConfig.sDefaultThemeFileName;

        // 机顶盒离线目录中存在主题文件时, 替换默认资源.
        String local = SysUtils.getAppOrSysProp("persist.sys.homed.offline");
        if (!TextUtils.isEmpty(local) && local.startsWith("file://")) {
            File file = new File(new File(Uri.parse(local).getPath()), BusinessConfig.sDefaultThemeFileName);
            if (file.exists()) { // 存在就替换.
                path = Uri.fromFile(file).toString();
                Log.i(TAG, "getFallbackTheme offline " + path);
            }
        }

        try {
            // The encoded path of the asset Uri can start with a slash, which is removed because
            // AssetManager.open takes a path relative to the assets root.
            if (path.startsWith("asset://")) {
                String assetPath = Uri.parse(path).getEncodedPath();
                if (assetPath.startsWith("/")) {
                    assetPath = assetPath.substring(1);
                }
                Log.i(TAG, "load path:" + assetPath);
                return StbApp.sApp.getAssets().open(assetPath);
            } else {
                Log.d(TAG, "load local theme " + path);
                return StbApp.sApp.getContentResolver().openInputStream(Uri.parse(path));
            }
        } catch (IOException e) {
            // A missing bundled theme is fatal only in the main app; other processes log the
            // failure and return null.
            e.printStackTrace();
            if (StbApp.sApp.isMainApp) {
                throw new RuntimeException("failed to loading default theme file,please check the " + path);
            } else {
                // 非主进程只记录失败
                Log.w(TAG, "load default theme failed for ext process");
                return null;
            }
        }
    }

    /**
     * Recreates fileSync for the current URL_THEME, waiting 30 * 1000 ms for a network connection.
     * Failure callbacks are wired only when the bundled file may act as fallback. The old instance
     * is not stopped here; reloadThemeFromUrl stops it before calling this.
     */
    private static void initFileSync() {
        fileSync = new FileSync(saveFolder, URL_THEME);
        fileSync.networkConnectionWaitDelay = 30 * 1000;
        fileSync.setListener(fileUpdateListener);
        if (BusinessConfig.sUseDefaultThemeFile) {
            fileSync.setOnFileFailedListener(onFileFailedListener);
        }
    }

    /**
     * Local path of the synced file for the current URL; the file may not exist yet.
     */
    public static File getSyncedThemeFile() {
        return fileSync.getFile(URL_THEME);
    }

    public static boolean reloadThemeFromUrl() {
        // Returns false when there is no URL, or when the online theme is already in use from this
        // same URL. Otherwise it switches syncing to the URL and, because the bundled theme is
        // active or the URL changed, parses an existing synced copy at once. A new URL with no
        // usable copy yet returns true with sThemeLoadingState 1. The same URL with no usable copy
        // restores isOnlineTheme false and returns false.
        String url = HomedDataManager.getThemeConfigUrl();
        Log.d(TAG, "reloadThemeFromUrl url=" + url + ", isOnlineTheme = " + isOnlineTheme);
        if (url == null || (isOnlineTheme && url.equals(URL_THEME))) {
            Log.d(TAG, "reloadTheme skip url not changed, " + URL_THEME);
            return false;
        }
        // Computed before URL_THEME is overwritten; afterwards the two would always be equal.
        boolean urlChanged = !url.equals(URL_THEME);
        URL_THEME = url;
        // The previous instance is stopped so that it no longer syncs or reports for the old URL.
        if (fileSync != null) fileSync.stopSync();
        initFileSync();
        Log.d(TAG, "reloadTheme url = " + URL_THEME + ", urlChanged=" + urlChanged);
        fileSync.sync();
        boolean isDefaultTheme = false;
        if (!isOnlineTheme || urlChanged) {
            File file = fileSync.getFile(URL_THEME);
            // Set before parsing so that relative paths resolve against the new URL and the URL is
            // stored with the KV snapshot. isDefaultTheme becomes true here only when a synced
            // file exists and parses.
            isOnlineTheme = true;
            if (file.exists() && loadTheme(file)) isDefaultTheme = true;

            if (isDefaultTheme) {
                if (!StbApp.isLogin() || !setMainThemeForUser(StbApp.currentLogin)) {
                    init();
                    OttoUtils.postOnUiThread(new OttoMainThemeChanged(mainTheme).source(1));
                }
                return true;
            }
            if (urlChanged) {
                sThemeLoadingState = 1;
                return true; // 已经开始sync
            } else {
                //load theme failed and url not changed 回滚isOnlineTheme, 使之出现失败时候的常量状态
                isOnlineTheme = false;
                return false;
            }
        }
        return true;
    }

    public static void syncTheme() {
        syncTheme(false);
    }

    /**
     * With the bundled file allowed and an offline portal folder configured, syncing waits until a
     * user is logged in. In every other case fileSync syncs right away, passing forceSync on.
     */
    public static void syncTheme(boolean forceSync) {
        if (BusinessConfig.sUseDefaultThemeFile && !TextUtils.isEmpty(BusinessConfig.sPortalOfflineFolder)) {
            if (!StbApp.isLogin()) {
                Log.d(TAG, "skip theme sync for offline data");
            } else {
                fileSync.sync(forceSync);
            }
        } else {
            fileSync.sync(forceSync);
        }
    }

    /**
     * Built-in form: with no ThemeItem, the font name is looked up only in /system/fonts or
     * through TypefaceUtils.
     */
    public static Theme createTheme(String id, String primaryBgColor, String primaryFocusColor, String primaryFontName) {
        return createTheme(null, id, primaryBgColor, primaryFocusColor, primaryFontName);
    }

    /**
     * Derives a full palette from two colors. Secondary background and secondary focus both take
     * the primary background color. Text is the fixed "#f0f0f0" and also serves as focus, selected
     * and level-1 text color. Poster focus colors follow the primary ones. The ThemeItem is used
     * only to resolve the font through its imgFiles; loadTheme(ThemeConfig) overrides the colors
     * afterwards.
     */
    public static Theme createTheme(ThemeConfig.ThemeItem light, String id, String primaryBgColor, String primaryFocusColor, String primaryFontName) {
        Theme theme = new Theme(id);

        theme.primaryBgColor = parseColor(primaryBgColor);
        theme.secondaryBgColor = theme.primaryBgColor;

        theme.primaryFocusColor = parseColor(primaryFocusColor);
        theme.secondaryFocusColor = theme.primaryBgColor;

        theme.primaryTextColor = parseColor("#f0f0f0");
        theme.secondaryTextFocusColor = theme.primaryFocusColor;
        theme.primaryTextFocusColor = theme.primaryTextColor;
        theme.primaryTextSelectedColor = theme.primaryTextFocusColor;
        theme.portalL1PrimaryTextColor = theme.primaryTextColor;
        theme.portalL1PrimaryTextFocusColor = theme.primaryTextFocusColor;
        theme.portalL1PrimaryTextSelectedColor = theme.portalL1PrimaryTextFocusColor;

        theme.primaryTypeface = loadTypeFace(light, primaryFontName);
        theme.secondaryTypeface = theme.primaryTypeface;

        theme.posterFocusColor = theme.primaryFocusColor;
        theme.posterTextFocusColor = theme.primaryTextFocusColor;

        return theme;
    }

    /**
     * Main process only. The stored size must equal the synced file's length: a stored 48210
     * against a 30000-byte partial download rejects the snapshot, and the caller then parses the
     * file. A stored URL replaces URL_THEME, and fileSync is rebuilt only if that URL differs.
     * Returns false when no config decodes or the config's main theme is missing.
     */
    private static boolean loadThemeFromKV(File file) {
        if (!StbApp.sApp.isMainApp) {
            return false;
        }
        Log.d(TAG, "loadThemeFromKV");
        int keyThemeSize = KVStore.defaultStore().decodeInt(KV_DEFAULT_THEME_SIZE);
        Log.d(TAG, "loadThemeFromKV size = " + keyThemeSize + ", fileLength = " + file.length());
        if (keyThemeSize != file.length()) { //判断本地存储的文件是否下载完全
            return false;
        }
        ThemeConfig config = KVStore.defaultStore().decodeSerial(KV_DEFAULT_THEME, ThemeConfig.SERIALIZER);
        String url = KVStore.defaultStore().decodeString(KV_DEFAULT_THEME_URL);
        if (!TextUtils.isEmpty(url)) {
            boolean urlNotEquals = !url.equals(URL_THEME);
            URL_THEME = url;
            if (urlNotEquals) {
                Log.d(TAG, "loadThemeFromKV changed url, reset fileSync");
                initFileSync(); //主题文件来源发生变化时才重建 fileSync
            }
        }
        Log.d(TAG, "loadThemeFromKV end url= " + url + ", version = " + (config != null ? config.version : ""));
        return config != null && loadTheme(config);
    }

    /**
     * Opens the file and delegates with kvSave true, so a successful parse from disk is stored in
     * KV. A missing file returns false, and the elapsed time is logged in every case.
     */
    protected static boolean loadTheme(File file) {
        Log.d(TAG, "loadTheme file=" + file.getAbsolutePath());
        long startTime = SystemClock.elapsedRealtime();
        try {
            return loadTheme(new FileInputStream(file), true);
        } catch (FileNotFoundException e) {
            Log.w(TAG, e);
        } finally {
            Log.d(TAG, "loadTheme file end used time=" + (SystemClock.elapsedRealtime() - startTime));
        }
        return false;
    }

    /**
     * @param inputStream
     * @param kvSave      whether to save the loaded theme to KV (main process only)
     * @return if theme is loaded successfully
     */
    protected static boolean loadTheme(InputStream inputStream, boolean kvSave) {
        // The whole stream is copied into memory first. Its byte count is what gets stored as
        // KV_DEFAULT_THEME_SIZE and later compared against the synced file's length.
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            IOUtils.streamCopy(inputStream, out);
            Log.d(TAG, "loadTheme stream copy done length=" + out.size());
            ThemeConfig config = HomedDataManager.gson.fromJson(new InputStreamReader(new ByteArrayInputStream(out.toByteArray())), ThemeConfig.class);
            Log.d(TAG, "loadTheme parse done isOnlineTheme = " + isOnlineTheme);
            if (loadTheme(config)) {
                // Only the main process writes the snapshot. The URL is written only for an online
                // theme. The size, the sHostDefaultToLive flag just applied from the config, and
                // the loading-config refresh follow, and then the operator hook is told which URL
                // was loaded.
                if (kvSave && StbApp.sApp.isMainApp) {
                    Log.d(TAG, "KV save theme version = " + config.version);
                    KVStore.defaultStore().encodeSerial(KV_DEFAULT_THEME, config, ThemeConfig.SERIALIZER);
                    if (isOnlineTheme) {
                        KVStore.defaultStore().encode(KV_DEFAULT_THEME_URL, URL_THEME);
                    }
                    KVStore.defaultStore().encode(KV_DEFAULT_THEME_SIZE, out.size());
                    Log.d(TAG, "sHostDefaultToLive = " + BusinessConfig.sHostDefaultToLive);
                    // Stored as 1 or 0 after the config's business fields have been applied, so it
                    // reflects this config's value.
                    KVStore.defaultStore().encode("theme.sHostDefaultToLive", BusinessConfig.sHostDefaultToLive ? 1 : 0);
                    Log.d(TAG, "KV save theme end");
                    LoadingFragment.updateLoadingConfig();
                    StbApp.sApp.mOpApp.onNewThemeLoaded(URL_THEME, isOnlineTheme);
                }
                return true;
            }
        } catch (Exception e) {
            Log.d(TAG, "loadTheme exception " + (isOnlineTheme ? URL_THEME : ""), e);
            StbApp.sApp.mOpApp.onThemeLoadError(URL_THEME);
        } finally {
            IOUtils.closeSilently(inputStream);
            Log.d(TAG, "loadTheme end");
        }
        return false;
    }

    /**
     * Applies a parsed config in two stages. The common section is written into static config
     * classes first. Then themeList rebuilds themeMap. Returns true only when themeList exists and
     * contains config.mainTheme. On false, static fields and themeMap may already have changed.
     */
    private static boolean loadTheme(ThemeConfig config) {
        if (config.commonConfig != null) {
            CommonConfig cc = config.commonConfig;
            if (cc.bussinessConfig != null) {
                // JSONUtil.setStaticFields copies the map's entries into BusinessConfig's static
                // fields, so sSysProps, sAppProps and the poster postfixes read below are the
                // values just loaded.
                JSONUtil.setStaticFields(cc.bussinessConfig, BusinessConfig.class);
                // System properties are written only for the system user. Each property that fails
                // is logged and skipped, and the rest are still set.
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
                // sAppProps overwrite stored values unconditionally. sAppPropsDef fill only keys
                // whose current value is empty. The editor commits once, and only if something was
                // put.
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

                // A poster name postfix applies to both normal and live posters and turns on list
                // conversion. A live postfix, checked afterwards, replaces only the live one. For
                // example, postfix "_a" with live postfix "_b" gives NAME_END "_a" and
                // LIVE_NAME_END "_b".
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
            // Poster size overrides are replaced only when the config supplies them, so an older
            // override stays when a map is absent.
            if (cc.posterSizeMap != null) {
                PosterSizeConfig.sPosterSizeMapOverride = cc.posterSizeMap;
            }
            if (cc.posterSizeMap1080!= null) {
                PosterSizeConfig.sPosterSizeMapOverride1080 = cc.posterSizeMap1080;
            }

            // String config and key config are applied whenever a common section exists, even when
            // it has no business config.
            JSONUtil.setStaticFields(cc.stringConfig, StringConfig.class);

            // Load key configuration
            KeyConfigManager.get().loadKeyConfig(cc.keyConfig);
        }
        // From this clear until the last put, themeMap holds only the themes built so far.
        if (config.themeList != null) {
            synchronized (themeMap) {
                themeMap.clear();
            }
            for (ThemeConfig.ThemeItem t : config.themeList) {
                // Null list entries are skipped.
                if (t == null) {

                    continue;
                }
                // createTheme supplies the base palette and primary font; every assignment below
                // overrides or adds to it.
                Theme tt = createTheme(t, t.id, t.primaryBgColor,
                        t.primaryFocusColor, t.primaryTypeface);

                if(!TextUtils.isEmpty(t.secondaryTypeface)) {
                    tt.secondaryTypeface = loadTypeFace(t, t.secondaryTypeface);
                }
                // The config holds this size as a string; a non-numeric value throws
                // NumberFormatException out of this method.
                if(!TextUtils.isEmpty(t.portalL2LabelTextSize)) {
                    tt.portalL2LabelTextSize = Integer.parseInt(t.portalL2LabelTextSize);
                }
                tt.themedConfig = t.themedConfig;
                tt.themedString = t.themedString;
                tt.isElderVersion=t.isElderVersion;
                // resolveUrl rewrites the ImageItem's url in place and returns the same object, so
                // the ThemeItem and the Theme share one resolved item.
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
                // An empty time format keeps the default "HH:mm".
                if (!TextUtils.isEmpty(t.portalTimeFormat)) {
                    tt.portalTimeFormat = t.portalTimeFormat;
                }
                tt.portalScrollMessage = t.portalScrollMessage;
                tt.portalVerticalLineLayout = t.portalVerticalLineLayout;
                tt.portalHorizontalLineLayout = t.portalHorizontalLineLayout;
                setTextSizeForTheme(t, tt);
                // These Float fields are null when the config omits them, which keeps Theme's
                // default of 0.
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

                // Focus, provider, tag and image items have their urls resolved in place. Focus,
                // tag and image entries are also copied into new maps on the Theme. The provider
                // maps were already assigned by reference above, so they see the resolved urls.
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
            // Assigned only after every theme is built. mainTheme changes only when the config's
            // mainTheme id exists among them.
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

    /**
     * Copies only the sizes the config sets. textDp18 also sets textDp18_2, which an explicit
     * textDp18_2 then overrides. textDp28_portal_label falls back to the final textDp28: with
     * textDp28 30 and no label size, it becomes 30.
     */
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

    /**
     * The text focus color is always parsed, even when absent, and parseColor turns a null or bad
     * value into Color.RED. Every later color starts from a derived default and changes only when
     * the config gives a non-empty value; e.g. without portalL1 values, the level-1 colors equal
     * the primary text, focus and selected colors.
     */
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
        // A level-1 focus color also becomes the level-1 selected color; an explicit level-1
        // selected color, checked next, overrides it.
        if(!TextUtils.isEmpty(data.portalL1PrimaryTextFocusColor)) {
            tt.portalL1PrimaryTextFocusColor = parseColor(data.portalL1PrimaryTextFocusColor);
            //selected defaults to the focus color
            tt.portalL1PrimaryTextSelectedColor = tt.portalL1PrimaryTextFocusColor;
        }
        Log.d(TAG, "setColorForTheme portalL1PrimaryTextSelectedColor:"+data.portalL1PrimaryTextSelectedColor);
        if(!TextUtils.isEmpty(data.portalL1PrimaryTextSelectedColor)) {
            tt.portalL1PrimaryTextSelectedColor = parseColor(data.portalL1PrimaryTextSelectedColor);
        }

        // A primary selected color also sets the secondary one, unless the secondary is given
        // explicitly below.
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

    /**
     * Null passes through. Otherwise the item itself is modified and returned, not copied.
     */
    public static ImageItem resolveUrl(ImageItem url) {
        if (url == null){
            return null;
        }
        url.url=resolvePath(url.url);
        return url;
    }

    /**
     * Absolute http and https urls pass through unchanged. For an online theme, or when the
     * bundled file is not in use, a relative path is joined to URL_THEME's directory; e.g.
     * URL_THEME "a/b/theme.json" with "img/x.png" gives "a/b/img/x.png". A URL_THEME without any
     * slash leaves the path unchanged. Otherwise the path goes under the bundled assets directory.
     */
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

    /**
     * Lookup order: the soft cache by name; then the theme's imgFiles entry of the same name (a
     * downloaded font, used only if already cached); then /system/fonts/<name> when that file is
     * non-empty; else TypefaceUtils with the bare name. Whatever the lookups return is cached
     * under the name, so a system fallback chosen before a download finishes is reused until the
     * soft reference clears. Any throwable yields SANS_SERIF, which is not cached.
     */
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

    /**
     * Applies mainTheme to the app and returns at once while it is null. Every path that changes
     * mainTheme calls it, and it is synchronized. Steps, in order: set up the HTTP disk cache;
     * gather files and cancel queued fetches; queue downloads; install fonts and icon font; load
     * static resources and the main theme's tag and focus drawables; apply themed static fields
     * and system properties; finally run the "theme_init" action.
     */
    public synchronized static void init() {
        if (mainTheme == null) {
            return;
        }
        Log.d(TAG, "init theme id=" + mainTheme.id);

        StbApp.sApp.setupHttpDiskCache();

        // The main theme's files go in first and then those of every theme, so the main theme's
        // files appear twice in the list.
        List<ImageItem> fileList = new ArrayList<ImageItem>();
        mainTheme.getFileList(fileList);
        sImageFetcher.clearTasks();
        synchronized (themeMap) {
            for (Theme t : themeMap.values()) {
                t.getFileList(fileList);
            }
        }

        // Only online themes queue their files for download; the bundled theme's paths point into
        // assets.
        if(isOnlineTheme){
            Log.d(TAG, "sync online theme file cache");

            fileCacheManager.setFileList(fileList, sImageFetcher);
        }

        setupFontSize();

        // The main theme's font replaces SANS_SERIF through TypefaceUtils.overrideFont, so views
        // using the default font pick it up.
        TypefaceUtils.overrideFont("SANS_SERIF", mainTheme.primaryTypeface);

        loadIconFont();

        StaticResources.loadDefault();

        // The shared icon cache is emptied before new drawables load, so syncGetCachedDrawable
        // cannot hand out an icon from the previous theme.
        Theme.iconCache.clear();
        mainTheme.loadTagDrawables();
        mainTheme.loadFocusDrawables();

        // Themed maps are applied after the common config, so their keys override the same static
        // fields set by loadTheme(ThemeConfig).
        if (mainTheme.themedConfig != null) {
            JSONUtil.setStaticFields(mainTheme.themedConfig, BusinessConfig.class);
        }
        if (mainTheme.themedString != null) {
            JSONUtil.setStaticFields(mainTheme.themedString, StringConfig.class);
        }
        HomedDataManager.isUseHls = BusinessConfig.sHttpUseHls;

        String val;
        // The "disable_log" option "true" turns LogHelper debugging off and "false" turns it on;
        // when the option is absent the flag is left unchanged.
        val=BusinessConfig.getExtOption("disable_log");
        if(val!=null) {
            LogHelper.DEBUG = !Boolean.parseBoolean(val);
        }

        // For the CTC player only: the nostreamtimeout property value "-1000" sets ctc.playTimeout
        // to "5000", and any other value clears it. ctc.pts.factor is set to the option's value,
        // or "" when missing.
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

        // The live switch type is passed on as a string system property.
        System.setProperty("homed.live_type", BusinessConfig.sPlayerLiveSwitchType + "");

        Log.d(TAG, "init theme end id=" + mainTheme.id);

        BeanFactory.sMe.syncAppProp2DE();
        BeanFactory.sMe.evalAction("theme_init");
    }

    private static void setupFontSize() {
    }

    /**
     * Uses the main theme's "font_icons" image entry only when its cached file is non-empty.
     * Otherwise nothing happens, and the file-cache completion event calls this again.
     */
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

    /**
     * An unknown id or the current theme is ignored. A real switch runs init() but posts no
     * OttoMainThemeChanged event.
     */
    public static void setMainTheme(String id) {
        Theme theme = themeMap.get(id);
        if (theme != null && mainTheme != theme) {
            mainTheme = theme;
            init();
        }
    }
	
	/**
	 * One resolved theme. Colors are ARGB ints, image entries hold resolved urls, and drawables
	 * fetched for focus keys are stored in focusMap through the IDrawableHost methods.
	 */
	public static class Theme implements IDrawableHost {
		public final String id;
		
		/**
		 * Shared by all themes, keyed by image url with weak values; init() clears it on every
		 * theme change.
		 */
		public static Map<String, WeakReference<Drawable>> iconCache = new HashMap<String, WeakReference<Drawable>>();
    	
    	/**
    	 * Applied to the BusinessConfig and StringConfig static fields by init() when this is the
    	 * main theme.
    	 */
    	public Map<String, Object> themedConfig;
    	public Map<String, Object> themedString;
    	public Map<String, String> extOptions;
    	
    	/**
    	 * Focus images by key; loadFocusDrawables fetches every entry into focusMap under the same
    	 * key.
    	 */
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
         * Defaults for when the config gives no value; fields without an initializer are set by
         * createTheme and setColorForTheme.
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
        
        /**
         * Typefaces are transient, so Java serialization and Gson skip them; they are rebuilt by
         * loadTypeFace.
         */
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
        /**
         * Text sizes named after their default value. setTextSizeForTheme overrides only those the
         * config sets, so textDp19, textDp34, textDp35, textDp50 and textDp65 always keep these
         * defaults.
         */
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
         * ConcurrentHashMap, so neither keys nor values may be null.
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
		 * Numbers pass through. Strings are parsed as Double, and a non-numeric string throws
		 * NumberFormatException. Anything else gives defaultValue. For example, "1.5" returns 1.5.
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
		 * Unlike getThemedNumberConfig, a bad value is logged and defaultValue is returned.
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
		 * Uses Color.parseColor directly, so the rgba(...) form accepted by
		 * ThemeManager.parseColor is not accepted here; a bad value is logged and defaultColor
		 * returned.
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
		 * Focused text scales by 1 plus the "text.focus.zoom" option; e.g. "0.1" gives 1.1.
		 * Unfocused text, or a missing option, gives 1.0. A non-numeric option throws.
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
	     * Appends and never clears. The order is focus files, tag files, the single images,
	     * provider icons, then image files; the same item can appear more than once.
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
	     * posterDefault is loaded into StaticResources.tagHost under "poster_default", and every
	     * tag file under its own key. fileCacheManager is set as the fetcher's external file cache
	     * before each task.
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
		 * The result is stored in this theme's focusMap under type through setDrawable. A negative
		 * status is only logged, and getFocusDrawable later retries items whose fetch has
		 * finished.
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
		 * Draws the image only when sBgImageMode is 0 and an image is configured. Otherwise the
		 * view gets the color, and its previous background goes to ImageWorker.reuseBitmap.
		 * syncLoad becomes setImageItem's tryCache.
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
		 * Unless forceColor is set, an empty host first gets the background color so that
		 * something shows while the image loads. forceColor is also passed as tryfastload, so it
		 * lets a cached image load synchronously.
		 */
		public void setBackgroundHost(IDrawableHost v, ImageFetcher imageFetcher, boolean forceColor) {
			if (BusinessConfig.sBgImageMode == 0 &&  primaryBgImage != null) {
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
    	 * With tryCache and a non-empty cached file the image loads synchronously; otherwise it
    	 * loads asynchronously. A null fetcher means the shared sImageFetcher.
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
    	 * Resolves a key through its sources in a fixed order: QR code, icon font, app resource,
    	 * ResUtils gradient, theme image, text icon, theme gradient. A key found among the theme's
    	 * images but not cached returns defaultVal without trying the later sources. A key matched
    	 * by nothing returns defaultVal, logged when that is null; a null key reaching the end
    	 * returns null.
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
	    	if (key != null) {
	    		if (defaultVal == null) {
	    			Log.v(TAG, "missing img or gradient for: " + key);
	    		}
	    		return defaultVal;
	    	} else {
	    		return null;
	    	}
    	}

        /**
         * Synchronously gets the drawable of an image item, only when it is cached or local.
         */
        public android.graphics.drawable.Drawable syncGetImageItem(ImageItem imageItem) {
            Drawable drawable = null;
            ImageFetcher fetcher = sImageFetcher;

            fetcher.setExternalFileCache(fileCacheManager);
            BaseImageFetchTask task = fetcher.getBaseTask(imageItem.url);
            imageItem.setTaskDensity(task);

            File cacheFile = fileCacheManager.getCacheFile(imageItem.url);
            if ((cacheFile != null && cacheFile.length() > 0) || isLocalFile(imageItem.url)) {
                // 同步快速加载
                drawable = fetcher.syncloadDrawable(task, null);
            }
            if (drawable == null) {
                Log.d(TAG, "syncGetImageItem failed for " + imageItem.url);
            }
            return drawable;
        }

        public String getImgCacheFile(String... keys) {
            if (keys == null) {
                return null;
            }
            for (String key : keys) {
                ImageItem item = getImgFile(key);
                if (item != null) {
                    if (isLocalFile(item.url)) {
                        return item.url;
                    }
                    File f = fileCacheManager.getCacheFile(item.url);
                    if (f != null && f.length() > 0) {
                        return f.getAbsolutePath();
                    }
                }
            }
            return null;
        }

        private boolean isLocalFile(String url) {
            return TextUtils.isEmpty(url) ? false : (url.startsWith("file://") || url.startsWith("asset://"));
        }

        public void setImageItem(ImageItem imageItem, IDrawableHost host, String viewtype, ImageFetcher fetcher, boolean tryfastload) {
            if (fetcher == null) {
                fetcher = sImageFetcher;
            }
            fetcher.setExternalFileCache(fileCacheManager);

            BaseImageFetchTask task = fetcher.getBaseTask(imageItem.url);

            task.setDrawableHostType(viewtype);
            imageItem.setTaskDensity(task);
            // check file exists
            final File cacheFile = tryfastload ? fileCacheManager.getCacheFile(imageItem.url) : null;
            if (cacheFile != null && cacheFile.length() > 0) {
                // 同步快速加载
                fetcher.syncloadDrawable(task, host);
            } else {
                fetcher.loadDrawable(task, host);
            }
        }

        public ImageItem getFirstImgFile(String... keys) {
            for (String key : keys) {
                ImageItem item = getImgFile(key);
                if (item != null) {
                    return item;
                }
            }
            return null;
        }

        /**
         * imgFiles wins whenever it contains the key, even if it maps to null; only otherwise is
         * focusFiles consulted.
         */
        public ImageItem getImgFile(String key) {
            if (imgFiles != null && imgFiles.containsKey(key)) {
                return imgFiles.get(key);
            }
            if (focusFiles != null) {
                return focusFiles.get(key);
            }
            return null;
        }

        public Rect getImgMargin(String key, Rect defaultPadding) {
            ImageItem item = this.getImgFile(key);
            if (item != null && item.margin != null) {
                return item.margin;
            }
            return defaultPadding;
        }

        /**
         * Reuses the last drawable created for a url. A cached RefCountDrawable must still be
         * retainable. The caller then receives a new drawable on the same state, retained once,
         * and the extra retain taken on the cached one is released. A plain drawable is copied
         * through its ConstantState, or reloaded when it has none. A cache miss loads
         * synchronously and caches the result, returning that same instance.
         */
        public Drawable syncGetCachedDrawable(ImageItem imageItem) {
            Drawable icon = null;
            WeakReference<Drawable> ref = iconCache.get(imageItem.url);
            if ((ref != null && (icon = ref.get()) != null)) {
                if (icon instanceof RefCountDrawable) {
                    if (!((RefCountDrawable) icon).retain()) {
                        icon = null;
                    }
                }
            }
            if (icon == null) {
                icon = syncGetImageItem(imageItem);
                if (icon != null) {
                    iconCache.put(imageItem.url,
                            new WeakReference<Drawable>(icon));
                }
            } else if (icon instanceof RefCountDrawable) {
                RefCountDrawable old = (RefCountDrawable) icon;
                icon = ((RefCountDrawable) icon).newDrawable(this.getResources());
                ((RefCountDrawable) icon).retain();
                old.release();
            } else {
                Drawable.ConstantState cs = icon.getConstantState();
                if (cs == null) {
                    return syncGetImageItem(imageItem);
                }
                icon = cs.newDrawable(getResources());
            }
            return icon;
        }


        public void loadDrawable(IDrawableHost host, ImageItem imgi, ImageFetcher fetcher) {
            loadDrawable(host, null, imgi, fetcher);
        }

        public void loadDrawable(IDrawableHost host, String type, ImageItem imgi, ImageFetcher fetcher) {
            loadDrawable(host, type, imgi, fetcher, null);
        }

        public void loadDrawable(IDrawableHost host, String type, ImageItem imgi, ImageFetcher fetcher, ImageFetchListener listener) {
            BaseImageFetchTask task = getDrawableTask(type, imgi, fetcher, listener);
            fetcher.loadDrawable(task, host);
        }


        /**
         * Attaches the file cache, sets the host type, density and optional listener; the caller
         * starts the task.
         */
        public BaseImageFetchTask getDrawableTask(String viewtype, ImageItem imgi, ImageFetcher fetcher, ImageFetchListener listener) {
            fetcher.setExternalFileCache(fileCacheManager);
            BaseImageFetchTask task = fetcher.getBaseTask(imgi.url);
            task.setDrawableHostType(viewtype);
            imgi.setTaskDensity(task);
            if (listener != null) {
                task.setListener(listener);
            }
            return task;
        }


        public void loadImage(View imageView, ImageItem imgi, ImageFetcher fetcher) {
            loadImage(imageView, imgi, fetcher, null);
        }

        public void loadImage(View imageView, ImageItem imgi, ImageFetcher fetcher, ImageFetchListener listener) {
            Log.d(TAG, "loadImage url=" + imgi.url + ", into " + imageView);
            BaseImageFetchTask task = getImageTask(imageView, imgi, fetcher, listener);
            fetcher.loadImage(task, imageView);
        }


        /**
         * For ImgAdView2 targets the task's keepExistBitmap flag is set; the listener is optional
         * and the caller starts the task.
         */
        public BaseImageFetchTask getImageTask(View imageView, ImageItem imgi, ImageFetcher fetcher, ImageFetchListener listener) {
            fetcher.setExternalFileCache(fileCacheManager);
            BaseImageFetchTask task = fetcher.getBaseTask(imgi.url);
            if (imageView instanceof ImgAdView2) {
                task.keepExistBitmap = true;
            }
            if (listener != null) {
                task.setListener(listener);
            }
            imgi.setTaskDensity(task);
            return task;
        }

        @Override
        public void setDrawable(String key, Drawable d) {
            focusMap.put(key, d);
        }

        @Override
        public Drawable getDrawable(String key) {
            return focusMap.get(key);
        }

        @Override
        public Resources getResources() {
            return StbApp.sApp.getResources();
        }


        public Rect getFocusPadding(String key) {
            if (focusFiles != null) {
                ImageItem item = focusFiles.get(key);
                if (item != null) {
                    return item.margin;
                }
            }
            return null;
        }


        public boolean isImageFocus() {
            return _forceImageFocus || (focusFiles != null && focusFiles.containsKey("main"));
        }

        /**
         * A finished AsyncDrawable still stored under the key is treated as a failed load. The
         * focus file is fetched again, and whatever focusMap then holds is returned. A key with no
         * drawable at all falls back to a ResUtils gradient.
         */
        public android.graphics.drawable.Drawable getFocusDrawable(String key) {
            Drawable drawable = getDrawable(key);
            if (drawable instanceof ImageWorker.AsyncDrawable && !((ImageWorker.AsyncDrawable) drawable).isRunning()) {
                if (focusFiles != null) {
                    ImageItem fm = focusFiles.get(key);
                    if (fm != null) {
                        Log.d(TAG, "try to reload failed focus drawable type = " + key);
                        loadFocusImageItem(fm, key);
                        return focusMap.get(key);
                    }
                }
            }
            if (drawable == null) {
                drawable = ResUtils.getGradientDrawable(key);
            }
            return drawable;
        }

        public android.graphics.drawable.Drawable getGradientDrawable(String key) {
            return getGradientDrawable(key, 0);
        }

        public GradientItem getGradientItem(String key) {
            if (this.gradientDrawables != null) {
                return gradientDrawables.get(key);
            }
            return null;
        }

        /**
         * Null for a null key or an unknown gradient. cornerRadius applies only when the gradient
         * defines no radius of its own.
         */
        public android.graphics.drawable.Drawable getGradientDrawable(String key, float cornerRadius) {
            if (this.gradientDrawables != null && key != null) {
                GradientItem gi = this.gradientDrawables.get(key);
                if (gi != null) {
                    return gi.toDrawable(cornerRadius);
                }
            }
            return null;
        }


        /**
         * Passes ResUtils.getDrawableList the focus drawable, then the item background as a round
         * rect, then, when withClickColor is true, a transparent ColorDrawable(0).
         */
        public android.graphics.drawable.Drawable getStateListBgDrawable(float cornerRadius, boolean withClickColor) {
            if (withClickColor) {
                return ResUtils.getDrawableList(
                        getPrimaryFocusDrawable(cornerRadius),
                        StaticResources.buildRoundRect(commonItemBgColor, cornerRadius),
                        new ColorDrawable(0));
            }
            return ResUtils.getDrawableList(
                    getPrimaryFocusDrawable(cornerRadius),
                    StaticResources.buildRoundRect(commonItemBgColor, cornerRadius));
        }

        /**
         * withHighlight swaps the selected color for the highlight color; the focused and normal
         * colors stay the same.
         */
        public ColorStateList getTextColorList(boolean withHighlight) {
            return ResUtils.getColorList(
                    this.primaryTextFocusColor,
                    withHighlight ? this.primaryTextHighlightColor : this.primaryTextSelectedColor,
                    this.primaryTextColor
            );
        }


        public Drawable getPosterFocusDrawable(float cornerRadius) {
            return getGradientDrawable(this.posterFocusColor, cornerRadius, this.posterFocusGradient);
        }

        public Drawable getPrimaryFocusDrawable(float cornerRadius) {
            return getGradientDrawable(this.primaryFocusColor, cornerRadius, this.primaryFocusGradient);
        }

        /**
         * The given key's gradient is tried before the theme's own primary focus gradient, and the
         * focus color is used if neither exists.
         */
        public Drawable getPrimaryFocusDrawable(float cornerRadius, String key) {
            return getGradientDrawable(this.primaryFocusColor, cornerRadius, key, this.primaryFocusGradient);
        }

        /**
         * The first named gradient that exists wins; null names are skipped because the lookup
         * returns null for them. Without any, the color is drawn as a round rect when cornerRadius
         * > 0, or as a plain ColorDrawable.
         */
        public Drawable getGradientDrawable(int backgroundColor, float cornerRadius, String... gradients) {
            Drawable gradientDrawable = null;
            if (gradients != null) {
                for (String key :
                        gradients) {
                    if ((gradientDrawable = getGradientDrawable(key, cornerRadius)) != null) {
                        break;
                    }
                }
            }
            if (gradientDrawable == null) {
                if (cornerRadius > 0) {
                    gradientDrawable = StaticResources.buildRoundRect(backgroundColor, cornerRadius);
                } else {
                    gradientDrawable = new ColorDrawable(backgroundColor);
                }
            }
            return gradientDrawable;
        }

        public Drawable getPrimarySelectedDrawable(float cornerRadius) {
            return getGradientDrawable(this.primarySelectedColor, cornerRadius, this.primarySelectedGradient);
        }

        public Drawable getPrimarySelectedDrawable(float cornerRadius, String key) {
            return getGradientDrawable(this.primarySelectedColor, cornerRadius, key, this.primarySelectedGradient);
        }

        public Drawable getTextIcon(String id) {
            if (textIcons != null) {
                TextIconItem tii = textIcons.get(id);
                if (tii != null) {
                    return tii.toDrawable(this);
                }
            }
            return null;
        }

        public Integer getTextSize(String key) {
            return this.textSizeMap != null ? this.textSizeMap.get(key) : null;
        }

        public Typeface getFont(String key) {
            return ThemeManager.getFont(this.getImgFile(key));
        }

        /**
         * Scans the list in order and returns the first entry whose score the value reaches, so
         * lists are expected high to low. With scores [90, 60], a score of 75 gives the 60 entry's
         * color and 50 gives null.
         */
        public String getLevelColor(String key, int score) {
            if (levelColorMap != null) {
                List<ScoreColor> sl = levelColorMap.get(key);
                if (sl == null) {
                    return null;
                }
                for (ScoreColor sc : sl) {
                    if (score >= sc.score) {
                        return sc.color;
                    }
                }
                return null;
            }
            return null;
        }

        /**
         * Looks only in focusFiles, unlike getImgFile.
         */
        public ImageItem getImageItem(String viewtype) {
            return focusFiles.get(viewtype);
        }

        /**
         * An entry keyed "ID" plus the program type id wins over one keyed by its label position.
         * For example, id 12 at position 3 tries "ID12" and then "3".
         */
        public PortalColumnConfig getColumnConfig(ProgramType pt) {
            if (portalColumnConfigMap != null) {
                PortalColumnConfig pcc = portalColumnConfigMap.get("ID" + pt.id);
                if (pcc == null) {
                    pcc = portalColumnConfigMap.get(String.valueOf(pt.labelPosition));
                }
                return pcc;
            }
            return null;
        }

        public PortalColumnConfig getColumnConfig(String key) {
            if (portalColumnConfigMap != null) {
                return portalColumnConfigMap.get(key);
            }
            return null;
        }

        public String getIntentForEntry(String key) {
            if (entryRouterConfig != null) {
                return entryRouterConfig.get(key);
            }
            return null;
        }

        public ImageItem getProviderIcon(String provider) {
            if (providerIconMap != null && providerIconMap.size() > 0) {
                return providerIconMap.get(provider);
            }
            return null;
        }

        public ImageItem getDetailsProviderIcon(String provider) {
            if (providerIconDetailsMap != null && providerIconDetailsMap.size() > 0) {
                return providerIconDetailsMap.get(provider);
            }
            return null;
        }


        /**
         * contentUrl fills $ID$, contentName fills $seriesID$, and cpid goes through the type
         * mapping into $TYPE$. Returns null when spname has no config or its template is null.
         */
        public String getIntentForSp(String spname, String contentUrl,
                                     String contentName, String cpid) {
            if (spDetailsConfigMap != null) {
                SPDetailsConfig detailsConfig = spDetailsConfigMap.get(spname);
                if (detailsConfig != null) {
                    return detailsConfig.getIntentFor(contentUrl, contentName, cpid);
                }
            }
            return null;
        }

        /**
         * Template slots, in argument order: contentUrl fills $ID$, o_contentUrl fills $O_ID$,
         * contentName fills $seriesID$, o_contentName fills $O_seriesID$, cpid fills $C_ID$,
         * contentid fills $NAME$, preview goes through the type mapping into $TYPE$, and extra
         * fills $EXTEND_CONTENT$.
         */
        public String getIntentForSp_hunan(String spname, String contentUrl, String o_contentUrl,
                                           String contentName, String o_contentName, String cpid, String contentid, String preview, String extra) {
            if (spDetailsConfigMap != null) {
                SPDetailsConfig detailsConfig = spDetailsConfigMap.get(spname);
                if (detailsConfig != null) {
                    // operator hook may supply the intent; otherwise fall back to the config's template
                    Object result = StbApp.sApp.mOpApp.commonOp(114,
                            detailsConfig, contentUrl, o_contentUrl, contentName, o_contentName, cpid, contentid, preview, extra);
                    if (result instanceof String) {
                        return (String) result;
                    }
                    return detailsConfig.getIntentFor_hunan(contentUrl, o_contentUrl, contentName, o_contentName, cpid, contentid, preview, extra);
                }
            }
            return null;
        }

        public SPDetailsConfig getDetailForSp(String spname) {
            if (spDetailsConfigMap != null) {
                SPDetailsConfig detailsConfig = spDetailsConfigMap.get(spname);
                if (detailsConfig != null) {
                    return detailsConfig;
                }
            }
            return null;
        }

        public String getInstallIntentForSp(String spname, String intent, String contentUrl) {
            if (spDetailsConfigMap != null) {
                SPDetailsConfig detailsConfig = spDetailsConfigMap.get(spname);
                if (detailsConfig != null) {
                    return detailsConfig.install_intent;
                }
            }
            return null;
        }
	}
  
    /**
     * Picks a theme id: the playlist theme id, else the user's style_url, else defaultThemeId; an
     * unknown id falls back to defaultThemeId. Only an actual change runs init(), posts
     * OttoMainThemeChanged with source 0 and returns true. A null user, a missing id, or no change
     * all return false.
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
     * A program's styleurl names a theme. init() loads focus drawables only for the main theme, so
     * another theme that uses image focus fetches them here on first use. Otherwise defaultTheme
     * is returned, then mainTheme.
     */
    public static Theme getFor(ProgramType program, Theme defaultTheme) {

        if (program != null && !TextUtils.isEmpty(program.styleurl)) {
        	Log.d(TAG, "get theme for " + program.styleurl + ", available ids=" + themeMap.keySet());
            Theme theme = themeMap.get(program.styleurl);
            if (theme != null) {
            	if (theme.isImageFocus() && theme.getDrawable("main") == null) {
            		theme.loadFocusDrawables();
            	}
            	return theme;
            }
        }
        return (defaultTheme != null) ? defaultTheme : mainTheme;
    }
    
    /**
     * Same lookup and on-demand focus loading as getFor, with mainTheme as the fallback for a null
     * or unknown id.
     */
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
    
	/**
	 * Collects the gradients named "<name>.background", "<name>.progress" and
	 * "<name>.secondaryProgress"; e.g. name "seek" looks up "seek.progress". Returns def when none
	 * of them exist.
	 */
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
	 * Layers are stacked in the map's iteration order, and the ids tie each one to its ProgressBar
	 * role. Progress layers are wrapped in ClipDrawables with left gravity, so the visible part
	 * grows from the left edge as the level rises. Null or empty input returns null.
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
	    	for (i = 0; i < ids.length; i++) {
	    		layerDrawable.setId(i, ids[i]);
	    	}
			return layerDrawable;
		}
		return null;
	}
	
	/**
	 * Always three layers, in the order background, progress, secondary progress, with both
	 * progress layers clipped from the left.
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
	 * Semicolon-separated colors. One color sets all three states. A second replaces the focused
	 * color and a third the selected color, while normal stays the first. For example, "A;B;C"
	 * gives normal A, focus B, selected C.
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
	 * Accepts the Color.parseColor formats and also "rgba(r,g,b,a)" with alpha from 0 to 1 scaled
	 * to 255: "rgba(255,0,0,0.5)" gives alpha (int)127.5 = 127. An rgba string with fewer than
	 * four parts falls through to Color.parseColor. Any failure, including null input, is logged
	 * and returns Color.RED.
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
	 * Threshold and color pair for getLevelColor; the color stays a string and is returned
	 * unparsed.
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

	/**
	 * 公共配置表
	 */
	public static class CommonConfig{
		/**
		 * Data written at version 0 ends after themeTextSizeMap; titleConfig and buttonConfig are
		 * read only from version 1 on.
		 */
		public static final int SERIALIZER_VER = 1;
		/**
		 * Gson accepts either spelling of this JSON key.
		 */
		@SerializedName(value="bussinessConfig", alternate={"businessConfig"})
		public Map<String, Object> bussinessConfig;

		public Map<String, Object> stringConfig;

		/**
		 * 各种来源的自定义应用类别
		 */
		public Map<String, PortalLine> portalCustomType;

		/**
		 * Keyed by line type as a string, with "" as the default entry (see getExtConfig).
		 */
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
	 * File entry shared with FileCacheManager: url, version and priority drive caching, while
	 * targetScreenWidth is the screen width the image was made for and drives setTaskDensity.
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
		 * Rescales the bitmap density when the screen width differs from targetScreenWidth, or
		 * when a density delta or changed original density applies and url is set. The new density
		 * is densityDpi * targetScreenWidth / widthPixels in integer math; e.g. 240 dpi, target
		 * 1920, screen 1280 gives 360.
		 */
		public void setTaskDensity(ImageFetchTask task) {
			DisplayMetrics dm = SysUtils.currentApplication().getResources().getDisplayMetrics();
			if (dm.widthPixels != targetScreenWidth ||
				(SharedImageFetcher.sDensityDelta != 1.f || (StbApp.originDensity > 0 && StbApp.originDensity != dm.densityDpi)) && null != url) {
				task.setBitmapDensity(dm.densityDpi * targetScreenWidth / dm.widthPixels);
			}
		}

		/**
		 * priority is read only from version 1 on, so older data keeps 0.
		 */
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
				if (versionNumber <= 0) {
					return obj;
				}
				obj.priority = source.readInt();
				return obj;
			}
		};
	}



	/**
	 * Parameters of a GradientDrawable. shape and type are passed straight to it, colors are
	 * strings parsed by parseColor, and the corner values and frame width are in dp.
	 */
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
			return toDrawable(0);
		}

		/**
		 * Radius precedence: per-corner radii in dp, then the item's own cornerRadius in dp, then
		 * the caller's cornerRadius, which is used as given without dp conversion. A stroke is
		 * drawn only with frameWidth > 0 and a frameColor.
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
			if (frameWidth > 0 && frameColor != null) {
				dr.setStroke(SysUtils.dp2px(frameWidth), parseColor(frameColor));
			}
			return dr;
		}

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

		/**
		 * Takes the upper-cased name of a GradientDrawable.Orientation, e.g. "left_right" becomes
		 * LEFT_RIGHT. An unknown name throws IllegalArgumentException, and null gives TOP_BOTTOM.
		 */
		public GradientDrawable.Orientation getOrientation() {
			if (orientation != null) {
				// top_bottom
				return GradientDrawable.Orientation.valueOf(orientation.toUpperCase(Locale.ROOT));
			}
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
		/**
		 * -1 makes the icon square: toDrawable then uses width as the height.
		 */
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
				if (versionNumber <= 0) {
					return obj;
				}
				obj.height = input.readInt();
				return obj;
			}
		};

		/**
		 * Width, height, font size and radius are dp converted to px. A background is drawn only
		 * when bg is set, rounded when radius > 0. The theme's image entry named by font is handed
		 * to the drawable, and a new drawable is built on every call.
		 */
		public Drawable toDrawable(Theme theme) {
			TextDrawable.Builder builder = TextDrawable.builder();
			builder.width(SysUtils.dp2px(width)).height(SysUtils.dp2px(height == -1 ? width : height)).fontSize(SysUtils.dp2px(font_size)).textColor(ThemeManager
				.parseColor(color));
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

	/**
	 * Per-provider intent templates containing $...$ placeholders; typeMap renames type values
	 * before they are substituted.
	 */
	public static class SPDetailsConfig {
		public String intent;
		public String install_intent;
		public int extend_type;

		public Map<String, String> typeMap;

		public static final int SERIALIZER_VER = 0;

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

		public String getMappedType(String catchupType) {
			if (typeMap != null){
				String mappedTypeStr = typeMap.get(catchupType);
				if (mappedTypeStr != null) {
					return mappedTypeStr;
				}
			}
			return catchupType;
		}

		/**
		 * String.replace rejects null replacements, so every argument must be non-null. Example:
		 * template "t=$TYPE$&id=$ID$" with id "9" and type "m" mapped to "movie" gives
		 * "t=movie&id=9".
		 */
		public String getIntentFor(String id, String seriesID, String mappedType){
			if (intent != null) {
				return intent.replace("$ID$", id)
					.replace("$TYPE$", getMappedType(mappedType))
					.replace("$seriesID$", seriesID);
			}
			return null;
		}
		/**
		 * extend_type 0 passes the extra content through
		 * HomedDataManager.parseExtendContentSafely, 1 escapes it with JSONUtil.escapeString, and
		 * any other value leaves it raw. As in getIntentFor, every replacement value must be
		 * non-null.
		 */
		public String getIntentFor_hunan(String id,String o_id,String seriesID,String o_seriesID,String chanID,String name,String mappedType,String _extend_content){
			if (intent != null) {
				Log.d(TAG, "extend_type=" + extend_type + ", extendContent: " + _extend_content);
				switch(extend_type) {
					case 0:
						_extend_content = HomedDataManager.parseExtendContentSafely(_extend_content);break;
					case 1:
						_extend_content = JSONUtil.escapeString(_extend_content);break;
					default:
						break;
				}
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

	/**
	 * cmdTask is transient and the serializer skips it, so it is runtime state only.
	 */
	public static class VoiceSceneCommand {
		public static final int SERIALIZER_VER = 0;

		public String[] keywords;
		public String intent;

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
		/**
		 * The serialized order is name, id, icon, intent, which differs from the field order; both
		 * methods must keep the same sequence.
		 */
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

	public static class TitleLine {

		/**
		 * other_views is read from version 1 on and options from version 2 on.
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

			protected TitleLine deserializeObject(SerializationContext context, SerializerInput input, int serverVersion) throws IOException, ClassNotFoundException {
				TitleLine res = new TitleLine();
				res.left_logo = input.readString();
				res.right_logo = input.readString();
				res.bottom_line = input.readString();
				res.left_btns = input.readObject(context, CollectionSerializers.<ButtonItem>getListSerializer(ButtonItem.SERIALIZER));
				res.btn_height = input.readInt();
				res.btn_space = input.readInt();
				res.margin = input.readObject(context, ArraySerializer.RECT);
				if (serverVersion <= 0)
					return res;
				res.other_views = input.readObject(context, CollectionSerializers.<String, ButtonItem>getMapSerializer(CoreSerializers.STRING, ButtonItem.SERIALIZER));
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
		 * Gson also accepts the older key "btns".
		 */
		@SerializedName(value= "left_btns", alternate = {"btns"})
		public List<ButtonItem> left_btns;
		
		public int btn_height;
		public int btn_space;
		public Rect margin;
		
		public Map<String, ButtonItem> other_views;

		public Map<String, String> options;

		public String getOption(String key) {
			if (options != null)
				return options.get(key);
			return null;
		}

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
		 * Read side: fields through focus_zoom are always present, and later groups are gated at
		 * versions 3, 4, 6 and then each version up to 14. Data written at versions 5 and 6 is
		 * therefore read alike and ends after options.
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
				if (serverVersion <= 3)
					return res;
				res.focusable = input.readByte() != 0;
				res.tag = input.readString();
				if (serverVersion <= 4)
					return res;
				res.layout = input.readObject(context, CoreSerializers.INTEGER);
				res.gap = input.readObject(context, CoreSerializers.INTEGER);
				res.bounds = input.readObject(context, ArraySerializer.RECT);
				res.options = input.readObject(context, CollectionSerializers.<String, String>getMapSerializer(CoreSerializers.STRING, CoreSerializers.STRING));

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

		public transient int _flags;

        public CornerItem corner_item;

        public String http_icon;
        public String http_icon_focus;
        public String http_icon_select;

        public int text_min_lines;
        public int text_max_lines;

        /**
         * text_size_id takes precedence and resolves through the theme's textSizeMap; otherwise
         * text_size is used when it is positive. For example, an id missing from the map gives
         * defaultVal even when text_size is 30.
         */
        public int getTextSize(ThemeManager.Theme theme, int defaultVal) {
            if (!TextUtils.isEmpty(text_size_id)){
                Integer val = theme.getTextSize(text_size_id);
                return (val == null) ? defaultVal : val;
            }
            return (text_size > 0) ? text_size : defaultVal;
        }
	}

    public static class CornerItem {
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
         * titleTopPadding is read from version 1 on and bottomPadding from version 2 on.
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
		 * Fields up to extConfig are always read. Each version from 1 to 7 adds a group, ending
		 * with panel at version 7.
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

                if (serverVersion <= 0)
                    return res;

                res.titleXOffset = input.readInt();
                res.firstFocusIndex = input.readInt();

                if (serverVersion <= 1)
                    return res;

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
         * A position is the video cell when its cell id equals the panel's playId; any null part
         * gives false.
         */
        public boolean isVideoCell(ThemeManager.AbsPosition abp) {
            return abp != null && panel != null && abp.cell != null && TextUtils.equals(panel.playId, abp.cell.id);
        }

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
		 * Adds ref and then num - 1 copies to its right, each ref.width + space further on. x
		 * accumulates as a float and is truncated per copy: x 10, width 100, space 12.5 gives 10,
		 * 122, 235. childPositions must already exist.
		 */
		public void addRepeat(int num, float space, AbsPosition ref) {
			childPositions.add(ref);
			float x = ref.x;
			for (int i = 1; i < num; ++i) {
				AbsPosition abp = new AbsPosition(ref);
				x += (ref.width + space);
				abp.x = (int) x;
				childPositions.add(abp);
			}
		}

		/**
		 * Vertical counterpart of addRepeat: copies step down by ref.height + space, with y
		 * truncated the same way.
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

		public AbsPosition getAbsPosition(int pos) {
			if (childPositions != null && pos < childPositions.size()) {
				return childPositions.get(pos);
			}
			return null;
		}
	}

    public static class AbsPosition {
        /**
         * Data written at version 0 ends after subLine; each version from 1 to 11 then adds one
         * group, ending with displayIndicator.
         */
        public static final int SERIALIZER_VER = 11;
        public static final ObjectSerializer<AbsPosition> SERIALIZER = new ObjectSerializer<AbsPosition>(SERIALIZER_VER) {
            @Override
            protected void serializeObject(final SerializationContext context, final SerializerOutput output, final AbsPosition entity) throws IOException {
                output.writeInt(entity.x);
                output.writeInt(entity.y);
                output.writeInt(entity.width);
                output.writeInt(entity.height);
                output.writeString(entity.focusKey);
                output.writeObject(context, entity.cornerRadius, CoreSerializers.FLOAT);
                output.writeObject(context, entity.nameOnPoster, CoreSerializers.BOOLEAN);
                output.writeObject(context, entity.nameOutsideFocusRect, CoreSerializers.BOOLEAN);
                output.writeString(entity.imgKey);
                output.writeObject(context, entity.nameHeight, CoreSerializers.INTEGER);
                output.writeObject(context, entity.mode, CoreSerializers.INTEGER);
                output.writeObject(context, entity.posterTopOffset, CoreSerializers.INTEGER);
                output.writeObject(context, entity.hideInfo, CoreSerializers.BOOLEAN);
                output.writeByte((byte) (entity.focusable ? 1 : 0));
                output.writeInt(entity.marqueeType);
                output.writeObject(context, entity.nameSize, CoreSerializers.INTEGER);
                output.writeInt(entity.itemType);
                output.writeInt(entity.historyStyle);
                output.writeInt(entity.adidIndex);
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
        public String focusStyle;
        public int historyStyle;
        public int adidIndex;
        public PortalLine subLine;
        public float focusFactor;
        public int cellLayout;
        public String styleId;
        public Integer textColor, bgColor;
        public Integer textFocusColor, bgFocusColor;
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
            // Runs before every constructor's body. The copy constructor then overwrites most of
            // these values, and AbsPosition(Cell) overwrites focusable.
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
         * Maps a server layout cell. Geometry and flags are copied, fontSize is parsed as an int
         * (a non-numeric value throws), fontColor goes through parseColorList, and the poster key
         * comes from the "1080P" entry or falls back to "_dummy_". display 5 and 6 round the
         * corners to half the height, e.g. height 60 gives dp2px(30). Values not listed in the
         * switch become cellLayout directly.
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
                    cornerRadius = SysUtils.dp2px((float)height / 2);
                    break;
                case 4:
                    nameHeight = 0;
                    mode = 4;
                    break;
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
                default:
                    cellLayout = cell.display;
                    break;
            }
            // Orientation decides itemType first. Only when it is neither 1 nor 2 do cell types 1
            // and 3 set one, and all other cells keep itemType 0.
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
         * Copies the listed fields. Object fields such as cell, padding and cornerRadii are shared
         * with src, not cloned.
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
         * Fluent setters for building positions in code; each one returns this.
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
            // Coordinates are divided by 1.5 and truncated: x 1920 becomes 1280 and width 100
            // becomes 66.
            final float ratio = 1.5f;
            this.x = (int)(x / ratio); this.y = (int)(y / ratio);
            this.width = (int)(w / ratio); this.height = (int)(h / ratio);
            this.imgKey = imgKey;
            return this;
        }
        /**
         * The cell* setters create an empty Cell on first use, so they can be chained in any
         * order.
         */
        public AbsPosition cell() {
            if (cell == null)
                cell = new RespUsedLayout.Cell();
            return this;
        }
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
        /**
         * An empty string leaves the color null; any other string goes through parseColor, so a
         * bad value becomes Color.RED.
         */
        public AbsPosition textFocusColor(String color) {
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
     * Root of the theme JSON and of the KV snapshot. version is the config's own number, which is
     * only logged here.
     */
    public static class ThemeConfig {
        public static final int SERIALIZER_VER = 0;
        public static final ObjectSerializer<ThemeConfig> SERIALIZER = new ObjectSerializer<ThemeConfig>(SERIALIZER_VER) {
            @Override
            protected void serializeObject(final SerializationContext context, final SerializerOutput output, final ThemeConfig entity) throws IOException {
                output.writeString(entity.appId);
                output.writeInt(entity.version);
                output.writeString(entity.mainTheme);
                output.writeObject(context, entity.commonConfig, CommonConfig.SERIALIZER);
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

        /**
         * One theme as written in the JSON. Colors and some sizes are strings parsed when
         * loadTheme(ThemeConfig) builds the Theme, and the Integer and Float fields stay null when
         * absent.
         */
        public static class ThemeItem {
            //数据结构改变，version改变
            public static final int SERIALIZER_VER = 7;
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
			 * The serializer is built with the literal version 7, the same value as
			 * SERIALIZER_VER; both have to be raised together when fields are appended.
			 */
			public static final ObjectSerializer<ThemeItem> SERIALIZER = new ObjectSerializer<ThemeConfig.ThemeItem>(7) {
				@Override
				protected void serializeObject(SerializationContext ctx, SerializerOutput dest, 
						ThemeItem obj) throws IOException {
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
					dest.writeByte(obj.seriesShowScore ? (byte)1 : 0);
					
					dest.writeString(obj.portalTopBgColor);
					dest.writeString(obj.commonItemBgColor);
					dest.writeByte(obj.portalNoUserInfo ? (byte)1 : 0);
					dest.writeByte(obj.portalNoMarquee ? (byte)1 : 0);
					dest.writeByte(obj.portalTitleTextBold ? (byte)1 : 0);
					dest.writeByte(obj.portalSearchBtnRight ? (byte)1 : 0);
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
					dest.writeObject(ctx, obj.posterCornerRaiusDp, CoreSerializers.FLOAT);
					dest.writeObject(ctx, obj.posterFocusZoom, CoreSerializers.FLOAT);
					dest.writeObject(ctx, obj.posterDefault, ImageItem.SERIALIZER);
					dest.writeByte(obj.noFocusFrameForText ? (byte)1 : 0);
					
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
					
					dest.writeObject(ctx, obj.portalColumnConfigMap, CollectionSerializers.getMapSerializer(CoreSerializers.STRING, PortalColumnConfig.SERIALIZER));
					
					dest.writeObject(ctx, obj.spDetailsConfigMap, CollectionSerializers.getMapSerializer(CoreSerializers.STRING, SPDetailsConfig.SERIALIZER));	
					dest.writeObject(ctx, obj.entryRouterConfig, CollectionSerializers.getMapSerializer(CoreSerializers.STRING, CoreSerializers.STRING));
					dest.writeObject(ctx, obj.userTabList, CollectionSerializers.getListSerializer(PortalLine.SERIALIZER));

					dest.writeObject(ctx, obj.tagFiles, CollectionSerializers.getMapSerializer(CoreSerializers.STRING, ImageItem.SERIALIZER));
					dest.writeObject(ctx, obj.imgFiles, CollectionSerializers.getMapSerializer(CoreSerializers.STRING, ImageItem.SERIALIZER));
					
					dest.writeInt(obj.tagMargin);
					
					dest.writeObject(ctx, obj.portalVoiceSceneConfig, VoiceSceneConfig.SERIALIZER);
					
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
					
					dest.writeObject(ctx, obj.levelColorMap, CollectionSerializers.getMapSerializer(CoreSerializers.STRING, CollectionSerializers.getListSerializer(ScoreColor.SERIALIZER)));
					
					dest.writeObject(ctx, obj.textSizeMap, CollectionSerializers.getMapSerializer(CoreSerializers.STRING, CoreSerializers.INTEGER));
					
					dest.writeObject(ctx, obj.themedString, CollectionSerializers.getMapSerializer(CoreSerializers.STRING, ArraySerializer.OBJECT));
				}
				// Data written at versions 0 and 1 ends after extOptions, and each later version
				// adds one group. For example, version 4 data also carries the poster focus
				// colors, textIcons and textDp28_portal_label.
				@Override
				protected ThemeItem deserializeObject(SerializationContext ctx, SerializerInput source,
						int objectVersion) throws IOException, ClassNotFoundException {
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
						obj.posterFocusColor = source.readString();
						obj.posterTextFocusColor = source.readString();
						obj.posterFocusGradient = source.readString();
					}
					
					/* version > 2 */
					if (objectVersion > 2) {
						obj.textIcons = source.readObject(ctx, CollectionSerializers.getMapSerializer(CoreSerializers.STRING, TextIconItem.SERIALIZER));
					}
					
					/* version > 3 */
					if (objectVersion > 3) {
						obj.textDp28_portal_label = source.readObject(ctx, CoreSerializers.INTEGER);
					}
					
					if (objectVersion > 4) {
						obj.levelColorMap = source.readObject(ctx, CollectionSerializers.getMapSerializer(CoreSerializers.STRING, 
								CollectionSerializers.getListSerializer(ScoreColor.SERIALIZER)));
					}
					
					/* version > 5 */
					if (objectVersion > 5) {
						obj.textSizeMap = source.readObject(ctx, CollectionSerializers.getMapSerializer(CoreSerializers.STRING, CoreSerializers.INTEGER));
					}
					
					if (objectVersion > 6) {
						obj.themedString = source.readObject(ctx, CollectionSerializers.getMapSerializer(CoreSerializers.STRING, ArraySerializer.OBJECT));
					}
					
					return obj;
				}
			};

        }
    }

    public static class PortalColumnConfig {
        public static final int SERIALIZER_VER = 0;

        public static final ObjectSerializer<PortalColumnConfig> SERIALIZER = new ObjectSerializer<PortalColumnConfig>(SERIALIZER_VER) {
            @Override
            protected void serializeObject(final SerializationContext context, final SerializerOutput output, final PortalColumnConfig entity) throws IOException {
                output.writeObject(context, entity.lines, CollectionSerializers.getListSerializer(PortalLine.SERIALIZER));
                output.writeObject(context, entity.staticLineData, CollectionSerializers.getMapSerializer(CoreSerializers.STRING, CollectionSerializers.getListSerializer(PortalStaticItem.SERIALIZER)));
                output.writeObject(context, entity.level2LineMap, CollectionSerializers.getMapSerializer(CoreSerializers.STRING, PortalLine.SERIALIZER));
                output.writeString(entity.contenttype);
                output.writeInt(entity.maxL2Lines);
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
         * -1 is the default when the config gives no limit for second-level lines.
         */
        public int maxL2Lines = -1;
        public boolean disabled = false;
        public boolean noAllBtn = false;
        public boolean noEndOfLine = false;

        public String layout_ids;
        public String layout_loopids;
    }
}
