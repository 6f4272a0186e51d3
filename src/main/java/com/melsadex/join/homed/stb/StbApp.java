/*
 * Serves as the application-wide hub: it creates the operator, player and platform plug-ins and
 * calls their hooks in a fixed order. First come beforeInit and the begin/end hooks on the main
 * thread, then the background hooks on the "StbApp-init" thread, whose second stage waits on a
 * latch that notifyLoadingReady releases. The login, home, column tree, system settings and
 * network state live in static fields. Callbacks of asynchronous ServiceHelper requests write
 * those fields and announce them as Otto events through OttoUtils.postOnUiThread. Activity
 * lifecycle callbacks count started activities to derive foreground and background, with a 500 ms
 * debounce. Broadcast receivers feed network, screen, USB and smart-card changes into the same
 * state.
 */
package com.melsadex.join.homed.stb;

import android.app.Activity;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.res.Configuration;
import android.hardware.usb.UsbManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import cn.melsadex.android.CallbackT;
import cn.melsadex.android.net.http.AsyncHttpClient;
import cn.melsadex.android.net.http.RequestParams;
import cn.melsadex.android.net.imgcache.SharedImageFetcher;
import cn.melsadex.android.otto.OttoUtils;
import cn.melsadex.android.provider.SettingsHelper;
import cn.melsadex.android.reflect.SysUtils;
import cn.melsadex.android.util.CrashMonitor;
import cn.melsadex.android.util.HashUtils;
import cn.melsadex.android.util.HttpUtils;

import com.melsadex.join.homed.lib.data.HomedAPI;
import com.melsadex.join.homed.lib.data.HomedConf;
import com.melsadex.join.homed.lib.data.account.Home;
import com.melsadex.join.homed.lib.data.account.RespAddUser;
import com.melsadex.join.homed.lib.data.account.RespLogin;
import com.melsadex.join.homed.lib.data.account.RespRegionCode;
import com.melsadex.join.homed.lib.data.account.User;
import com.melsadex.join.homed.lib.data.homed.ProgramType;
import com.melsadex.join.homed.lib.data.homed.RespProgramTypeList;
import com.melsadex.join.homed.lib.data.system.RespSystem;
import com.melsadex.join.homed.lib.data.userlabel.RespLabelList;
import com.melsadex.join.homed.lib.data.websocket.BaseWSResp;
import com.melsadex.join.homed.stb.account.UserLoginActivity;
import com.melsadex.join.homed.stb.app.AppListSync;
import com.melsadex.join.homed.stb.domain.BaseThirdPartyBackend;
import com.melsadex.join.homed.stb.edtv.EdtvManager;
import com.melsadex.join.homed.stb.misc.ImgAdFragment;
import com.melsadex.join.homed.stb.misc.LoadingFragment;
import com.melsadex.join.homed.stb.misc.TerminalParamsUpdater;
import com.melsadex.join.homed.stb.multiscreen.WebSocketManager;
import com.melsadex.join.homed.stb.otto.OttoNetworkSate;
import com.melsadex.join.homed.stb.otto.OttoScreenStateChange;
import com.melsadex.join.homed.stb.playlist.PlaylistManager;
import com.melsadex.join.homed.stbportal.PortalModeUtils;
import com.melsadex.join.homed.stbportal.ThemeManager;
import com.melsadex.join.protocol.a7.ServiceHelper;
import com.melsadex.join.topway.homed.live.LiveApp;
import com.melsadex.join.topway.homed.live.Messager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintWriter;
import java.lang.ref.WeakReference;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.Collections;
import java.util.Enumeration;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.apache.http.Header;
import org.json.JSONObject;

/**
 * The Application. It holds the login state (login, home, users, user labels), the column tree,
 * the hosts and the network state, creates the operator, player and platform plug-ins and fires
 * their hooks, tracks the current activity, and starts the services of the app. In SDK mode
 * (appMode 1) it is created by init(Context, ClassLoader) inside another app's process.
 */
public class StbApp extends Application {
    static final String TAG = StbApp.class.getSimpleName();

    /**
     * Set in attachBaseContext and again in onCreate; the static helpers below (dp2px,
     * getDebugPath, printAppInfo, setMediaPlayingState) dereference it directly, so they may only
     * run once the app has been attached.
     */
    public static StbApp sApp;

    /**
     * The login in force: setLogin stores only successful answers here, and logoutSliently clears
     * it; isLogin checks it is non-null and successful.
     */
    public static RespLogin currentLogin;
    /**
     * Written together with currentLogin in setLogin but not cleared on logout, so it still holds
     * the last successful login after logoutSliently.
     */
    public static RespLogin lastLoginResp;
    /**
     * Replaced by every successful user-list answer in requestUserList and nulled by
     * logoutImmediately; pickUserName and switchUser look users up in it.
     */
    public static Home sHome;
    /**
     * The home held before a login arrived for a different home_id; setLogin fills it and nothing
     * here clears it.
     */
    public static Home sLastHome;
    /**
     * Root of the column tree, the first entry of the type list; processTypeList replaces it only
     * when the answer's hash differs from the last one.
     */
    public static ProgramType root;
    /**
     * updateNetState swaps in a new object on each change rather than changing this one, so a
     * subscriber holding an earlier event keeps that event's values.
     */
    public static OttoNetworkSate netState = new OttoNetworkSate();
    /**
     * The "state" extra of the USB proxy broadcast; the value 1 makes updateNetState report the
     * network as connected even without an active Android network.
     */
    public static int usbNetState = 0;
    /**
     * System settings from SYSTEM_GET, set by loadSystemSettings or getSystemSettings;
     * isUserprofileOn reads its control map.
     */
    public static RespSystem respSystem;
    public static User currentUser;
    public static RespLabelList sUserLabels;
    public static RespRegionCode sRegionCode;

    /**
     * First 6-byte hardware address of a non-loopback interface, as lowercase hex pairs joined by
     * '-': bytes 0x0a, 0x1b, ... give "0a-1b-...". Once set it is never read again.
     */
    public static String MAC;
    /**
     * First non-loopback IPv4 address; updateNetState resets it to null on reconnect so that
     * readNetworkAddress picks up the new one.
     */
    public static String IP;
    /**
     * Card id from the operator plug-in, read in onCreate and again on every smart-card state
     * broadcast.
     */
    public static String CAID;
    public static String sPortalActiveLiveUniId;

    public static boolean enableCloudApi = true;
    /**
     * Volatile because other threads poll it; onCreate sets it after the theme has loaded, before
     * the plug-ins' onAppCreateEnd hooks.
     */
    public static volatile boolean sAppInitComplete;
    public static boolean sIsOfflineLogin;
    /**
     * True when a column-tree fetch fails while no tree is held; every successful processTypeList
     * clears it.
     */
    public static boolean sPortalDataError;
    /**
     * Set by a successful login or a successful user-list answer.
     */
    public static boolean sHomedConnectOk;

    public static int originDensity;
    /**
     * ret of the last failed login or user-list request, or -1 when no answer body came; setLogin
     * resets it to 0.
     */
    public static int sHomeRetCode;
    /**
     * 0 for the app itself, 1 when the classes are loaded into another app as the USB-live SDK.
     */
    public static int appMode;

    /**
     * elapsedRealtime of the last screen-on broadcast.
     */
    public static long sScreenOnTime;
    /**
     * elapsedRealtime at the start of onCreate, for measuring time since start.
     */
    public static long appStartElapsedTime;

    public static final int tag_focus_type = R.id.tag_focus_type;
    public static final int tag_data = R.id.tag_data;

    /**
     * Both codes reach autoToLive through uiHandler, which takes the boot flag from arg1 == 1;
     * reSetAutoToLive sends an empty message, so its arg1 is 0 and boot is false.
     */
    public static final int MSG_AUTO_TO_LIVE = 10;
    public static final int MSG_BOOT_TO_LIVE = 11;

    /**
     * Created in onCreate by each base class's create() before any hook runs, and never null after
     * that.
     */
    public BaseOperatorApp mOpApp;
    public BasePlayerApp mPlayerApp;
    public BasePlatformApp mPlatformApp;
    /**
     * When set, its initLogin runs in place of the cached-data load at start and in place of
     * loginSliently's own login; isThirdPartyLogin reports whether it is set.
     */
    public BaseThirdPartyBackend mThirdPartyBackend;
    /**
     * Shared helper with the JSON serializer, set up in onCreate; the request methods here build
     * their own helpers per call.
     */
    public ServiceHelper sHelper;
    /**
     * Built in onCreate from the "pwd_store" preferences, which pass through the
     * getSharedPreferences override below.
     */
    public PwdStore mPwdStore;
    /**
     * Main-looper handler: it carries the delayed auto-to-live messages and the background check,
     * and receives the post at the end of background init.
     */
    public Handler uiHandler;

    /**
     * True only in the main process and only when the system preference
     * LoadingFragment.APP_LOADING is set.
     */
    public boolean mEnableLoading;
    /**
     * Set in onCreate: false in SDK mode and in any process whose name holds ':'.
     */
    public boolean isMainApp = true;
    /**
     * 0 while the background part of the start runs, 1 once it is done.
     */
    public volatile int initStatus;
    /**
     * 0 idle, 1 loading the cached login, 2 logging in over the network.
     */
    public volatile int loginStep;
    /**
     * Volatile guard for updateTypeList; set before the fetch thread starts and cleared in its
     * finally block.
     */
    public volatile boolean isUpdatingTypeList;
    /**
     * elapsedRealtime of the last notifyTypeList.
     */
    public long lastTypeListUpdateTime;
    /** The hash of the answer that gave the column tree held in root. */
    private int typeListHash;
    public Header[] cacheHeader;

    /**
     * Set only by init (SDK mode); getClassLoader returns it in place of the framework's loader.
     */
    private ClassLoader mSdkClassLoader;
    /**
     * Weak, so the application does not keep a destroyed activity alive; onActivityDestroyed also
     * clears it for the tracked activity.
     */
    private WeakReference<Activity> mCurrentActivity;
    /**
     * Activities between onStart and onStop; it reaching 0 starts the 500 ms background check.
     */
    private int mStartedCount;
    private int mResumedCount;
    /**
     * Changes only in onActivityStarted and checkBackground, so onAppForeground and
     * onAppBackground fire once per transition.
     */
    private boolean mForeground;
    /**
     * Last playing state passed to the operator; setMediaPlayingState forwards only changes.
     */
    private static boolean sMediaPlaying;
    /**
     * Count of one: notifyLoadingReady opens it, and initInBackground waits at most 10 s before
     * the second background stage.
     */
    private final CountDownLatch mLoadingReady = new CountDownLatch(1);
    /**
     * Created lazily by getCoreSettings over the core data provider URI.
     */
    private SettingsHelper mCoreSettings;

    /**
     * Otto event posted when the user logs out.
     */
    public static class OttoUserLogout {
        /**
         * The login that ended, which is null when logoutSliently ran with no login.
         */
        public RespLogin login;

        public OttoUserLogout() {
        }

        public OttoUserLogout(RespLogin login) {
            this.login = login;
        }
    }

    /**
     * Otto event carrying a column tree fetched with extra params (favorite "1" for the top row).
     */
    public static class ExtraProgramType {
        public ProgramType root;
        /**
         * notifyTypeList posts it with favorite null.
         */
        public String favorite;

        public ExtraProgramType(ProgramType root, String favorite) {
            this.root = root;
            this.favorite = favorite;
        }
    }

    /**
     * Otto event asking the home page to log in the user of a user-label (mode) just created.
     */
    public static class AutoSwitchLogin {
        public boolean isAutoSwitchLogin;
        public RespLabelList.ComboItem item;

        public AutoSwitchLogin(boolean isAutoSwitchLogin, RespLabelList.ComboItem item) {
            this.isAutoSwitchLogin = isAutoSwitchLogin;
            this.item = item;
        }
    }

    /**
     * Callbacks of addModeUser: inVaildUsername when nothing is sent (no login or empty name),
     * onRegisterResult once per server answer.
     */
    public interface AddModeUserImp {
        void onRegisterResult(boolean isSuccess, RespAddUser result);

        void inVaildUsername();
    }

    /**
     * Passwords of the users that logged in on this box, and the user that logged in last.
     */
    public static class PwdStore {
        private final SharedPreferences sp;
        /**
         * In-memory copy of "active_user", read once at construction and kept in step by
         * setActiveUser; pickUserName falls back to it.
         */
        public String activeUser;

        PwdStore(SharedPreferences sp) {
            this.sp = sp;
            activeUser = sp.getString("active_user", null);
        }

        public String getPwd(String user) {
            // Keys are "pwd." plus the user name, e.g. "pwd.alice"; a null user returns null
            // without reading the preferences.
            return user == null ? null : sp.getString("pwd." + user, null);
        }

        public void setPwd(String user, String pwd) {
            // Nothing is stored unless both are non-null; apply() writes to disk in the
            // background.
            if (user != null && pwd != null) {
                sp.edit().putString("pwd." + user, pwd).apply();
            }
        }

        public void setActiveUser(String user) {
            activeUser = user;
            sp.edit().putString("active_user", user).apply();
        }
    }

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // Set before the patch hook and before onCreate, so code that runs during them already
        // finds the instance.
        sApp = this;
        // The patch hook runs only for the app itself; in SDK mode init has set appMode to 1
        // before calling this.
        if (appMode == 0) {
            DexPatchLoader.hookPatch(this);
        }
    }

    /**
     * SDK mode: the classes run inside another app, whose Application is not this class. The
     * instance made here stands on that app's context and class loader.
     */
    public static synchronized void init(Context ctx, ClassLoader classLoader) {
        // Returns at once if an instance exists, including the app's own one in its own process;
        // synchronized so concurrent callers make only one.
        if (sApp != null) {
            return;
        }
        // Must come before onCreate, which reads appMode to skip the dex loading, mark the process
        // as not main and register lifecycle callbacks on the host app.
        appMode = 1;
        StbApp app = new StbApp();
        app.mSdkClassLoader = classLoader;
        Context appCtx = ctx.getApplicationContext() != null ? ctx.getApplicationContext() : ctx;
        // Called by hand because the framework does not attach an instance made with new; this
        // also sets sApp.
        app.attachBaseContext(appCtx);
        app.onCreate();
    }

    @Override
    public ClassLoader getClassLoader() {
        // Lets classes be resolved through the SDK caller's loader when one was given.
        return mSdkClassLoader != null ? mSdkClassLoader : super.getClassLoader();
    }

    @Override
    public void onCreate() {
        super.onCreate();
        appStartElapsedTime = SystemClock.elapsedRealtime();
        // Set again in case onCreate runs on an instance other than the one attachBaseContext
        // stored.
        sApp = this;
        uiHandler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                switch (msg.what) {
                    case MSG_AUTO_TO_LIVE:
                    case MSG_BOOT_TO_LIVE:
                        // arg1 1 marks the boot jump; reSetAutoToLive's messages carry 0.
                        autoToLive(msg.arg1 == 1);
                        break;
                }
            }
        };
        // Application.getProcessName exists from API 28; older systems go through DexPatchLoader.
        String pname = Build.VERSION.SDK_INT >= 28 ? Application.getProcessName() : DexPatchLoader.getCurrentProcessName();
        // A null name counts as the main process; a name like "pkg:push" names a secondary
        // process, and SDK mode never counts as main.
        isMainApp = appMode == 0 && (pname == null || !pname.contains(":"));
        Log.i(TAG, "onCreate process = " + pname + ", isMainApp = " + isMainApp + ", appMode = " + appMode);

        // All three plug-ins exist before the first hook, since later steps call them freely.
        mOpApp = BaseOperatorApp.create();
        mPlayerApp = BasePlayerApp.create();
        mPlatformApp = BasePlatformApp.create();
        if (appMode == 0) {
            // Dex loading runs after the plug-ins are created and before the operator's
            // beforeInit.
            DexManager.sMe.loadDex(this, false);
        }
        mOpApp.beforeInit(this);

        // In SDK mode the base context is the host's Application, so the callbacks see the host's
        // activities; otherwise this instance registers them.
        Application host = appMode == 1 && getBaseContext() instanceof Application ? (Application) getBaseContext() : this;
        host.registerActivityLifecycleCallbacks(activityCallbacks);

        // Begin hooks run in the order operator, player, platform, before any set-up below.
        mOpApp.onAppCreateBegin(this);
        mPlayerApp.onAppCreateBegin(this);
        mPlatformApp.onAppCreateBegin(this);

        // Makes resources behave as on a screen 1280 dp wide at its smallest side;
        // onConfigurationChanged applies it again.
        fakeScreenSWDP(this, 1280);
        // Lets the operator plug-in adjust the parameters of requests sent through
        // AsyncHttpClient.
        AsyncHttpClient.setRequestParamsHook(mOpApp);
        mPwdStore = new PwdStore(getSharedPreferences("pwd_store", Context.MODE_PRIVATE));
        mEnableLoading = isMainApp && SysUtils.getSysSp(this).getBoolean(LoadingFragment.APP_LOADING, false);

        // MAC and IP are read before the card id and hosts, which may depend on them.
        readNetworkAddress();
        CAID = mOpApp.updateCardId();
        // Hosts and API URLs are set before any helper is created or any request is sent.
        setupHosts();
        // The cache manager is installed before the first helper is created.
        ServiceHelper.sCacheManager = HomedCacheManager.sMe;
        sHelper = ServiceHelper.createOneHelper();
        sHelper.setSerializerType(ServiceHelper.SerializerType.JSON);
        setupHttpDiskCache();
        // With a null intent the no-change return is skipped, so netState is always seeded, but no
        // event is posted and no login is attempted.
        updateNetState(null);
        // Receivers are registered only after netState is seeded, so the first broadcast is
        // compared against real values.
        registerReceivers();
        EdtvManager.init();

        // loads the theme (and with it the business settings) before any page asks for it
        Log.d(TAG, "main theme = " + ThemeManager.mainTheme.id);
        // Marks the synchronous part of the start as done, before the plug-ins' end hooks run.
        sAppInitComplete = true;

        mOpApp.onAppCreateEnd(this);
        mPlayerApp.onAppCreateEnd(this);
        mPlatformApp.onAppCreateEnd(this);

        // Everything after the plug-ins' end hooks runs off the main thread, so onCreate returns
        // without waiting for it.
        new Thread("StbApp-init") {
            @Override
            public void run() {
                initInBackground();
            }
        }.start();
    }

    private void initInBackground() {
        try {
            mOpApp.onAppCreateBgFirst(this);
            // A third-party backend gets the first chance to log in; the cached login, home and
            // tree are loaded only when none exists or its initLogin returns false.
            if (mThirdPartyBackend == null || !mThirdPartyBackend.initLogin()) {
                CoreDataManager.sMe.loadCachedData();
            }
            // Background hooks run in the order player, platform, operator, the reverse of the
            // begin hooks.
            mPlayerApp.onAppCreateBg(this);
            mPlatformApp.onAppCreateBg(this);
            mOpApp.onAppCreateBg(this);
            // the second part waits for the first page (or the loading page) to show
            mLoadingReady.await(10, TimeUnit.SECONDS);
            mOpApp.onAppCreateBgSecond(this);
        } catch (Throwable e) {
            Log.w(TAG, "initInBackground", e);
        } finally {
            initStatus = 1;
        }
        if (isMainApp) {
            // a blocking post: not on the main thread
            AppListSync.maybeSyncApp();
        }
        // Services that talk to the server start on the main thread, only in the main process, and
        // only after the background init.
        uiHandler.post(new Runnable() {
            @Override
            public void run() {
                if (isMainApp) {
                    // init may return null, in which case no first network change is passed on.
                    WebSocketManager ws = WebSocketManager.init(StbApp.this);
                    if (ws != null) {
                        // the network state the app learned at start is the client's first change
                        ws.onNetStateChange(netState);
                    }
                    TerminalParamsUpdater.sMe.checkUpdate();
                    MessageHub.checkMsg();
                    DexManager.sMe.checkUpdate(StbApp.this);
                    AppInstallService.checkAppUpdate(StbApp.this);
                }
            }
        });
    }

    public void notifyLoadingReady() {
        Log.d(TAG, "notifyLoadingReady");
        // Safe to call from any thread and any number of times; calls after the first do nothing.
        mLoadingReady.countDown();
    }

    // ---------------------------------------------------------------- activities

    private final ActivityLifecycleCallbacks activityCallbacks = new ActivityLifecycleCallbacks() {
        @Override
        public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
            // A new activity becomes current at creation, before it is resumed.
            mCurrentActivity = new WeakReference<>(activity);
        }

        @Override
        public void onActivityStarted(Activity activity) {
            mStartedCount++;
            // The first start after a background period fires the foreground hooks once.
            if (!mForeground) {
                mForeground = true;
                onAppForeground();
            }
        }

        @Override
        public void onActivityResumed(Activity activity) {
            mResumedCount++;
            // The resumed activity becomes current, replacing one set at creation.
            mCurrentActivity = new WeakReference<>(activity);
            OverlayManager.onActivityResume();
            AppOverlay.onActivityResume();
        }

        @Override
        public void onActivityPaused(Activity activity) {
            // Clamped at 0, so a pause whose resume was not counted cannot make the count
            // negative.
            mResumedCount = Math.max(0, mResumedCount - 1);
        }

        @Override
        public void onActivityStopped(Activity activity) {
            // Clamped at 0 like the resume count.
            mStartedCount = Math.max(0, mStartedCount - 1);
            if (mStartedCount == 0) {
                // an activity of ours may start right after; only a lasting stop is background
                uiHandler.removeCallbacks(checkBackground);
                uiHandler.postDelayed(checkBackground, 500);
            }
        }

        @Override
        public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
        }

        @Override
        public void onActivityDestroyed(Activity activity) {
            // Cleared only when the destroyed activity is the tracked one, so a late destroy of an
            // older activity does not drop the current one.
            if (mCurrentActivity != null && mCurrentActivity.get() == activity) {
                mCurrentActivity = null;
            }
            OverlayManager.onActivityDestroy(activity);
            AppOverlay.onActivityDestroy(activity);
        }
    };

    private final Runnable checkBackground = new Runnable() {
        @Override
        public void run() {
            // A start during the 500 ms raises mStartedCount, and the check then does nothing;
            // mForeground keeps the hooks from firing twice.
            if (mStartedCount == 0 && mForeground) {
                mForeground = false;
                onAppBackground();
            }
        }
    };

    private void onAppForeground() {
        Log.d(TAG, "onAppForeground");
        // Status 1 means foreground; onAppBackground passes 0.
        mOpApp.onAppStatusChange(1);
        mOpApp.onAppForeground();
        OverlayManager.onAppForeground();
        AppOverlay.onAppForeground();
        MessageHub.onAppForeground();
    }

    private void onAppBackground() {
        Log.d(TAG, "onAppBackground");
        mOpApp.onAppStatusChange(0);
        mOpApp.onAppBackground();
        OverlayManager.onAppBackground();
        AppOverlay.onAppBackground();
        // Going to the background cancels any pending jump to live.
        reSetAutoToLive(false);
    }

    /**
     * The foreground activity: the page shown inside HostActivity, or any other activity of ours.
     */
    public Activity getCurrentActivity() {
        Activity activity = mCurrentActivity != null ? mCurrentActivity.get() : null;
        // A finishing activity is not returned if HostActivity can stand in for it.
        if (activity != null && activity.isFinishing()) {
            HostActivity host = HostActivity.getHostActivity();
            if (host != null && host != activity && !host.isFinishing()) {
                // Prefers the page embedded in HostActivity through its LocalActivityManager, and
                // falls back to the host itself.
                return host.getLocalActivityManager().getCurrentActivity() != null
                        ? host.getLocalActivityManager().getCurrentActivity() : host;
            }
        }
        // May be null, or a finishing activity when no usable host exists.
        return activity;
    }

    public static boolean isOnTop() {
        // Needs both the foreground flag and a started activity, so it is false during the 500 ms
        // after the last stop even while mForeground still holds.
        return sApp != null && sApp.mForeground && sApp.mStartedCount > 0;
    }

    // ---------------------------------------------------------------- screen, units, windows

    public static int dp2px(float dp) {
        DisplayMetrics dm = sApp.getResources().getDisplayMetrics();
        // Rounds half away from zero: at density 1.5, 3 dp gives 4.5 + 0.5 = 5 px and -3 dp gives
        // -5 px.
        return (int) (dp * dm.density + (dp >= 0 ? 0.5f : -0.5f));
    }

    public static int sp2px(float sp) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, sp, sApp.getResources().getDisplayMetrics());
    }

    /**
     * Density to give a bitmap drawn for a screen designWidth pixels wide, so that it covers the
     * same part of the 1280 dp wide screen.
     */
    public static int getBitmapDensity(int designWidth) {
        // DENSITY_DEFAULT is 160, so a bitmap drawn for a 1920-pixel design gets 160 * 1920 / 1280
        // = 240.
        return (int) (DisplayMetrics.DENSITY_DEFAULT * designWidth / 1280f);
    }

    public static Configuration fakeScreenSWDP(Context context, int sw) {
        return DisplayMetricsUtil.fakeScreenSWDP(context, sw);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // the fake screen width is lost on a configuration change
        fakeScreenSWDP(this, 1280);
    }

    /**
     * A window shown while none of our activities is on top (a dialog from the application
     * context) is raised to a system window, where the device allows it.
     */
    public static void maybeSetWindowGlobal(Window window) {
        // Does nothing for a null window, when one of our activities is on top (a normal window
        // shows then), or when the device does not allow system windows.
        if (window == null || isOnTop() || !DeviceCompatibilityUtils.sysWindowAllowed()) {
            return;
        }
        // TYPE_APPLICATION_OVERLAY is the overlay type from API 26; TYPE_SYSTEM_ALERT is used on
        // older systems.
        window.setType(Build.VERSION.SDK_INT >= 26 ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY
                : WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
    }

    public static void setMediaPlayingState(boolean playing) {
        // Only a change reaches the operator, so repeated calls with the same state are silent.
        if (sMediaPlaying != playing) {
            sMediaPlaying = playing;
            sApp.mOpApp.onMediaPlayingStateChange(playing);
        }
    }

    // ---------------------------------------------------------------- paths, preferences

    public static String getDebugPath() {
        // A folder under the app's private files directory, created on first use.
        File dir = new File(sApp.getFilesDir(), "debug");
        if (!dir.exists()) {
            dir.mkdirs();
        }
        return dir.getAbsolutePath();
    }

    /**
     * Path of lib&lt;name&gt;.so: the one of the current patch first, then the app's own.
     */
    public static String getLibPath(String name) {
        // For name "player" the file sought is "libplayer.so".
        String file = "lib" + name + ".so";
        // A copy in the current patch's lib folder wins over the installed one.
        File patch = DexManager.sMe.getCurrentPatchFolder();
        if (patch != null) {
            File lib = new File(new File(patch, "lib"), file);
            if (lib.exists()) {
                return lib.getAbsolutePath();
            }
        }
        // Falls back to the app's own native library directory.
        String dir = sApp.getApplicationInfo().nativeLibraryDir;
        if (dir != null) {
            File lib = new File(dir, file);
            if (lib.exists()) {
                return lib.getAbsolutePath();
            }
        }
        // null when the library is in neither place.
        return null;
    }

    /**
     * Preferences through the platform app (direct encrypted ones) when it has them.
     */
    public static SharedPreferences getSharedPreferences(Context ctx, String name, int mode) {
        SharedPreferences sp = null;
        if (sApp != null && sApp.mPlatformApp != null) {
            // The platform plug-in may supply its own preferences; when it returns null the normal
            // ones are used.
            sp = sApp.mPlatformApp.getDESharedPreferences(ctx, name, mode);
        }
        if (sp != null) {
            return sp;
        }
        // Reads from the base context of a wrapper so that the Application's override, which calls
        // back into this method, is not entered again and loop forever.
        Context base = ctx instanceof ContextWrapper && ((ContextWrapper) ctx).getBaseContext() != null
                ? ((ContextWrapper) ctx).getBaseContext() : ctx;
        return base.getSharedPreferences(name, mode);
    }

    @Override
    public SharedPreferences getSharedPreferences(String name, int mode) {
        // Every preferences read through this Application goes through the platform plug-in first.
        return getSharedPreferences(this, name, mode);
    }

    public boolean isUserPrivacyAgreed() {
        // Counts as agreed when the build does not set PRIVACY_ENFORCE, or when a device id is
        // already present.
        return TextUtils.isEmpty(BusinessConfig.getBuildConfig("PRIVACY_ENFORCE")) || SysUtils.hasDeviceId();
    }

    public static boolean isUserprofileOn() {
        // Null-safe at each level, and only the string "1" turns it on.
        return respSystem != null && respSystem.control != null && "1".equals(respSystem.control.get("userprofileon"));
    }

    /**
     * The user has placed columns: the server gives such columns an index under 10000.
     */
    public static boolean hasUserSetColumns() {
        ProgramType pt = root;
        if (pt != null && pt.children != null) {
            for (ProgramType child : pt.children) {
                // Only non-fixed columns count, and only with an index from 1 to 9999: 12 gives
                // true, while 0 and 10000 do not.
                if (child.fixed == 0 && child.columnidx > 0 && child.columnidx < 10000) {
                    return true;
                }
            }
        }
        return false;
    }

    public static boolean isThirdPartyLogin() {
        // True exactly when mThirdPartyBackend is set.
        return sApp != null && sApp.mThirdPartyBackend != null;
    }

    // ---------------------------------------------------------------- hosts, settings, network

    public boolean hasCoreService() {
        // True when a content provider for the core data authority is installed on the box.
        return getPackageManager().resolveContentProvider(Uri.parse(HomedDataManager.CORE_DATA_PROVIDER).getAuthority(), 0) != null;
    }

    public SettingsHelper getCoreSettings() {
        if (mCoreSettings == null) {
            mCoreSettings = new SettingsHelper(this, Uri.parse(HomedDataManager.CORE_DATA_PROVIDER));
        }
        return mCoreSettings;
    }

    public void setupHosts() {
        // Hosts are read from the core settings provider, then the API URLs are rebuilt from them.
        HomedDataManager.initHosts(getCoreSettings());
        HomedAPI.update();
        Log.i(TAG, "setupHosts slave = " + HomedConf.HOST_SLAVE + ", access = " + HomedConf.HOST_ACCESS);
    }

    public void setupHttpDiskCache() {
        // the shared fetcher installs the HTTP disk cache on first use
        SharedImageFetcher.getSharedFetcher(this);
    }

    public Header[] getCacheHeader() {
        return cacheHeader;
    }

    public void reloadSettings() {
        // The stored theme is kept; only reloadSettings(1) clears it.
        reloadSettings(0);
    }

    /**
     * Reads the hosts and the theme again, then logs in anew. clearTheme 1 drops the stored theme
     * first.
     */
    public void reloadSettings(int clearTheme) {
        Log.d(TAG, "reloadSettings clearTheme = " + clearTheme);
        // Hosts come first, so the theme download and the new login use the new hosts.
        setupHosts();
        if (clearTheme == 1) {
            ThemeManager.clearThemeData();
        }
        ThemeManager.reloadThemeFromUrl();
        // The user is logged out and logged in again silently with the new settings.
        reLogin();
    }

    private void readNetworkAddress() {
        try {
            Enumeration<NetworkInterface> nifs = NetworkInterface.getNetworkInterfaces();
            // getNetworkInterfaces may return null when the device has no interfaces.
            if (nifs == null) return;
            for (NetworkInterface nif : Collections.list(nifs)) {
                if (nif.isLoopback()) continue;
                byte[] hw = nif.getHardwareAddress();
                // Only the first 6-byte hardware address found is kept; later interfaces do not
                // replace it.
                if (MAC == null && hw != null && hw.length == 6) {
                    StringBuilder sb = new StringBuilder();
                    for (byte b : hw) {
                        if (sb.length() > 0) sb.append('-');
                        // %02x on a byte gives two lowercase hex digits, with negative bytes shown
                        // as their unsigned value, e.g. -1 as "ff".
                        sb.append(String.format("%02x", b));
                    }
                    MAC = sb.toString();
                }
                for (InetAddress addr : Collections.list(nif.getInetAddresses())) {
                    // Only the first non-loopback IPv4 address is kept; IPv6 addresses are passed
                    // over.
                    if (IP == null && addr instanceof Inet4Address && !addr.isLoopbackAddress()) {
                        IP = addr.getHostAddress();
                    }
                }
            }
        } catch (Exception e) {
            // A failure leaves whatever was found before it.
            Log.w(TAG, "readNetworkAddress", e);
        }
        Log.i(TAG, "MAC = " + MAC + ", IP = " + IP);
    }

    private void registerReceivers() {
        // Both the system connectivity change and the USB proxy broadcast go to updateNetState.
        IntentFilter net = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
        net.addAction(HttpUtils.USB_PROXY_CONN_ACTION);
        registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                onNetStateIntent(intent);
            }
        }, net);

        IntentFilter screen = new IntentFilter(Intent.ACTION_SCREEN_ON);
        screen.addAction(Intent.ACTION_SCREEN_OFF);
        registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Screen-on also records the time; subscribers get 1 for on and 0 for off.
                boolean on = Intent.ACTION_SCREEN_ON.equals(intent.getAction());
                if (on) {
                    updateScreenOnTime();
                }
                OttoUtils.postOnUiThread(new OttoScreenStateChange(on ? 1 : 0));
            }
        }, screen);

        IntentFilter usb = new IntentFilter(UsbManager.ACTION_USB_DEVICE_ATTACHED);
        usb.addAction(UsbManager.ACTION_USB_DEVICE_DETACHED);
        IntentFilter media = new IntentFilter(Intent.ACTION_MEDIA_MOUNTED);
        // Media-mounted broadcasts carry a file: data URI, and the filter matches them only with
        // this scheme.
        media.addDataScheme("file");
        BroadcastReceiver usbReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                mOpApp.onUsbReceive(intent);
            }
        };
        // One receiver is registered under two filters, so the operator sees both USB device and
        // media events.
        registerReceiver(usbReceiver, usb);
        registerReceiver(usbReceiver, media);

        IntentFilter card = new IntentFilter("android.intent.action.SMARTCARD_STATE");
        registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                mOpApp.onSmartCardStateChange(intent.getIntExtra("state", 0));
                // The card id is read again after the operator has handled the new state.
                CAID = mOpApp.updateCardId();
            }
        }, card);
        ImgAdFragment.register();
    }

    public void updateScreenOnTime() {
        sScreenOnTime = SystemClock.elapsedRealtime();
    }

    public void onNetStateIntent(Intent intent) {
        updateNetState(intent);
    }

    private void updateNetState(Intent intent) {
        // The USB proxy state is copied into HttpUtils as well as kept here.
        if (intent != null && HttpUtils.USB_PROXY_CONN_ACTION.equals(intent.getAction())) {
            usbNetState = intent.getIntExtra("state", 0);
            HttpUtils.usbNetState = usbNetState;
        }
        // A USB proxy state of 1 counts as connected even with no active network; the type then
        // stays -1.
        boolean connected = usbNetState == 1;
        int type = -1;
        ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm != null ? cm.getActiveNetworkInfo() : null;
        // An active connected network sets both the flag and its ConnectivityManager type.
        if (info != null && info.isConnected()) {
            connected = true;
            type = info.getType();
        }
        boolean changed = connected != netState.connected || type != netState.type;
        // A broadcast that changes neither the flag nor the type is dropped; the start-up call
        // with a null intent always continues.
        if (!changed && intent != null) {
            return;
        }
        OttoNetworkSate state = new OttoNetworkSate();
        state.connected = connected;
        state.type = type;
        // Connecting stamps connectTime and keeps the old disconnectTime, and a disconnect does
        // the reverse, so both times of the last transitions are kept.
        state.connectTime = connected ? SystemClock.elapsedRealtime() : netState.connectTime;
        state.disconnectTime = connected ? netState.disconnectTime : SystemClock.elapsedRealtime();
        netState = state;
        Log.i(TAG, "net state connected = " + connected + ", type = " + type);
        if (intent != null) {
            if (connected) {
                // IP is cleared so that readNetworkAddress takes the new address; MAC stays,
                // because it is read only while null.
                IP = null;
                readNetworkAddress();
                // Each reconnection retries a login that is missing.
                refreshLoginIfFailed();
            }
            // Only broadcasts post the event; the start-up seed reaches WebSocketManager later,
            // through initInBackground.
            OttoUtils.postOnUiThread(state);
        }
    }

    // ---------------------------------------------------------------- auto to live

    /**
     * Arms (or drops) the jump from the portal to live after sEnablePortalAutoToLiveTime of idle.
     */
    public void reSetAutoToLive(boolean enable) {
        // Removing first leaves a single timer; enable false only cancels it.
        uiHandler.removeMessages(MSG_AUTO_TO_LIVE);
        if (enable && BusinessConfig.sEnablePortalAutoToLiveTime > 0) {
            // A configured time of 0 or less disables the jump; the delay is in milliseconds.
            uiHandler.sendEmptyMessageDelayed(MSG_AUTO_TO_LIVE, BusinessConfig.sEnablePortalAutoToLiveTime);
        }
    }

    /**
     * The same for a focus change on a portal video view: armed only while the view has focus,
     * unless any idle counts (type 1). The operator may take it over.
     */
    public void reSetAutoToLive(boolean enable, View view, Object line) {
        // A non-null result from the operator means it handled the timer itself.
        if (mOpApp.commonOp(BaseOperatorApp.OpCode.PORTAL_CUSTOM_AUTO_TO_LIVE, enable, view, line) != null) {
            return;
        }
        // Type 1 arms the timer whatever has focus; otherwise it is armed only for a null view or
        // a focused one.
        reSetAutoToLive(enable && (BusinessConfig.sPortalAutoToLiveType == 1 || view == null || view.hasFocus()));
    }

    private void autoToLive(boolean boot) {
        Log.d(TAG, "autoToLive boot = " + boot + ", current = " + HostActivity.getCurrentId() + ", top = " + isOnTop());
        // The jump happens only while our app is on top and HostActivity shows the home page.
        if (!isOnTop() || !HostActivity.ID_HOME.equals(HostActivity.getCurrentId())) {
            return;
        }
        // The operator may carry out the jump itself, signalled by a non-null result.
        if (mOpApp.commonOp(BaseOperatorApp.OpCode.PORTAL_AUTO_TO_LIVE, boot) != null) {
            return;
        }
        Object opIntent = mOpApp.commonOp(BaseOperatorApp.OpCode.PORTAL_AUTO_TO_LIVE_INTENT, boot);
        // The operator may supply the intent; otherwise the default live entry is used.
        Intent intent = opIntent instanceof Intent ? (Intent) opIntent : EntryRouter.getLive();
        if (boot) {
            intent.putExtra(HostActivity.EXTRA_BOOT_TO_LIVE, true);
        }
        // Needed because the activity is started from the Application context, not from an
        // activity.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
    }

    // ---------------------------------------------------------------- login and users

    public static boolean isLogin() {
        return currentLogin != null && currentLogin.isSuccess();
    }

    public String getPwdFor(String user) {
        return mPwdStore.getPwd(user);
    }

    public void setLogin(RespLogin login) {
        // A null or failed answer leaves the current login unchanged.
        if (login == null || !login.isSuccess()) {
            Log.d(TAG, "setLogin ignored " + login);
            return;
        }
        RespLogin old = currentLogin;
        Log.i(TAG, "setLogin user = " + login.user_name + ", old = " + (old != null ? old.user_name : null));
        lastLoginResp = login;
        currentLogin = login;
        sHomeRetCode = 0;
        sIsOfflineLogin = false;
        sHomedConnectOk = true;
        // A successful login ends any pending login step.
        loginStep = 0;
        mPwdStore.setActiveUser(login.user_name);
        // A login into a different home keeps the previous home in sLastHome.
        if (sHome != null && login.home_id != sHome.home_id) {
            sLastHome = sHome;
        }
        // Order matters: the operator sees the login first, then the playlist, launch target and
        // theme follow, then the websocket switches from old to new, and last the event is posted.
        mOpApp.onLogin(login);
        PlaylistManager.updatePlaylist();
        syncModeLaunchTo();
        ThemeManager.setMainThemeForUser(login);
        WebSocketManager ws = WebSocketManager.get();
        if (ws != null) {
            ws.switchLogin(old, login);
        }
        OttoUtils.postOnUiThread(login);
    }

    /**
     * Logs in as userName. A null pwd takes the stored one, and a user whose account asks for the
     * password goes through the login page first.
     */
    public void switchUser(final String userName, final String pwd) {
        // An empty name is ignored without a request.
        if (TextUtils.isEmpty(userName)) {
            return;
        }
        if (pwd == null && sHome != null) {
            User user = sHome.findByUName(userName);
            // A user whose account needs a password, and who is not the current one, gets the
            // login page; an explicit pwd or a re-login of the current user skips this.
            if (user != null && user.verify_passwd == 1 && (currentLogin == null || !userName.equals(currentLogin.user_name))) {
                Intent intent = EntryRouter.getHostedEntry(HostActivity.ID_USER_LOGIN);
                intent.putExtra(UserLoginActivity.EXTRA_USER, userName);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
                return;
            }
        }
        // A given pwd wins; otherwise the stored one, and when that is empty too, a fixed fallback
        // string.
        String password = pwd != null ? pwd : getPwdFor(userName);
        if (TextUtils.isEmpty(password)) {
            password = "111111";
        }
        final String finalPwd = password;
        RequestParams params = new RequestParams();
        params.put("deviceno", HomedDataManager.getDeviceNo());
        params.put("devicetype", HomedDataManager.getDeviceType() + "");
        params.put("accounttype", "" + BusinessConfig.sLoginAccountType);
        params.put("account", userName);
        params.put("accesstoken", "");
        // The password is sent through HashUtils.calculateMD5, never as typed.
        params.put("pwd", HashUtils.calculateMD5(password));
        params.put("isforce", "1");
        params.put("operatingsystem", "2");
        if (BusinessConfig.sRePortExtraData) {
            mOpApp.addLoginExtrReqData(params);
        }
        // A fixed group type is used when the configuration leaves it empty.
        params.put("grouptype", TextUtils.isEmpty(BusinessConfig.sLoginGroupType) ? "20003" : BusinessConfig.sLoginGroupType);
        // Step 2 keeps loginSliently and refreshLoginIfFailed from starting another login while
        // this one runs.
        loginStep = 2;
        ServiceHelper helper = ServiceHelper.createOneHelper();
        helper.setSerializerType(ServiceHelper.SerializerType.JSON);
        helper.setRootUrl(HomedAPI.ACCOUNT_LOGIN);
        helper.callServiceAsync(this, params, RespLogin.class, new ServiceHelper.ResponseHandlerT<RespLogin>() {
            @Override
            public void onResponse(boolean ok, RespLogin result) {
                // Reset on every answer, success or not.
                loginStep = 0;
                if (ok && result != null && result.isSuccess()) {
                    // The password is kept only after the server has accepted it, for later silent
                    // logins.
                    mPwdStore.setPwd(userName, finalPwd);
                    // The login is cached so that the next start can load it without the network.
                    CoreDataManager.kvSave(CoreDataManager.KV_LOGIN, result, RespLogin.SERIALIZER);
                    setLogin(result);
                    // 14 is 2 | 4 | 8: user list, user data and system settings, labels and
                    // region, plus the tree; bit 1 is left out so the login does not repeat
                    // itself.
                    refreshCurrentLogin(1, 14);
                } else {
                    // -1 marks a failure with no answer body.
                    sHomeRetCode = result != null ? (int) result.ret : -1;
                    Log.w(TAG, "switchUser failed " + userName + ", ret = " + sHomeRetCode);
                    if (result != null && !TextUtils.isEmpty(result.ret_msg)) {
                        // The server's message goes through StringConfig and is shown for 3
                        // seconds.
                        Messager.show(StringConfig.getHomedRetMsg(result.ret, result.ret_msg), 3000);
                    }
                }
            }
        });
    }

    /**
     * Switches to the user of a user label (mode); a label that has no user yet gets one.
     */
    public void switchUserMode(final RespLabelList.ComboItem label) {
        if (label == null) return;
        if (sHome != null && sHome.user_list != null) {
            for (User user : sHome.user_list) {
                // Labels carry their id as a string, so the user's numeric userlabel_id is
                // compared in text form.
                if (String.valueOf(user.userlabel_id).equals(label.id)) {
                    switchUser(user.user_name, null);
                    return;
                }
            }
        }
        // The new user's name joins the auto-mode prefix, a random number and the label id.
        String name = PortalModeUtils.getAutoModeUserName() + PortalModeUtils.getRandomNum() + label.id;
        // The label id is parsed as an int for the icon, so a non-numeric id throws before any
        // request is made.
        int icon = PortalModeUtils.getUserIconId(new int[]{Integer.parseInt(label.id)});
        addModeUser(label, name, label.name, icon, new AddModeUserImp() {
            @Override
            public void onRegisterResult(boolean isSuccess, RespAddUser result) {
                if (!isSuccess) {
                    Messager.show(StringConfig.getExtString("mode.create.failed", "创建用户失败"), 3000);
                }
            }

            @Override
            public void inVaildUsername() {
                Messager.show(StringConfig.getExtString("mode.invalid.name", "无效的用户名"), 3000);
            }
        });
    }

    /**
     * Registers a user for a mode (user label), refreshes the user list and asks the home page to
     * log in as that user.
     */
    public void addModeUser(final RespLabelList.ComboItem mode, final String userName, String nickName, int iconId,
                            final AddModeUserImp callback) {
        // No request is sent without a login or a name; the callback then gets inVaildUsername.
        if (!isLogin() || TextUtils.isEmpty(userName)) {
            if (callback != null) callback.inVaildUsername();
            return;
        }
        RequestParams params = new RequestParams();
        params.put("accesstoken", HomedDataManager.getToken());
        params.put("username", userName);
        params.put("nickname", nickName);
        params.put("homeid", String.valueOf(HomedDataManager.getHomeId()));
        params.put("iconid", String.valueOf(iconId));
        // New mode users get the same fixed password that switchUser falls back to when no stored
        // one exists, so a later switch to them matches.
        params.put("pwd", HashUtils.calculateMD5("111111"));
        if (mode != null) {
            // The label is sent only when a mode is given.
            params.put("userlabel", mode.id);
        }
        ServiceHelper helper = ServiceHelper.createOneHelper();
        helper.setSerializerType(ServiceHelper.SerializerType.JSON);
        helper.setRootUrl(HomedAPI.ACCOUNT_USER_ADD);
        helper.callServiceAsync(this, params, RespAddUser.class, new ServiceHelper.ResponseHandlerT<RespAddUser>() {
            @Override
            public void onResponse(boolean ok, RespAddUser result) {
                boolean success = ok && result != null && result.isSuccess();
                if (callback != null) {
                    // The caller hears the result before the user list is refreshed.
                    callback.onRegisterResult(success, result);
                }
                if (success) {
                    requestUserList(new Runnable() {
                        @Override
                        public void run() {
                            // If the refreshed list holds the new user it is logged in at once;
                            // otherwise the home page is asked by event to do it.
                            if (sHome != null && sHome.findByUName(userName) != null) {
                                switchUser(userName, null);
                            } else {
                                OttoUtils.postOnUiThread(new AutoSwitchLogin(true, mode));
                            }
                        }
                    });
                }
            }
        });
    }

    /**
     * Logs in without asking: the user bound to this box, the last one, or the first of the home.
     */
    public void loginSliently() {
        // Skipped while logged in or while a network login runs; step 1 does not block it.
        if (isLogin() || loginStep == 2) {
            return;
        }
        // A third-party backend that takes the login stops the normal path.
        if (mThirdPartyBackend != null && mThirdPartyBackend.initLogin()) {
            return;
        }
        Log.d(TAG, "loginSliently");
        // Marked as a network login while the user list is fetched.
        loginStep = 2;
        requestUserList(new Runnable() {
            @Override
            public void run() {
                // Cleared before switchUser, which sets it again when it sends its request.
                loginStep = 0;
                Home home = sHome;
                // An empty home logs nothing in; sHomeRetCode then holds the failure ret, if any.
                if (home == null || home.user_list == null || home.user_list.isEmpty()) {
                    Log.d(TAG, "loginSliently no user, ret = " + sHomeRetCode);
                    return;
                }
                switchUser(pickUserName(home), null);
            }
        });
    }

    private String pickUserName(Home home) {
        // Candidates in order: the operator's choice, the bound user, the last active user on this
        // box, the home's last user, the alternative user, and only then a user from the list.
        Object op = mOpApp.commonOp(BaseOperatorApp.OpCode.LOGIN_USER_SELECT, home);
        String uname = op instanceof String ? (String) op : null;
        if (TextUtils.isEmpty(uname)) uname = home.bind_user_name;
        // From here each candidate must exist in the home; e.g. an unknown bound user "a" and a
        // stored active user "b" in the list give "b".
        if (TextUtils.isEmpty(uname) || home.findByUName(uname) == null) uname = mPwdStore.activeUser;
        if (TextUtils.isEmpty(uname) || home.findByUName(uname) == null) uname = home.last_user_name;
        if (TextUtils.isEmpty(uname) || home.findByUName(uname) == null) uname = home.alternative_user_name;
        if (TextUtils.isEmpty(uname) || home.findByUName(uname) == null) {
            // loginSliently has checked the list is non-empty; the user with bind_user_id wins,
            // else the first one.
            User active = home.user_list.get(0);
            for (User user : home.user_list) {
                if (home.bind_user_id > 0 && user.user_id == home.bind_user_id) {
                    active = user;
                    break;
                }
            }
            uname = active.user_name;
        }
        return uname;
    }

    public void logoutSliently() {
        RespLogin old = currentLogin;
        Log.i(TAG, "logoutSliently " + (old != null ? old.user_name : null));
        // The websocket logs out only when there was a login.
        if (old != null) {
            WebSocketManager ws = WebSocketManager.get();
            if (ws != null) {
                ws.logout();
            }
        }
        // Only the login and the user are cleared; the home and the column tree stay for the next
        // login.
        currentLogin = null;
        currentUser = null;
        loginStep = 0;
        // The event carries the ended login, or null when there was none.
        OttoUtils.postOnUiThread(new OttoUserLogout(old));
    }

    /**
     * Logs out and forgets the cached login, home and column tree.
     */
    public void logoutImmediately() {
        // Cached login, home and tree are removed so that the next start begins without them.
        CoreDataManager.kvRemove(CoreDataManager.KV_LOGIN);
        CoreDataManager.kvRemove(CoreDataManager.KV_HOME);
        CoreDataManager.kvRemove(CoreDataManager.KV_PROGRAM_TYPE);
        HomedCacheManager.sMe.clearCache();
        // Cleared before logoutSliently posts its event, so subscribers already see no home and no
        // tree.
        sHome = null;
        root = null;
        logoutSliently();
    }

    public void reLogin() {
        // logoutSliently resets loginStep to 0, so the following loginSliently is not blocked by a
        // step left from before.
        logoutSliently();
        loginSliently();
    }

    public void refreshLoginIfFailed() {
        // Only when logged out, with no login step running and the network up.
        if (!isLogin() && loginStep == 0 && netState.connected) {
            loginSliently();
        }
    }

    public void refreshCurrentLogin(int refreshTypeList) {
        // 15 sets all four bits, so the first step is a fresh login.
        refreshCurrentLogin(refreshTypeList, 15);
    }

    /**
     * Refreshes what hangs on the current login. what is a set of bits: 1 log in again (new
     * token), 2 the user list, 4 the user data and the system settings, 8 the user labels and the
     * region. refreshTypeList 1 also reloads the column tree.
     */
    public void refreshCurrentLogin(int refreshTypeList, int what) {
        Log.d(TAG, "refreshCurrentLogin type = " + refreshTypeList + ", what = " + what + ", login = " + isLogin());
        if (!isLogin()) {
            // Without a login nothing is refreshed; a silent login is tried in its place.
            refreshLoginIfFailed();
            return;
        }
        if ((what & 1) != 0) {
            switchUser(currentLogin.user_name, null);
            // the new login calls back here without bit 1
            return;
        }
        if ((what & 2) != 0) getUserList();
        if ((what & 4) != 0) {
            getUserData();
            getSystemSettings();
        }
        if ((what & 8) != 0) {
            getUserLabels();
            getRegionCode();
        }
        // 1 also reloads the column tree, without forcing it past a running fetch.
        if (refreshTypeList == 1) {
            updateTypeList(false);
        }
    }

    public void getUserList() {
        requestUserList(null);
    }

    private void requestUserList(final Runnable then) {
        RequestParams params = new RequestParams();
        params.put("deviceno", HomedDataManager.getDeviceNo());
        params.put("devicetype", HomedDataManager.getDeviceType() + "");
        // Asks for the first page of up to 16 users.
        params.put("pageidx", "1");
        params.put("pagenum", "16");
        ServiceHelper helper = ServiceHelper.createOneHelper();
        helper.setSerializerType(ServiceHelper.SerializerType.JSON);
        helper.setRootUrl(HomedAPI.ACCOUNT_USER_GET_LIST);
        helper.callServiceAsync(this, params, Home.class, new ServiceHelper.ResponseHandlerT<Home>() {
            @Override
            public void onResponse(boolean ok, Home result) {
                if (ok && result != null && result.isSuccess()) {
                    sHome = result;
                    sHomedConnectOk = true;
                    // The home is cached so that the next start can use it before the network
                    // answers.
                    CoreDataManager.kvSave(CoreDataManager.KV_HOME, result, Home.SERIALIZER);
                    OttoUtils.postOnUiThread(result);
                } else {
                    sHomeRetCode = result != null ? (int) result.ret : -1;
                }
                // Runs after success and failure alike, so loginSliently always clears its step.
                if (then != null) {
                    then.run();
                }
            }
        });
    }

    public void getUserData() {
        // Needs the current user id, so it does nothing without a login.
        if (!isLogin()) return;
        RequestParams params = HomedDataManager.getRequestParams();
        params.put("userid", "" + currentLogin.user_id);
        ServiceHelper helper = ServiceHelper.createOneHelper();
        helper.setSerializerType(ServiceHelper.SerializerType.JSON);
        helper.setRootUrl(HomedAPI.ACCOUNT_USER_GET_INFO);
        helper.callServiceAsync(this, params, User.class, new ServiceHelper.ResponseHandlerT<User>() {
            @Override
            public void onResponse(boolean ok, User result) {
                if (ok && result != null && result.isSuccess()) {
                    currentUser = result;
                    // The operator gets the user info before the event is posted.
                    mOpApp.onUserInfo(result);
                    OttoUtils.postOnUiThread(result);
                }
            }
        });
    }

    private void loadSystemSettings() {
        ServiceHelper helper = ServiceHelper.createOneHelper();
        helper.setSerializerType(ServiceHelper.SerializerType.JSON);
        helper.setRootUrl(HomedAPI.SYSTEM_GET);
        // Blocks until the answer arrives; it runs on the type-list thread, so the tree request
        // that follows sees fresh settings.
        RespSystem result = helper.callServiceSync(this, HomedDataManager.getRequestParams(), RespSystem.class);
        if (result != null && result.isSuccess()) {
            respSystem = result;
            CoreDataManager.kvSave(CoreDataManager.KV_SYSTEM, result, RespSystem.SERIALIZER);
        }
    }

    private void getSystemSettings() {
        RequestParams params = HomedDataManager.getRequestParams();
        ServiceHelper helper = ServiceHelper.createOneHelper();
        helper.setSerializerType(ServiceHelper.SerializerType.JSON);
        helper.setRootUrl(HomedAPI.SYSTEM_GET);
        helper.callServiceAsync(this, params, RespSystem.class, new ServiceHelper.ResponseHandlerT<RespSystem>() {
            @Override
            public void onResponse(boolean ok, RespSystem result) {
                if (ok && result != null && result.isSuccess()) {
                    respSystem = result;
                    CoreDataManager.kvSave(CoreDataManager.KV_SYSTEM, result, RespSystem.SERIALIZER);
                }
            }
        });
    }

    private void getUserLabels() {
        // Skipped when the user-label switch is disabled in the configuration.
        if (!BusinessConfig.sEnableUserLabelSwitch) return;
        RequestParams params = HomedDataManager.getRequestParams();
        params.put("pageidx", "1");
        // Asks for the first page of up to 50 labels.
        params.put("pagenum", "50");
        ServiceHelper helper = ServiceHelper.createOneHelper();
        helper.setSerializerType(ServiceHelper.SerializerType.JSON);
        helper.setRootUrl(HomedAPI.CONFIG_USERLABEL_GET_LIST);
        helper.callServiceAsync(this, params, RespLabelList.class, new ServiceHelper.ResponseHandlerT<RespLabelList>() {
            @Override
            public void onResponse(boolean ok, RespLabelList result) {
                if (ok && result != null && result.isSuccess()) {
                    sUserLabels = result;
                    OttoUtils.postOnUiThread(result);
                }
            }
        });
    }

    private void getRegionCode() {
        RequestParams params = HomedDataManager.getRequestParams();
        ServiceHelper helper = ServiceHelper.createOneHelper();
        helper.setSerializerType(ServiceHelper.SerializerType.JSON);
        helper.setRootUrl(HomedAPI.ACCOUNT_GET_REGIONCODE);
        helper.callServiceAsync(this, params, RespRegionCode.class, new ServiceHelper.ResponseHandlerT<RespRegionCode>() {
            @Override
            public void onResponse(boolean ok, RespRegionCode result) {
                if (ok && result != null && result.isSuccess()) {
                    sRegionCode = result;
                }
            }
        });
    }

    /**
     * The token of the home's super user, for the child-lock settings. The callback gets null when
     * the password check or the login fails.
     */
    public void getSuperUserToken(ServiceHelper helper, final CallbackT<String> callback) {
        User superUser = null;
        if (sHome != null && sHome.user_list != null) {
            for (User user : sHome.user_list) {
                // The first user marked with is_super_user 1 is taken.
                if (user.is_super_user == 1) {
                    superUser = user;
                    break;
                }
            }
        }
        if (superUser == null) {
            // With no super user in the home, the code is -1 and the token is the current one only
            // when the current login itself is a super user, else null.
            callback.onCallback(-1, isLogin() && currentLogin.is_super_user == 1 ? currentLogin.access_token : null);
            return;
        }
        // When the super user is the one logged in, its token is returned without a request.
        if (isLogin() && superUser.user_name.equals(currentLogin.user_name)) {
            callback.onCallback(0, currentLogin.access_token);
            return;
        }
        String pwd = getPwdFor(superUser.user_name);
        RequestParams params = new RequestParams();
        params.put("deviceno", HomedDataManager.getDeviceNo());
        params.put("devicetype", HomedDataManager.getDeviceType() + "");
        params.put("accounttype", "" + BusinessConfig.sLoginAccountType);
        params.put("account", superUser.user_name);
        // Logs in as the super user with the stored password or the fixed fallback; the answer
        // does not replace currentLogin.
        params.put("pwd", HashUtils.calculateMD5(TextUtils.isEmpty(pwd) ? "111111" : pwd));
        params.put("operatingsystem", "2");
        params.put("grouptype", TextUtils.isEmpty(BusinessConfig.sLoginGroupType) ? "20003" : BusinessConfig.sLoginGroupType);
        // The caller's helper is reused and set to JSON and the login URL here.
        helper.setSerializerType(ServiceHelper.SerializerType.JSON);
        helper.setRootUrl(HomedAPI.ACCOUNT_LOGIN);
        helper.callServiceAsync(this, params, RespLogin.class, new ServiceHelper.ResponseHandlerT<RespLogin>() {
            @Override
            public void onResponse(boolean ok, RespLogin result) {
                // Code 0 with the new token on success, -1 with null on any failure.
                callback.onCallback(ok && result != null && result.isSuccess() ? 0 : -1,
                        ok && result != null && result.isSuccess() ? result.access_token : null);
            }
        });
    }

    /**
     * Copies the launch target chosen for the current mode (portal or live) to the box setting
     * that HostActivity reads at boot.
     */
    public void syncModeLaunchTo() {
        if (!isLogin()) return;
        // The key holds the mode id: mode_id 3 reads "mode_3.launch_to".
        String launchTo = SysUtils.getSysSpProp("mode_" + currentLogin.mode_id + ".launch_to");
        // An empty value leaves the box setting unchanged.
        if (!TextUtils.isEmpty(launchTo)) {
            SysUtils.setSysSpProp("persist.sys.homed.launch_to", launchTo);
        }
    }

    /**
     * After a theme update, the main theme follows the current user again.
     */
    public void setHomeForCurrentUser() {
        if (isLogin()) {
            ThemeManager.setMainThemeForUser(currentLogin);
        }
    }

    public void handleWSMessage(BaseWSResp resp) {
        MessageHub.showMessageAlert(resp);
    }

    /**
     * Asks the server for the channel to play at power-on; it becomes the last channel when none
     * is remembered.
     */
    public void getOffChannel() {
        // Skipped without a login, and when a last channel is already known.
        if (!isLogin() || !TextUtils.isEmpty(LiveApp.sLastHomedChannelId)) {
            return;
        }
        // The URL is built on the caller's thread; only the request runs on the new thread.
        final String url = AsyncHttpClient.getUrlWithQueryString(HomedAPI.MEDIA_CHANNEL_GET_OFF_CHANNEL,
                HomedDataManager.getRequestParams());
        new Thread("off-channel") {
            @Override
            public void run() {
                try {
                    JSONObject obj = new JSONObject(HttpUtils.syncGet(url));
                    String id = obj.optString("chnl_id");
                    // Taken only with ret 0 and a non-empty id, and only if no last channel
                    // appeared while the request ran.
                    if (obj.optInt("ret", -1) == 0 && !TextUtils.isEmpty(id) && TextUtils.isEmpty(LiveApp.sLastHomedChannelId)) {
                        LiveApp.sLastHomedChannelId = id;
                    }
                } catch (Exception e) {
                    // A failure is only logged, and the last channel stays empty.
                    Log.w(TAG, "getOffChannel " + e);
                }
            }
        }.start();
    }

    // ---------------------------------------------------------------- column tree

    public void updateTypeList() {
        // The plain call always starts a fetch.
        updateTypeList(true);
    }

    /**
     * Fetches the column tree of the current user. force false skips it while a fetch runs.
     */
    public void updateTypeList(boolean force) {
        // force true starts a new fetch even while one is running.
        if (isUpdatingTypeList && !force) {
            return;
        }
        // Set before the thread starts, so a non-forced call right after this one is skipped.
        isUpdatingTypeList = true;
        new Thread("type-list") {
            @Override
            public void run() {
                try {
                    // the tree is sorted by the user's settings (userprofileon), which the pages that change them
                    // hand on with this call
                    loadSystemSettings();
                    // No cache headers and no cache, so the tree comes from the network.
                    processTypeList(null, false);
                } catch (Exception e) {
                    Log.w(TAG, "updateTypeList " + e);
                    // The error flag rises only when no tree is held at all; an older tree stays
                    // in use.
                    sPortalDataError = root == null;
                } finally {
                    // Cleared on success and on failure, so a later non-forced call is not
                    // blocked.
                    isUpdatingTypeList = false;
                }
            }
        }.start();
    }

    /**
     * Loads the column tree synchronously. With headers (the HTTP cache headers) the cached answer
     * is taken. Throws when no tree comes back.
     */
    public void processTypeList(Header[] headers, boolean fromCache) throws Exception {
        RequestParams params = HomedDataManager.getRequestParams();
        // Asks for label 0 and three levels of the tree.
        params.put("label", "0");
        params.put("depth", "3");
        if (isUserprofileOn()) {
            // The extra sort is requested only when the system settings turn on user profiles.
            params.put("additive_sort", "2");
        }
        HttpUtils.RequestContext options = new HttpUtils.RequestContext();
        // With fromCache true the HTTP layer may answer from its cache.
        options.useCache = fromCache;
        String url = AsyncHttpClient.getUrlWithQueryString(HomedAPI.HOMED_PROGRAM_TYPE_GET_LIST, params);
        String resp = HttpUtils.syncGet(options, url, headers, null, null);
        // A malformed body makes gson throw, and updateTypeList then catches it.
        RespProgramTypeList list = HomedDataManager.gson.fromJson(resp, RespProgramTypeList.class);
        // An empty or failed answer throws, so root and the saved tree stay as they were.
        if (list == null || !list.isSuccess() || list.type_list == null || list.type_list.isEmpty()) {
            throw new IllegalStateException("no type list, ret = " + (list != null ? list.ret : null));
        }
        // The first entry of the list is the root.
        ProgramType pt = list.type_list.get(0);
        // Parent links are set on the new tree even when the held one is kept.
        ProgramType.setParentRefs(pt);
        // the same answer again keeps the tree already held: a page built from it is not built again
        if (root == null || resp.hashCode() != typeListHash) {
            root = pt;
        }
        sPortalDataError = false;
        // The tree and its hash are saved so that the next start can load them.
        CoreDataManager.kvSave(CoreDataManager.KV_PROGRAM_TYPE, pt, ProgramType.SERIALIZER);
        CoreDataManager.kvSave(CoreDataManager.KV_PROGRAM_TYPE_HASH, resp.hashCode());
        // The hash is passed on and stored in typeListHash for the next comparison.
        notifyTypeList(fromCache, resp.hashCode());
    }

    public void notifyTypeList(boolean fromCache, int hash) {
        Log.d(TAG, "notifyTypeList fromCache = " + fromCache + ", hash = " + hash);
        // The time and the hash are recorded even when there is no tree to post.
        lastTypeListUpdateTime = SystemClock.elapsedRealtime();
        typeListHash = hash;
        final ProgramType pt = root;
        if (pt != null) {
            // Subscribers get the tree itself and the same tree wrapped with favorite null.
            OttoUtils.postOnUiThread(pt);
            OttoUtils.postOnUiThread(new ExtraProgramType(pt, null));
        }
    }

    // ---------------------------------------------------------------- app control, reports

    public void restartMain() {
        Log.i(TAG, "restartMain");
        // The operator hears of the restart before HostActivity is started again with the
        // force-restart flag.
        mOpApp.restartMain();
        Intent intent = EntryRouter.getRealHome();
        intent.putExtra(HostActivity.EXTRA_FLAGS, HostActivity.FLAG_FORCE_RESTART);
        startActivity(intent);
    }

    public static void printAppInfo(PrintWriter writer) {
        writer.println("flavor=" + BuildConfig.FLAVOR + ", versionCode=" + BuildConfig.VERSION_CODE
                + ", versionName=" + BuildConfig.VERSION_NAME + ", releaseId=" + BuildConfig.RELEASEID);
        // Reads sApp, so it may only run after the app has been created.
        writer.println("appMode=" + appMode + ", initStatus=" + sApp.initStatus + ", isMainApp=" + sApp.isMainApp);
        writer.println("host=" + HomedDataManager.getHost() + ", slave=" + HomedConf.HOST_SLAVE + ", access=" + HomedConf.HOST_ACCESS);
        writer.println("deviceNo=" + HomedDataManager.getDeviceNo() + ", MAC=" + MAC + ", IP=" + IP + ", CAID=" + CAID);
        writer.println("net connected=" + netState.connected + ", type=" + netState.type + ", usbNetState=" + usbNetState);
        writer.println("login=" + (isLogin() ? currentLogin.user_name + "@" + currentLogin.home_id : null)
                + ", home=" + (sHome != null ? sHome.home_id : null) + ", root=" + (root != null ? root.id : null));
        writer.println("current=" + HostActivity.getCurrentId() + ", activity=" + sApp.getCurrentActivity());
        try {
            // A failed package lookup is written into the report instead of ending it.
            PackageInfo pi = sApp.getPackageManager().getPackageInfo(sApp.getPackageName(), 0);
            writer.println("package=" + pi.packageName + ", installed versionCode=" + pi.versionCode);
        } catch (Exception e) {
            writer.println("package info error " + e);
        }
        // The operator adds its own lines last.
        sApp.mOpApp.printAppInfo(writer);
    }

    /**
     * MENU MENU DOWN DOWN on the host: app information and thread stacks go to a file under the
     * debug path.
     */
    public static void bugReport() {
        // The name holds the current time in milliseconds, so each report gets its own file.
        File file = new File(getDebugPath(), "bugreport_" + System.currentTimeMillis() + ".txt");
        // try-with-resources closes the file even when a write fails.
        try (PrintWriter writer = new PrintWriter(new FileOutputStream(file))) {
            printAppInfo(writer);
            CrashMonitor.printThreadStack(writer);
            // The saved path is shown for 5 seconds, after the ext string or its built-in default
            // text.
            Messager.show(StringConfig.getExtString("bugreport.saved", "问题报告已保存: ") + file.getAbsolutePath(), 5000);
        } catch (Exception e) {
            // A failure is only logged, and no message is shown.
            Log.w(TAG, "bugReport", e);
        }
    }
}
