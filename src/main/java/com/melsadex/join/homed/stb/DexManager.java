/*
 * Downloads, checks and loads extra code for the host app at runtime, keeping three separate
 * stores under the app's folders. The operator dex or apk lives in files/dex and becomes the
 * package class loader. The whole-app patch is unpacked under files/app_patch. On-demand app items
 * are cached in cache/app_dex, each with its own DexClassLoader. checkUpdate runs processUpdate on
 * a worker thread, which saves the chosen version and entry class in SharedPreferences for loadDex
 * to use later. loadAppItem retries doLoadAppItem, reuses loaders held weakly in sLoadedApps and
 * records opened apps per day so that stale cache files can be removed.
 */
package com.melsadex.join.homed.stb;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;

import cn.melsadex.android.reflect.SysUtils;
import cn.melsadex.android.util.HashUtils;
import cn.melsadex.android.util.HttpUtils;
import cn.melsadex.android.util.IOUtils;
import cn.melsadex.android.util.StringUtils;

import com.melsadex.join.homed.stb.util.SplitResourcesLoader;
import com.melsadex.join.homed.stb.util.TimeHelper;

import dalvik.system.DexClassLoader;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * Used as the single instance sMe, so its preferences, operator loader and resource list are
 * shared by every caller.
 */
public class DexManager {
    /**
     * Also serves as the name of the SharedPreferences file and as the lock that serializes app
     * item downloads in doLoadAppItem.
     */
    static final String TAG = DexManager.class.getSimpleName();

    static final String KEY_DEX_VER = "dex_ver";
    static final String KEY_OP_APP_CLS = "op_app_cls";
    static final String KEY_URL = "url";

    /**
     * Created on first use by getSP. It holds dex_ver, op_app_cls and url, plus one string set of
     * opened app ids per all-digit day key.
     */
    private SharedPreferences sp;
    /**
     * Set before the update thread starts and cleared in its finally block, so a second
     * checkUpdate made during a run returns at once.
     */
    private boolean isUpdating = false;
    /**
     * The loader built by loadDex over files/dex, or null until loadDex succeeds. It is also the
     * parent for app item loaders.
     */
    private ClassLoader classLoader;
    /**
     * Apk paths whose resources loadDex added. doLoadAppItem puts them first in its list so they
     * are passed again together with each app item apk.
     */
    private List<String> resList;
    /**
     * URLs whose load thread is running. A url is added before the thread starts and removed in
     * its finally block, so a repeated request is dropped.
     */
    private final Set<String> loadingAppItems = Collections.synchronizedSet(new HashSet<String>());
    /**
     * Maps app id to its loader. The reference may be cleared once the loader is collected, and
     * then doLoadAppItem builds a new one.
     */
    private static final HashMap<String, WeakReference<ClassLoader>> sLoadedApps = new HashMap<>();

    public static final DexManager sMe = new DexManager();

    private DexManager() {
    }

    /**
     * Caches the preferences object from the first context it gets. The private file is named
     * after TAG.
     */
    private SharedPreferences getSP(Context ctx) {
        if (sp == null) {
            sp = ctx.getSharedPreferences(TAG, Context.MODE_PRIVATE);
        }
        return sp;
    }

    /**
     * Tries the loader built by loadDex first so that classes from the operator dex are found. It
     * falls back to the application loader while no dex has been loaded.
     */
    public static Class<?> loadClass(String clsName) throws ClassNotFoundException {
        ClassLoader classLoader = sMe.classLoader;
        if (classLoader != null) {
            return classLoader.loadClass(clsName);
        }

        return StbApp.sApp.getClassLoader().loadClass(clsName);
    }

    /**
     * Returns null both for an id that was never loaded and for one whose loader has already been
     * collected.
     */
    public static ClassLoader getAppClassLoader(String id) {
        synchronized (sLoadedApps) {
            WeakReference<ClassLoader> ref = sLoadedApps.get(id);
            return ref == null ? null : ref.get();
        }
    }

    /**
     * Joins every .dex and .apk file in files/dex into one colon-separated path and builds a
     * single DexClassLoader over it. It makes that loader the package loader, adds apk resources
     * and creates the operator app named in preferences. With reInit the running operator app is
     * swapped out. If the folder is missing or holds no such file, nothing changes.
     */
    public void loadDex(final Context ctx, boolean reInit) {
        File dex = new File(ctx.getFilesDir(), "dex");
        File lib = new File(ctx.getFilesDir(), "lib");
        File dexOpt = new File(ctx.getFilesDir(), "dexopt");

        File[] dexFiles = dex.listFiles();
        if (dexFiles != null) {
            StringBuilder sb = new StringBuilder();
            List<String> apkList = new ArrayList<>();
            for (File file : dexFiles) {
                // Only plain files with these two extensions count. The update.tmp file and the
                // dexopt output are ignored.
                if (file.isFile() && (file.getName().endsWith(".dex") || file.getName().endsWith(".apk"))) {
                    if (file.getName().endsWith(".apk")) {
                        apkList.add(file.getAbsolutePath());
                    }

                    if (sb.length() > 0) {
                        sb.append(":");
                    }
                    sb.append(file.getAbsolutePath());
                }
            }

            // Null when lib is missing or empty, so the loader then gets no native library path.
            String libPath = getLibPath(lib);
            if (sb.length() > 0) {
                if (!dexOpt.exists()) {
                    dexOpt.mkdirs();
                }

                try {
                    // On a second call the old loader's parent is reused, so the new loader
                    // replaces the previous one instead of chaining onto it.
                    ClassLoader parent = classLoader == null ? ctx.getClassLoader() : classLoader.getParent();

                    Log.d(TAG, "loadPatch " + sb.toString() + ", classLoader = " + ctx.getClassLoader());
                    classLoader = new DexClassLoader(sb.toString(),
                            dexOpt.getAbsolutePath(), libPath, parent);
                    Context baseContext = SysUtils.currentApplication().getBaseContext();
                    // Writes the new loader into the LoadedApk of the application's base context.
                    // Later lookups made through the package info then use the patched classes.
                    hookPackageClassLoader(baseContext, classLoader);

                    if (apkList.size() > 0) {
                        // An apk also carries resources. Its path is kept in resList so that
                        // doLoadAppItem can pass it again.
                        SplitResourcesLoader.loadResources(baseContext, baseContext.getResources(), apkList);
                        resList = apkList;
                    }

                    // The entry class was saved by processUpdate only after a test load succeeded.
                    // An empty value leaves the current operator app in place.
                    String opCls = getSP(ctx).getString(KEY_OP_APP_CLS, null);
                    if (!TextUtils.isEmpty(opCls)) {
                        BaseOperatorApp opApp = (BaseOperatorApp)classLoader.loadClass(opCls)
                                .asSubclass(BaseOperatorApp.class).newInstance();

                        Log.d(TAG, "load operator app " + opApp);
                        // The app is already created, so the old operator app is released and the
                        // new one is run through both creation callbacks here. Without reInit the
                        // instance is only assigned.
                        if (reInit) {
                            StbApp.sApp.mOpApp.release();
                            StbApp.sApp.mOpApp = opApp;
                            StbApp.sApp.mOpApp.onAppCreateBegin(StbApp.sApp);
                            StbApp.sApp.mOpApp.onAppCreateEnd(StbApp.sApp);
                        } else {
                            StbApp.sApp.mOpApp = opApp;
                        }
                    }

                    Log.d(TAG, "loadPatch end classLoader = " + ctx.getClassLoader());
                } catch (Throwable e) {
                    Log.w(TAG, e);
                }
            }
        }
    }

    /**
     * Returns the folder path only when the folder holds at least one entry, and null otherwise.
     */
    private String getLibPath(File lib) {
        String libPath = null;
        File[] libFiles = lib.listFiles();
        if (libFiles != null && libFiles.length > 0) {
            libPath = lib.getAbsolutePath();
        }
        return libPath;
    }

    /**
     * Returns without doing anything if an update is already running or the URL is empty. A URL
     * saved by setUpdateUrl overrides the BusinessConfig default.
     */
    public void checkUpdate(final Context ctx) {
        if (isUpdating) {
            return;
        }

        final SharedPreferences sp = getSP(ctx);
        final String url = sp.getString(KEY_URL, BusinessConfig.sDexUpdateUrl);
        if (TextUtils.isEmpty(url)) {
            return;
        }
        // Set on the calling thread before start, so a call made straight after this one already
        // sees it.
        isUpdating = true;
        new Thread() {
            @Override
            public void run() {
                try {
                    processUpdate(ctx, url);
                } catch (Exception e) {
                    Log.w(TAG, "update failed", e);
                } finally {
                    isUpdating = false;
                }
            }
        }.start();
    }

    public String getPatchResult() {
        return System.getProperty("app.patch.result");
    }

    public File getPatchRoot() {
        return new File(StbApp.sApp.getFilesDir(), "app_patch");
    }

    /**
     * Takes the text before the first '@'. For example, "20105@0" gives app_patch/20105. Returns
     * null when the property is absent or has no '@'.
     */
    public File getCurrentPatchFolder() {
        File folder = getPatchRoot();
        String result = getPatchResult();
        if (result != null) {
            int idx = result.indexOf("@");
            if (idx != -1) {
                String ver = result.substring(0, idx);
                return new File(folder, ver + "");
            }
        }
        return null;
    }

    /**
     * Fetches the JSON list, hands any app_patch on to processPatchUpdate and picks one dex item
     * for host version 20000. If the picked file_ver differs from the installed one, it downloads
     * the file, checks its MD5 and test-loads it. It then removes other files and saves the
     * version and entry class for the next loadDex. A nonzero status leaves everything as it was.
     */
    private void processUpdate(Context ctx, String url) throws Exception {
        Log.d(TAG, "check update " + url);
        String data = HttpUtils.syncGet(url);
        RespDexList dexList = HomedDataManager.gson.fromJson(data, RespDexList.class);
        if (dexList.status != 0) {
            return;
        }

        SharedPreferences sp = getSP(ctx);
        DexItem best = null;
        // Starts at the host version 20000 and is raised to the patch's app_ver. With
        // app_patch.app_ver 20100, items needing up to 20100 become eligible.
        int appVer = 20000;
        if (dexList.app_patch != null) {
            appVer = Math.max(appVer, dexList.app_patch.app_ver);
            processPatchUpdate(ctx, dexList.app_patch, url);
        }
        Log.d(TAG, "check update appVer = " + appVer + ", currentVer = 20000");

        // Skips items that need a newer host, and items whose max_app_ver, with 0 meaning no
        // limit, is below 20000. An item needing exactly 20000 ends the loop and replaces any
        // earlier pick, even one with a higher app_ver. Otherwise the highest app_ver wins. For
        // example, with appVer 20100, items 19000 and 20050 give 20050.
        for (DexItem item : dexList.list) {
            if (item.app_ver > appVer || (item.max_app_ver > 0 && item.max_app_ver < 20000)) {
                continue;
            }

            if (item.app_ver == 20000) {
                best = item;
                break;
            }

            if (best == null || item.app_ver > best.app_ver) {
                best = item;
            }
        }

        File dex = new File(ctx.getFilesDir(), "dex");
        File lib = new File(ctx.getFilesDir(), "lib");
        File dexOpt = new File(ctx.getFilesDir(), "dexopt");
        // With no eligible item, every preference is cleared, including url and the day sets, and
        // all three folders are removed. The next loadDex then finds nothing to load.
        if (best == null) {
            Log.d(TAG, "no matching dex file, clean up");
            sp.edit()
                    .clear()
                    .apply();

            IOUtils.deleteRecursive(dexOpt);
            IOUtils.deleteRecursive(dex);
            IOUtils.deleteRecursive(lib);
            return;
        }

        String ver = sp.getString(KEY_DEX_VER, null);
        // The same file_ver as the installed one means no download happens.
        if (StringUtils.compare(ver, best.file_ver) == 0) {
            Log.d(TAG, "No update required");
            return;
        }

        // The extension is taken from the last dot, so "op/stb.apk" gives ".apk". A name without a
        // dot is treated as ".dex".
        String ext = ".dex";
        int index = best.file.lastIndexOf(".");
        if (index != -1) {
            ext = best.file.substring(index);
        }

        String fileUrl;
        if (best.file.startsWith("http://") || best.file.startsWith("https://")) {
            fileUrl = best.file;
        } else {
            fileUrl = url.substring(0, url.lastIndexOf('/') + 1) + best.file;
        }

        // The download goes to a temporary file in the dex folder. The outer finally deletes it
        // whatever the outcome.
        File temp = new File(dex, "update.tmp");
        dex.mkdirs();
        dexOpt.mkdirs();

        try {
            OutputStream os = new FileOutputStream(temp);
            HttpUtils.syncGet(fileUrl, null, null, os);
            if (HashUtils.checkMD5(best.md5, temp)) {
                File target;
                try {
                    // Only a file that passed the MD5 check is renamed, to update_<file_ver><ext>,
                    // for example update_7.apk.
                    String dstName = "update_" + best.file_ver + ext;
                    target = new File(dex, dstName);
                    temp.renameTo(target);
                } finally {
                    temp.delete();
                }

                try {
                    // loading once verifies the new file and produces its optimized dex
                    ClassLoader test = new DexClassLoader(target.getAbsolutePath(),
                            dexOpt.getAbsolutePath(), null, ctx.getClassLoader());

                    // Native libraries are rebuilt from the new file. A .dex update leaves lib
                    // empty.
                    IOUtils.deleteRecursive(lib);
                    if (".apk".equalsIgnoreCase(ext)) {
                        unzipLibs(target, lib, dex, target.getName());
                    }

                    // Removes every other file in the dex folder, so that loadDex later builds its
                    // path from this update alone.
                    File[] dexFiles = dex.listFiles();
                    if (dexFiles != null) {
                        for (File file : dexFiles) {
                            if (!file.getName().equals(target.getName())) {
                                file.delete();
                            }
                        }
                    }

                    File[] dexOptFiles = dexOpt.listFiles();
                    if (dexOptFiles != null) {
                        for (File file : dexOptFiles) {
                            if (!file.getName().equals(target.getName())) {
                                file.delete();
                            }
                        }
                    }

                    // Version and entry class are saved only after the test load. They take effect
                    // the next time loadDex runs.
                    sp.edit()
                            .putString(KEY_DEX_VER, best.file_ver)
                            .putString(KEY_OP_APP_CLS, best.entry)
                            .apply();

                    Log.d(TAG, "update success to ver: " + best.file_ver);
                } catch (Throwable e) {
                    Log.w(TAG, "load new dex failed", e);
                    target.delete();
                }
            } else {
                Log.d(TAG, "update failed md5 not match");
            }
        } finally {
            temp.delete();
        }
    }

    /**
     * Extracts native libraries from an apk into lib, one per file name. When the VM cannot load
     * multidex by itself, it also extracts the secondary classesN.dex entries into dex as
     * <dexName>_<entry>. Any error is rethrown as a RuntimeException, which the callers' catch
     * blocks handle.
     */
    public static void unzipLibs(File zip, File lib, File dex, String dexName) {
        ZipFile inZip = null;
        try {
            boolean isMultidexCapable = SysUtils.isVMMultidexCapable();
            Log.d(TAG, "unzipLibs support multidex = " + isMultidexCapable);

            inZip = new ZipFile(zip);
            Enumeration<? extends ZipEntry> entries = inZip.entries();
            ZipEntry entry, so = null, multiClass;
            BufferedInputStream bis;
            // one .so per file name, preferring the entry of the device's own ABI
            Map<String, ZipEntry> bestSO = new HashMap<>();
            while (entries.hasMoreElements()) {
                entry = entries.nextElement();
                String entryName = entry.getName();
                if (!entry.isDirectory()) {
                    if (entryName.startsWith("lib/")) {
                        if (!lib.exists()) {
                            lib.mkdirs();
                        }
                        String fileName = entryName.substring(entryName.lastIndexOf('/'));
                        // An entry under the device's own ABI always overwrites, and another ABI
                        // only fills a name not yet seen. So on an armeabi-v7a device,
                        // lib/armeabi/libx.so followed by lib/armeabi-v7a/libx.so keeps the v7a
                        // copy, and so does the reverse order.
                        if (entryName.startsWith("lib/" + Build.CPU_ABI + "/")) {
                            bestSO.put(fileName, entry);
                        } else if (!bestSO.containsKey(fileName)) {
                            bestSO.put(fileName, entry);
                        }
                    } else if (!isMultidexCapable
                            && entryName.startsWith("classes") && entryName.endsWith(".dex")
                            && !entryName.equals("classes.dex")) {
                        multiClass = entry;
                        Log.d(TAG, "unzip secondary dex entry: " + multiClass.getName());
                        if (!dex.exists()) {
                            dex.mkdirs();
                        }
                        String name = dexName + "_" + multiClass.getName();
                        File dexTarget = new File(dex, name);
                        // The entry name is part of the target path, so a name that resolves
                        // outside dex is skipped rather than written.
                        if (!isInside(dex, dexTarget)) {
                            Log.w(TAG, "skip dex entry outside target folder: " + multiClass.getName());
                            continue;
                        }
                        bis = new BufferedInputStream(inZip.getInputStream(multiClass));
                        IOUtils.streamCopy(bis, new FileOutputStream(dexTarget), true);
                    }
                }
            }

            // Files are written only after the whole scan, so each name gets just its chosen
            // entry.
            for (Map.Entry<String, ZipEntry> it : bestSO.entrySet()) {
                so = it.getValue();
                Log.d(TAG, "unzip so entry: " + so.getName());
                bis = new BufferedInputStream(inZip.getInputStream(so));
                String name = it.getKey();
                File soTarget = new File(lib, name);
                IOUtils.streamCopy(bis, new FileOutputStream(soTarget), true);
            }
        } catch (Exception e) {
            e.printStackTrace();
            throw new RuntimeException(e);
        } finally {
            try {
                // If the ZipFile constructor failed, inZip is null here, and the resulting
                // exception is swallowed together with any close error.
                inZip.close();
            } catch (Exception e) {

            }
        }
    }

    /**
     * Copies the nested assets/loading.zip into root/loading.zip, then flattens its entries by
     * their last path segment. Files ending in .json go to root, .dex to dex and .so to lib, and
     * other files are ignored. Errors are logged, not thrown.
     */
    public static void unzipLoadingPlugins(File zip, File lib, File dex, File root) {
        ZipFile inZip = null;
        File temp = null;
        try {
            inZip = new ZipFile(zip);
            ZipEntry entry = inZip.getEntry("assets/loading.zip");
            if (entry != null) {
                Log.d(TAG, "unzipLoadingPlugins entry=" + entry);
                temp = new File(root, "loading.zip");
                IOUtils.streamCopy(inZip.getInputStream(entry), new FileOutputStream(temp));

                ZipFile zipPlugin = new ZipFile(temp);
                Enumeration<? extends ZipEntry> entries = zipPlugin.entries();
                while (entries.hasMoreElements()) {
                    entry = entries.nextElement();
                    String entryName = entry.getName();
                    if (!entry.isDirectory()) {
                        Log.d(TAG, "check plugin entry " + entryName);
                        // "a/b/x.so" becomes "x.so", so a later entry with the same name
                        // overwrites an earlier one.
                        String fileName = entryName.substring(entryName.lastIndexOf('/') + 1);
                        Log.d(TAG, "entry fileName = " + fileName);
                        if (fileName.endsWith(".json")) {
                            IOUtils.streamCopy(zipPlugin.getInputStream(entry),
                                    new FileOutputStream(new File(root, fileName)), true);
                        } else if (fileName.endsWith(".dex")) {
                            if (!dex.exists()) {
                                dex.mkdirs();
                            }

                            IOUtils.streamCopy(zipPlugin.getInputStream(entry),
                                    new FileOutputStream(new File(dex, fileName)), true);
                        } else if (fileName.endsWith(".so")) {
                            if (!lib.exists()) {
                                lib.mkdirs();
                            }

                            IOUtils.streamCopy(zipPlugin.getInputStream(entry),
                                    new FileOutputStream(new File(lib, fileName)), true);
                        }
                    }
                }

                zipPlugin.close();
            }
        } catch (Exception e) {
            Log.w(TAG, e);
        } finally {
            if (inZip != null) {
                try {
                    inZip.close();
                } catch (Exception e) {
                }

                if (temp != null) {
                    temp.delete();
                }
            }
        }
    }

    /**
     * Installs a whole-app patch into files/app_patch/<app_ver> when it is newer than host version
     * 20000 and not already the running patch. After a verified download and a full unzip, every
     * other version folder is removed and the dex files are pre-optimized.
     */
    private void processPatchUpdate(Context ctx, DexItem item, String url) throws Exception {
        if (item.app_ver <= 20000) {
            Log.d(TAG, "patch version " + item.app_ver + " <= current 20000");
            return;
        }

        String result = System.getProperty("app.patch.result");
        // For example, app_ver 20105 with result "20105@0" does nothing. Any other state, such as
        // "20105@3", deletes that version's folder, and nothing is downloaded.
        if (result != null && result.startsWith(item.app_ver + "@")) {
            Log.d(TAG, "Ignore already loaded patch, patch result = " + result);
            if (!result.endsWith("@0")) {
                File folder = new File(new File(ctx.getFilesDir(), "app_patch"), String.valueOf(item.app_ver));
                Log.d(TAG, "delete failed patch " + folder.getAbsolutePath());
                IOUtils.deleteRecursive(folder);
            }
            return;
        }

        // A fixed temporary path in filesDir, deleted in the finally block.
        File temp = new File(ctx.getFilesDir(), "patch_update.tmp");
        try {
            String fileUrl;
            if (item.file.startsWith("http://") || item.file.startsWith("https://")) {
                fileUrl = item.file;
            } else {
                fileUrl = url.substring(0, url.lastIndexOf('/') + 1) + item.file;
            }

            Log.d(TAG, "download patch " + fileUrl);
            OutputStream os = new FileOutputStream(temp);
            HttpUtils.syncGet(fileUrl, null, null, os);

            if (HashUtils.checkMD5(item.md5, temp)) {
                File updateFolder = new File(ctx.getFilesDir(), "app_patch");
                // If the root folder cannot be created, the method gives up quietly, and the
                // finally block still removes the download.
                if (!updateFolder.exists() && !updateFolder.mkdirs()) {
                    return;
                }

                // Any old copy of this version is wiped first, so the unzip starts from an empty
                // folder.
                File selected = new File(updateFolder, String.valueOf(item.app_ver));
                if (selected.exists()) {
                    IOUtils.deleteRecursive(selected);
                }
                selected.mkdirs();

                File[] folders;
                // Other version folders are deleted only after a full unzip. A failed unzip leaves
                // the partial folder and the older ones in place.
                boolean isOK = unzip(temp, selected);
                if (isOK) {
                    folders = updateFolder.listFiles();
                    if (folders != null) {
                        for (File folder : folders) {
                            if (folder.isDirectory() && !selected.getName().equals(folder.getName())) {
                                Log.d(TAG, "delete other patch folder " + folder.getAbsolutePath());
                                IOUtils.deleteRecursive(folder);
                            }
                        }
                    }

                    dexOpt(ctx, selected);
                }
            } else {
                Log.d(TAG, "patch failed md5 mismatch");
            }
        } finally {
            temp.delete();
        }
    }

    /**
     * Builds a DexClassLoader over every file in <selected>/dex with <selected>/dexopt as its
     * output folder. The loader is not kept and no class is loaded from it. Nothing happens when
     * the dex folder is missing or empty.
     */
    public static void dexOpt(Context ctx, File selected) {
        File dex = new File(selected, "dex");
        File dexOpt = new File(selected, "dexopt");
        File[] dexFiles = dex.listFiles();
        if (dexFiles != null && dexFiles.length > 0) {
            StringBuilder sb = new StringBuilder();
            for (File file : dexFiles) {
                if (sb.length() > 0) {
                    sb.append(':');
                }
                sb.append(file.getAbsolutePath());
            }

            String dexPath = sb.toString();
            Log.d(TAG, "load dex: " + dexPath);
            if (!dexOpt.exists()) {
                dexOpt.mkdirs();
            }

            DexClassLoader test = new DexClassLoader(dexPath, dexOpt.getAbsolutePath(), null, ctx.getClassLoader());
            Log.d(TAG, "load patch dex end");
        }
    }

    /**
     * Prunes app_patch against the running patch version taken from the property. Newer folders
     * whose state file does not start with "1" are deleted. At most one older folder whose state
     * starts with "1" survives, because each one found replaces and deletes the previous one.
     * Other older folders are deleted. For example, with 20105 running, 20200 with state "2" and
     * 20090 with no state are deleted, while 20100 with state "1", 20105 and "0" stay.
     */
    public static void clearObsoletePatch(Context ctx) {
        File folder = new File(ctx.getFilesDir(), "app_patch");
        String result = System.getProperty("app.patch.result");
        Log.d(TAG, "clearObsoletePatch patch.result=" + result);
        if (result != null) {
            int idx = result.indexOf("@");
            if (idx != -1) {
                String ver = result.substring(0, idx);
                // Throws NumberFormatException if the text before '@' is not an integer.
                int intVer = Integer.parseInt(ver);
                File[] files = folder.listFiles();
                if (files != null && files.length > 0) {
                    File best = null;
                    int bestVer = 0;
                    for (File file : files) {
                        String fname = file.getName();
                        // Only all-digit directory names are patch folders, and other entries are
                        // left untouched.
                        if (TextUtils.isDigitsOnly(fname) && file.isDirectory()) {
                            int intName = Integer.parseInt(fname);
                            File state = new File(file, "state");
                            if ("0".equals(fname) || intName >= intVer) {
                                if (intName > intVer && state.exists()) {
                                    String stateStr = IOUtils.loadFileText(state.getAbsolutePath(), "UTF-8");
                                    if (stateStr != null && !stateStr.startsWith("1")) {
                                        Log.d(TAG, "clear error patch ver " + fname + ", state = " + stateStr);
                                        IOUtils.deleteRecursive(file);
                                    }
                                }
                            } else {
                                if (intVer > bestVer && state.exists()) {
                                    String stateStr = IOUtils.loadFileText(state.getAbsolutePath(), "UTF-8");
                                    if (stateStr != null && stateStr.startsWith("1")) {
                                        if (best != null) {
                                            Log.d(TAG, "clear obsolete patch ver " + bestVer);
                                            IOUtils.deleteRecursive(best);
                                        }

                                        best = file;
                                        bestVer = intName;
                                        continue;
                                    }
                                }

                                Log.d(TAG, "clear obsolete patch ver " + fname);
                                IOUtils.deleteRecursive(file);
                            }
                        }
                    }

                    Log.d(TAG, "clearObsoletePatch best = " + best);
                }
            }
        }
    }

    /**
     * Extracts every entry under destination and creates parent folders as needed. It returns
     * false on any error, including an entry that resolves outside destination such as "../x".
     * Files written before the error stay on disk.
     */
    public static boolean unzip(File zip, File destination) {
        ZipFile inZip = null;
        try {
            destination.mkdirs();
            inZip = new ZipFile(zip);
            Enumeration<? extends ZipEntry> entries = inZip.entries();
            ZipEntry entry;
            BufferedInputStream bis;
            while (entries.hasMoreElements()) {
                entry = entries.nextElement();
                String entryName = entry.getName();
                File destFile = new File(destination, entryName);
                if (!isInside(destination, destFile)) {
                    throw new IOException("zip entry outside destination: " + entryName);
                }
                File destinationParent = destFile.getParentFile();
                if (destinationParent != null && !destinationParent.exists()) {
                    destinationParent.mkdirs();
                }

                if (!entry.isDirectory()) {
                    bis = new BufferedInputStream(inZip.getInputStream(entry));
                    IOUtils.streamCopy(bis, new FileOutputStream(destFile), true);
                }
            }

            return true;
        } catch (Exception e) {
            return false;
        } finally {
            if (inZip != null) {
                try {
                    inZip.close();
                } catch (Exception e) {

                }
            }
        }
    }

    /**
     * Canonical paths resolve ".." and links before the check. The added separator stops a sibling
     * such as "/data/dex2" from matching the base "/data/dex".
     */
    private static boolean isInside(File base, File file) throws IOException {
        String basePath = base.getCanonicalPath();
        String filePath = file.getCanonicalPath();
        return filePath.equals(basePath) || filePath.startsWith(basePath + File.separator);
    }

    /**
     * Reads ContextImpl.mPackageInfo by reflection and replaces its LoadedApk.mClassLoader, so the
     * context must be a ContextImpl, such as an application's base context. Any reflection failure
     * is logged and gives false.
     */
    private static boolean hookPackageClassLoader(Context context, ClassLoader appClassLoaderNew) {
        try {
            Field packageInfoField = Class.forName("android.app.ContextImpl")
                    .getDeclaredField("mPackageInfo");
            packageInfoField.setAccessible(true);

            Object loadedApkObject = packageInfoField.get(context);

            Field appClassLoaderField = Class.forName("android.app.LoadedApk")
                    .getDeclaredField("mClassLoader");
            appClassLoaderField.setAccessible(true);
            appClassLoaderField.set(loadedApkObject, appClassLoaderNew);
            return true;
        } catch (Throwable e) {
            Log.w(TAG, e);
        }
        return false;
    }

    /**
     * Writes the URL only when it differs from the stored one, and only a non-empty new URL starts
     * a check. Storing null removes the key, so checkUpdate falls back to the default URL. An
     * empty string makes checkUpdate stop early.
     */
    public void setUpdateUrl(Context ctx, String url) {
        SharedPreferences sp = getSP(ctx);
        if (StringUtils.compare(url, sp.getString(KEY_URL, null)) != 0) {
            sp.edit().putString(KEY_URL, url).apply();
            if (!TextUtils.isEmpty(url)) {
                checkUpdate(ctx);
            }
        }
    }

    /**
     * Called at most once per accepted request, on the worker thread. It gets true with the item
     * and its loader, or false with nulls after every attempt has failed.
     */
    public interface AppItemResultListener {
        void onAppItemLoaded(boolean success, DexManager.AppItem appItem, ClassLoader classLoader);
    }

    /**
     * Stages follow doLoadAppItem: 1 is fetching item data, 2 is downloading (0, 70, 80 and 100),
     * 3 is building the loader and 4 is adding apk resources. Progress runs from 0 to 100.
     */
    public interface ProgressAppItemResultListener extends AppItemResultListener {
        void onStageProgress(int stage, int progress);
    }

    /**
     * A url that is already loading is skipped without calling the listener.
     */
    public void loadAppItem(Context ctx, String url, AppItemResultListener listener) {
        if (loadingAppItems.contains(url)) {
            Log.d(TAG, "skip duplicate loading app: " + url);
            return;
        }

        loadingAppItems.add(url);
        new Thread() {
            @Override
            public void run() {
                try {
                    syncLoadAppItem(url, ctx, listener);
                } finally {
                    loadingAppItems.remove(url);
                }
            }
        }.start();
    }

    /**
     * Reads _retry and _delay from the url's query. For example, "?_retry=2&_delay=3,10" allows
     * three attempts with waits of 3 s and then 10 s. If there are more retries than delays, the
     * last delay repeats. The defaults are no retry and 5 s. The failure callback comes only after
     * the last attempt.
     */
    private void syncLoadAppItem(String url, Context ctx, AppItemResultListener listener) {
        int errorRetry = 0;
        int[] retryDelay = new int[] {5000};
        if (!TextUtils.isEmpty(url)) {
            try {
                Uri uri = Uri.parse(url);
                String retry = uri.getQueryParameter("_retry");
                if (!TextUtils.isEmpty(retry)) {
                    errorRetry = Integer.parseInt(retry);
                }
                String delays = uri.getQueryParameter("_delay");
                if (!TextUtils.isEmpty(delays)) {
                    String[] secs = delays.split(",");
                    retryDelay = new int[secs.length];
                    for (int i = 0; i < secs.length; i++) {
                        retryDelay[i] = Integer.parseInt(secs[i]) * 1000;
                    }
                }
            } catch (Exception e) {
                Log.w(TAG, e);
            }
        }

        Log.d(TAG, "syncLoadAppItem retry = " + errorRetry + ", delay=" + Arrays.toString(retryDelay));
        for (int i = 0; i <= errorRetry; i++) {
            try {
                doLoadAppItem(ctx, url, listener);
                return;
            } catch (Throwable e) {
                Log.w(TAG, e);
            }

            if (i < errorRetry) {
                try {
                    Thread.sleep(retryDelay[Math.min(i, retryDelay.length - 1)]);
                } catch (Exception e) {
                    Log.w(TAG, e);
                }
            }
        }

        if (listener != null) {
            try {
                listener.onAppItemLoaded(false, null, null);
            } catch (Exception e) {
                Log.w(TAG, e);
            }
        }
    }

    private void doLoadAppItem(Context ctx, String url, AppItemResultListener listener) throws Throwable {
        Log.d(TAG, "doLoadAppItem " + url);
        ProgressAppItemResultListener progressListener = null;
        if (listener instanceof ProgressAppItemResultListener) {
            progressListener = (ProgressAppItemResultListener) listener;
        }

        AppItem appItem;
        if (url.startsWith("app://")) {
            // an app:// url carries the item fields as query parameters: file, md5, id, entry, ver
            Uri uri = Uri.parse(url);
            appItem = new AppItem();
            appItem.file = uri.getQueryParameter("file");
            appItem.md5 = uri.getQueryParameter("md5");
            appItem.id = uri.getQueryParameter("id");
            appItem.entry = uri.getQueryParameter("entry");
            appItem.file_ver = uri.getQueryParameter("ver");
            if (TextUtils.isEmpty(appItem.file_ver)) {
                // Without ver the item is marked "snapshot", which forces a fresh download on
                // every load.
                appItem.file_ver = "snapshot";
            }
        } else {
            HttpUtils.RequestContext options = new HttpUtils.RequestContext();
            options.useCache = true;
            String data = HttpUtils.syncGet(options, url, null, null, null);
            if (progressListener != null) {
                progressListener.onStageProgress(1, 100);
            }

            appItem = HomedDataManager.gson.fromJson(data, AppItem.class);
        }
        // Null data or a nonzero status counts as a failed attempt.
        if (appItem == null || appItem.status != 0) {
            throw new IOException("Failed to get appItem data");
        }

        if (appItem.app_ver > 20000) {
            throw new RuntimeException(appItem.id + " requires host version " + appItem.app_ver + " to run");
        }

        File dex = new File(ctx.getCacheDir(), "app_dex");
        dex.mkdirs();
        File dexOpt = new File(dex, "dexopt");
        dexOpt.mkdirs();

        String ext = ".dex";
        int index = appItem.file.lastIndexOf(".");
        if (index != -1) {
            ext = appItem.file.substring(index);
        }
        String targetName = appItem.id + "@" + appItem.file_ver + ext;

        File target = new File(dex, targetName);
        File lib = new File(dex, target.getName() + "@lib");

        ClassLoader classLoader = null;
        WeakReference<ClassLoader> ref = sLoadedApps.get(appItem.id);
        if (ref != null) {
            classLoader = ref.get();
        }
        // A loader is reused only while its weak reference is alive and the file still exists.
        if (classLoader != null && target.exists()) {
            Log.d(TAG, "use existing classloader id=" + appItem.id + ", " + classLoader);
        } else {
            // Downloads when the file is missing or empty, or for a snapshot. An existing
            // versioned file is used as it is.
            if (target.length() <= 0 || "snapshot".equals(appItem.file_ver)) {
                if (progressListener != null) {
                    progressListener.onStageProgress(2, 0);
                }

                String fileUrl;
                if (appItem.file.startsWith("http://") || appItem.file.startsWith("https://")) {
                    fileUrl = appItem.file;
                } else {
                    fileUrl = url.substring(0, url.lastIndexOf('/') + 1) + appItem.file;
                }

                // TAG is one shared string constant, so downloads for different app items run one
                // at a time across threads.
                synchronized (TAG) {
                    File temp = new File(dex, appItem.id + "_update.tmp");
                    Log.d(TAG, "download " + fileUrl);
                    OutputStream os = new FileOutputStream(temp);
                    HttpUtils.syncGet(fileUrl, null, null, os);

                    if (progressListener != null) {
                        progressListener.onStageProgress(2, 70);
                    }
                    // The old target is replaced only after the MD5 matches. A mismatch throws and
                    // leaves the old target file as it was.
                    if (HashUtils.checkMD5(appItem.md5, temp)) {
                        target.delete();
                        temp.renameTo(target);
                        if (".apk".equalsIgnoreCase(ext)) {
                            if (progressListener != null) {
                                progressListener.onStageProgress(2, 80);
                            }
                            unzipLibs(target, lib, dex, target.getName());
                        }

                        if (progressListener != null) {
                            progressListener.onStageProgress(2, 100);
                        }
                    } else {
                        throw new IOException("app " + appItem.file + " md5 dose not match " + appItem.md5);
                    }
                }
            }

            String libPath = getLibPath(lib);
            // Uses the same lock that getAppClassLoader takes, so readers see either the old entry
            // or the new one.
            synchronized (sLoadedApps) {
                if (progressListener != null) {
                    progressListener.onStageProgress(3, 0);
                }

                // Parent is the operator loader from loadDex when there is one, so app items can
                // see its classes.
                ClassLoader parent = this.classLoader;
                if (parent == null) {
                    parent = ctx.getClassLoader();
                }

                Log.d(TAG, "load dex " + target.getName() + ", parent=" + parent + ", libPath=" + libPath);
                classLoader = new DexClassLoader(target.getAbsolutePath(), dexOpt.getAbsolutePath(),
                        libPath, parent);

                Log.d(TAG, "dex loaded id=" + appItem.id + ", " + classLoader);
                if (progressListener != null) {
                    progressListener.onStageProgress(3, 100);
                }

                sLoadedApps.put(appItem.id, new WeakReference<>(classLoader));
            }
        }

        // The list passed holds the operator apks from loadDex followed by this apk.
        if (target.getName().endsWith(".apk")) {
            if (progressListener != null) {
                progressListener.onStageProgress(4, 0);
            }

            Application app = (Application) ctx.getApplicationContext();
            Context baseContext = app.getBaseContext();
            List<String> list = new ArrayList<>();
            if (this.resList != null) {
                list.addAll(this.resList);
            }
            list.add(target.getAbsolutePath());
            SplitResourcesLoader.loadResources(baseContext, baseContext.getResources(), list);

            if (progressListener != null) {
                progressListener.onStageProgress(4, 100);
            }
        }

        // Success is reported before cleanup, so other versions are deleted only after the
        // listener has returned.
        if (listener != null) {
            listener.onAppItemLoaded(true, appItem, classLoader);
        }

        File[] dexFiles = dex.listFiles();
        String prefix = appItem.id + "@";
        if (dexFiles != null) {
            for (File file : dexFiles) {
                if (file.getName().startsWith(prefix) && !file.getName().startsWith(target.getName())) {
                    if (file.isDirectory()) {
                        IOUtils.deleteRecursive(file);
                    } else {
                        file.delete();
                    }
                }
            }
        }

        File[] dexOptFiles = dexOpt.listFiles();
        if (dexOptFiles != null) {
            for (File file : dexOptFiles) {
                if (file.getName().startsWith(prefix) && !file.getName().equals(target.getName())) {
                    file.delete();
                }
            }
        }

        saveOpenedApp(ctx, appItem.id);
        Log.d(TAG, "doLoadAppItem end " + appItem.id);
    }

    /**
     * Adds id to the set stored under today's key, the text of TimeHelper.startWithDay(0). If the
     * id is already present, nothing is written.
     */
    private void saveOpenedApp(Context ctx, String id) {
        SharedPreferences sp = getSP(ctx);
        String key = String.valueOf(TimeHelper.startWithDay(0));
        Log.d(TAG, "saveOpenedApp key = " + key + ", id=" + id);

        boolean newDay = false;
        Set<String> set = sp.getStringSet(key, null);
        if (set != null && set.contains(id)) {
            return;
        }

        if (set == null) {
            newDay = true;
        }

        // A copy is made because a set returned by getStringSet must not be modified in place.
        if (set == null) {
            set = new HashSet<>();
        } else {
            set = new HashSet<>(set);
        }
        set.add(id);

        sp.edit().putStringSet(key, set).apply();
        // Cleanup runs only when the first id is stored under a new key.
        if (newDay) {
            clearExpiredApps(ctx, 30);
        }
    }

    /**
     * Day keys at or after TimeHelper.startWithDay(-maxDays) give the set of still-valid app ids,
     * and older day keys are removed. Then every cached file or folder in app_dex and its dexopt
     * whose name prefix before '@' is not a valid id is deleted.
     */
    private void clearExpiredApps(Context ctx, int maxDays) {
        SharedPreferences sp = getSP(ctx);
        Map<String, ?> all = sp.getAll();
        long min = TimeHelper.startWithDay(-maxDays);

        Set<String> validApps = new HashSet<>();
        List<String> expired = new ArrayList<>();
        Iterator<? extends Map.Entry<String, ?>> iterator = all.entrySet().iterator();
        Map.Entry<String, ?> entry;
        String key;
        long kt;
        while (iterator.hasNext()) {
            entry = iterator.next();
            key = entry.getKey();
            // Only all-digit keys holding a set are day records, so keys such as dex_ver and url
            // are skipped.
            if (key == null || !TextUtils.isDigitsOnly(key) || !(entry.getValue() instanceof Set)) {
                continue;
            }
            kt = Long.parseLong(key);
            if (kt >= min) {
                validApps.addAll((Set) entry.getValue());
            } else {
                expired.add(key);
            }
        }

        if (expired.size() > 0) {
            SharedPreferences.Editor editor = sp.edit();
            for (String k : expired) {
                editor.remove(k);
            }
            editor.apply();
        }

        Log.d(TAG, "validApps = " + validApps);
        File dex = new File(ctx.getCacheDir(), "app_dex");
        File dexOpt = new File(dex, "dexopt");
        File[] dexFiles = dex.listFiles();
        if (dexFiles != null) {
            for (File file : dexFiles) {
                String fname = file.getName();
                int idx = fname.indexOf('@');
                // Names without '@', such as the dexopt folder itself, are never deleted here.
                if (idx != -1) {
                    String appId = fname.substring(0, idx);
                    if (!validApps.contains(appId)) {
                        Log.d(TAG, "delete expired file " + file.getName());
                        if (file.isDirectory()) {
                            IOUtils.deleteRecursive(file);
                        } else {
                            file.delete();
                        }
                    }
                }
            }
        }

        File[] dexOptFiles = dexOpt.listFiles();
        if (dexOptFiles != null) {
            for (File file : dexOptFiles) {
                String fname = file.getName();
                int idx = fname.indexOf('@');
                if (idx != -1) {
                    String appId = fname.substring(0, idx);
                    if (!validApps.contains(appId)) {
                        file.delete();
                    }
                }
            }
        }
    }

    /**
     * Returns the text of release_loading.json in the running patch's folder. It returns null when
     * the property has no '@' or the file does not exist.
     */
    public static String getCurrentVersionInfo() {
        File folder = new File(StbApp.sApp.getFilesDir(), "app_patch");
        String result = System.getProperty("app.patch.result");
        if (result != null) {
            int idx = result.indexOf("@");
            if (idx != -1) {
                String ver = result.substring(0, idx);
                File file = new File(folder, ver + "/release_loading.json");
                if (file.exists()) {
                    return IOUtils.loadFileText(file.getAbsolutePath(), "UTF-8");
                }
            }
        }
        return null;
    }

    /**
     * Filled by Gson. app_ver is the lowest host version the item needs, and max_app_ver is the
     * highest, with 0 meaning no limit. file is a relative name or an absolute URL, and entry is
     * the class name of the operator app.
     */
    public static class DexItem {
        public String file_ver;
        public String md5;
        public String file;
        public String entry;
        public int app_ver;
        public int max_app_ver;
    }

    /**
     * status 0 means success, and list holds the candidates that processUpdate checks.
     */
    public static class RespDexList {
        public int status;
        public List<DexItem> list;
        public DexItem app_patch;
    }

    /**
     * Adds its own status, which must be 0, and the id used in cache file names and as the
     * sLoadedApps key.
     */
    public static class AppItem extends DexItem {
        public int status;
        public String id;
    }
}
