/*
 * Hosts a React Native component inside an Android fragment. onCreate reads the component name and
 * launch options from the arguments and may point the shared RN host at a dev server. loadBundle
 * then downloads the JS bundle on a worker thread and hands it to the host on the UI thread.
 * loadingState ties the download to the lifecycle: the root view is mounted into wrap by
 * onBundleLoaded or onResume, whichever runs second. Resume, pause and destroy go to the shared
 * host through its counters, an event-bus subscriber resizes the container width, and permission
 * results are held until the next onResume.
 */
package com.melsadex.join.rn;

import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.AssetManager;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import cn.melsadex.android.net.imgcache.ImageWorker;
import cn.melsadex.android.otto.OttoUtils;
import cn.melsadex.android.reflect.SysUtils;
import cn.melsadex.android.util.IOUtils;

import com.facebook.react.ReactDelegate;
import com.facebook.react.ReactInstanceManager;
import com.facebook.react.ReactRootView;
import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.ReactContext;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.modules.core.DefaultHardwareBackBtnHandler;
import com.facebook.react.modules.core.PermissionAwareActivity;
import com.facebook.react.modules.core.PermissionListener;
import com.facebook.react.modules.core.RCTNativeAppEventEmitter;
import com.melsadex.join.homed.stb.BusinessConfig;
import com.melsadex.join.homed.stb.StbApp;
import com.melsadex.join.homed.stb.StringConfig;
import com.melsadex.join.homed.stb.otto.OttoGenericState;
import com.melsadex.join.homed.stb.util.DialogUtils;
import com.melsadex.join.homed.stbportal.ThemeManager;
import com.melsadex.join.rn.api.IPNBridge;
import com.melsadex.join.rn.util.JsonConvert;
import com.melsadex.join.topway.homed.live.Messager;
import com.squareup.otto.Subscribe;

import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Implements PermissionAwareActivity so that RN modules can request permissions through the
 * fragment; requests go to the activity and results are replayed in onResume.
 */
public class ReactFragment extends Fragment implements PermissionAwareActivity {
    static final String TAG = ReactFragment.class.getSimpleName();
    public static final String ARG_COMPONENT_NAME = "arg_component_name";
    public static final String ARG_LAUNCH_OPTIONS = "arg_launch_options";

    /**
     * Fluent builder; build() stores both values in the fragment arguments through newInstance, so
     * onCreate reads them back from the arguments and not from fields.
     */
    public static class Builder {
        String mComponentName = null;
        Bundle mLaunchOptions = null;

        public Builder setComponentName(String componentName) {
            this.mComponentName = componentName;
            return this;
        }

        public Builder setLaunchOptions(Bundle launchOptions) {
            this.mLaunchOptions = launchOptions;
            return this;
        }

        public ReactFragment build(){
            return ReactFragment.newInstance(mComponentName, mLaunchOptions);
        }
    }

    protected FrameLayout wrap;
    private String mainComponentName;

    private Bundle launchOptions;
    private String bundleUrl;
    /**
     * 0 means mounted or nothing to load, 1 means the download is running, 2 means the bundle is
     * loaded but waiting for onResume, and -1 means the download failed; lifecycle forwarding only
     * happens at 0.
     */
    protected int loadingState = 0;
    protected boolean resumed = false;
    protected boolean paused = false;
    /**
     * Width in dp, or a negative layout constant that is passed through unchanged; -1 matches
     * MATCH_PARENT, so the default is full width.
     */
    protected int extWidth = -1;
    /**
     * Bound to the looper of the thread that constructs the fragment; the download thread posts
     * its results back through it.
     */
    protected Handler uiHandler = new Handler();
    protected ReactDelegate mReactDelegate;

    private PermissionListener mPermissionListener;
    private Callback mPermissionsCallback;

    /**
     * Registered in onCreateView and unregistered in onDestroy; it reacts only to states whose
     * service name is "webcast".
     */
    private Object ottoObject = new Object() {
        @Subscribe
        public void onGenericState(OttoGenericState ogs) {
            if("webcast".equals(ogs.serviceName)) {
                onWebCastState(ogs);
            }
        }
    };

    private void onWebCastState(OttoGenericState ogs){
        // Ignores null, non-positive states and missing data; otherwise it expects an Integer
        // under "extWidth".
        if(ogs != null && ogs.state > 0 && ogs.data != null){
            int extWidth = (Integer)ogs.data.get("extWidth");
            Log.d(TAG, "onGenericState extWidth = "+extWidth);
            setRootViewWidth(extWidth, false);
        }
    }

    protected void setRootViewWidth(int extWidth, boolean force){
        // Skips work when the width is unchanged unless force is set. For example, 300 becomes
        // dp2px(300) pixels, while -1 (MATCH_PARENT) or -2 (WRAP_CONTENT) is applied as is.
        if(this.extWidth != extWidth || force) {
            this.extWidth = extWidth;
            Log.d(TAG, "setRootViewWidth extWidth = "+extWidth+", wrap="+wrap);
            if (wrap != null) {
                ViewGroup.LayoutParams lp = wrap.getLayoutParams();
                // Before wrap is attached to a parent it has no layout params, so full-size params
                // are created and their width is then overridden.
                if (lp == null) {
                    lp = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
                }
                lp.width = extWidth < 0 ? extWidth : SysUtils.dp2px(extWidth);
                wrap.setLayoutParams(lp);
                wrap.setTag("web_cast_content");
            }
        }
    }

    public String getMainComponentName() {
        return mainComponentName;
    }

    private static ReactFragment newInstance(String componentName, Bundle launchOptions) {
        ReactFragment fragment = new ReactFragment();
        Bundle args = new Bundle();
        args.putString(ARG_COMPONENT_NAME, componentName);
        args.putBundle(ARG_LAUNCH_OPTIONS, launchOptions);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The field is reset first, so missing arguments leave it null and trigger the exception
        // below.
        mainComponentName = null;
        if (getArguments() != null) {
            mainComponentName = getArguments().getString(ARG_COMPONENT_NAME);
            launchOptions = getArguments().getBundle(ARG_LAUNCH_OPTIONS);
        }
        Log.d(TAG, "onCreate componentName = "+mainComponentName+", options="+launchOptions);
        if (mainComponentName == null) {
            throw new IllegalStateException("Cannot loadApp if component name is null");
        }
        if(launchOptions != null){
            // Strips launch option values that are not strings, numbers, booleans, bundles, lists
            // or arrays before they are passed to RN and converted for JS.
            removeInvalidLaunchOptions();
            //secure RN bundle
            boolean secure = Boolean.parseBoolean(BusinessConfig.getBuildConfig("RN_SECURE", "false"));

            // In secure builds devUrl is forced to null, so the branch below can only clear an
            // earlier dev setting.
            String devUrl = secure ? null : launchOptions.getString("devUrl");
            if(!TextUtils.isEmpty(devUrl)){
                boolean jsDebug = launchOptions.getBoolean("jsDebug", true);
                Log.d(TAG, "load devUrl "+devUrl+", jsDebug = "+jsDebug);
                // Clears the shared host so it is rebuilt against the dev server; the two
                // preference keys are the ones RN dev support reads for the packager host and JS
                // debugging.
                RNApplication.sMe.getReactNativeHost().clear();
                DynamicRNHost.devUrl = devUrl;
                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(StbApp.sApp);
                prefs.edit().putString("debug_http_host", devUrl)
                        .putBoolean("js_dev_mode_debug", jsDebug)
                        .apply();
            } else if(DynamicRNHost.devUrl != null){
                // An earlier fragment left the host in dev mode; clearing it makes the next load
                // use downloaded bundles again.
                Log.d(TAG, "clear devUrl "+DynamicRNHost.devUrl);
                DynamicRNHost.devUrl = null;
                RNApplication.sMe.getReactNativeHost().clear();
            }
        }

        // Must exist before loadBundle, because onBundleLoaded can call loadApp, which uses the
        // delegate.
        mReactDelegate =
                new ReactDelegate(getActivity(), getReactNativeHost(), mainComponentName, launchOptions);

        loadBundle();

    }
    private void loadBundle(){
        if(launchOptions != null) {
            // On a retry the "url" option has already been removed, so the URL saved from the
            // first attempt is reused.
            String url = bundleUrl == null ? launchOptions.getString("url") : bundleUrl;
            String bundleId = launchOptions.getString("bundle_id");
            // With neither a url nor a bundle id, loadingState stays 0 and onCreateView mounts the
            // app from whatever the host already holds.
            if (TextUtils.isEmpty(url) && TextUtils.isEmpty(bundleId)) return;
            bundleUrl = url;

            // Removed so the download URL is not passed on to the JS app as a launch option.
            launchOptions.remove("url");

            // State 1 stops onCreateView and onResume from mounting or forwarding lifecycle calls
            // until the bundle is ready.
            loadingState = 1;
            Log.d(TAG, "load source url=" + url + ", bundle_id = " + bundleId + ", hasInstance = "+getReactNativeHost().hasInstance());

            new Thread(){
                public void run() {
                    String bundle_ver = launchOptions.getString("bundle_ver");
                    // The network download runs off the UI thread; a missing bundle id is
                    // downloaded under the id "test", and a null result means the download failed.
                    final File local = RNApplication.sMe.downloadBundle(bundleId == null ? "test" : bundleId,
                            bundle_ver,
                            url,
                            launchOptions.getString("bundle_md5"));
                    if (local == null) {
                        Messager.show("failed to download bundle " + bundleId + ", url = " + url, 3000);
                        loadingState = -1;
                        // Called on the worker thread; onBundleFailed posts its dialog to the UI
                        // thread through uiHandler.
                        onBundleFailed();
                        return;
                    }
                    // Host changes and mounting happen on the UI thread.
                    uiHandler.post(() -> {
                        Log.d(TAG, "start load " + local.getAbsolutePath() + ", hasInstance = "+getReactNativeHost().hasInstance());
                        DynamicRNHost rnHost = getReactNativeHost();
                        // Without a bundle id the file becomes the host's main bundle and is
                        // handled at once; with an id it is registered as a JS file entry and
                        // onBundleLoaded runs from the host's completion callback.
                        if (TextUtils.isEmpty(bundleId)) {
                            rnHost.setMainJSBundleFile(local.getAbsolutePath());
                            ReactFragment.this.onBundleLoaded(local, bundleId, bundle_ver);
                        } else {
                            rnHost.loadJsFile(createJSFileEntry(bundleId, local),
                                    new Runnable() {
                                      @Override
                                      public void run() {
                                        ReactFragment.this.onBundleLoaded(local, bundleId, bundle_ver);
                                      }
                                    });
                        }
                    });
                };
            }.start();
        }
    }

    private void removeInvalidLaunchOptions(){
        // Iterates over a copy of the key set because keys are removed inside the loop. For
        // example, a Parcelable value is dropped, while an int[] is kept because it is an array.
        for(String key: new ArrayList<>(launchOptions.keySet())){
            Object val = launchOptions.get(key);
            if(val != null && !val.getClass().isArray()
                && !(val instanceof String)
                && !(val instanceof Number)
                && !(val instanceof Boolean)
                && !(val instanceof Bundle)
                && !(val instanceof List<?>)){

                Log.i(TAG, "remove invalid arg "+key+": "+val);
                launchOptions.remove(key);
            }
        }
    }

    /**
     * Called when RN bundle load failed
     */
    protected void onBundleFailed(){
        // Without an activity nothing happens. A paused screen is finished outright; otherwise the
        // user gets a retry-or-exit dialog, and retry calls loadBundle again with the saved URL.
        Activity activity = getActivity();
        if(activity != null){
            Log.i(TAG, "onBundleFailed activity = "+activity+", paused = "+paused);
            if(paused) {
                activity.finish();
                return;
            }

            // The message comes from external string config, with the literal as the fallback.
            String failedMsg = StringConfig.getExtString("rn.bundle_failed.msg", "应用加载失败，请检查网络连接后重试");
            uiHandler.post(()->{
                DialogUtils.ask(activity,
                        failedMsg,
                        "重试",
                        "退出",
                        ok -> {
                        if (ok) {
                            Log.i(TAG, "onBundleFailed reload");
                            loadBundle();
                        } else {
                            Log.i(TAG, "onBundleFailed finish " + activity);
                            activity.finish();
                        }
                    });
            });
        }
    }

    /**
     * 创建RN bundle的入口JSEntry
     */
    protected DynamicRNHost.JSFileEntry createJSFileEntry(String bundleId, File local){
        // The base fragment registers entries with the value 1; ReactOverlayFragment overrides
        // this to pass 2.
        return new DynamicRNHost.JSFileEntry(1, bundleId, local.getAbsolutePath());
    }

    protected void loadBgImg() {
        ThemeManager.Theme theme = ThemeManager.forContext(getActivity());

        if(launchOptions != null && launchOptions.containsKey("bg_img")) {
            String path = launchOptions.getString("bg_img");
            if(!TextUtils.isEmpty(path) && path.startsWith("asset://")){
                AssetManager am = getActivity().getAssets();
                InputStream is = null;
                try {
                    is = am.open(path.replaceFirst("^asset:///?", ""));
                    wrap.setBackground(new BitmapDrawable(getResources(), BitmapFactory.decodeStream(is)));
                } catch (Exception e) {
                    Log.w(TAG, "failed to load asset image from " + path, e);
                } finally {
                    // Closes the stream on success and on failure.
                    IOUtils.closeSilently(is);
                }
            } else {
                Drawable d = theme.syncGetImgOrGradient(path);
                Log.d(TAG, "loadBgImg bg_img = " + path + ", item = " + d);
                if (d != null) {
                    wrap.setBackground(d);
                } else {
                    theme.setBackground(wrap, getReactNativeHost().getImgFetcher());
                }
            }
        }
    }

    protected void onBundleLoaded(File local, String bundleId, String bundle_ver){
        Log.d(TAG, "end load "+local.getAbsolutePath()+", resumed = "+resumed);

        String assetRoot = Uri.fromFile(local.getParentFile()).toString()+"/";
        launchOptions.putString("_asset_root_", assetRoot);
        Log.d(TAG, "onBundleLoaded _asset_root_ = "+assetRoot);

        // State 2 leaves the mounting to onResume when the fragment is not resumed yet.
        loadingState = 2;
        if(resumed) {
            loadingState = 0;
            // Already resumed, so the app is mounted, sent IPNAppStart with the launch options,
            // and resumed now; the same steps appear in onResume for the delayed case.
            loadApp();

            ReactContext ctx = getReactNativeHost().getReactInstanceManager().getCurrentReactContext();
            if(ctx != null) {
                Log.d(TAG, "onBundleLoaded emit appStart");
                ctx.getJSModule(RCTNativeAppEventEmitter.class).emit("IPNAppStart", JsonConvert.fromBundle(launchOptions));
            }

            callReactResume();

            // The bundle version is recorded only after a successful load and only when both the
            // id and the version are set, in both branches.
            if(!TextUtils.isEmpty(bundleId) && !TextUtils.isEmpty(bundle_ver)){
                RNApplication.sMe.setBundleVersion(bundleId, bundle_ver);
            }
        } else if(!TextUtils.isEmpty(bundleId) && !TextUtils.isEmpty(bundle_ver)){
            RNApplication.sMe.setBundleVersion(bundleId, bundle_ver);
        }
    }

    public void onNewIntent(Intent intent){
        // Intents flagged _client_resume are ignored; otherwise IPNAppStart is sent again only
        // when a context exists and the app is mounted.
        if(intent.getBooleanExtra("_client_resume", false)) return;

        ReactContext ctx = getReactNativeHost().getReactInstanceManager().getCurrentReactContext();
        if(ctx != null && loadingState == 0) {
            Log.d(TAG, "onNewIntent emit appStart");
            Bundle args = intent.getExtras();
            if(args == null) args = new Bundle();
            // The _new_intent_ flag lets JS tell a repeated start from the first IPNAppStart.
            args.putInt("_new_intent_", 1);
            ctx.getJSModule(RCTNativeAppEventEmitter.class).emit("IPNAppStart", JsonConvert.fromBundle(args));
        }

    }

    /**
     * All fragments share the host held by the application singleton; subclasses may override
     * this.
     */
    protected DynamicRNHost getReactNativeHost(){
        return RNApplication.sMe.getReactNativeHost();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // A fresh container each time; loadApp and setRootViewWidth both work on it.
        wrap = new FrameLayout(getActivity());

        OttoUtils.registerOnUiThread(ottoObject);
        // Applies the current webcast state at once so the width is right before any new event
        // arrives.
        onWebCastState(OttoGenericState.get("webcast"));

        loadBgImg();

        // Mounts now only when no bundle load is pending; otherwise onBundleLoaded or onResume
        // mounts later.
        if(loadingState == 0) {
            loadApp();
        }

        return wrap;
    }

    public void loadApp(){
        StbApp.fakeScreenSWDP(getActivity(), 1280);

        String appKey = null;
        if(launchOptions != null) {
            appKey = launchOptions.getString("app_key");
        }

        // A non-empty app_key option replaces the component name given to the delegate.
        if(TextUtils.isEmpty(appKey)) {
            mReactDelegate.loadApp();
        } else {
            mReactDelegate.loadApp(appKey);
        }

        // Callers set loadingState to 0 before calling this, so later resume, pause and back calls
        // go to the delegate.
        View rootView = mReactDelegate.getReactRootView();
        Log.d(TAG, "loadApp appKey = "+appKey+" root = "+rootView+", res = "+getResources());

        // Attach the react view to the container view
        wrap.addView(rootView);
    }

    @Override
    public void onResume(){
        String tag = TAG;
        Log.i(tag, "onResume loadingState = "+loadingState+", this = "+this);
        // The flags are set before super.onResume so that onBundleLoaded, running on the same
        // thread, sees the resumed state.
        resumed = true;
        paused = false;
        super.onResume();
        // The bundle finished while the fragment was not resumed, so the app is mounted and
        // started here.
        if(loadingState == 2){
            loadingState = 0;
            loadApp();

            ReactContext ctx = getReactNativeHost().getReactInstanceManager().getCurrentReactContext();
            if(ctx != null) {
                Log.d(tag, "onBundleLoaded emit appStart");
                ctx.getJSModule(RCTNativeAppEventEmitter.class).emit("IPNAppStart", JsonConvert.fromBundle(launchOptions));
            }
        }
        // Runs only once the app is mounted; while loading, onBundleLoaded resumes React itself.
        if(loadingState == 0) {
            callReactResume();
        }
        // Replays a permission result saved by onRequestPermissionsResult, once, now that the
        // fragment is resumed.
        if (mPermissionsCallback != null) {
            mPermissionsCallback.invoke();
            mPermissionsCallback = null;
        }
    }

    /**
     * Sends IPNAppState with this component's name and a state string; with no React context the
     * event is dropped.
     */
    protected void emitAppState(String state){
        WritableMap map = Arguments.createMap();
        map.putString("app_name", mainComponentName);
        map.putString("state", state);

        ReactContext ctx = getReactNativeHost().getReactInstanceManager().getCurrentReactContext();
        if(ctx != null) {
            ctx.getJSModule(RCTNativeAppEventEmitter.class).emit("IPNAppState", map);
        }
    }

    protected void callReactResume(){
        // Increments the host's resume counter, then resumes the delegate and reports "active" to
        // JS.
        int count = getReactNativeHost().onReactResume();
        boolean rs = getReactNativeHost().isResumedState();

        String tag = TAG;
        Log.d(tag, "callReactResume "+this+", count = "+count+", resumed = "+rs);

        mReactDelegate.onHostResume();
        emitAppState("active");

		// When the host reports a resumed state, the private
		// moveReactContextToCurrentLifecycleState of ReactInstanceManager is invoked by reflection
		// to push the context into the current lifecycle state; any reflection error is ignored.
		if(rs) {
            try {
                Method moveReactContextToCurrentLifecycleState = ReactInstanceManager.class.
                        getDeclaredMethod("moveReactContextToCurrentLifecycleState");
                moveReactContextToCurrentLifecycleState.setAccessible(true);
                moveReactContextToCurrentLifecycleState.invoke(getReactNativeHost().getReactInstanceManager());

                Log.d(tag, "callReactResume ");
            } catch(Exception e){
            }
        }
    }

    @Override
    public void onPause() {
        Log.i(TAG, "onPause "+this);
        resumed = false;
        paused = true;
        // Pauses React only when the app is mounted, matching the same check in onResume.
        super.onPause();

        if(loadingState == 0) {
            callReactPause();
        }
    }

    protected void callReactPause(){
        // The host decrements its counter; React itself is paused only when the returned count is
        // 0, while "background" is always reported to JS.
        int count = getReactNativeHost().onReactPause();

        Log.d(TAG, "callReactPause "+this+", count = "+count);
        emitAppState("background");
        if (count == 0) {
            // If the host's current activity is another one, the host is first resumed with this
            // activity so that the pause is issued against the activity the host holds as current.
            if(getReactNativeHost().getCurrentActivity() != getActivity()){
                Log.d(TAG, "callReactPause activity changed, call onHostResume first");
                // An activity that handles the default back button is passed through the delegate;
                // otherwise the manager is resumed with a null back handler.
                if(getActivity() instanceof DefaultHardwareBackBtnHandler){
                    mReactDelegate.onHostResume();
                } else {
                    getReactNativeHost().getReactInstanceManager().onHostResume(getActivity(), null);
                }
            }

            mReactDelegate.onHostPause();
        }
    }

    @Override
    public void onDestroy() {
        // Unregisters the event subscriber before teardown so that no width change reaches a
        // destroyed view, and releases the wrap background afterwards.
        OttoUtils.unregister(ottoObject);
        super.onDestroy();
        callReactDestroy();
        ImageWorker.releaseViewBackground(wrap);
    }

    protected void callReactDestroy(){
        int count = getReactNativeHost().getResumeCount();
        String tag = TAG;
        Log.d(tag, "callReactDestroy "+this+", count = "+count);
        // The host is fully destroyed only when this activity is the current one and the resume
        // count is 0; otherwise only this root view is unmounted, leaving the shared instance to
        // other screens.
        if(getReactNativeHost().getCurrentActivity() == getActivity() && count == 0) {
            Log.d(tag, "callReactDestroy0 " + this);
            mReactDelegate.onHostDestroy();
        }else {
            if(mReactDelegate != null) {
                ReactRootView rootView = mReactDelegate.getReactRootView();
                Log.d(tag, "callReactDestroy1 " + this + ", rootView = " + rootView);
                if (rootView != null) {
                    Log.d(tag, "unmountReactApplication "+rootView);
                    rootView.unmountReactApplication();
                }
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        mReactDelegate.onActivityResult(requestCode, resultCode, data, false);
    }

    public boolean onBackPressed(){
        Log.d(TAG, "onBackPressed loading state ="+loadingState);
        // Returns false while a bundle is loading or has failed, so the caller can handle back
        // itself.
        if(loadingState != 0) return false;
        return mReactDelegate.onBackPressed();
    }

    public boolean onKeyDown(int keyCode, KeyEvent event){
        // Sends the key to the bridge module; true means JS consumed it, and false is returned
        // when there is no context or module.
        ReactContext ctx = getReactNativeHost().getReactInstanceManager().getCurrentReactContext();
        if(ctx != null) {
            IPNBridge bridge = ctx.getNativeModule(IPNBridge.class);
            if (bridge != null && bridge.emitKeyEvent(event)) return true;
        }
        return false;
    }

    public boolean onKeyUp(int keyCode, KeyEvent event){
        // Same routing as onKeyDown for key releases.
        ReactContext ctx = getReactNativeHost().getReactInstanceManager().getCurrentReactContext();
        if(ctx != null) {
            IPNBridge bridge = ctx.getNativeModule(IPNBridge.class);
            if (bridge != null && bridge.emitKeyEvent(event)) return true;
        }
        return false;
    }


    @Override
    public int checkPermission(String permission, int pid, int uid) {
        // Both permission checks are answered by the attached activity.
        return getActivity().checkPermission(permission, pid, uid);
    }

    @Override
    public int checkSelfPermission(String permission) {
        return getActivity().checkSelfPermission(permission);
    }

    @Override
    public void requestPermissions(
            final String[] permissions,
            final int requestCode,
            PermissionListener listener) {
        String tag = TAG;
        Log.d(tag, "requestPermissions code = "+requestCode+", permissions = "+ Arrays.toString(permissions));
        // Only the latest listener is kept. When the fragment sits in a ClientActivity that has a
        // host activity, the request is issued from that host activity.
        mPermissionListener = listener;
        Activity activity = getActivity();
        if(activity instanceof ClientActivity){
            Activity rea = ((ClientActivity) activity).getHostActivity();
            if(rea != null){
                activity = rea;
            }
        }

        Log.d(tag, "requestPermissions activity = "+activity);
        activity.requestPermissions(permissions, requestCode);
    }

    @Override
    public void onRequestPermissionsResult(
            final int requestCode,
            final String[] permissions,
            final int[] grantResults) {
        Log.d(TAG, "onRequestPermissionsResult code = "+requestCode+", permissions = "+ Arrays.toString(permissions) +
                                        ", result =" + Arrays.toString(grantResults));
        // The result is held in a callback that onResume runs; the listener is dropped only when
        // it returns true.
        mPermissionsCallback =
                new Callback() {
                    @Override
                    public void invoke(Object... args) {
                        if (mPermissionListener != null &&
                                mPermissionListener.onRequestPermissionsResult(requestCode, permissions, grantResults)) {
                            mPermissionListener = null;
                        }
                    }
                };
    }
}
