/*
 * Runs a React Native host whose main bundle path can be replaced at runtime and which can run
 * more JS files in the live instance. Loads and headless tasks requested before a React context
 * exists wait in pendingJsFiles, jsLoadedTask and pendingTasks. onReactContextInitialized then
 * drains them on the JS queue thread, and posts the callback and tasks to the UI queue.
 * loadedJsFiles prevents running the same file twice. mActiveTaskName and mActiveTaskMap stop two
 * tasks with the same key from running at once. clear() resets the loaded set, queued tasks,
 * callback, image tasks and resume count, and setMainJSBundleFile calls it before building a new
 * instance.
 */
package com.melsadex.join.rn;

import android.app.Activity;
import android.app.Application;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import cn.melsadex.android.net.imgcache.ImageFetcher;
import cn.melsadex.android.net.imgcache.SharedImageFetcher;
import cn.melsadex.android.reflect.SysUtils;

import com.BV.LinearGradient.LinearGradientPackage;
import com.facebook.common.logging.FLog;
import com.facebook.debug.debugoverlay.model.DebugOverlayTag;
import com.facebook.debug.holder.Printer;
import com.facebook.debug.holder.PrinterHolder;
import com.facebook.debug.tags.ReactDebugOverlayTags;
import com.facebook.react.PackageList;
import com.facebook.react.ReactInstanceManager;
import com.facebook.react.ReactNativeHost;
import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.CatalystInstance;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContext;
import com.facebook.react.bridge.UiThreadUtil;
import com.facebook.react.common.LifecycleState;
import com.facebook.react.devsupport.InspectorPackagerConnection;
import com.facebook.react.jstasks.HeadlessJsTaskContext;
import com.facebook.react.jstasks.HeadlessJsTaskEventListener;
import com.facebook.react.jstasks.IPNTaskConfig;
import com.facebook.react.modules.core.RCTNativeAppEventEmitter;
import com.github.wuxudong.rncharts.MPAndroidChartPackage;
import com.horcrux.svg.SvgPackage;
import com.melsadex.join.homed.stb.BusinessConfig;
import com.melsadex.join.homed.stb.HomedDataManager;
import com.melsadex.join.homed.stb.StbApp;
import com.melsadex.join.homed.stb.drawable.JsonFocusProcessor;
import com.melsadex.join.homed.stb.util.APNGImageProcessor;
import com.melsadex.join.rn.api.IPNPackage;
import com.oblador.vectoricons.VectorIconsPackage;
import com.reactnativecommunity.asyncstorage.AsyncStoragePackage;
import com.reactnativecommunity.slider.ReactSliderPackage;
import com.reactnativepagerview.PagerViewPackage;
import com.shopify.reactnative.flash_list.ReactNativeFlashListPackage;
import com.smallnew.smartassets.RNSmartassetsPackage;
import com.swmansion.gesturehandler.RNGestureHandlerPackage;
import com.swmansion.reanimated.ReanimatedPackage;
import com.swmansion.rnscreens.RNScreensPackage;
import com.th3rdwave.safeareacontext.SafeAreaContextPackage;
import com.tradle.react.UdpSocketsModule;
import com.wheelpicker.WheelPickerPackage;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.atomic.AtomicInteger;

import org.reactnative.maskedview.RNCMaskedViewPackage;

import su.elreza.reactnative.native9patch.RCTImageCapInsetPackage;

/**
 * 支持动态加载 jsbundle
 */
public class DynamicRNHost extends ReactNativeHost implements ReactInstanceManager.ReactInstanceEventListener, HeadlessJsTaskEventListener {
    /**
     * Developer support is on exactly when this is non-empty. Being static, it applies to every
     * host.
     */
    public static String devUrl;//for debug
    static final String TAG = DynamicRNHost.class.getSimpleName();
    /**
     * Returned by getJSMainModuleName while non-empty; otherwise the base class value is used.
     */
    protected String jsMainModuleName = "index";
    /**
     * Returned by getJSBundleFile; setMainJSBundleFile replaces it and rebuilds the instance.
     */
    protected String jsBundleFile;
    /**
     * Callback of the most recently queued loadJsFile call. Only one is kept, so a later queued
     * load overwrites an earlier callback. It runs once on the UI queue after the queued files
     * load and is then nulled.
     */
    protected Runnable jsLoadedTask;

    /**
     * Keys of headless tasks that have started and not finished yet. It is a concurrent set, so
     * isTaskRunning and invokeStartTask read it without the map's lock.
     */
    private final Set<String> mActiveTaskName = new CopyOnWriteArraySet<>();
    /**
     * Maps a task id to its key, so onHeadlessJsTaskFinish can release the key. Guarded by its own
     * monitor.
     */
    private final Map<Integer, String> mActiveTaskMap = new HashMap<>();
    /**
     * Resumes minus pauses reported through onReactResume and onReactPause; reset to 0 by clear.
     */
    private AtomicInteger resumeCount = new AtomicInteger();

    /**
     * Files requested before a context existed, run in request order by onReactContextInitialized.
     */
    protected final List<JSFileEntry> pendingJsFiles = new ArrayList<>();
    /**
     * Files already run in the current instance, compared by type and path only. clear empties it,
     * so a new instance runs them again.
     */
    protected final Set<JSFileEntry> loadedJsFiles = new HashSet<>();
    /**
     * Headless task configs waiting for a React context.
     */
    protected final List<IPNTaskConfig> pendingTasks = new ArrayList<>();

    protected ImageFetcher imgFetcher;
    protected DynamicRNHost(Application application) {
        super(application);
        StbApp.fakeScreenSWDP(application, 1280);
        if (HomedDataManager.isSystemUser()) {
            SysUtils.hookWebView();
        }

        // Debug overlay messages are sent to logcat, tagged with TAG plus the overlay tag name.
        // shouldDisplayLogMessage returns false in both of its branches, so nothing is shown in
        // the overlay.
        PrinterHolder.setPrinter(new Printer() {
            @Override
            public void logMessage(DebugOverlayTag debugOverlayTag, String s, Object... objects) {
                Log.d(TAG +"[" + debugOverlayTag.name +"]", String.format(s, objects));
            }

            @Override
            public void logMessage(DebugOverlayTag debugOverlayTag, String s) {
                Log.d(TAG +"[" + debugOverlayTag.name +"]", s);
            }

            @Override
            public boolean shouldDisplayLogMessage(DebugOverlayTag debugOverlayTag) {
                if (debugOverlayTag != null) {
                    Log.d(TAG, "shouldDisplayLogMessage for " + debugOverlayTag.name);
                }
                if (ReactDebugOverlayTags.UI_MANAGER ==  debugOverlayTag) {
                    Log.d(TAG, "disable log for " + debugOverlayTag.name);
                    return false;
                }
                return false;
            }
        });
        // Image fetcher owned by this host, with the APNG and JSON focus processors registered on
        // it. clear() cancels its tasks.
        imgFetcher = SharedImageFetcher.getNewFetcher(application, 3);
        APNGImageProcessor.addTo(imgFetcher);
        JsonFocusProcessor.addTo(imgFetcher);
    }

    public ImageFetcher getImgFetcher() {
        return imgFetcher;
    }

    @Override
    public boolean getUseDeveloperSupport() {
        return !TextUtils.isEmpty(devUrl);
    }

    @Override
    protected ReactInstanceManager createReactInstanceManager() {
        // The host registers itself on the manager it creates so it receives
        // onReactContextInitialized. clear() removes the registration.
        ReactInstanceManager rim = super.createReactInstanceManager();
        rim.addReactInstanceEventListener(this);
        return rim;
    }

    @Override
    protected List<ReactPackage> getPackages() {
        // Manual packages are appended to the autolinked list. The WebView package is added only
        // when the rn.webview option is 1 (the default is 1). The last two are loaded by class
        // name, so the build does not need them present.
        List<ReactPackage> packages = new PackageList(this).getPackages();
        packages.add(new IPNPackage());
        packages.add(new RCTImageCapInsetPackage());
        packages.add(new SafeAreaContextPackage());
        packages.add(new RNScreensPackage());
        packages.add(new com.swmansion.gesturehandler.RNGestureHandlerPackage());
        packages.add(new RNCMaskedViewPackage());
        // Reanimated is handed this host's manager directly.
        packages.add(new ReanimatedPackage(){
            @Override
            public ReactInstanceManager getReactInstanceManager(ReactApplicationContext reactContext) {
                return DynamicRNHost.this.getReactInstanceManager();
            }
        });
        packages.add(new RNSmartassetsPackage());
        packages.add(new PagerViewPackage());
        packages.add(new VectorIconsPackage());
        packages.add(new LinearGradientPackage());
        packages.add(new ReactSliderPackage());
        packages.add(new AsyncStoragePackage());
        packages.add(new WheelPickerPackage());
        packages.add(new SvgPackage());
        packages.add(new ReactNativeFlashListPackage());
        packages.add(new UdpSocketsModule());
        if (BusinessConfig.getExtNumOption("rn.webview", 1).intValue() == 1) {
            addPackage(packages, "com.reactnativecommunity.webview.RNCWebViewPackage");
        }
        packages.add(new MPAndroidChartPackage());

        addPackage(packages,  "com.trtcreactnativesdk.TrtcReactNativeSdkPackage");
        addPackage(packages,  "com.ezviz.ezopen.EzvizPackage");

        return packages;
    }

    /**
     * Creates the package by reflection with its no-argument constructor. Any Throwable, such as a
     * missing class or a failing constructor, is logged and the package is left out.
     */
    private void addPackage(List<ReactPackage> packages, String clsName) {
        try {
            Log.d(TAG, "addPackage " + clsName);
            packages.add((ReactPackage) Class.forName(clsName).newInstance());
        } catch (Throwable tr) {
            Log.d(TAG, "failed to load " + clsName);
        }
    }

    @Override
    protected String getJSBundleFile() {
        return jsBundleFile;
    }

    /**
     * set jsbundle file
     * @param bundleFile js bundle file
     */
    public void setMainJSBundleFile(String bundleFile) {
        // Setting the current path again is a no-op and keeps the running instance. This includes
        // null when nothing is set.
        if(TextUtils.equals(bundleFile, jsBundleFile)) {
            return;
        }

        // Tearing down the old instance also empties loadedJsFiles and pendingTasks and drops the
        // queued callback.
        if (hasInstance()) {
            //destroy previous instance
            clear();
        }
        Log.d(TAG, "setJsBundleFile "  +bundleFile);
        jsBundleFile = bundleFile;
        // Files and tasks queued for the old bundle are dropped rather than carried into the new
        // instance.
        pendingJsFiles.clear();
        pendingTasks.clear();

        //re-create js instance
        getReactInstanceManager().createReactContextInBackground();
    }

    @Override
    protected String getJSMainModuleName() {
        if (!TextUtils.isEmpty(jsMainModuleName)) {
            return jsMainModuleName;
        }
        return super.getJSMainModuleName();
    }

    @Override
    public void clear() {
        Log.d(TAG, "clear");
        // Checked first because getReactInstanceManager would otherwise create a manager just to
        // unregister from it.
        if (hasInstance()) {
            getReactInstanceManager().removeReactInstanceEventListener(this);
        }
        super.clear();
        synchronized (loadedJsFiles) {
            loadedJsFiles.clear();
        }
        synchronized (pendingTasks) {
            pendingTasks.clear();
        }
        jsLoadedTask = null;
        this.imgFetcher.clearTasks();
        // Resume counting starts from zero for the next instance.
        resumeCount.set(0);
    }

    /**
     * Returns true in two cases. If the file is already loaded, onLoaded runs at once on the
     * calling thread. If a context exists, the load is scheduled on the JS queue thread and
     * onLoaded is later posted to the UI queue. Otherwise context creation is started, the file
     * and callback are queued for onReactContextInitialized, and false is returned.
     */
    public boolean loadJsFile(JSFileEntry jsFile, final Runnable onLoaded) {
        synchronized (loadedJsFiles) {
            // A repeated request still emits the bundle-change event for that file, but the script
            // is not run again.
            if (loadedJsFiles.contains(jsFile)) {
                Log.d(TAG, "skip already loaded jsFile " + jsFile);
                //skip re-load
                final ReactContext ctx = getReactInstanceManager().getCurrentReactContext();
                if (ctx != null) {
                    emitBundleChange(jsFile, ctx);
                }
                if (onLoaded != null)
                    onLoaded.run();
                return true;
            }
        }

        if (hasInstance()) {
            Log.d(TAG, "loadJsFile " + jsFile);
            ReactContext ctx = getReactInstanceManager().getCurrentReactContext();
            Log.d(TAG, "loadJsFile context = " + ctx);
            if (ctx != null) {
                final ReactContext rc = ctx;
                ctx.runOnJSQueueThread(() -> {
                    rc.getCatalystInstance().loadScriptFromFile(jsFile.path,
                            jsFile.path, true);
                    synchronized (loadedJsFiles) {
                        loadedJsFiles.add(jsFile);
                    }
                    emitBundleChange(jsFile, rc);
                    if (onLoaded != null) {
                        rc.runOnUiQueueThread(onLoaded);
                    }
                });
                return true;
            } else {
                // A manager exists but has no context yet, so creation is started and the file is
                // queued below.
                getReactInstanceManager().createReactContextInBackground();
            }
        } else {
            Log.d(TAG, "loadJsFile create context");
            getReactInstanceManager().createReactContextInBackground();
        }
        //jsbundle loaded after reactContext create finished
        synchronized (pendingJsFiles) {
            // Overwrites any callback queued earlier; only the last queued callback will run.
            pendingJsFiles.add(jsFile);
            jsLoadedTask = onLoaded;
        }
        return false;
    }

    protected void emitBundleChange(JSFileEntry jsFile, ReactContext ctx) {
        // Type 0 entries, such as the main bundle, emit nothing.
        if(jsFile.type == 0) {
            return;
        }
        String bundlePath = Uri.fromFile(new File(jsFile.path).getParentFile()).toString() + "/";
        Log.d(TAG, "emit sm-bundle-changed path = " + bundlePath);
        ctx.getJSModule(RCTNativeAppEventEmitter.class).emit("sm-bundle-changed", bundlePath);
    }

    @Override
    public void onReactContextInitialized(ReactContext reactContext) {
        Log.d(TAG, "onReactContextInitialized " + reactContext);
        final CatalystInstance ci = reactContext.getCatalystInstance();
        Log.i(TAG, "sourceUrl = " + ci.getSourceURL() + ", pendingJsFile " + pendingJsFiles);
        final ReactInstanceManager rim = getReactInstanceManager();
        synchronized (loadedJsFiles) {
            // The main bundle is recorded as a type 0 entry whose path is the instance's source
            // URL.
            loadedJsFiles.add(new JSFileEntry(0, "main", ci.getSourceURL()));
        }

        // With dev support on, a failed dev bundle download is recorded as an extra entry whose
        // path starts with "FAILED: ". The download status is read by reflection from a private
        // field of the dev support manager.
        if(rim.getDevSupportManager().getDevSupportEnabled()) {
            Boolean jsDebug = rim.getDevSupportManager().getDevSettings().isJSDevModeEnabled();
            Log.i(TAG, "js dev mode jsDebug = " + jsDebug + ", dev sourceUrl = " + rim.getDevSupportManager().getSourceUrl());
            InspectorPackagerConnection.BundleStatus mBundleStatus = (InspectorPackagerConnection.BundleStatus) SysUtils.readObjectValue(rim.getDevSupportManager(), "mBundleStatus");
            if(mBundleStatus != null) {
                Log.i(TAG, "js dev bundle load status: success = " + mBundleStatus.isLastDownloadSucess + ", time = " + mBundleStatus.updateTimestamp);
                if(!mBundleStatus.isLastDownloadSucess) {
                    synchronized (loadedJsFiles) {
                        loadedJsFiles.add(new JSFileEntry(0, "devUrl", "FAILED: " + rim.getDevSupportManager().getSourceUrl()));
                    }
                }
            }
        }
        // Queued files run in request order on the JS queue thread, and each is recorded and
        // announced. After that, the queued callback and any queued tasks are posted to the UI
        // queue.
        reactContext.runOnJSQueueThread(() -> {
            synchronized (pendingJsFiles) {
                if (!pendingJsFiles.isEmpty()) {
                    Log.d(TAG, "hasRunJSBundle = " + ci.hasRunJSBundle());
                    for (JSFileEntry jsFile : pendingJsFiles) {
                        FLog.d(TAG, "loadJsFile " + jsFile);
                        ci.loadScriptFromFile(jsFile.path, jsFile.path, true);
                        FLog.d(TAG, "loadJsFile end " + jsFile);
                        synchronized (loadedJsFiles) {
                            loadedJsFiles.add(jsFile);
                        }
                        emitBundleChange(jsFile, reactContext);
                    }
                    pendingJsFiles.clear();
                }
                if (jsLoadedTask != null) {
                    // The callback is read again on the UI thread and nulled after running, so it
                    // runs only once.
                    reactContext.runOnUiQueueThread(() -> {
                        Runnable task = jsLoadedTask;
                        if (task != null) {
                            task.run();
                            jsLoadedTask = null;
                        }
                    });
                }
                if (!pendingTasks.isEmpty()) {
                    reactContext.runOnUiQueueThread(() -> runPendingTask(reactContext));
                }
            }
        });
        // If no files were queued, tasks start right away on this thread. Otherwise they wait for
        // the post inside the JS-thread block above, which runs after the files load.
        if (pendingJsFiles.isEmpty()) {
            runPendingTask(reactContext);
        }
    }

    /**
     * Starts every queued task and empties the queue while holding its lock. invokeStartTask skips
     * tasks whose key is already active.
     */
    private void runPendingTask(ReactContext reactContext) {
        synchronized (pendingTasks) {
            for (IPNTaskConfig task : pendingTasks) {
                invokeStartTask(reactContext, task);
            }
            pendingTasks.clear();
        }
    }

    @Override
    public void onHeadlessJsTaskStart(int taskId) {
    }

    /**
     * Releases the finished task's key so a task with the same key can start again. An unknown id
     * only removes nothing.
     */
    @Override
    public void onHeadlessJsTaskFinish(int taskId) {
        synchronized (mActiveTaskMap) {
            String key = mActiveTaskMap.get(taskId);
            if (key != null) {
                Log.d(TAG, "onTask finished " + taskId + ", key=" + key);
                mActiveTaskName.remove(key);
            }
            mActiveTaskMap.remove(taskId);
        }
    }

    /**
     * A key counts as running while its task is active or still queued for a context.
     */
    public boolean isTaskRunning(String key) {
        if (mActiveTaskName.contains(key)) {
            return true;
        }
        if (!pendingTasks.isEmpty()) {
            for (IPNTaskConfig task : pendingTasks) {
                if (TextUtils.equals(task.getKey(), key)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Must be called on the UI thread. With no context, the task is only queued until
     * onReactContextInitialized.
     */
    protected void startTask(IPNTaskConfig taskConfig) {
        UiThreadUtil.assertOnUiThread();
        ReactInstanceManager manager = getReactInstanceManager();
        ReactContext reactContext = manager.getCurrentReactContext();
        if (reactContext == null) {
            synchronized (pendingTasks) {
                pendingTasks.add(taskConfig);
            }
        } else {
            invokeStartTask(reactContext, taskConfig);
        }
    }

    /**
     * This host is added as a task listener on each call. Starting the task and recording its key
     * both happen on the UI thread.
     */
    private void invokeStartTask(final ReactContext reactContext, final IPNTaskConfig taskConfig) {
        if (mActiveTaskName.contains(taskConfig.getKey())) {
            Log.d(TAG, "invokeStartTask skipped, task " + taskConfig.getKey()+ " is running");
            return;
        }
        HeadlessJsTaskContext headlessJsTaskContext = HeadlessJsTaskContext.getInstance(reactContext);
        headlessJsTaskContext.addTaskEventListener(this);
        UiThreadUtil.runOnUiThread(() -> {
            // The id returned here links the key to the later finish callback.
            int taskId = headlessJsTaskContext.startTask(taskConfig);
            Log.d(TAG, "task started id =" + taskId + ", key = " + taskConfig.getKey());
            synchronized (mActiveTaskMap) {
                mActiveTaskName.add(taskConfig.getKey());
                mActiveTaskMap.put(taskId, taskConfig.getKey());
            }
        });

    }

    /**
     * Reads the manager's private mCurrentActivity field by reflection. Returns null when no
     * manager exists or the read fails.
     */
    public Activity getCurrentActivity() {
        if (hasInstance()) {
            ReactInstanceManager rim = getReactInstanceManager();
            try {
                Field field = ReactInstanceManager.class.getDeclaredField("mCurrentActivity");
                field.setAccessible(true);
                Activity act = (Activity) field.get(rim);
                Log.d(TAG, "getCurrentActivity " + act);
                return act;
            } catch (Throwable e) {
                Log.w(TAG, "getCurrentActivity failed", e);
                return null;
            }
        }
        return null;
    }

    /**
     * Returns the new count, or -1 when no manager exists. For example, two resumes and one pause
     * leave 1.
     */
    public int onReactResume() {
        if (hasInstance()) {
            return resumeCount.incrementAndGet();
        }
        return -1;
    }

    public int getResumeCount() {
        return resumeCount.get();
    }

    /**
     * Decrements only when the count is above zero, so it never goes negative. Returns -1 when
     * nothing changed.
     */
    public int onReactPause() {
        if (hasInstance() && resumeCount.get() > 0) {
            return resumeCount.decrementAndGet();
        }
        return -1;
    }

    /**
     * Uses the manager's own lifecycle state and does not consult resumeCount.
     */
    public boolean isResumedState() {
        return hasInstance() && LifecycleState.RESUMED == getReactInstanceManager().getLifecycleState();
    }

    /**
     * Identifies a JS file by type and path. The id is not part of equality, so the same file
     * requested under another id counts as already loaded.
     */
    public static class JSFileEntry {
        public String path;
        public String id;
        public int type; //0 - main

        public JSFileEntry(int type, String id, String path) {
            this.type = type;
            this.id = id;
            this.path = path;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;

            JSFileEntry that = (JSFileEntry) o;

            if (type != that.type) return false;
            return path.equals(that.path);
        }

        @Override
        public int hashCode() {
            // Consistent with equals: it uses only path and type, and a null path throws here.
            int result = path.hashCode();
            result = 31 * result + type;
            return result;
        }

        @Override
        public String toString() {
            return "JSFileEntry{" +
                    "path='" + path + '\'' +
                    ", id='" + id + '\'' +
                    ", type=" + type +
                    '}';
        }
    }
}
