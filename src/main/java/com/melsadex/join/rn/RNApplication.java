/*
 * Keeps one process-wide React Native application object. It owns the dynamic host, sets up where
 * native libraries load from and which fonts are used, and caches JS bundles under the app's files
 * directory in "react_native". startTask turns a URI into a background job: it parses extras,
 * switches the dev server if asked, and downloads or reuses a bundle. It then posts the bundle
 * load and the task start to the main thread. Bundles live at workingDir/id/ver/id.bundle, and the
 * "react_native" preferences map each id to its active version and id+"_last_used" to a timestamp.
 * Both cleanup methods read those keys and never delete the "main" bundle.
 */
package com.melsadex.join.rn;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Log;

import cn.melsadex.android.net.http.AsyncHttpClient;
import cn.melsadex.android.net.http.RequestParams;
import cn.melsadex.android.reflect.SysUtils;
import cn.melsadex.android.util.HashUtils;
import cn.melsadex.android.util.HttpUtils;
import cn.melsadex.android.util.IOUtils;
import cn.melsadex.android.util.IntentUtils;

import com.facebook.common.logging.FLogDefaultLoggingDelegate;
import com.facebook.react.ReactApplication;
import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.ReactContext;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.common.JavascriptException;
import com.facebook.react.jstasks.IPNTaskConfig;
import com.facebook.react.views.text.ReactFontManager;
import com.facebook.soloader.DirectorySoSource;
import com.facebook.soloader.SoLoader;
import com.melsadex.join.homed.stb.BusinessConfig;
import com.melsadex.join.homed.stb.CloudApi;
import com.melsadex.join.homed.stb.DexManager;
import com.melsadex.join.homed.stb.HomedDataManager;
import com.melsadex.join.homed.stb.StbApp;
import com.melsadex.join.homed.stb.util.TimeHelper;
import com.melsadex.join.homed.stbportal.ThemeManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.json.JSONObject;

public class RNApplication implements ReactApplication {
    static final String TAG = RNApplication.class.getSimpleName();

    /**
     * Built eagerly when the class initializes, so the constructor's side effects (SoLoader setup,
     * reading StbApp.sApp's files dir and preferences) happen on first reference to RNApplication
     * and need StbApp.sApp to already be set.
     */
    public static final RNApplication sMe = new RNApplication();
    /**
     * Names of tasks accepted by startTask whose background thread has not yet finished; used to
     * refuse a second request for the same task while the first is still downloading or being
     * queued.
     */
    private static final List<String> loadingTask = new ArrayList<>();

    public final DynamicRNHost mReactNativeHost;
    /**
     * Root for every cached bundle; the cleanup methods treat each direct subdirectory as one
     * bundle id.
     */
    private File workingDir;
    /**
     * Holds id -> active version and id_last_used -> millisecond timestamp; both are read by the
     * download and cleanup code.
     */
    private SharedPreferences sp;

    private RNApplication() {
        mReactNativeHost = new DynamicRNHost(SysUtils.currentApplication());

        FLogDefaultLoggingDelegate.getInstance().setApplicationTag("ReactNative");
        // SoLoader must be initialized before a source is prepended, so the patch folder's lib
        // directory goes in front of the sources init set up and its libraries are found before
        // the packaged ones.
        SoLoader.init(StbApp.sApp, false);
        File currentPatchFolder = DexManager.sMe.getCurrentPatchFolder();
        Log.d(TAG, "currentPatchFolder = " + currentPatchFolder);
        Log.d(TAG, "load c++_shared path: " + StbApp.getLibPath("c++_shared"));

        // Without a patch folder nothing is prepended; an IOException is only logged, so startup
        // continues with the default sources.
        if (currentPatchFolder != null) {
            try {
                DirectorySoSource source = new DirectorySoSource(new File(currentPatchFolder, "lib"), 0);
                Log.d(TAG, "prependSoSource " + source);
                SoLoader.prependSoSource(source);
            }catch (IOException e) {
                Log.d(TAG, "add so source error for " + currentPatchFolder, e);
            }
        }

        if (HomedDataManager.isSystemUser()) {
            Log.d(TAG, "setSystemLoadLibraryWrapper");
            // For the system user every SoLoader library load is routed to System.loadLibrary, and
            // each library name is logged.
            SoLoader.setSystemLoadLibraryWrapper((libName) -> {
                Log.d(TAG, "System.loadLibrary " + libName);
                System.loadLibrary(libName);
            });
        }
        workingDir = new File(StbApp.sApp.getFilesDir(), "react_native");
        sp = StbApp.sApp.getSharedPreferences("react_native", Context.MODE_PRIVATE);
        // Must come after workingDir and sp are assigned, because getCachedMainBundle reads both;
        // when no cached main file exists, jsBundleFile keeps the host's own default.
        File path = getCachedMainBundle();

        if ( path != null) {
            mReactNativeHost.jsBundleFile = path.getAbsolutePath();
            Log.d(TAG, "main jsBundleFile = " + mReactNativeHost.jsBundleFile);
        }

        // React Native 0.63.5 takes fonts only by family name and style, with no default font or
        // font factory: the theme's primary font is registered as the default family.
        Typeface primary = ThemeManager.mainTheme.primaryTypeface;
        // Loops over styles NORMAL through BOLD_ITALIC (four values), deriving each variant from
        // the primary typeface with Typeface.create; nothing is registered when the theme has no
        // primary typeface.
        if (primary != null) {
            for (int style = Typeface.NORMAL; style <= Typeface.BOLD_ITALIC; style++) {
                ReactFontManager.getInstance().setTypeface("sans-serif", style, Typeface.create(primary, style));
            }
        }
    }
    
    /**
     * Logs the loaded and pending bundle paths plus any extra JSON data, finishes the foreground
     * activity only if it is a MainActivity, then clears the host; if no React context exists yet,
     * the host is not cleared.
     */
    public static void onFatalException(JavascriptException exception) {
        Log.e("RN_ERROR", "onFatalException bundles: " + getLoadedBundles(), exception);
        String extraDataAsJson = exception.getExtraDataAsJson();
        if (extraDataAsJson != null) {
            Log.e("RN_ERROR", extraDataAsJson);
        }

        Activity activity = StbApp.sApp.getCurrentActivity();
        if (activity instanceof MainActivity) {
            activity.finish();
        }

        ReactContext context = sMe.mReactNativeHost.getReactInstanceManager().getCurrentReactContext();
        if (context != null) {
            // clear runs on the context's UI queue thread rather than on the caller's thread.
            context.runOnUiQueueThread(sMe.mReactNativeHost::clear);
        }
    }

    @Override
    public DynamicRNHost getReactNativeHost() {
        return mReactNativeHost;
    }

    public static void preload() {
        Log.d(TAG, "preload");
        // Starts building the React context in the background so that a later screen or task can
        // find it ready.
        sMe.getReactNativeHost().getReactInstanceManager().createReactContextInBackground();
    }

    /**
     * Does nothing without a current activity; otherwise the URI's app_name extra becomes the
     * component name, all intent extras become launch options, and a ReactOverlayFragment is shown
     * full-screen and translucent.
     */
    public static void showDialog(String uriString) {
        Activity activity = StbApp.sApp.getCurrentActivity();
        if (activity == null) {
            Log.d(TAG, "showDialog activity is null");
            return;
        }

        Intent intent = IntentUtils.getIntentFromUri(StbApp.sApp, Uri.parse(uriString));
        Bundle args = new Bundle();
        args.putString("arg_component_name", intent.getStringExtra("app_name"));
        args.putBundle("arg_launch_options", intent.getExtras());
        FragmentDialogWrapper fragmentDialog = FragmentDialogWrapper.newInstance(ReactOverlayFragment.class.getName(), args, android.R.style.Theme_Translucent_NoTitleBar_Fullscreen, false);
        fragmentDialog.show(activity.getFragmentManager(), "dialog");
    }

    /**
     * Returns true once the request is accepted, before any download or start, so true does not
     * mean the task ran. Example: "...?task=sync&ei_count=3&eb_force=true&timeout=5000" gives the
     * extras {count: 3, force: true} and a 5000 timeout.
     */
    public static boolean startTask(String uriString) {
        Uri uri = Uri.parse(uriString);
        String task = uri.getQueryParameter("task");
        if (TextUtils.isEmpty(task) || sMe.getReactNativeHost().isTaskRunning(task)
            || loadingTask.contains(task)) {
            return false;
        }

        // Added under the list's lock because the background thread removes entries from another
        // thread.
        synchronized (loadingTask) {
            loadingTask.add(task);
        }
        new Thread() {
            @Override
            public void run() {
                WritableMap extra = Arguments.createMap();
                // Only keys with an es_, ei_, eb_ or ed_ prefix become extras, stripped of the
                // three-character prefix; task, url and other plain keys are skipped. A value that
                // fails to parse, for example ei_count=abc, is dropped by the catch.
                for (String k : uri.getQueryParameterNames()) {
                    try {
                        if (k.startsWith("es_")) {
                            extra.putString(k.substring(3), String.valueOf(uri.getQueryParameter(k)));
                        } else if (k.startsWith("ei_")) {
                            extra.putInt(k.substring(3), Integer.parseInt(uri.getQueryParameter(k)));
                        } else if (k.startsWith("eb_")) {
                            extra.putBoolean(k.substring(3), Boolean.parseBoolean(uri.getQueryParameter(k)));
                        } else if (k.startsWith("ed_")) {
                            extra.putDouble(k.substring(3), Double.parseDouble(uri.getQueryParameter(k)));
                        }
                    } catch (Exception e){
                    }
                }

                // Stays 0 when the parameter is absent or not a valid long.
                long timeout = 0;
                String timeoutStr = uri.getQueryParameter("timeout");
                if (!TextUtils.isEmpty(timeoutStr)) {
                    try {
                        timeout = Long.parseLong(timeoutStr);
                    } catch (NumberFormatException e) {
                        Log.w(TAG, "invalid timeout " + timeoutStr);
                    }
                }
                IPNTaskConfig cfg = new IPNTaskConfig(task, extra, timeout, true);

                String bundleId = uri.getQueryParameter("bundle_id");
                String bundle_ver = uri.getQueryParameter("bundle_ver");
                String url = uri.getQueryParameter("url");

                String devUrl = uri.getQueryParameter("devUrl");
                // A new devUrl that differs from the current one resets the host on the main
                // thread, stores it statically and saves it as debug_http_host in the default
                // preferences. A missing devUrl while one is set clears it and resets the host.
                // The same devUrl changes nothing.
                if (!TextUtils.isEmpty(devUrl)) {
                    if (!TextUtils.equals(devUrl, DynamicRNHost.devUrl)) {
                        Log.d(TAG, "load devUrl " + devUrl);
                        new Handler(Looper.getMainLooper()).post(RNApplication.sMe.mReactNativeHost::clear);
                        DynamicRNHost.devUrl = devUrl;
                        SharedPreferences def = PreferenceManager.getDefaultSharedPreferences(StbApp.sApp);
                        def.edit().putString("debug_http_host", devUrl).apply();
                    }
                } else if (DynamicRNHost.devUrl != null) {
                    Log.d(TAG, "clear devUrl " + DynamicRNHost.devUrl);
                    DynamicRNHost.devUrl = null;
                    new Handler(Looper.getMainLooper()).post(RNApplication.sMe.mReactNativeHost::clear);
                }

                // Without a url the task starts on the main thread against whatever bundles the
                // host already has.
                if ( TextUtils.isEmpty(url)) {
                    new Handler(Looper.getMainLooper()).post(() -> {
                        RNApplication.sMe.mReactNativeHost.startTask(cfg);
                    });
                } else {
                    // The download uses "test" as the id when bundle_id is missing, while the
                    // JSFileEntry below gets the raw bundleId.
                    File localBundle = RNApplication.sMe.downloadBundle(bundleId == null ? "test" : bundleId, bundle_ver, url, uri.getQueryParameter("bundle_md5"));
                    // On download failure the task name is released so that a later request can
                    // retry.
                    if (localBundle == null) {
                        Log.d(TAG, "failed to download " + url);
                        synchronized (loadingTask) {
                            loadingTask.remove(task);
                        }
                        return;
                    }
                    new Handler(Looper.getMainLooper()).post(() -> {
                        Log.d(TAG, "start load " + localBundle.getAbsolutePath());
                        DynamicRNHost host = RNApplication.sMe.mReactNativeHost;
                        // startTask is passed as the callback to loadJsFile, so the task is
                        // started from the load of the downloaded bundle rather than directly
                        // here.
                        host.loadJsFile(new DynamicRNHost.JSFileEntry(0, bundleId, localBundle.getAbsolutePath()), () -> {
                            host.startTask(cfg);
                        });
                    });
                }
                // Removal happens right after the work is posted, so the name is freed once
                // queued, not when the task finishes.
                synchronized (loadingTask) {
                    loadingTask.remove(task);
                }
            }
        }.start();
        return true;
    }

    /**
     * One path per line, loaded entries first and pending ones after, each list read under its own
     * lock; returns an empty string when the host has no instance.
     */
    public static String getLoadedBundles() {
        StringBuilder sb = new StringBuilder();
        DynamicRNHost host = sMe.mReactNativeHost;
        if (host.hasInstance()) {
            synchronized (host.loadedJsFiles) {
                for (DynamicRNHost.JSFileEntry e : host.loadedJsFiles) {
                    sb.append(e.path).append("\n");
                }
            }

            synchronized (host.pendingJsFiles) {
                for (DynamicRNHost.JSFileEntry e : host.pendingJsFiles) {
                    sb.append(e.path).append("\n");
                }
            }
        }
        return sb.toString();
    }

    public File getCachedMainBundle() {
        // The active main version comes from the "main" preference; a null version resolves to the
        // "snapshot" folder.
        return getCachedBundle("main", sp.getString("main", null));
    }

    /**
     * Returns null rather than a path when no file is present.
     */
    public File getCachedBundle(String id, String ver) {
        File ret = getBundlePath(id, ver);
        if (ret.exists()) {
            return ret;
        }
        return null;
    }

    /**
     * Empty values fall back to defaults. Example: ("player", "12") gives
     * workingDir/player/12/player.bundle, and (null, null) gives
     * workingDir/main/snapshot/main.bundle.
     */
    public File getBundlePath(String id, String ver) {
        if (TextUtils.isEmpty(id)) {
            id = "main";
        }
        if (TextUtils.isEmpty(ver)) {
            ver = "snapshot";
        }
        return new File(workingDir, id + "/" + ver + "/" + id + ".bundle");
    }

    /**
     * Synchronized on the instance so that two threads do not write the same target file at once.
     * It returns the local bundle file, or null when no url can be found, the MD5 does not match,
     * the zip holds no .bundle, or an IOException occurs.
     */
    public synchronized File downloadBundle(String id, String ver, String url, String md5) {
        boolean isManifst = false;
        boolean requireSecure = Boolean.parseBoolean(BusinessConfig.getBuildConfig("RN_SECURE", "false"));
        if (requireSecure && !TextUtils.isEmpty(url) && !url.startsWith("asset://")) {
            url = null;
        }
        // The manifest is queried only when there is no url and the id is not empty; its data
        // supplies the zip url, MD5 and version, and isManifst marks that this version should
        // become active.
        if ( TextUtils.isEmpty(url) && !TextUtils.isEmpty(id)) {
            try {
                String reqUrl = (requireSecure ? CloudApi.HOST_CLOUD_SECURE : CloudApi.HOST_CLOUD) + BusinessConfig.getBuildConfig("RN_INFO_PATH", "/s/jshomeapp/tv/getRnAppInfo");

                RequestParams params = new RequestParams();
                params.put("appEnglishName", id);
                params.put("coreVersion", "2.0.4");
                params.put("useHermes", "true");
                params.put("operatorId", CloudApi.getOperatorUUID(1));
                params.put("tvAppId", SysUtils.getSysSpProp("ipanel.app.id"));
                // tvId is sent when PRIVACY_ENFORCE is unset or empty, or when a device id is
                // available.
                if (TextUtils.isEmpty(BusinessConfig.getBuildConfig("PRIVACY_ENFORCE")) || SysUtils.hasDeviceId()) {
                    params.put("tvId", SysUtils.getDeviceId());
                }
                reqUrl = AsyncHttpClient.getUrlWithQueryString(reqUrl, params);

                Log.i(TAG, "sync get " + reqUrl);
                String reqRet = HttpUtils.syncGet(reqUrl);
                JSONObject obj = new JSONObject(reqRet);
                JSONObject retData = obj.getJSONObject("data");

                url = retData.getString("packZipUrl");
                md5 = retData.getString("fileMd5");
                ver = retData.getString("versionCode");
                isManifst = true;
            } catch (Exception e) {
                Log.d(TAG, "failed to get app meta data", e);
                if (TextUtils.isEmpty(ver)) {
                    ver = getBundleVer(id);
                }
            }
        }
        Log.d(TAG, "downloadBundle id = " + id + ", ver = " + ver);

        File ret = getBundlePath(id, ver);
        Log.d(TAG, "local file = " + ret + ", len = " + ret.length() + ", localVer = " + getBundleVer(id));

        // Reused only if the file exists and the requested version equals the stored active one.
        // Example: ver "12" with "12" stored returns the cached file with no download, while a
        // stored "11" forces a new download.
        if (ret.exists() && ver != null && ver.equals(getBundleVer(id))) {
            updateBundleUsageTime(id);
            return ret;
        }

        if(TextUtils.isEmpty(url)) {
            return null;
        }
        // A zip is saved as id.bundle.zip next to the target and unpacked into the same version
        // folder.
        boolean isZip = url.endsWith(".zip");
        try {
            if (isZip) {
                ret = new File(ret.getAbsolutePath() + ".zip");
            }
            ret.getParentFile().mkdirs();

            Log.d(TAG, "downloadBundle url = " + url);
            HttpUtils.syncGet(url, null, null, new FileOutputStream(ret.getAbsolutePath()));
            // Checked only when an MD5 is supplied; a mismatch deletes the download and returns
            // null.
            if (!TextUtils.isEmpty(md5) && !HashUtils.checkMD5(md5, ret)) {
                Log.d(TAG, "bundle md5 not match url = " + url + ", md5 = " + md5);
                ret.delete();
                return null;
            }
            // A plain bundle is returned without calling setBundleVersion, so the active version
            // in preferences stays unchanged.
            if (!isZip) {
                updateBundleUsageTime(id);
                return ret;
            }
            // After unzipping, the archive is deleted and the first top-level entry ending in
            // .bundle is renamed to id.bundle.
            File parent = ret.getParentFile();
            DexManager.unzip(ret, parent);

            ret.delete();

            File bundleFile = null;

            File[] files = parent.listFiles();
            if (files == null) {
                return ret;
            }
            for (File f : files) {
                Log.d(TAG, " file in zip " + f.getName());
                if (f.getName().endsWith(".bundle")) {
                    bundleFile = f;
                    break;
                }
            }
            if (bundleFile == null) {
                Log.w(TAG, "No bundle file for " + url);
                return null;
            }

            ret = new File(parent, id + ".bundle");
            boolean renameRet = bundleFile.renameTo(ret);
            Log.d(TAG, "rename bundle " + bundleFile + ", ret = " + renameRet);

            // Only manifest downloads become the active version; setBundleVersion then removes
            // this id's other version folders.
            if (isManifst) {
                setBundleVersion(id, ver);
            }
            updateBundleUsageTime(id);
            return ret;
        } catch (IOException e) {
            Log.w(TAG, "downloadBundle failed for " + url, e);
        }
        // Reached only after an IOException; the partial file is deleted.
        ret.delete();
        return null;
    }

    public String getBundleVer(String id) {
        // Returns the stored active version for the id, or null when none was recorded.
        return sp.getString(id, null);
    }

    /**
     * Uses the same main/snapshot defaults as getBundlePath and does nothing if that file is
     * missing. Otherwise it records the version, touches the usage time and deletes every other
     * entry in workingDir/id. Example: with folders 11 and 12, setting 12 removes 11.
     */
    public void setBundleVersion(String id, String ver) {
        if (TextUtils.isEmpty(id)) {
            id = "main";
        }
        if (TextUtils.isEmpty(ver)) {
            ver = "snapshot";
        }
        Log.d(TAG, "setBundleVersion id = " + id + ", ver = " + ver);
        File local = getBundlePath(id, ver);
        if (!local.exists()) {
            return;
        }
        sp.edit().putString(id, ver).apply();
        updateBundleUsageTime(id);

        File dir = new File(workingDir, id);
        File[] list = dir.listFiles();
        if (list != null) {
            for (File f : list) {
                if (!TextUtils.equals(ver, f.getName())) {
                    Log.d(TAG, "delete obsolete bundle ver " + f.getAbsolutePath());
                    IOUtils.deleteRecursive(f);
                }
            }
        }
    }

    private void updateBundleUsageTime(String bundleId) {
        long currentTime = TimeHelper.currentTime();
        // Stored under bundleId + "_last_used", which is the key both cleanup methods read.
        sp.edit().putLong(bundleId + "_last_used", currentTime).apply();
        Log.d(TAG, "Updated usage time for bundle: " + bundleId + " at " + currentTime);
    }

    /**
     * Only values of 1 or more are accepted. Example: 7 days puts the cutoff at now minus
     * 604,800,000 ms.
     */
    public void deleteUnusedBundles(int daysUnused) {
        if (daysUnused <= 0) {
            Log.w(TAG, "Invalid days parameter: " + daysUnused);
            return;
        }

        long cutoffTime = TimeHelper.currentTime() - (daysUnused * 24L * 60L * 60L * 1000L);
        int deletedCount = 0;
        long freedSpace = 0;
        
        File[] bundleDirs = workingDir.listFiles();
        if (bundleDirs != null) {
            for (File bundleDir : bundleDirs) {
                if (bundleDir.isDirectory()) {
                    String bundleId = bundleDir.getName();

                    // Skip main bundle
                    if ("main".equals(bundleId)) {
                        continue;
                    }
                    
                    long lastUsed = sp.getLong(bundleId + "_last_used", 0);
                    
                    // If bundle was never used (0) or last used before cutoff time, delete it
                    if (lastUsed == 0 || lastUsed < cutoffTime) {
                        // Measured before deletion, because afterwards the folder would count as 0
                        // bytes.
                        long bundleSize = calculateFolderSize(bundleDir);
                        
                        try {
                            IOUtils.deleteRecursive(bundleDir);
                            // Also remove from SharedPreferences
                            sp.edit().remove(bundleId).remove(bundleId + "_last_used").apply();
                            deletedCount++;
                            freedSpace += bundleSize;
                            Log.i(TAG, "Deleted unused bundle: " + bundleId + ", last used: " + lastUsed + ", size: " + bundleSize);
                        } catch (Exception e) {
                            Log.w(TAG, "Failed to delete bundle: " + bundleId, e);
                        }
                    }
                }
            }
        }
        
        Log.i(TAG, "Deleted " + deletedCount + " unused bundles, freed " + freedSpace + " bytes");
    }

    /**
     * Example: 120 MB used with a 100 MB limit gives a 20 MB target, and non-main bundles are
     * deleted oldest first until at least 20 MB is freed. The total includes main, which is never
     * deleted, so when main alone exceeds the limit the loop runs out of candidates.
     */
    public void clearLeastActiveBundles(long maxStorageBytesUsed) {
        if (maxStorageBytesUsed <= 0) {
            Log.w(TAG, "Invalid storage limit: " + maxStorageBytesUsed);
            return;
        }
        
        // Calculate current total storage usage
        long currentStorageUsed = calculateTotalBundleStorage();
        
        if (currentStorageUsed <= maxStorageBytesUsed) {
            Log.d(TAG, "Current storage usage (" + currentStorageUsed + ") is within limit (" + maxStorageBytesUsed + ")");
            return;
        }
        
        // Get all bundles with their usage times and sizes
        List<BundleInfo> bundles = new ArrayList<>();
        File[] bundleDirs = workingDir.listFiles();
        
        if (bundleDirs != null) {
            for (File bundleDir : bundleDirs) {
                if (bundleDir.isDirectory()) {
                    String bundleId = bundleDir.getName();

                    // Skip main bundle
                    if ("main".equals(bundleId)) {
                        continue;
                    }
                    
                    long lastUsed = sp.getLong(bundleId + "_last_used", 0);
                    long size = calculateFolderSize(bundleDir);
                    
                    bundles.add(new BundleInfo(bundleId, bundleDir, lastUsed, size));
                }
            }
        }
        
        // Sort by last used time (oldest first)
        Collections.sort(bundles, new Comparator<BundleInfo>() {
            @Override
            public int compare(BundleInfo a, BundleInfo b) {
                // Bundles with no recorded use (0) sort first and are deleted first.
                return Long.compare(a.lastUsed, b.lastUsed);
            }
        });
        
        // Delete bundles until we're under the limit
        long targetReduction = currentStorageUsed - maxStorageBytesUsed;
        long actualReduction = 0;
        int deletedCount = 0;
        
        for (BundleInfo bundle : bundles) {
            // Checked before each deletion, so the last bundle deleted can take the reduction past
            // the target.
            if (actualReduction >= targetReduction) {
                break;
            }
            
            try {
                IOUtils.deleteRecursive(bundle.folder);
                // Also remove from SharedPreferences
                sp.edit().remove(bundle.bundleId).remove(bundle.bundleId + "_last_used").apply();
                actualReduction += bundle.size;
                deletedCount++;
                Log.i(TAG, "Deleted bundle for storage: " + bundle.bundleId + ", last used: " + bundle.lastUsed + ", size: " + bundle.size);
            } catch (Exception e) {
                Log.w(TAG, "Failed to delete bundle for storage: " + bundle.bundleId, e);
            }
        }
        
        Log.i(TAG, "Storage cleanup: deleted " + deletedCount + " bundles, reduced storage by " + actualReduction + " bytes");
    }
    
    /**
     * Sums every subdirectory, including main; loose files directly in workingDir are not counted.
     */
    private long calculateTotalBundleStorage() {
        long totalSize = 0;
        File[] bundleDirs = workingDir.listFiles();
        
        if (bundleDirs != null) {
            for (File bundleDir : bundleDirs) {
                if (bundleDir.isDirectory()) {
                    totalSize += calculateFolderSize(bundleDir);
                }
            }
        }
        
        return totalSize;
    }
    
    /**
     * Recurses into subdirectories; a null listing (not a directory, or unreadable) adds 0.
     */
    private long calculateFolderSize(File folder) {
        long size = 0;
        File[] files = folder.listFiles();
        
        if (files != null) {
            for (File file : files) {
                if (file.isDirectory()) {
                    size += calculateFolderSize(file);
                } else {
                    size += file.length();
                }
            }
        }
        
        return size;
    }

    /**
     * Snapshot of one bundle directory taken before sorting, so size and lastUsed reflect the
     * moment the list was built.
     */
    private static class BundleInfo {
        final String bundleId;
        final File folder;
        final long lastUsed;
        final long size;
        
        BundleInfo(String bundleId, File folder, long lastUsed, long size) {
            this.bundleId = bundleId;
            this.folder = folder;
            this.lastUsed = lastUsed;
            this.size = size;
        }
    }
}
