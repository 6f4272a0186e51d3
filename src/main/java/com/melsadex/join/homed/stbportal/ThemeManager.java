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

/**
 * Static holder of theme state. Everything is set up in the static block on first use, which loads
 * a theme from KV, the synced file, the bundled default or the built-ins.
 */
public class ThemeManager {

    /**
     * type carries sThemeLoadingState: 1 after a URL switch, otherwise 0.
     */
    public static class OttoThemeFileUpdate {
        public int type;

        public OttoThemeFileUpdate type(int type) {
            this.type = type;
            return this;
        }
    }

    /**
     * source is 1 for a synced online theme and 2 for the bundled fallback.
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
    public static Theme mainTheme;
    public static int sThemeLoadingState;

    public static boolean isOnlineTheme = true;
    protected final static Map<String, Theme> themeMap = new HashMap<>();
    private static final Map<String, WeakReference<Typeface>> sFontCache = new HashMap<String, WeakReference<Typeface>>();
    private static Map<String, SoftReference<Typeface>> sTypeFaceCache;
    //for kv
    public static final String KV_DEFAULT_THEME = "default_theme";
    public static final String KV_DEFAULT_THEME_SIZE = "default_theme_size";
    public static final String KV_DEFAULT_THEME_URL = "default_theme_url";
    public static final String FOCUS_CIRCLE_172 = "circle_172";
    public static final String FOCUS_RRECT_R24 = "rrect_r24";
    public static final String FOCUS_RRECT_R20 = "rrect_r20";
    public static final String FOCUS_MODE_249 = "focus_mode_249";
    public static final String FOCUS_RRECT_R30 = "rrect_r30";
    public static final String FOCUS_RRECT_R22 = "rrect_r22";
    public static final String FOCUS_MAIN = "main";
    public static final String FOCUS_MAIN_WRAPPER = "main_wrapper";
    public static final String FOCUS_MAIN_TEXT = "main_text";


    protected static CommonConfig commonConfig;
    static String URL_THEME = HomedDataManager.getThemeConfigUrl();

    public static ImageFetcher sImageFetcher;
    static FileSync fileSync;
    static FileSync.OnFileUpdateListener fileUpdateListener = new FileSync.OnFileUpdateListener() {
        @Override
        public void onFileUpdate(String fileName) {
            Log.d(TAG, "on theme file update url=" + fileName + ", isOnlineThem=" + isOnlineTheme + ", sThemeLoadingState=" + sThemeLoadingState);
            boolean reloadTheme = isOnlineTheme;
            // Set before loading so that loadTheme stores URL_THEME in KV. The previous value
            // decides below whether a failed online file may fall back to the bundled theme.
            isOnlineTheme = true;
            File file = fileSync.getFile(URL_THEME);
            boolean isThemeLoaded = file.exists() && loadTheme(file);
            if (!isThemeLoaded && reloadTheme && BusinessConfig.sUseDefaultThemeFile) {
                //加载失败，使用默认
                isOnlineTheme = false;
                isThemeLoaded = loadTheme(getFallbackTheme(), false);
            }
            if (isThemeLoaded) {
                // If applying the logged-in user's theme succeeds, that path publishes the change.
                // Otherwise the theme is rebuilt from the new config and announced here.
                if (!StbApp.isLogin() || !setMainThemeForUser(StbApp.currentLogin)) {
                    init();
                    OttoUtils.postOnUiThread(new OttoMainThemeChanged(mainTheme).source(1));
                }
                StbApp.sApp.setHomeForCurrentUser();
                // Carries 1 when reloadThemeFromUrl switched URL and was waiting for this
                // download. It is reset so that later plain updates report 0.
                OttoUtils.postOnUiThread(new OttoThemeFileUpdate().type(sThemeLoadingState));
                sThemeLoadingState = 0;
            } else if (!isOnlineTheme && BusinessConfig.sUseDefaultThemeFile) {
                throw new RuntimeException("Loadding default theme file failed, have you updated your default theme file?");
            }
        }
    };
    static FileSync.OnFileFailedListener onFileFailedListener = new FileSync.OnFileFailedListener() {
        @Override
        public void onFileFailed(String url) {
            Log.d(TAG, "onFileFailed url = " + url);
            // reloadThemeFromUrl may already have moved to another URL. A late failure for the old
            // URL must not replace the current theme.
            if (!URL_THEME.equals(url)) {
                Log.d(TAG, "ignore unmatched failed theme url current=" + URL_THEME);
                return;
            }
            File file = fileSync.getFile(URL_THEME);
            // When the download fails, a non-empty synced file that is already in use is kept in
            // place of the bundled theme.
            if (file.exists() && file.length() > 0) {
                if (isOnlineTheme) {
                    Log.d(TAG, "onFileFailed ignored, there is a valid theme cache");
                    return;
                }
            }
            loadDefaultTheme();
            StbApp.sApp.mOpApp.onThemeLoadError(url);
        }
    };
    static File saveFolder;
    public static FileCacheManager fileCacheManager;
    static String defaultThemeId;
    public static String sCornerIconUrl;
    public static String sCornerIconLocation;

    /**
     * Held in a static field and registered in the static block. Icon fonts reload whenever the
     * file cache reports completion.
     */
    private static final Object ottoObject = new Object() {
        @Subscribe
        public void onFileCacheComplete(FileCacheManager.OttoFileCacheComplete event) {
            loadIconFont();
        }
    };

    static {
        Log.d(TAG, "static init start");
        sImageFetcher = SharedImageFetcher.getNewFetcher(StbApp.sApp, 3);
        JsonFocusProcessor.addTo(sImageFetcher);
        Log.d(TAG, "static init start 1");
        // Separate folders keep the main process and other processes from sharing theme files.
        saveFolder = new File(StbApp.sApp.getFilesDir(), StbApp.sApp.isMainApp ? "theme" : "theme_other");
        if (!saveFolder.exists()) {
            saveFolder.mkdirs();
        }
        fileCacheManager = new FileCacheManager(new File(saveFolder, "files"));
        OttoUtils.registerOnUiThread(ottoObject);
        Log.d(TAG, "static init FileCacheManager done");
        // Must run before fileSync.getFile below.
        initFileSync();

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
        // A loaded config supplies the themes; these four are used only when nothing was loaded.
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
        // Order of choice: the user's "theme" property, then "man", then a rebuilt "man". This
        // leaves mainTheme non-null once the block ends.
        if (mainTheme == null) {
            setMainTheme(StbApp.sApp.getCoreSettings().getPropValue("theme")); //user desired mainTheme
        }
        if (mainTheme == null) {
            mainTheme = themeMap.get("man");
        }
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
        // Removes both the cached config and the synced file, so the next start cannot restore
        // this theme from KV or disk.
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

    public static Theme forContext(Context context) {
        // An Activity may choose its theme through the "theme" intent extra; other contexts get
        // mainTheme.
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
        return themeMap.keySet();
    }

    public static PortalLineExtConfig getExtConfig(LineEntry lineEntry) {
        if (commonConfig == null || commonConfig.portalExtConfig == null) {
            return null;
        }
        // rawType wins when it is positive. For example, rawType 0 with type 5 looks up "5", and
        // rawType 12 looks up "12". The "" entry serves types that have no entry of their own.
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
        return getTitleLine(fragmentId, "");
    }

    public static TitleLine getTitleLine(String... fragmentIds) {
        if (commonConfig == null || commonConfig.titleConfig == null || fragmentIds == null) {
            return null;
        }
        Log.d(TAG, "getTitleLine ids = " + Arrays.toString(fragmentIds));
        // For each id, the theme-specific key comes first. With mainTheme "man" and id "vod",
        // "man_vod" is tried, then "vod". Earlier ids win over later ones.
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
     * The key includes the version, so a new font version gets a new Typeface. Weak references let
     * unused fonts be freed and recreated from the cached file. Returns null until
     * FileCacheManager holds the file.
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

    public static ButtonItem getButton(String... ids) {
        if (commonConfig == null || commonConfig.buttonConfig == null)
            return null;

        // The first id with a configured button wins, so pass ids from most to least specific.
        for (String id : ids) {
            ButtonItem buttonItem = commonConfig.buttonConfig.get(id);
            if (buttonItem != null) {
                return buttonItem;
            }
        }
        return null;
    }


    public static void loadDefaultTheme() {
        Log.d(TAG, "load default theme isOnlineTheme=" + isOnlineTheme);
        // Runs only while the online theme is active and a bundled theme is allowed, so repeated
        // failures don't reload the default each time.
        if (isOnlineTheme && BusinessConfig.sUseDefaultThemeFile) {
            isOnlineTheme = false;
            boolean isDefaultThemeLoaded = loadTheme(getFallbackTheme(), false);
            if (!isDefaultThemeLoaded) {
                // Restored before throwing so that a later call can try again.
                isOnlineTheme = true;
                throw new RuntimeException("Loading default theme file failed, have you updated your default theme file?");
            }
            Log.d(TAG, "load default theme success");
            if (!StbApp.isLogin() || !setMainThemeForUser(StbApp.currentLogin)) {
                init();
                // Source 2 marks a switch to the bundled theme; the sync paths post 1.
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
        // A theme file with the same name in the folder named by persist.sys.homed.offline
        // replaces the bundled one.
        if (!TextUtils.isEmpty(local) && local.startsWith("file://")) {
            File file = new File(new File(local), BusinessConfig.sDefaultThemeFileName);
            if (file.exists()) { // 存在就替换.
                path = Uri.fromFile(file).toString();
                Log.i(TAG, "getFallbackTheme offline " + path);
            }
        }

        try {
            if (path.startsWith("asset://")) {
                String assetPath = Uri.parse(path).getEncodedPath();
                // AssetManager.open takes a path relative to the assets root, without a leading
                // slash.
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
            e.printStackTrace();
            // The main process cannot run without a default theme, so it fails hard here; other
            // processes get null.
            if (StbApp.sApp.isMainApp) {
                throw new RuntimeException("failed to loading default theme file,please check the " + path);
            } else {
                // 非主进程只记录失败
                Log.w(TAG, "load default theme failed for ext process");
                return null;
            }
        }
    }

    private static void initFileSync() {
        fileSync = new FileSync(saveFolder, URL_THEME);
        // 30 * 1000 ms, that is 30 s.
        fileSync.networkConnectionWaitDelay = 30 * 1000;
        fileSync.setListener(fileUpdateListener);
        // The failure listener only applies when there is a bundled theme to fall back to.
        if (BusinessConfig.sUseDefaultThemeFile) {
            fileSync.setOnFileFailedListener(onFileFailedListener);
        }
    }

    public static File getSyncedThemeFile() {
        return fileSync.getFile(URL_THEME);
    }

    public static boolean reloadThemeFromUrl() {
        String url = HomedDataManager.getThemeConfigUrl();
        Log.d(TAG, "reloadThemeFromUrl url=" + url + ", isOnlineTheme = " + isOnlineTheme);
        // Nothing to do while the online theme from the same URL is showing, or when no URL is
        // configured.
        if (isOnlineTheme && (url == null || url.equals(URL_THEME))) {
            Log.d(TAG, "reloadTheme skip url not changed, " + URL_THEME);
            return false;
        }
        boolean urlChanged = !url.equals(URL_THEME);
        URL_THEME = url;
        // The old sync is stopped before rebuilding, since its listener would otherwise still
        // report for the old URL.
        if (fileSync != null) fileSync.stopSync();
        initFileSync();
        Log.d(TAG, "reloadTheme url = " + URL_THEME + ", urlChanged=" + urlChanged);
        fileSync.sync();
        boolean isDefaultTheme = false;
        // When switching away from the bundled theme or to a new URL, a file already synced for
        // this URL is tried right away.
        if (!isOnlineTheme || urlChanged) {
            File file = fileSync.getFile(URL_THEME);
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
                // Nothing is cached yet. fileUpdateListener applies the download when it arrives
                // and posts this state with OttoThemeFileUpdate.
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

    public static void syncTheme(boolean forceSync) {
        if (BusinessConfig.sUseDefaultThemeFile && !TextUtils.isEmpty(BusinessConfig.sPortalOfflineFolder)) {
            // With a bundled theme and an offline portal folder, downloads wait until a user logs
            // in.
            if (!StbApp.isLogin()) {
                Log.d(TAG, "skip theme sync for offline data");
            } else {
                fileSync.sync(forceSync);
            }
        } else {
            fileSync.sync(forceSync);
        }
    }

    public static Theme createTheme(String id, String primaryBgColor, String primaryFocusColor, String primaryFontName) {
        return createTheme(null, id, primaryBgColor, primaryFocusColor, primaryFontName);
    }

    public static Theme createTheme(ThemeConfig.ThemeItem light, String id, String primaryBgColor, String primaryFocusColor, String primaryFontName) {
        // Every derived field copies the value it has at this point. Callers that change
        // primaryTextFocusColor afterwards, like the built-in child and elder themes, leave the
        // selected, L1 and poster text colors at #f0f0f0.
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

    private static boolean loadThemeFromKV(File file) {
        // KV entries are written only by the main process (see loadTheme), so other processes
        // always parse the file.
        if (!StbApp.sApp.isMainApp) {
            return false;
        }
        Log.d(TAG, "loadThemeFromKV");
        int keyThemeSize = KVStore.defaultStore().decodeInt(KV_DEFAULT_THEME_SIZE);
        Log.d(TAG, "loadThemeFromKV size = " + keyThemeSize + ", fileLength = " + file.length());
        // The stored size is the byte count of the file last parsed. A different length means the
        // file was replaced or only partly downloaded, so the cached config is not used.
        if (keyThemeSize != file.length()) { //判断本地存储的文件是否下载完全
            return false;
        }
        ThemeConfig config = KVStore.defaultStore().decodeSerial(KV_DEFAULT_THEME, ThemeConfig.SERIALIZER);
        String url = KVStore.defaultStore().decodeString(KV_DEFAULT_THEME_URL);
        // Restores the URL the cached theme came from. fileSync follows a single URL, so it is
        // rebuilt only when that URL differs.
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

    protected static boolean loadTheme(File file) {
        Log.d(TAG, "loadTheme file=" + file.getAbsolutePath());
        long startTime = SystemClock.elapsedRealtime();
        try {
            // The stream is closed by loadTheme(InputStream, boolean), and the result is saved to
            // KV.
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
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            // The stream is read fully into memory so its exact byte count can be stored beside
            // the config for the size check in loadThemeFromKV.
            IOUtils.streamCopy(inputStream, out);
            Log.d(TAG, "loadTheme stream copy done length=" + out.size());
            ThemeConfig config = HomedDataManager.gson.fromJson(new InputStreamReader(new ByteArrayInputStream(out.toByteArray())), ThemeConfig.class);
            Log.d(TAG, "loadTheme parse done isOnlineTheme = " + isOnlineTheme);
            if (loadTheme(config)) {
                if (kvSave && StbApp.sApp.isMainApp) {
                    Log.d(TAG, "KV save theme version = " + config.version);
                    KVStore.defaultStore().encodeSerial(KV_DEFAULT_THEME, config, ThemeConfig.SERIALIZER);
                    // The bundled theme has no URL, so loading it keeps the last online URL in KV.
                    if (isOnlineTheme) {
                        KVStore.defaultStore().encode(KV_DEFAULT_THEME_URL, URL_THEME);
                    }
                    KVStore.defaultStore().encode(KV_DEFAULT_THEME_SIZE, out.size());
                    Log.d(TAG, "sHostDefaultToLive = " + BusinessConfig.sHostDefaultToLive);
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
}
