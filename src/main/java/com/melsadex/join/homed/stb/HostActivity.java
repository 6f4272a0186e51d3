/*
 * Hosts every page client of the app inside one ActivityGroup window, much like pages of a web
 * application. Clients are child activities, or fragments inside stub activities, started through
 * the LocalActivityManager and swapped in a FrameLayout switcher. handleIntent turns the
 * "_target_" extra into a client id through redirects, blocking flags, toggle aliases, theme
 * intents and a class registry, and then calls gotoActivity. gotoActivity records the id in
 * backStack, wholeBackStack and launchIntents, and switchActivity starts the client and changes
 * the content view. Back navigation pops those stacks and shows the previous client, goes home,
 * returns to another task or finishes the host. Static helpers reach the live host through a weak
 * reference, and an optional shared video surface under all clients is stopped once no client
 * holds a reference to it.
 */
package com.melsadex.join.homed.stb;

import android.animation.Animator;
import android.app.Activity;
import android.app.ActivityGroup;
import android.app.ActivityManager;
import android.app.Dialog;
import android.app.Fragment;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;
import android.os.SystemProperties;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.Window;
import android.widget.FrameLayout;

import cn.melsadex.android.net.imgcache.ImageWorker;
import cn.melsadex.android.net.imgcache.SharedImageFetcher;
import cn.melsadex.android.otto.OttoUtils;
import cn.melsadex.android.reflect.SysUtils;
import cn.melsadex.android.util.IntentUtils;
import cn.melsadex.android.util.KeySequenceDetector;
import cn.melsadex.android.util.ScreenUtils;

import com.melsadex.join.homed.stb.account.admin.AccountAdminManager;
import com.melsadex.join.homed.stb.keys.BaseCommonKeyEventHandler;
import com.melsadex.join.homed.stb.keys.KeyConfigManager;
import com.melsadex.join.homed.stb.misc.LoadingFragment;
import com.melsadex.join.homed.stb.otto.OttoHostState;
import com.melsadex.join.homed.stb.playlist.PlaylistManager;
import com.melsadex.join.homed.stb.stub.StubActivityA;
import com.melsadex.join.homed.stb.stub.StubActivityX;
import com.melsadex.join.homed.stb.util.BeanFactory;
import com.melsadex.join.homed.stb.util.DebugUtils;
import com.melsadex.join.homed.stb.util.DialogUtils;
import com.melsadex.join.homed.stb.util.HiddenApiReflection;
import com.melsadex.join.homed.stb.util.LocalIntentUtils;
import com.melsadex.join.homed.stbportal.PortalConfig;
import com.melsadex.join.mediaplayer.SharedVideoSurfaceHost;
import com.melsadex.join.mediaplayer.VideoSurface;
import com.melsadex.join.topway.homed.live.LiveApp;
import com.melsadex.join.topway.homed.live.Messager;

import java.io.ByteArrayOutputStream;
import java.io.PrintWriter;
import java.lang.ref.WeakReference;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Stack;

/*
 * Base host for fatty clients
 *
 * All page clients will be shown inside this host activity like web application
 */
public class HostActivity extends ActivityGroup {
    static final String TAG = HostActivity.class.getSimpleName();
    /**
     * Set by dispatchKeyEvent on every key event, in SystemClock.elapsedRealtime milliseconds, so
     * other code can tell how long ago the last key arrived.
     */
    public static long lastKeyEventTime;

    /**
     * Clients in this set are only asked to trim memory by releaseResource, not destroyed, unless
     * BusinessConfig.sMinMemoryMode is on.
     */
    public static final Set<String> CORE_IDS = new HashSet<String>(Arrays.asList("live"));
    /**
     * When an intent names no client and nothing resolves, the current client stays shown if it is
     * in this set and sHostActivityKeepLastMedia is enabled.
     */
    public static final Set<String> KEEP_IDS = new HashSet<String>(Arrays.asList("live", "vod"));
    /**
     * While the current client is in this set, handleIntent ignores every intent, even one for the
     * same id. Leaving such a client with back clears the history unless live is below it, and
     * gotoActivity never marks these ids as started from background on a cold launch.
     */
    public static final Set<String> BLOCK_IDS = new HashSet<String>(Arrays.asList("user_login"));
    /**
     * Client ids travel as the value of the _target_ extra and act as keys of clientMap. Several
     * of them (dialog, message and the toggles below) are handled directly in handleIntent instead
     * of being registered clients.
     */
    public static final String ID_VOD = "vod";
    public static final String ID_LIVE = "live";
    public static final String ID_COMMOM = "common";
    public static final String ID_SEARCH = "search";
    public static final String ID_PATCHWALL = "patchwall";
    public static final String ID_LIST = "list";
    public static final String ID_PATCH_LIST = "patch_list";
    public static final String ID_NEWS = "news";
    public static final String ID_NEWS_LIST = "news_list";
    public static final String ID_LIST_STYLE_ONE = "list_style_one";
    public static final String ID_DETAILS = "details";
    public static final String ID_LIST_L2 = "list_l2";
    public static final String ID_SUBJECT = "subject";
    public static final String ID_MUSIC = "music";
    public static final String ID_RANK_LIST = "rank_list";
    public static final String ID_BTV_LIST = "btv_list";
    public static final String ID_MONITOR = "monitor";
    public static final String ID_MOSAIC = "mosaic";
    public static final String ID_USER_CENTER = "user_center";
    public static final String ID_HOME = "home";
    /**
     * The four toggle ids below are resolved in handleIntent against the current client. For
     * example, live_home becomes home when live is showing and live otherwise.
     */
    public static final String ID_LIVE_HOME = "live_home";
    public static final String ID_HOME_LIVE = "home_live";
    public static final String ID_HOME_VIDEO_PORTAL = "home_video_portal";
    public static final String ID_VIDEO_PORTAL_HOME = "video_portal_home";
    public static final String ID_USER_LOGIN = "user_login";
    public static final String ID_STAR = "star";
    public static final String ID_CHILD_LOCK = "child_lock";
    public static final String ID_CHILD_LOCK_VFY = "child_lock_vfy";
    public static final String ID_BONOUS_POINT = "bonous_point";
    public static final String ID_LIVE_ZONE = "live_zone";
    public static final String ID_WEBVIEW = "webview";
    public static final String ID_VIDEO_PORTAL = "video_portal";
    public static final String ID_DIRECT_PLAY = "direct_play";
    public static final String ID_MESSAGE = "message";
    public static final String ID_DIALOG = "dialog";
    public static final String ID_MODE_SWITCH = "mode_switch";
    public static final String ID_PORTAL_EX_SETTINGS = "settings_portal";
    public static final String ID_ORDER_LIST = "order_list";
    public static final String ID_PACKAGE_PAY = "package_pay";
    public static final String ID_CLOUD_VIDEO = "cloud_video";
    public static final String ID_HDDT = "hddt";
    public static final String ID_PRODUCT = "product";
    public static final String ID_SHOPPING_CART = "shopping_cart";
    public static final String ID_SHORT_VIDEOS = "short_videos";
    public static final String ID_RN_APP = "rn_app";

    /**
     * None of these ids are registered by the static block at the end of this class.
     */
    public static final String ID_EX_SETTINGS = "settings";
    public static final String ID_EX_DVB_SEARCH = "dvb_search";
    public static final String ID_EX_NETWORK_SETTINGS = "network_settings";
    public static final String ID_HEALTH_CENTER = "health_center";
    public static final String ID_EX_BROWSER = "browser";
    public static final String ID_EX_VR_PLAY = "vr_play";

    /**
     * gotoActivity puts this on the launch intent of a client opened while the host was in the
     * background, together with the task id below it. backtoLastActivity then tries to return to
     * that task instead of to the previous client.
     */
    public static final String EXTRA_START_FROM_BG = "_from_bg_";
    public static final String EXTRA_BG_TASK_ID = "_bg_task_id_";

    /**
     * Intent URI that backtoLastActivity runs when leaving a from-background client. If it runs,
     * the client is cleaned up once the host stops.
     */
    public static final String EXTRA_BACK_URL = "_back_url_";
    /**
     * True when a client is re-shown from the back stack, or when home is shown without a new
     * intent. gotoHome removes it when a real intent is delivered.
     */
    public static final String EXTRA_CLIENT_RESUME = "_client_resume";
    /**
     * Names the client to show. handleIntent also accepts "target_" by copying it here.
     */
    public static final String EXTRA_TARGET = "_target_";
    /**
     * Class name loaded through DexManager. When present, it overrides whatever clientMap gives
     * for the target.
     */
    public static final String EXTRA_CLS = "_class_";
    /**
     * When this URL is present, handleIntent launches StubActivityA for any id but common.
     * showIntentDialog uses it to load a dialog class from a plugin.
     */
    public static final String EXTRA_DEX = "_dex_";
    /**
     * Holds a bit set of the FLAG_ values below, combined with OR.
     */
    public static final String EXTRA_FLAGS = "_flags_";
    /**
     * Set by handleIntent when it chose live because no target was given. gotoActivity then forces
     * the from-background mark off.
     */
    public static final String EXTRA_BOOT_TO_LIVE = "_boot_to_live_";

    public static final int FLAG_MULTI_INSTANCE = 0x01;
    /**
     * Only gotoHome reads this flag. It destroys and restarts the home client even if home is
     * already current.
     */
    public static final int FLAG_FORCE_RESTART = 0x02;
    /**
     * While the current client's launch intent carries this flag, handleIntent refuses other
     * targets unless the new intent has FLAG_LAUNCH_OVER_BLOCK.
     */
    public static final int FLAG_BLOCK_UI = 0x04;
    /**
     * Stops gotoActivity from marking the launch as coming from background. handleIntent adds it
     * to boot-to-live intents on the default-home and system-user paths.
     */
    public static final int FLAG_LAUNCH_REDIRECT = 0x08;
    /**
     * While the current client carries this flag, handleIntent refuses intents whose target is
     * empty.
     */
    public static final int FLAG_BLOCK_EMPTY = 0x10;
    /**
     * When the host switches away from a client whose launch intent has this flag, switchActivity
     * finishes that client.
     */
    public static final int FLAG_NO_HISTORY = 0x20;
    /**
     * Makes gotoActivity release every stacked client and empty all history before pushing the new
     * id.
     */
    public static final int FLAG_CLEAR_HISTORY = 0x40;
    /**
     * Lets a new intent replace a current client that carries FLAG_BLOCK_UI.
     */
    public static final int FLAG_LAUNCH_OVER_BLOCK = 0x80;

    /**
     * Set in onCreate. It is weak so the static helpers never keep a destroyed host alive, and
     * each helper returns null or false when it is cleared.
     */
    private static WeakReference<HostActivity> sHostActivityRef;
    private static String sCurrentId;
    private static final int MSG_IDLE_ACTION = 1;
    private static final int MSG_CHECK_TASK = 2;
    /**
     * Runs on the main looper. MSG_IDLE_ACTION runs the configured idle intent URI against the
     * current client, and MSG_CHECK_TASK polls checkTaskId again.
     */
    private Handler uiHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == MSG_IDLE_ACTION) {
                ClientIdleAction action = (ClientIdleAction) msg.obj;
                try {
                    // Errors from a configured URI are only logged, so a bad idle action cannot
                    // break the handler.
                    LocalIntentUtils.runIntentUri(HostActivity.this, Uri.parse(action.intent), getCurrentActivity());
                } catch (Exception e) {
                    Log.w(TAG, "Error execute action " +action.intent, e);
                }
            } else if (msg.what == MSG_CHECK_TASK) {
                checkTaskId();
            }
        }
    };
    /**
     * Run once at the end of the next gotoHome, then set back to null.
     */
    public static Runnable sPendingHomeAction;

    /**
     * Returns null before any host was created or after the referenced host was collected.
     */
    public static HostActivity getHostActivity() {
        return sHostActivityRef != null ? sHostActivityRef.get() : null;
    }

    /**
     * Same as passing flags 0: the host only takes the intent over while it is not paused.
     */
    public static void internalStartActivity(Context ctx, Intent intent) {
        internalStartActivity(ctx, intent, 0);
    }

    /**
     * An intent that names this host class in this package is handled in place, with setIntent
     * plus handleIntent with flags -1, when a host exists and is either not paused or flags is 1.
     * Everything else goes through ctx.startActivity.
     */
    public static void internalStartActivity(Context ctx, Intent intent, int flags) {
        HostActivity activity = getHostActivity();
        if (activity != null && (!activity.isPaused || flags == 1)) {
            ComponentName cn = intent.getComponent();
            if (cn != null && TextUtils.equals(activity.getPackageName(), cn.getPackageName()) && TextUtils.equals(cn.getClassName(), HostActivity.class.getName())) {
                Log.d(TAG, "internalStartActivity handle by host");
                activity.setIntent(intent);
                activity.handleIntent(intent);
                return;
            }
        }
        ctx.startActivity(intent);
    }

    /**
     * Null when there is no host or when ContentViewSwitcher did not create a shared surface.
     */
    public static SharedVideoSurfaceHost getVideoSurfaceHost() {
        HostActivity activity = getHostActivity();
        if (activity != null) {
            return activity.videoSurfaceHost;
        } else {
            return null;
        }
    }

    /**
     * Binds the current client to the host again, passing getCurrentId(), which is the id without
     * suffix and null while the host is stopped.
     */
    public static void maybeResetClientHost() {
        HostActivity activity = getHostActivity();
        if (activity != null) {
            Activity client = activity.getCurrentActivity();
            Log.d(TAG, "maybeResetClientHost client = " + client);
            if (client instanceof IHostClient) {
                ((IHostClient) client).setHostActivity(activity, getCurrentId());
            }
        }
    }

    /**
     * Remembers which media should count as continuing across a client switch. It records only
     * while the shared surface is playing and the type is not listed in sHostSwitchDisableTypes;
     * isPlayingMediaId later compares against the record.
     */
    public static void setPauseMediaId(String type, String id) {
        HostActivity activity = getHostActivity();
        if (activity != null && activity.videoSurfaceHost != null && activity.videoSurfaceHost.host != null && activity.videoSurfaceHost != null) {
            boolean isPlaying = activity.videoSurfaceHost.host.isPlaying();
            Log.d(TAG, "setPauseMediaId id=" + id + ", type=" + type + ", isPlaying=" + isPlaying);
            // A type listed here leaves the earlier record unchanged.
            if (BusinessConfig.sHostSwitchDisableTypes != null && BusinessConfig.sHostSwitchDisableTypes.contains(type)) {
                Log.d(TAG, "setPauseMediaId, ignore by sHostSwitchDisableTypes = " + BusinessConfig.sHostSwitchDisableTypes);
            } else if (isPlaying) {
                activity.videoSurfaceHost.mPauseMediaType = type;
                activity.videoSurfaceHost.mPauseMediaId = id;
            }
        }
    }

    /**
     * Clears the record and stops the surface when the id does not match.
     */
    public static boolean isPlayingMediaId(String id) {
        return isPlayingMediaId(id, true, true);
    }

    /**
     * Matches any entry of a comma-separated id list against the recorded pause id, but only while
     * the surface is playing. For example, "12,34" with a recorded "34" is the same video. With
     * clear set, the record is reset even on a match. On a mismatch the record is always reset,
     * and with stop set the shared playback is stopped on the UI thread. With no record, or a null
     * id, the method returns false and changes nothing.
     */
    public static boolean isPlayingMediaId(String id, boolean clear, boolean stop) {
        HostActivity activity = getHostActivity();
        if (activity != null && activity.videoSurfaceHost != null && activity.videoSurfaceHost.mPauseMediaId != null && id != null) {
            boolean sameVideo = false;
            if (activity.videoSurfaceHost.host.isPlaying()) {
                for (String kid : id.split(",")) {
                    if (kid.equals(activity.videoSurfaceHost.mPauseMediaId)) {
                        sameVideo = true;
                        break;
                    }
                }
            }
            Log.d(TAG, "isPlayingMediaId id = " + id + ", pauseId=" + activity.videoSurfaceHost.mPauseMediaId + ", sameVideo=" + sameVideo);
            if (!sameVideo || clear) {
                activity.videoSurfaceHost.mPauseMediaId = null;
                activity.videoSurfaceHost.mPauseMediaType = null;
            }
            if (!sameVideo && stop) {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // DVB players get a full stop only for an empty id; otherwise the surface
                        // receives a property call instead of a stop.
                        if (HomedDataManager.isDvbPlayer()) {
                            if (TextUtils.isEmpty(id)) {
                                Log.d(TAG, "empty id, dvb release resource ");
                                boolean wasPlaying = activity.videoSurfaceHost.host.isPlaying();
                                activity.videoSurfaceHost.host.stopPlayback();
                                // The operator app is told whether playback was running just
                                // before the stop.
                                StbApp.sApp.mOpApp.onHostStopSharedVideo(wasPlaying);
                                activity.videoSurfaceHost.host.setVisibility(View.GONE);
                                activity.videoSurfaceHost.host.setVisibility(View.VISIBLE);
                            } else {
                                activity.videoSurfaceHost.host.setProp(5, null);
                            }
                        } else {
                            // Non-DVB players are always stopped, and the operator app is notified
                            // in the same way.
                            boolean wasPlaying = activity.videoSurfaceHost.host.isPlaying();
                            activity.videoSurfaceHost.host.stopPlayback();
                            StbApp.sApp.mOpApp.onHostStopSharedVideo(wasPlaying);
                            activity.videoSurfaceHost.host.setVisibility(View.GONE);
                            activity.videoSurfaceHost.host.setVisibility(View.VISIBLE);
                        }
                    }
                });
            }
            return sameVideo;
        } else {
            return false;
        }
    }

    /**
     * Returns null while the host is stopped, even when sCurrentId is set, and strips any instance
     * suffix.
     */
    public static String getCurrentId() {
        HostActivity activity = getHostActivity();
        return activity == null || activity.isStopped ? null : getCommonId(sCurrentId);
    }

    /**
     * Cuts at the last '@': "details@3" gives "details", "a@b@2" gives "a@b". Ids without '@' and
     * null come back unchanged.
     */
    public static String getCommonId(String uniId) {
        if (uniId != null) {
            int idx = uniId.lastIndexOf('@');
            if (idx != -1) {
                uniId = uniId.substring(0, idx);
            }
        }
        return uniId;
    }

    /**
     * Index 0 is the top of backStack (the current client), 1 the one below it, and so on. Indexes
     * past the bottom give null.
     */
    public static String getIdInStack(int idx) {
        HostActivity activity = getHostActivity();
        String ret = null;
        if (activity != null && activity.backStack.size() > idx) {
           ret = activity.backStack.get(activity.backStack.size() -1 - idx);
        }
        return ret;
    }

    /**
     * Gives the entry just below the top of backStack, or null with fewer than two entries; the
     * same as getIdInStack(1).
     */
    public static String getLastId() {
        HostActivity activity = getHostActivity();
        return (activity != null && activity.backStack.size() > 1) ? activity.backStack.get(activity.backStack.size() - 2) : null;
    }

    /**
     * Set only by the first handleIntent from onCreate (flags 0), with home when the target is
     * empty. onResume uses it to tell the operator app when that first client is on top again.
     */
    private String firstClientId;

    public String getFirstClientId() {
        return firstClientId;
    }


    /**
     * Joins wholeBackStack from bottom to top with divide. Option id.path.limit keeps only the
     * newest entries: with 5 entries a,b,c,d,e and limit 3, start is 2 and the result is "c/d/e"
     * for divide "/". A limit of 0 or less (default -1) keeps all; an empty stack gives null.
     */
    public static String getIdPath(String divide) {
        HostActivity activity = getHostActivity();
        Log.d(TAG, "getIdPath divide = " + divide + (activity == null ? "hostActivity is null" : ",size = " + activity.wholeBackStack.size()));
        if (activity != null && activity.wholeBackStack.size() > 0) {
            StringBuilder sb = new StringBuilder();
            String id;
            int limit = BusinessConfig.getExtIntOption("id.path.limit", -1);
            int size = activity.wholeBackStack.size();
            int start = 0;
            if (limit > 0 && size > limit) {
                start = size - limit;
            }
            for (int i = start; i < size; i++) {
                id = activity.wholeBackStack.get(i);
                if (sb.length() > 0) {
                    sb.append(divide);
                }
                sb.append(id);
            }
            String ids = sb.toString();
            Log.d(TAG, "getIdPath ids = " + ids);
            return ids;
        } else {
            return null;
        }
    }

    /**
     * Registry values are either a Class or a fully qualified class name that handleIntent
     * resolves with Class.forName. A second add for the same id replaces the first.
     */
    public static void addClient(String id, Class<?> clientClass) {
        clientMap.put(id, clientClass);
    }

    public static void addClient(String id, String className) {
        clientMap.put(id, className);
    }

    /**
     * Uses the class's simple name as its id.
     */
    public static void addClient(Class<?> clientClass) {
        addClient(clientClass.getSimpleName(), clientClass);
    }

    public static boolean hasClient(String id) {
        return clientMap.containsKey(id);
    }

    public static boolean removeClient(String id) {
        return clientMap.remove(id) != null;
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        // The base context passes through DisplayMetricsUtil.hookContext before it is attached, so
        // the host's resources come from the hooked context.
        super.attachBaseContext(DisplayMetricsUtil.hookContext(newBase));
    }

    @Override
    public SharedPreferences getSharedPreferences(String name, int mode) {
        // Preferences are routed through StbApp so the host reads the same stores as the rest of
        // the app.
        return StbApp.getSharedPreferences(this, name, mode);
    }
    /**
     * Created in onCreate with a 5-key window. MENU MENU DOWN DOWN fires "report", which triggers
     * a bug report, and a partial sequence is cleared after 500 ms without keys.
     */
    KeySequenceDetector mKeySeqDetector;

    /**
     * A fresh launch while an older host exists finishes the old one and clears sCurrentId, so the
     * first handleIntent sees a cold start. With loading enabled on a fresh launch, a
     * LoadingFragment is started in StubActivityX and the first handleIntent runs 1000 ms later.
     * Otherwise it runs now and a theme splash is started. Flags 0 marks that first handleIntent.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        StbApp.fakeScreenSWDP(this, 1280);
        HostActivity prevHost = getHostActivity();
        if (prevHost != null && savedInstanceState == null) {
            Log.d(TAG, "duplicate HostActivity created! " + prevHost);
            if (!prevHost.isFinishing()) {
                Log.d(TAG, "try to finish last HostActivity");
                prevHost.finish();
            }
            sCurrentId = null;
        }

        boolean loading = StbApp.sApp != null && StbApp.sApp.mEnableLoading && savedInstanceState == null;
        if (loading) {
            Log.d(TAG, "start loading fragment");
            Intent launchIntent = new Intent(this, StubActivityX.class);
            launchIntent.putExtra("fragment", LoadingFragment.class.getName());
            startActivity(launchIntent);
        } else if (StbApp.sApp!=null && StbApp.sApp.mEnableLoading) {
            Log.d(TAG, "No loading, just notify loading ready");
            StbApp.sApp.notifyLoadingReady();
        }
        // Set only after the older host was handled, so getHostActivity returns this instance from
        // here on.
        sHostActivityRef = new WeakReference<HostActivity>(this);
        Log.d(TAG, "onCreate savedInstanceState=" + savedInstanceState);
        Log.d(TAG, "onCreate this = " + this +", classLoader = " + this.getClassLoader());
        getWindow().setBackgroundDrawable(null);
        mKeySeqDetector = new KeySequenceDetector(5, mKeySeqListener);
        mKeySeqDetector.addPattern("report", new int[]{KeyEvent.KEYCODE_MENU, KeyEvent.KEYCODE_MENU, KeyEvent.KEYCODE_DPAD_DOWN, KeyEvent.KEYCODE_DPAD_DOWN});
        mKeySeqDetector.setAutoClearDelay(500);

        if (loading) {
            // The first intent is handled only after the loading screen has had 1000 ms, and the
            // host-state event follows it.
            uiHandler.postDelayed(() -> {
                Log.i(TAG, "showLoading delayed handleIntent");
                handleIntent(getIntent(), 0);
                OttoUtils.postOnUiThread(new OttoHostState(2));
            }, 1000);
        } else {
            handleIntent(getIntent(), 0);
            if (savedInstanceState == null) {
                // Shown only on a fresh launch, not when the instance is restored.
                Intent splashIntent = EntryRouter.getThemeIntent("splash");
                if (splashIntent != null) {
                    // Theme intent flags are cleared before the start. A failing start is only
                    // logged, so a bad splash entry cannot stop the host from starting.
                    splashIntent.setFlags(0);
                    try {
                        Log.d(TAG, "start splash " + splashIntent.toUri(0));
                        startActivity(splashIntent);
                    } catch (Exception e) {
                        Log.w(TAG, e);
                    }
                }
            }
            OttoUtils.postOnUiThread(new OttoHostState(2));
        }
    }

    /**
     * The app handles the new configuration first, then the host. The current client then gets its
     * fake screen width reapplied before it receives the configuration.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        Log.d(TAG, "onConfigurationChanged newConfig=" + newConfig);
        StbApp.sApp.onConfigurationChanged(newConfig);
        super.onConfigurationChanged(newConfig);
        Activity activity = getCurrentActivity();
        if (activity != null) {
            StbApp.fakeScreenSWDP(activity, 1280);
            activity.onConfigurationChanged(newConfig);
        }
    }

    @Override
    protected void onDestroy() {
        // Before the host is torn down, the shared surface gets a release property call and the
        // operator app is told of the destroy; pending task checks are then dropped.
        if (this.videoSurfaceHost != null && this.videoSurfaceHost.host != null) {
            Log.d(TAG, "onDestroy release");
            this.videoSurfaceHost.host.setProp(-1, null);
        }
        StbApp.sApp.mOpApp.onHostDestroy();
        OttoUtils.postOnUiThread(new OttoHostState(3));
        uiHandler.removeMessages(MSG_CHECK_TASK);
        Log.d(TAG, "onDestroy isChangingConfigurations =" + isChangingConfigurations());
        super.onDestroy();
    }

    /**
     * Runs only on the main thread and calls itself there from other threads. For home, every
     * child activity is removed and the whole host is recreated. For any other id, only that
     * client is destroyed and started again with its own last intent under the same id, and the
     * host stays. With no current id nothing happens.
     */
    @Override
    public void recreate() {
        if (Looper.getMainLooper() != Looper.myLooper()) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    recreate();
                }
            });
            return;
        }
        String id = getLocalActivityManager().getCurrentId();
        Log.d(TAG, "recreate id = " + id);
        if (ID_HOME.equals(id)) {
            getLocalActivityManager().removeAllActivities();
            super.recreate();
        } else if (id != null) {
            // The intent is read before destroyActivity, while the client instance still exists.
            Intent intent = getCurrentActivity().getIntent();
            getLocalActivityManager().destroyActivity(id, true);
            getLocalActivityManager().startActivity(id, wrapIntent(intent));
        }
    }

    /**
     * Wrapped intents let the LocalActivityManager build ActivityInfo for components the package
     * manager does not resolve. An intent that is already wrapped is returned as it is.
     */
    private Intent wrapIntent(Intent intent) {
        if (!(intent instanceof IntentWrapper)) {
            return new IntentWrapper(intent);
        }
        return intent;
    }

    /**
     * With no intent, home is shown as a resumed client carrying EXTRA_CLIENT_RESUME.
     */
    protected void gotoHome() {
        gotoHome(null, false);
    }

    /**
     * Last home intent from EntryRouter.getHome. gotoHome and onStart compare its component with a
     * fresh one to notice that the home client changed.
     */
    Intent homeIntent;

    /**
     * When home is current and no restart is needed, only a non-null intent is delivered, as
     * SINGLE_TOP. Otherwise every stacked client is released, the history is emptied and home is
     * started as the only wholeBackStack entry. Home never enters backStack, so back from home
     * falls into the empty-stack handling of doBackToLastActivity.
     */
    protected void gotoHome(Intent intent, boolean isBackToLast) {
        Intent newHomeIntent = EntryRouter.getHome();
        boolean forceRestart = false;
        if (homeIntent != null) {
            // A restart is forced when the theme now points home at another component, or when the
            // intent carries FLAG_FORCE_RESTART.
            if (!homeIntent.getComponent().equals(newHomeIntent.getComponent())
                    || (intent != null && (intent.getIntExtra(EXTRA_FLAGS, 0) & FLAG_FORCE_RESTART) == FLAG_FORCE_RESTART)) {
                forceRestart = true;
                Log.w(TAG, "gotoHome restart, new home =" + newHomeIntent.toUri(0) + ", last home =" + homeIntent.toUri(0));
            }
        }

        homeIntent = newHomeIntent;
        // Extras of the caller's intent are merged into the new home intent, with home as the
        // target when none was given.
        if (intent != null) {
            homeIntent.removeExtra(EXTRA_CLIENT_RESUME);
            if (intent.getExtras() != null) {
                homeIntent.putExtras(intent.getExtras());
            }
            if (!homeIntent.hasExtra(EXTRA_TARGET)) {
                homeIntent.putExtra(EXTRA_TARGET, ID_HOME);
            }
        } else {
            homeIntent.putExtra(EXTRA_CLIENT_RESUME, true);
        }
        Log.i(TAG, "Build flavor=" + BuildConfig.FLAVOR + ", versionCode=" + BuildConfig.VERSION_CODE + ", versionName=" + BuildConfig.VERSION_NAME + ", releaseId=" + BuildConfig.RELEASEID);
        Log.i(TAG, "gotoHome intent =" + homeIntent.toUri(0));
        // Home is taken out of the path so it appears at most once; the branches below push it
        // back at the top when home is started or re-delivered.
        wholeBackStack.remove(ID_HOME);
        if (!forceRestart && ID_HOME.equals(getLocalActivityManager().getCurrentId())) {
            if (intent != null) {
                wholeBackStack.add(ID_HOME);
                homeIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                getLocalActivityManager().startActivity(ID_HOME, wrapIntent(homeIntent));
            }
        } else {
            // release all resource
            for (String id : backStack) {
                Activity activity = getLocalActivityManager().getActivity(id);
                if (activity != null) {
                    releaseResource(id, activity);
                }
            }
            backStack.clear();
            wholeBackStack.clear();
            launchIntents.clear();
            // Multi-instance suffixes start again from "@0" after the history is cleared.
            instanceId = 0;
            if (forceRestart) {
                // A restart also drops saved focus views and destroys the old home, so
                // switchActivity creates a new instance.
                focusViews.clear();
                getLocalActivityManager().destroyActivity(ID_HOME, true);
            }
            wholeBackStack.add(ID_HOME);
            switchActivity(ID_HOME, homeIntent, isBackToLast);
            Activity current = getLocalActivityManager().getActivity(ID_HOME);
            if (current instanceof IHostClient) {
                ((IHostClient)current).setHostActivity(this, ID_HOME);
            }
            View lastFocus = focusViews.get(ID_HOME);
            Log.d(TAG, "gotoHome resume last focus result=" + resumeLastFocus(lastFocus) + ", focus=" + lastFocus);
            // When the app's initStatus is nonzero, the app update check runs after home is shown.
            if (StbApp.sApp.initStatus != 0) {
                AppInstallService.checkAppUpdate(this);
            }
        }
        Log.d(TAG, "gotoHome wholeBackStack.size = " + wholeBackStack.size());
        // The task just below the host, found only for the system user, is recorded as lying below
        // home. tryToMoveToLastTask then refuses to go back into it, and checkTaskId drops it
        // again.
        int lastTaskId = getLastTaskId(2);
        if (lastTaskId != -1 && !mTasksBelowHome.contains(lastTaskId)) {
            mTasksBelowHome.add(lastTaskId);
        }
        Log.d(TAG, "gotoHome mTaskBelowHome = " + mTasksBelowHome);
        sCurrentId = ID_HOME;
        onCurrentIdChange();
        StbApp.sApp.mOpApp.onHostClientChange(sCurrentId);
        StbApp.sApp.mPlatformApp.onHostClientChange(sCurrentId);
        StbApp.sApp.mOpApp.onHostHome();
        // The pending action runs after the operator and platform apps have been told about home.
        if (sPendingHomeAction != null) {
            sPendingHomeAction.run();
        }
        sPendingHomeAction = null;
    }

    /**
     * Reads "<id>.navi_repeat_limit" for the new id and falls back to the global
     * navi_repeat_limit. For "live" the key is "live.navi_repeat_limit"; a suffixed id such as
     * "details@0" keeps its suffix in the key.
     */
    private void onCurrentIdChange() {
        naviRepeatLimit = BusinessConfig.getExtIntOption(sCurrentId + ".navi_repeat_limit", BusinessConfig.getExtIntOption(new String[]{"navi_repeat_limit"}));
        Log.d(TAG, "onCurrentIdChange naviRepeatLimit = " + naviRepeatLimit);
        AudioSceneManager.sMe.onUIScene(sCurrentId);
        OttoUtils.postOnUiThread(new OttoHostState(6));
    }

    /**
     * Forgets the client's saved focus. Core clients stay alive and are only trimmed, unless
     * min-memory mode is on. Other clients are destroyed on a later main-loop turn, after the
     * switch that released them has finished.
     */
    protected void releaseResource(String id, Activity activity) {
        focusViews.remove(id);
        if (!BusinessConfig.sMinMemoryMode && CORE_IDS.contains(id)) {
            // core clients are kept, only asked to trim memory
            activity.onTrimMemory(100);
        } else {
            uiHandler.post(new Runnable() {
                @Override
                public void run() {
                    Log.d(TAG, "releaseResource destroyActivity id = " + id);
                    getLocalActivityManager().destroyActivity(id, true);
                    if (BusinessConfig.sMinMemoryMode) {
                        // try release memory asap
                        System.gc();
                    }
                }
            });
        }
    }

    /**
     * Routes the system back key to the host's own history.
     */
    @Override
    public void onBackPressed() {
        backtoLastActivity();
    }

    /**
     * Minimum milliseconds between auto-repeated direction key presses. A value of 0 or less turns
     * the throttle off.
     */
    public int naviRepeatLimit;
    private long lastRepeatTime;

    /**
     * Handling order: repeat throttle, image-loading pause, idle-timer reset, ESC pass-through,
     * mapped key actions (phase 1), Shift+home, operator app, key-sequence detector, current
     * client's decor view, and at last the host itself, the common handler and mapped actions
     * (phase -1). For a ClientActivity the client's answer is final, even when it is false.
     */
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        lastKeyEventTime = SystemClock.elapsedRealtime();
        // With a limit of 100, repeats at 1000, 1060 and 1120 ms go as follows. 1000 passes
        // because the first reference is 0. 1060 is swallowed, since 60 < 100. 1120 passes and
        // becomes the new reference.
        if (naviRepeatLimit > 0 && event.getRepeatCount() > 0) {
            // KEYCODE_DPAD_UP to KEYCODE_DPAD_RIGHT covers the four direction keys and excludes
            // DPAD_CENTER.
            if (event.getAction() == KeyEvent.ACTION_DOWN && event.getKeyCode() >= KeyEvent.KEYCODE_DPAD_UP && event.getKeyCode() <= KeyEvent.KEYCODE_DPAD_RIGHT) {
                long now = SystemClock.elapsedRealtime();
                long elapsed = now - lastRepeatTime;
                if (elapsed < naviRepeatLimit) {
                    return true;
                } else {
                    lastRepeatTime = now;
                }
            }
        }
        final int keyCode = event.getKeyCode();
        // Image work is paused while a direction key is down and resumed by any other action on
        // those keys.
        if (!BusinessConfig.sMinMemoryMode && keyCode >= KeyEvent.KEYCODE_DPAD_UP && keyCode <= KeyEvent.KEYCODE_DPAD_RIGHT) {
            if (event.getAction() == KeyEvent.ACTION_DOWN) {
                ImageWorker.setGlobalPauseWork(true);
            } else {
                ImageWorker.setGlobalPauseWork(false);
            }
        }
        // Any key pushes the page's idle action back by its full delay.
        maybeRescheduleIdleAction();
        // ESC with an action other than down, or with Alt or Meta held, returns false and goes to
        // the system.
        if (event.getKeyCode() == KeyEvent.KEYCODE_ESCAPE &&
                (event.getAction() != KeyEvent.ACTION_DOWN || event.isAltPressed() || event.isMetaPressed())) {
            // ESC up or with Alt/Meta is a HID home key emulation, left to the system
            Log.d(TAG, "Alt + ESC, HID home key emulation, let system handle it");
            return false;
        }
        Activity current = getCurrentActivity();
        // With no client, the host itself is the context for the mapped action.
        if (KeyConfigManager.get().executeMappedKeyAction(current == null ? this : current, 1, event)) {
            Log.d(TAG, "KeyConfigManager consumed " + event);
            return true;
        }
        // Shift plus the home key opens the configured app_home_key_intent, or the real home when
        // it is empty. The key is consumed on both down and up.
        if (KeyConfigManager.isHomeKey(event) && event.isShiftPressed()) {
            if (event.getAction() == KeyEvent.ACTION_DOWN) {
                String homeIntentUri = BusinessConfig.getExtOption("app_home_key_intent");
                Log.d(TAG, "ctrl + i to open home " + homeIntentUri);
                if (!TextUtils.isEmpty(homeIntentUri)) {
                    LocalIntentUtils.runIntentUri(this, Uri.parse(homeIntentUri), this);
                } else {
                    startActivity(EntryRouter.getRealHome());
                }
            }
            return true;
        } else if (StbApp.sApp.mOpApp.hostDispatchKeyEvent(event)) {
            Log.d(TAG, "hostDispatchKeyEvent consumed " + event);
            return true;
        } else {
            // Only down events that are not virtual keys feed the key-sequence detector.
            if (mKeySeqDetector != null && event.getAction() == KeyEvent.ACTION_DOWN && !KeyConfigManager.isVKeyEvent(event)) {
                mKeySeqDetector.onKeyDown(keyCode);
            }
            if (current != null) {
                // The client's decor view gets the event directly, so the client's own view tree
                // sees keys before the host's fallbacks.
                boolean used = current.getWindow().getDecorView().dispatchKeyEvent(event);
                if (used || current instanceof ClientActivity) {
                    return used;
                }
            }
            Log.d(TAG, "dispatchKeyEvent " + event);
            return super.dispatchKeyEvent(event) || baseCommonKeyEventHandler.dispatchKeyEvent(this, event)
                    || KeyConfigManager.get().executeMappedKeyAction(this, -1, event);
        }
    }

    /**
     * The current client gets the first chance at onKeyDown before the host's own handling.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        Activity current = getCurrentActivity();
        if (current != null && current.onKeyDown(keyCode, event)) {
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * The current client gets the first chance at onKeyUp before the host's own handling.
     */
    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        Activity current = getCurrentActivity();
        if (current != null && current.onKeyUp(keyCode, event)) {
            return true;
        }
        return super.onKeyUp(keyCode, event);
    }

    /**
     * With host.hover_focus at its default of 1, a hover move gives focus to the focusable view
     * under the pointer, unless that view already has focus or contains it. The event then goes to
     * the client before the host.
     */
    @Override
    public boolean dispatchGenericMotionEvent(MotionEvent ev) {
        Log.d(TAG, "dispatchGenericMotionEvent " + ev);
        if (BusinessConfig.getExtIntOption("host.hover_focus", 1) == 1) {
            if (ev.getAction() == MotionEvent.ACTION_HOVER_MOVE) {
                // simulate view onHoverEvent => onFocusChange => onItemSelected
                View hoverView = BeanFactory.sMe.findFocusableView(getWindow().getDecorView(), ev.getX(), ev.getY());
                Log.d(TAG, "dispatchGenericMotionEvent findFocusableView result=" + hoverView);
                if (hoverView != null && !hoverView.isFocused() && !hoverView.hasFocus()) {
                    boolean ret = hoverView.requestFocus();
                    Log.d(TAG, "dispatchGenericMotionEvent requestFocus result=" + ret);
                }
            }
        }
        Activity activity = getCurrentActivity();
        if (activity != null && activity.dispatchGenericMotionEvent(ev)) {
            return true;
        }
        return super.dispatchGenericMotionEvent(ev);
    }

    /**
     * After the client is trimmed, a memory summary is written to the log under the tag MemInfo.
     */
    @Override
    public void onTrimMemory(int level) {
        super.onTrimMemory(level);
        Activity current = getCurrentActivity();
        if (current != null) {
            current.onTrimMemory(level);
        }
        ByteArrayOutputStream bao = new ByteArrayOutputStream();
        PrintWriter w = new PrintWriter(bao);
        DebugUtils.printMemInfo(w, this);
        w.flush();
        w.close();
        Log.d("MemInfo", bao.toString());
    }

    /**
     * Later intents use handleIntent flags -1, so first-launch rules are skipped. If the host was
     * paused less than 200 ms ago, the app status is set again at once, based on whether home is
     * current, overriding the value onPause wrote.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        handleIntent(intent);
        if (SystemClock.elapsedRealtime() - lastPauseTime < 200) {
            boolean isHome = ID_HOME.equals(getCurrentId());
            Log.d(TAG, "notify app state earlier isHome = " + isHome);
            KVStore.defaultStore().setAppStatus(isHome ? 1 : 2);
        }
        Log.d(TAG, "onNewIntent isTop=" + StbApp.isOnTop());
        OttoUtils.postOnUiThread(new OttoHostState(1));
    }

    /**
     * Flags -1 marks a later intent rather than the first launch.
     */
    public void handleIntent(Intent intent) {
        handleIntent(intent, -1);
    }

    /**
     * Flags 0 means the first intent from onCreate, which may boot to live and set firstClientId;
     * -1 means a later intent. The target id passes through USB, selector, redirect, blocking,
     * toggle, boot-to-live and operator hooks. A theme intent for it is preferred; failing that, a
     * class from clientMap or _class_ is launched; failing both, the host goes home.
     */
    public void handleIntent(Intent intent, int flags) {
        Log.i(TAG, "handleIntent intent=" + intent.toUri(0));

        // A USB attach event leaves the shown client in place as long as that client exists.
        if (sCurrentId != null && "android.hardware.usb.action.USB_DEVICE_ATTACHED".equals(intent.getAction())
                && getLocalActivityManager().getActivity(sCurrentId) != null) {
            Log.d(TAG, "usb attache event, keep current target " + sCurrentId);
            return;
        }

        // A selector may return an intent URI. Its extras are merged into this intent and override
        // keys already there, and a bad URI is only logged.
        Object sSubstituteIntentUriRet = BeanFactory.sMe.evalSelector("host_handle_intent", intent, LocalIntentUtils.getExtTargets(this));
        if (sSubstituteIntentUriRet instanceof String) {
            try {
                String substituteIntentUriRet = (String) sSubstituteIntentUriRet;
                Log.d(TAG, "host_handle_intent return " + substituteIntentUriRet);
                if (!TextUtils.isEmpty(substituteIntentUriRet)) {
                    Intent substituteIntent = IntentUtils.getIntentFromUri(this, Uri.parse(substituteIntentUriRet));
                    intent.putExtras(substituteIntent.getExtras());
                }
            } catch (Exception e) {
                Log.w(TAG, "host_handle_intent return invalid intent: " + sSubstituteIntentUriRet, e);
            }
        }

        StbApp.sApp.mOpApp.hostHandleIntent(intent);

        if (!intent.hasExtra(EXTRA_TARGET) && intent.hasExtra("target_")) {
            Log.w(TAG, "Warning, should use _target_ instead of target_");
            intent.putExtra(EXTRA_TARGET, intent.getStringExtra("target_"));
        }
        String id = intent.getStringExtra(EXTRA_TARGET);
        // Option "host.redirect.<id>" replaces the id. With host.redirect.vod set to video_portal,
        // the id becomes video_portal, while _target_ and _origin_target_ both keep "vod".
        String redirectId = BusinessConfig.getExtOption("host.redirect." + id);
        if (!TextUtils.isEmpty(redirectId)) {
            Log.i(TAG, "handleIntent redirectId = " + redirectId);
            intent.putExtra("_origin_target_", id);
            intent.putExtra(EXTRA_TARGET, id);
            id = redirectId;
        }
        // Blocking flags of the current client apply only when the new id differs from the current
        // one.
        if (sCurrentId != null && !TextUtils.equals(id, sCurrentId)) {
            // a blocking current client may refuse to be replaced
            Intent currentIntent = launchIntents.get(sCurrentId);
            int currentFlags = currentIntent != null ? currentIntent.getIntExtra(EXTRA_FLAGS, 0) : 0;
            int newFlags = intent.getIntExtra(EXTRA_FLAGS, 0);
            Log.i(TAG, "currentId = " + sCurrentId + ", flags = " + currentFlags + ", newFlags = " + newFlags);
            if ((currentFlags & FLAG_BLOCK_UI)==FLAG_BLOCK_UI && (newFlags & FLAG_LAUNCH_OVER_BLOCK) != FLAG_LAUNCH_OVER_BLOCK) {
                Log.d(TAG, "handleIntent keep current blocking intent target id " + sCurrentId);
                return;
            }
            if (TextUtils.isEmpty(id) && (currentFlags &FLAG_BLOCK_EMPTY) == FLAG_BLOCK_EMPTY) {
                Log.d(TAG, "handleIntent keep current blocking empty intent target id " + sCurrentId);
                return;
            }
        }
        if (BLOCK_IDS.contains(sCurrentId)) {
            Log.i(TAG, "handleIntent keep current blocking target id " + sCurrentId);
            return;
        }
        // Dialog and message ids show their UI over the current client without switching to
        // another one.
        if (ID_DIALOG.equals(id)) {
            showIntentDialog(intent);
            return;
        } else if (ID_MESSAGE.equals(id)) {
            Messager.show(intent.getStringExtra("msg"), intent.getIntExtra("duration", 3000));
            return;
        } else if (ID_LIVE_HOME.equals(id)) {
            id = ID_LIVE.equals(getCurrentId()) ? ID_HOME : ID_LIVE;
        } else if (ID_HOME_LIVE.equals(id)) {
            id = ID_HOME.equals(getCurrentId()) ? ID_LIVE : ID_HOME;
        } else if (ID_VIDEO_PORTAL_HOME.equals(id)) {
            id = ID_VIDEO_PORTAL.equals(getCurrentId()) ? ID_HOME : ID_VIDEO_PORTAL;
        } else if (ID_HOME_VIDEO_PORTAL.equals(id)) {
            // When that config option is on, label extras are added so the portal opens on the
            // live label, with the configured channel.
            if (BusinessConfig.sIsPlayHistoryChannelInAppUINewPerform) {
                intent.putExtra("label_position", ""+ PortalConfig.labelLive);
                intent.putExtra("label", "-1");
                intent.putExtra("label_child", String.valueOf(BusinessConfig.sIsPlayHistoryChannelIdInAppUINewPerform));
            }
            id = !ID_HOME.equals(getCurrentId()) ? ID_HOME : ID_VIDEO_PORTAL;
        }
        // In the new UI mode live, vod, monitor and mosaic all open the video portal. For live,
        // the portal gets the live label and the live_channel_id_tag channel, 0 when it is absent.
        if (BusinessConfig.sAppUINewPerform
            && (ID_LIVE.equals(id) || ID_VOD.equals(id) || ID_MONITOR.equals(id) || ID_MOSAIC.equals(id))
        ){
            if (ID_LIVE.equals(id)) {
                intent.putExtra("label_position",""+PortalConfig.labelLive);
                long playHistoryChannelId = intent.getLongExtra("live_channel_id_tag", 0);
                Log.d(TAG, "getIntent channelId: " + playHistoryChannelId);
                intent.putExtra("label_child", String.valueOf(playHistoryChannelId));
            }
            id = ID_VIDEO_PORTAL;
        }

        // A stopped host that gets an intent without a target can be sent to the video portal by
        // configuration.
        if (BusinessConfig.sHostDefaultToVideoPortal && isStopped && TextUtils.isEmpty(id)) {
            id = ID_VIDEO_PORTAL;
        }
        Log.d(TAG, "sHostDefaultToLive =  " + BusinessConfig.sHostDefaultToLive);
        // Precedence, lowest first: the stored theme value (its default from sHostDefaultToLive),
        // the operator hook when it returns non-null, then the persist.sys.homed.launch_to
        // property when it parses as an int. With theme 0, operator null and property "1", toLive
        // is 1.
        int toLive = KVStore.defaultStore().decodeInt("theme.sHostDefaultToLive", BusinessConfig.sHostDefaultToLive ? 1 : 0);
        Object opToLive = StbApp.sApp.mOpApp.commonOp(175);
        if (opToLive != null) {
            Log.d(TAG, "operator toLive = " + opToLive);
            toLive = (int) opToLive;
        }
        Log.d(TAG, "toLive from theme = " + toLive);

        try {
            toLive = Integer.parseInt(SysUtils.getAppOrSysProp("persist.sys.homed.launch_to", "" + toLive));
            Log.d(TAG, "toLive from Prop = " + toLive);
        } catch (Throwable e) {
            // keep the value from theme or operator
        }

        Log.d(TAG, "toLIve = " + toLive + ", id=" + id + ", sLiveDefaultChannelId=" + BusinessConfig.sLiveDefaultChannelId);
        // As default home or system user, only the first launch (flags 0) can boot to live. It
        // also hands the choice to a system property for the system user and can reset the live
        // channel to the configured default.
        if (HomedDataManager.isDefaultHome() || HomedDataManager.isSystemUser()) {
            if (HomedDataManager.isSystemUser() && flags == 0) {
                // passthrough state to target channel
                SystemProperties.set("sys.homed.launch_to", "" + toLive);
            }
            if (flags == 0) {
                // Option 0, the default, makes the configured default channel the one live starts
                // with.
                int use = BusinessConfig.getExtIntOption(0, new String[]{"portal.use.live.default.channel.id"});
                Log.d(TAG, "handleIntent use = " + use);
                if (use == 0) {
                    LiveApp.sLastHomedChannelId = BusinessConfig.sLiveDefaultChannelId;
                }
                Log.d(TAG, "sLastHomedChannelId  = " + LiveApp.sLastHomedChannelId);
            }
            // Any later intent forces toLive to 0 here.
            toLive = flags == 0 ? toLive : 0;
            Log.d(TAG, "defaultHome toLive = " + toLive + ", source = " + flags);
        }
        // Boot to live happens only when no target was given and the host is stopped or has no
        // client yet. The opApp receives onLoadingReady here when no loading screen is in use.
        if (toLive == 1 && (isStopped || sCurrentId == null)
                && TextUtils.isEmpty(id)) {
            id = ID_LIVE;
            if (!StbApp.sApp.mEnableLoading) {
                Log.d(TAG, "notify opApp onLoadingReady");
                StbApp.sApp.mOpApp.onLoadingReady();
            }
            // Extras from the app.tolive.intent URI are merged in, and a bad URI is only logged.
            String tolive_intent = SysUtils.getSysSpProp("app.tolive.intent");

            if (!TextUtils.isEmpty(tolive_intent)) {
                Log.d(TAG, "app.tolive.intent = " + tolive_intent);
                try {
                    Intent tolive_intent_target = IntentUtils.getIntentFromUri(this, Uri.parse(tolive_intent));
                    intent.putExtras(tolive_intent_target);
                } catch (Exception e) {
                    Log.w(TAG, "failed to parse " + tolive_intent, e);
                }
            }
            // FLAG_LAUNCH_REDIRECT keeps gotoActivity from treating this launch as coming from
            // background.
            if (HomedDataManager.isDefaultHome() || HomedDataManager.isSystemUser()) {
                int flag = intent.getIntExtra(EXTRA_FLAGS, 0);
                Log.d(TAG, "toLive add redirect to flag " + flag);
                intent.putExtra(EXTRA_FLAGS, flag | FLAG_LAUNCH_REDIRECT);
            }
            intent.putExtra(EXTRA_BOOT_TO_LIVE, true);
        }
        // The operator app can take over the intent entirely, and then nothing else happens.
        if (StbApp.sApp != null && StbApp.sApp.mOpApp.onHostIntent(id, intent)) {
            Log.d(TAG, "intercept by onHostIntent");
            return;
        }
        // On the first launch the operator app may swap in another intent. That intent is used
        // only if it names a target, which then also becomes firstClientId.
        if (flags == 0) {
            firstClientId = TextUtils.isEmpty(id) ? ID_HOME : id;
            Intent newIntent = StbApp.sApp.mOpApp.maybeHookFirstClient(firstClientId, intent);
            if (newIntent != null && newIntent.hasExtra(EXTRA_TARGET)) {
                id = newIntent.getStringExtra(EXTRA_TARGET);
                intent = newIntent;
                firstClientId = id;
            }
            Log.d(TAG, "firstClientId  = " + firstClientId);
        }
        // An intent without extras still gets an empty bundle, so later merges have something to
        // copy.
        Bundle extras = intent.getExtras();
        if (extras == null) {
            extras = new Bundle();
        }
        String deeperId = null;
        // A theme intent for the id comes before clientMap. If it resolves back to this host with
        // a target of its own, one more level is followed. Either the inner theme intent gets the
        // outer extras merged in, or a registered inner client becomes deeperId, with the theme
        // extras under the incoming extras, which win on clashes.
        if (!TextUtils.isEmpty(id) && !ID_HOME.equals(id)) {
            Intent launchIntent = EntryRouter.getThemeIntent(id);
            Log.d(TAG, "handleIntent rintent = " + launchIntent);
            if (launchIntent != null) {
                if (launchIntent.hasExtra(EXTRA_TARGET)) {
                    ResolveInfo resolveInfo = getPackageManager().resolveActivity(launchIntent, 0);
                    if (resolveInfo != null && resolveInfo.activityInfo != null && HostActivity.class.getName().equals(resolveInfo.activityInfo.name)) {
                        Log.d(TAG, "found recursive reference, try resolve deeper");
                        String innerTarget = launchIntent.getStringExtra(EXTRA_TARGET);
                        Intent innerIntent = EntryRouter.getThemeIntent(innerTarget);
                        if (innerIntent != null) {
                            innerIntent.putExtras(launchIntent);
                            launchIntent = innerIntent;
                            Log.d(TAG, "final merged intent: " + launchIntent.toUri(0));
                        } else if (clientMap.containsKey(innerTarget)) {
                            deeperId = innerTarget;
                            Bundle bundle = launchIntent.getExtras();
                            if (bundle != null) {
                                bundle.putAll(extras);
                                extras = bundle;
                            }
                            Log.d(TAG, id + " recursive resolve to deeper id " + deeperId);
                        }
                    }
                }
                // A theme-intent launch is recorded under the outer id, not the inner target.
                if (deeperId == null) {
                    launchIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                    launchIntent.putExtras(extras);
                    gotoActivity(id, launchIntent, false);
                    return;
                }
            }
        }
        // A String entry is resolved here. A name that fails to load is logged and leaves sCls
        // null.
        Object obj = clientMap.get(deeperId != null ? deeperId : id);
        Log.d(TAG, "handleIntent obj = " + obj);
        Class<?> sCls = null;
        if (obj instanceof Class) {
            sCls = (Class<?>) obj;
        } else if (obj instanceof String) {
            try {
                sCls = Class.forName((String) obj);
            } catch (ClassNotFoundException e) {
                Log.d(TAG, "handleIntent invalid client class " + obj);
            }
        }

        String sClientDexUrl = intent.getStringExtra(EXTRA_DEX);
        // An _class_ extra replaces the registry result. If it fails to load, the registry result
        // is kept.
        if (intent.hasExtra(EXTRA_CLS)) {
            try {
                sCls = DexManager.loadClass(intent.getStringExtra(EXTRA_CLS));
            } catch (Throwable e) {
                Log.w(TAG, "handleIntent invalid _class_ " + intent.getStringExtra(EXTRA_CLS));
            }
        }

        Log.d(TAG, "handleIntent aClass = " + sCls + ", dexUrl = " + sClientDexUrl);
        // Nothing could be launched. Unless the current media client is kept, the host goes home,
        // but only after verifyExitPlay reports true. An empty or unknown id, or "home", ends up
        // here.
        if (sCls == null && sClientDexUrl == null) {
            if (TextUtils.isEmpty(id) && BusinessConfig.sHostActivityKeepLastMedia && KEEP_IDS.contains(sCurrentId)) {
                Log.d(TAG, "handleIntent keep target id " + sCurrentId);
            } else {
                final Intent finalIntent = intent;
                PlaylistManager.verifyExitPlay(new AccountAdminManager.VerifyResult() {
                    @Override
                    public void onVerifyResult(boolean result) {
                        Log.d(TAG, "handleIntent onVerifyResult result = " + result);
                        if (result) {
                            gotoHome(finalIntent,false);
                        }
                    }
                });

            }
        } else {
            Intent launchIntent;
            // A dex URL always uses StubActivityA unless the id is common. Activity classes start
            // directly. Fragment classes run in StubActivityA with the "fragment" extra. Any other
            // class is dropped.
            if (sClientDexUrl != null && !ID_COMMOM.equals(id)) {
                launchIntent = new Intent(this, StubActivityA.class);
            } else if (sCls != null && Activity.class.isAssignableFrom(sCls)) {
                launchIntent = new Intent(this, sCls);
            } else if (sCls != null && Fragment.class.isAssignableFrom(sCls)) {
                // A fragment whose simple name contains "Overlay", such as LayoutOverlayFragment,
                // gets StubActivityX. It is started as a normal activity outside the group and is
                // never recorded in the host history.
                boolean needStack = sCls.getSimpleName().contains("Overlay");
                launchIntent = new Intent(this, needStack ? StubActivityX.class : StubActivityA.class);
                launchIntent.putExtras(extras);
                launchIntent.removeExtra(EXTRA_TARGET);
                launchIntent.putExtra("fragment", sCls.getName());
                if (needStack) {
                    startActivity(launchIntent);
                    return;
                }
            } else {
                return;
            }
            launchIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            launchIntent.putExtras(extras);
            gotoActivity(id, launchIntent, false);
        }
    }

    /**
     * The permission result is passed on to the current client by calling its
     * onRequestPermissionsResult through reflection; a failure is only logged.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        Activity activity = getCurrentActivity();
        Log.d(TAG, "onRequestPermissionsResult code = " + requestCode + ", permissions = " + Arrays.toString(permissions) + ", result =" + Arrays.toString(grantResults) + ", activity = " + activity);
        if (activity != null) {
            try {
                Method m = HiddenApiReflection.findMethod(activity, "onRequestPermissionsResult", int.class, String[].class, int[].class);
                m.setAccessible(true);
                m.invoke(activity, requestCode, permissions, grantResults);
            } catch (Exception e) {
                Log.w(TAG, "failed to send onRequestPermissionsResult to " + activity + ", " + e.getLocalizedMessage());
            }
        }
    }

    /**
     * At most one dialog from showIntentDialog is tracked. A new one dismisses the previous, and
     * stopping the host dismisses and forgets it.
     */
    private Dialog mLastDialog;

    /**
     * With a dex URL, the dialog class named by the plugin's entry is loaded and built on the UI
     * thread through its (Context, int theme) constructor. Without one, a styled dialog runs
     * yes_intent or no_intent by the user's choice and cancel_intent on cancel; empty URIs are
     * skipped and failures logged.
     */
    public void showIntentDialog(Intent intent) {
        Log.d(TAG, "showIntentDialog " + intent.toUri(0));
        final String dexUrl = intent.getStringExtra(EXTRA_DEX);

        //check whether load plugin from URL
        if (!TextUtils.isEmpty(dexUrl)) {
            DexManager.sMe.loadAppItem(HostActivity.this, dexUrl, new DexManager.AppItemResultListener() {
                @Override
                public void onAppItemLoaded(boolean success, final DexManager.AppItem item, final ClassLoader cl) {
                    if (success) {
                        HostActivity.this.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    Class<?> cls = cl.loadClass(item.entry);
                                    Dialog dlg = cls.asSubclass(Dialog.class).getConstructor(Context.class, int.class).newInstance(HostActivity.this, android.R.style.Theme_Translucent_NoTitleBar_Fullscreen);
                                    if (mLastDialog != null && mLastDialog.isShowing()) {
                                        mLastDialog.dismiss();
                                    }
                                    mLastDialog = dlg;
                                    dlg.show();
                                } catch (Exception e) {
                                    Log.d(TAG, "failed to load dialog " + dexUrl, e);
                                }
                            }
                        });

                    } else {
                        Log.d(TAG, "failed to load dialog " + dexUrl);
                    }
                }
            });
        } else {
            final String sYesIntent = intent.getStringExtra("yes_intent");
            final String sNoIntent = intent.getStringExtra("no_intent");
            Dialog dlg = DialogUtils.getStyleDialog(this, intent.getStringExtra("config"), intent.getStringExtra("title"), intent.getStringExtra("msg"), intent.getStringExtra("yes"), intent.getStringExtra("no"), confirmed -> {
                String runIntent;
                if (confirmed) {
                    runIntent = sYesIntent;
                } else {
                    runIntent = sNoIntent;
                }
                try {
                    Log.d(TAG, "onDialogResult confirmed=" + confirmed + ", intent=" + runIntent);
                    if (!TextUtils.isEmpty(runIntent)) {
                        LocalIntentUtils.runIntentUri(HostActivity.this, Uri.parse(runIntent), getCurrentActivity());
                    }
                } catch (Exception e) {
                    Log.w(TAG, "error run: " + runIntent, e);
                }
            });

            final String sCancelIntent = intent.getStringExtra("cancel_intent");
            if (!TextUtils.isEmpty(sCancelIntent)) {
                dlg.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog) {
                        try {
                            LocalIntentUtils.runIntentUri(HostActivity.this, Uri.parse(sCancelIntent), getCurrentActivity());
                        } catch (Exception e) {
                            Log.w(TAG, "error run: " + sCancelIntent, e);
                        }
                    }
                });
            }
            if (mLastDialog != null && mLastDialog.isShowing()) {
                mLastDialog.dismiss();
            }
            mLastDialog = dlg;
            dlg.show();
        }
    }

    int instanceId = 0;

    /**
     * backStack holds ids reachable with back, top being the current client. wholeBackStack holds
     * the same plus home and feeds getIdPath. gotoActivity removes an id before pushing it, so an
     * id appears at most once in each, and revisiting one moves it to the top.
     */
    Stack<String> backStack = new Stack<String>();
    Stack<String> wholeBackStack = new Stack<String>();

    /**
     * launchIntents keeps the last launch intent per id for back navigation. focusViews keeps the
     * view that had focus when the host left each id.
     */
    Map<String, Intent> launchIntents = new HashMap<String, Intent>();
    Map<String, View> focusViews = new HashMap<String, View>();

    /**
     * Records the id and then switches. With isBackToLast, used by doBackToLastActivity, no suffix
     * or from-background mark is added and focus is restored by the caller. sCurrentId changes
     * only after switchActivity, so the switch still sees the old id.
     */
    public void gotoActivity(String id, Intent listIntent, boolean isBackToLast) {
        Log.d(TAG, "Build flavor=" + BuildConfig.FLAVOR + ", versionCode=" + BuildConfig.VERSION_CODE + ", versionName=" + BuildConfig.VERSION_NAME + ", releaseId=" + BuildConfig.RELEASEID);
        Log.d(TAG, "gotoActivity currentId=" + sCurrentId + ", to id=" + id + ", intent=" + listIntent.toUri(0));

        // A quarter-factor trim of the shared image cache makes room before a new client loads.
        if (!BusinessConfig.sMinMemoryMode) {
            // make space for new activity
            SharedImageFetcher.trimMemoryCache(0.25f);
        }

        int flags = listIntent.getIntExtra(HostActivity.EXTRA_FLAGS, 0);

        // Clearing happens before the new id is pushed, so the new client ends up as the only
        // entry.
        if ((flags &FLAG_CLEAR_HISTORY)==FLAG_CLEAR_HISTORY) {
            Log.d(TAG, "gotoActivity clearBackStack");
            for (String targetId : backStack) {
                Activity activity = getLocalActivityManager().getActivity(targetId);
                if (activity != null) {
                    releaseResource(targetId, activity);
                }
            }
            backStack.clear();
            wholeBackStack.clear();
            launchIntents.clear();
            focusViews.clear();
        }

        if (!isBackToLast && (flags & FLAG_MULTI_INSTANCE) == FLAG_MULTI_INSTANCE) {
            id = id + "@" + (instanceId++);
            Log.d(TAG, "gotoActivity multi instance newId =" + id);
        }

        // Focus is saved under the manager's current id, which still names the client being left.
        if (getCurrentActivity() != null) {
            Log.i(TAG, "gotoActivity save " + getLocalActivityManager().getCurrentId() + " focus = " + getCurrentActivity().getCurrentFocus());
            focusViews.put(getLocalActivityManager().getCurrentId(), getCurrentActivity().getCurrentFocus());
        }
        // Remove-then-add moves an existing id to the top: [list, details] followed by
        // gotoActivity(list) gives [details, list].
        backStack.remove(id);
        backStack.add(id);
        wholeBackStack.remove(id);
        wholeBackStack.add(id);

        // Read before the put below, so a relaunch of the same client can inherit its earlier
        // background mark.
        Intent lastIntent = launchIntents.get(id);

        launchIntents.put(id, listIntent);
        // Marked from background unless FLAG_LAUNCH_REDIRECT is set, and only when the host is in
        // the background, or when there is no current client and the target is neither home nor a
        // blocked id. For example, another app opening details while the host is in the background
        // yields true.
        boolean fromBg = (((flags&FLAG_LAUNCH_REDIRECT)!=FLAG_LAUNCH_REDIRECT) && (isInBG || (sCurrentId == null && !ID_HOME.equals(id) && !BLOCK_IDS.contains(id))));
        boolean bootToLive = listIntent.getBooleanExtra(EXTRA_BOOT_TO_LIVE, false);
        // relaunching the current client keeps its from-background mark
        if (!fromBg && id.equals(sCurrentId) && lastIntent != null) {
            fromBg = lastIntent.getBooleanExtra(EXTRA_START_FROM_BG, false);
        }
        if (bootToLive) {
            fromBg = false;
        }
        Log.d(TAG, "gotoActivity isInBG = " + isInBG + ", fromBg = " + fromBg + ", backToLast=" + isBackToLast + ", flag = " + flags + ", booToLive = " + bootToLive);
        // The task below the host is saved on the intent, so back can return to it. It is -1
        // unless the user is the system user.
        if (fromBg && !isBackToLast) {
            listIntent.putExtra(EXTRA_START_FROM_BG, true);
            int lastTaskId = getLastTaskId(2);
            Log.d(TAG, "gotoActivity lastTaskId = " + lastTaskId);
            listIntent.putExtra(EXTRA_BG_TASK_ID, lastTaskId);
        }
        switchActivity(id, listIntent, isBackToLast);
        Activity current = getLocalActivityManager().getActivity(id);
        if (current instanceof IHostClient) {
            ((IHostClient) current).setHostActivity(this, id);
        }
        if (current != null) {
            Log.d(TAG, "gotoActivity end current focus = " + current.getCurrentFocus());
            // Only a forward switch whose client has no focus restores focus. The saved view is
            // used only when the same id is relaunched; otherwise the decor view asks for focus.
            if (!isBackToLast && current.getCurrentFocus() == null) {
                View focusTarget = TextUtils.equals(id, sCurrentId) ? focusViews.get(id) : null;
                boolean focusResult = resumeLastFocus(focusTarget);
                Log.d(TAG, "gotoActivity resumeLastFocus focus = " + focusTarget + ", result = " + focusResult);
            }
        }
        sCurrentId = id;
        onCurrentIdChange();
        StbApp.sApp.mOpApp.onHostClientChange(sCurrentId);
        StbApp.sApp.mPlatformApp.onHostClientChange(sCurrentId);
    }

    /**
     * Starts or brings up the child through the LocalActivityManager with a wrapped intent and
     * tells the previous client it was detached. The content view is then swapped, with any
     * configured animation. The shared video check runs a main-loop turn later, and a previous
     * client launched with FLAG_NO_HISTORY is finished.
     */
    private void switchActivity(String id, Intent listIntent, boolean isBackToLast) {
        Log.d(TAG, "switchActivity id=" + id + (listIntent != null ? " ," + listIntent.toString() : ""));
        Activity lastActivity = getCurrentActivity();
        Log.d(TAG, "switchActivity getLocalActivityManager()=" + getLocalActivityManager());
        Window w = getLocalActivityManager().startActivity(id, wrapIntent(listIntent));
        Activity current = getCurrentActivity();
        if (lastActivity != current && lastActivity instanceof IHostClient) {
            ((IHostClient) lastActivity).onClientActivityDetached();
            if (BusinessConfig.sMinMemoryMode) {
                System.gc();
            }
        }
        // sCurrentId still holds the old id here, so the switcher can pick animations for the
        // pair.
        setContentView(w.getDecorView(), sCurrentId, id, isBackToLast);
        // A client is showing again, so a pending background-cleanup state no longer applies.
        isInBackgroundCleanUp = false;
        if (this.videoSurfaceHost != null) {
            // For live, the shared surface takes the switcher's full bounds before the client lays
            // out.
            if (ID_LIVE.equals(id)) {
                Log.d(TAG, "switchActivity try to set " + this.videoSurfaceHost.host + " full screen earlier");
                this.videoSurfaceHost.syncPosition(contentViewSwitcher);
            }
            // Checked on a later main-loop turn, after the new client could take a reference. With
            // no references left, playback stops and the pause record is cleared.
            this.videoSurfaceHost.host.post(new Runnable() {
                @Override
                public void run() {
                    Log.d(TAG, "switch activity video host refCount = " + videoSurfaceHost.refCount.get());
                    if (HostActivity.this.videoSurfaceHost.refCount.get() == 0 && HostActivity.this.videoSurfaceHost.host != null) {
                        Log.d(TAG, "No ref, Stop video host playback");
                        boolean wasPlaying = HostActivity.this.videoSurfaceHost.host.isPlaying();
                        HostActivity.this.videoSurfaceHost.host.stopPlayback();
                        StbApp.sApp.mOpApp.onHostStopSharedVideo(wasPlaying);
                        HostActivity.this.videoSurfaceHost.host.setVisibility(View.GONE);
                        HostActivity.this.videoSurfaceHost.mPauseMediaId = null;
                        HostActivity.this.videoSurfaceHost.mPauseMediaType = null;
                    }
                }
            });
        }
        if (lastActivity != current) {
            // FLAG_NO_HISTORY handle
            Intent currentIntent = launchIntents.get(sCurrentId);
            if (currentIntent != null && (currentIntent.getIntExtra(EXTRA_FLAGS, 0) & FLAG_NO_HISTORY) == FLAG_NO_HISTORY) {
                // release last activity
                Log.i(TAG, "finish no history activity " + lastActivity);
                // The previous client is no longer current, so finishActivity finds it in
                // backStack and releases it.
                finishActivity(lastActivity);
            }
        }
    }

    /**
     * Runs on the main thread and finishes only when id equals sCurrentId exactly, suffix
     * included.
     */
    public void finishCurrentActivity(String id) {
        if (Looper.getMainLooper() != Looper.myLooper()) {
            runOnUiThread(() -> finishCurrentActivity(id));
            return;
        }
        Log.i(TAG, "finishCurrentActivity id=" + id + ", currentId=" + sCurrentId);
        if (TextUtils.equals(id, sCurrentId)) {
            finishActivity(getCurrentActivity());
        }
    }

    /**
     * Looks up the child by its manager id; an unknown id does nothing.
     */
    public void finishActivity(String id) {
        Activity activity = getLocalActivityManager().getActivity(id);
        Log.i(TAG, "finishActivity id = " + id + ", activity = " + activity);
        if (activity != null) {
            finishActivity(activity);
        }
    }

    /**
     * Runs on the main thread. Finishing the current client is the same as back. Any other client
     * is removed from both stacks and released when it is found in backStack; otherwise it is
     * finished directly, through realFinish for a ClientActivity.
     */
    public void finishActivity(Activity activity) {
        if (Looper.getMainLooper() != Looper.myLooper()) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    finishActivity(activity);
                }
            });
            return;
        }
        Log.d(TAG, "finishActivity " + activity);
        if (activity != getCurrentActivity()) {
            // With an empty backStack there is nothing to match, and the call returns without
            // finishing anything.
            if (backStack.isEmpty()) {
                return;
            }
            String matchId = null;
            // look the activity up in the back stack
            for (int i = backStack.size(); i>= 0; i--) {
                if (i <backStack.size()) {
                    String id = backStack.elementAt(i);
                    Activity act = getLocalActivityManager().getActivity(id);
                    if (act == activity) {
                        matchId = id;
                        backStack.remove(id);
                        wholeBackStack.remove(id);
                        break;
                    }
                }
            }

            if (matchId != null) {
                // regular handle
                releaseResource(matchId, activity);
            } else if (activity instanceof ClientActivity) {
                ((ClientActivity) activity).realFinish();
            } else {
                activity.finish();
            }
        } else {
            backtoLastActivity();
        }
    }

    /**
     * Runs on the main thread. With an empty backStack the empty-stack policy applies. Otherwise
     * the current id is popped, and a client started from background first tries to give control
     * back to where it came from; on success it is cleaned up only when the host stops. Failing
     * that, the previous client is shown and the popped one released.
     */
    public void backtoLastActivity() {
        if (Looper.getMainLooper() != Looper.myLooper()) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    backtoLastActivity();
                }
            });
            return;
        }
        if (backStack.isEmpty()) {
            Log.d(TAG, "backStack.isEmpty sHostOnEmptyStack " + BusinessConfig.sHostOnEmptyStack);
            doBackToLastActivity();
        } else {
            wholeBackStack.pop();
            final String current = backStack.pop();
            Intent currentIntent = launchIntents.get(current);
            Log.d(TAG, "backtoLastActivity: BusinessConfig.sHostBackToHome = " + BusinessConfig.sHostBackToHome + ", sHostBackToLastMode = " + BusinessConfig.sHostBackToLastMode);
            if (currentIntent != null) {
                Log.d(TAG, "currentIntent = " + currentIntent.toUri(0));
            }
            Log.d(TAG, "backtoLastActivity current id = " + current + ", stackEmpty = " + backStack.isEmpty());
            // client started from background goes back to where it came from
            if (!BusinessConfig.sHostBackToHome && currentIntent != null && currentIntent.getBooleanExtra(EXTRA_START_FROM_BG, false)) {
                // A back URL that runs makes the other app take over, and the popped client waits
                // for cleanup.
                if (currentIntent.hasExtra(EXTRA_BACK_URL)) {
                    try {
                        String backUrl = currentIntent.getStringExtra(EXTRA_BACK_URL);
                        Log.d(TAG, "try to move back to: " + backUrl);
                        if (IntentUtils.runIntentUri(this, Uri.parse(backUrl))) {
                            cleanupCurrentActivity(current);
                            return;
                        }
                    } catch (Exception e) {
                        Log.w(TAG, e);
                    }
                } else {
                    // Mode 2 finishes the host. Mode 1 skips moveTaskToBack and goes straight to
                    // the saved task. Any other mode tries moveTaskToBack first and falls back to
                    // the saved task.
                    if (BusinessConfig.sHostBackToLastMode == 2) {
                        Log.d(TAG, "backToLast by finish host");
                        finish();
                        return;
                    }
                    boolean result = false;
                    if (BusinessConfig.sHostBackToLastMode != 1) {
                        result = moveTaskToBack(true);
                    }
                    Log.d(TAG, "try to move task to back success = " + result);
                    if (!result) {
                        result = tryToMoveToLastTask(currentIntent.getIntExtra(EXTRA_BG_TASK_ID, -1));
                        Log.d(TAG, "try to move to lastTask result = " + result);
                    }
                    if (result) {
                        cleanupCurrentActivity(current);
                        return;
                    }
                }
            }
            // Leaving a blocked client such as user_login clears the whole history, unless live is
            // below it. The empty-stack policy then decides what comes next.
            if (BLOCK_IDS.contains(current) && !backStack.isEmpty() && !ID_LIVE.equals(backStack.peek())) {
                Log.d(TAG, "clear stack for block id " + current);
                backStack.clear();
                wholeBackStack.clear();
            }
            doBackToLastActivity();
            Activity currentActivity = getLocalActivityManager().getActivity(current);
            if (currentActivity != null) {
                releaseResource(current, currentActivity);
            }
        }
    }

    /**
     * The cleanup does not run now. onStop or onActivityStopConfirmed runs it; if the host resumes
     * first, onResume discards it and shows the previous client instead. When it runs, it blanks
     * the content, releases the client, clears sCurrentId and sets isInBackgroundCleanUp, so
     * onStart shows the previous client.
     */
    private void cleanupCurrentActivity(final String current) {
        cleanUpRunnable = new Runnable() {
            @Override
            public void run() {
                Log.d(TAG, "clean up client id " + current);
                // clean content to save resource
                setContentView(new View(HostActivity.this), current, null, false);
                Activity currentActivity = getLocalActivityManager().getActivity(current);
                if (currentActivity != null) {
                    releaseResource(current, currentActivity);
                }
                sCurrentId = null;
                isInBackgroundCleanUp = true;
                cleanUpRunnable = null;
            }
        };
        Log.d(TAG, "set cleanUpRunnable");
    }

    /**
     * Only the system user gets a result. It is the persistentId of the first recent task, among
     * at most max entries, that is not the host's own task, and -1 otherwise or on any error.
     */
    private int getLastTaskId(int max) {
        if (!HomedDataManager.isSystemUser()) {
            return -1;
        }
        try {
            ActivityManager am = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
            List<ActivityManager.RecentTaskInfo> recentTaskInfos = am.getRecentTasks(max, 0);
            for (ActivityManager.RecentTaskInfo taskInfo : recentTaskInfos) {
                if (taskInfo.persistentId != getTaskId()) {
                    return taskInfo.persistentId;
                }
            }
        } catch (Throwable t) {
            Log.w(TAG, t);
        }
        return -1;
    }

    /**
     * Task ids that lay just below the host when home was shown. tryToMoveToLastTask will not
     * return into them, and checkTaskId removes them when they come back on top of the recents.
     */
    private List<Integer> mTasksBelowHome = new ArrayList<Integer>();

    /**
     * With a preferred id, up to 6 recents are searched for exactly that task; without one, only
     * the first other task among 2 recents counts. A task below home ends the search with false. A
     * running task is moved to front, and a task that is not running is restarted from its base
     * intent.
     */
    private boolean tryToMoveToLastTask(int preferred) {
        ActivityManager am = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
        if (am!= null) {
            Log.d(TAG, "tryToMoveToLastTask preferred " + preferred + ", mTaskBelowHome = " + mTasksBelowHome);
            List<ActivityManager.RecentTaskInfo> recentTaskInfos = am.getRecentTasks(preferred!=-1 ? 6 : 2, 0);

            for (ActivityManager.RecentTaskInfo taskInfo : recentTaskInfos) {
                if (taskInfo.persistentId == getTaskId()) {
                    continue;
                }

                if (preferred != -1 && taskInfo.persistentId != preferred) {
                    continue;
                }
                if (mTasksBelowHome.contains(taskInfo.persistentId)) {
                    Log.d(TAG, "tryToMoveToLastTask reached task before home " + taskInfo.persistentId+"/"+taskInfo.baseIntent);
                    return false;
                }
                Log.d(TAG, "tryToMoveToLastTask persistentId=" + taskInfo.persistentId + ", desc=" + taskInfo.description + ", intent=" + taskInfo.baseIntent);
                Log.d(TAG, "last task id=" + taskInfo.id);
                if (taskInfo.id != -1) {
                    am.moveTaskToFront(taskInfo.id, 0);
                } else {
                    Log.d(TAG, "last task  not running, restart intent=" + taskInfo.baseIntent.toString());
                    startActivity(taskInfo.baseIntent);
                }
                return true;
            }
        }
        return false;
    }

    /**
     * A null view, or one no longer attached to a window, falls back to the decor view requesting
     * focus. An exception from requestFocus counts as false.
     */
    public boolean resumeLastFocus(View focus) {
        if (focus == null || focus.getWindowToken() == null) {
            return getWindow().getDecorView().requestFocus();
        } else {
            try {
                return focus.requestFocus();
            } catch (Throwable t) {
                return false;
            }
        }
    }

    /**
     * Set by the deferred cleanup, so the next onStart shows the top of the back stack again.
     */
    private boolean isInBackgroundCleanUp;

    /**
     * If the home component changed while the host was away and home is current, home is
     * restarted. After a background cleanup the previous client is shown again, and task polling
     * stops.
     */
    @Override
    protected void onStart() {
        isStopped = false;
        if (ID_HOME.equals(sCurrentId)) {
            Intent newHomeIntent = EntryRouter.getHome();
            if (homeIntent != null) {
                if (!homeIntent.getComponent().equals(newHomeIntent.getComponent())) {
                    Log.d(TAG, "onStart home intent changed, restart home");
                    gotoHome();
                }
            }
        }
        Log.d(TAG, "onStart is isInBackgroundCleanUp=" + isInBackgroundCleanUp);
        if (isInBackgroundCleanUp) {
            doBackToLastActivity();
        }
        isInBackgroundCleanUp = false;
        uiHandler.removeMessages(MSG_CHECK_TASK);
        super.onStart();
    }

    /**
     * Time of the first back press in confirmFinish, in elapsedRealtime milliseconds.
     */
    protected long lastConfirmFinishTime;

    /**
     * An empty stack goes by sHostOnEmptyStack: 0 shows home, 2 asks for a second back within 3000
     * ms, and any other value finishes. Otherwise the top entry is shown again with its stored
     * intent, its flags cleared and marked as resumed. Nothing is popped here; gotoActivity moves
     * it to the top again, and its saved focus is restored after.
     */
    private void doBackToLastActivity() {
        if (backStack.isEmpty()) {
            if (BusinessConfig.sHostOnEmptyStack == 0) {
                Log.d(TAG, "backStack.isEmpty gotoHome ");
                gotoHome(null, true);
            } else if (BusinessConfig.sHostOnEmptyStack == 2) {
                confirmFinish(3000);
            } else {
                finish();
            }
        } else {
            wholeBackStack.peek();
            final String id = backStack.peek();
            final Intent intent = launchIntents.get(id);
            if (intent != null) {
                View focus = focusViews.get(id);
                intent.setFlags(0);
                intent.putExtra(EXTRA_CLIENT_RESUME, true);
                gotoActivity(id, intent, true);
                Log.d(TAG, "hostBackTo " + id + " resume last focus result=" + resumeLastFocus(
                        focus) + ", focus=" + focus);
            }
        }
    }

    /**
     * With time 3000, a press at 10000 ms shows the hint and stores that time. A second press at
     * 12000 finishes the host; one at 14000 would show the hint again. No hint is shown when
     * host.confirm_finish_hint is empty.
     */
    public void confirmFinish(int time) {
        long now = SystemClock.elapsedRealtime();
        if (now - lastConfirmFinishTime < time) {
            finish();
        } else {
            lastConfirmFinishTime = now;
            String promptMsg = StringConfig.getExtString("host.confirm_finish_hint");
            if (!TextUtils.isEmpty(promptMsg)) {
                Messager.show(promptMsg, time);
            }
        }
    }

    /**
     * Read by internalStartActivity to decide whether the host may take an intent in place.
     */
    public boolean isPaused;
    /**
     * onNewIntent compares against this to act on quick pause and resume pairs.
     */
    private long lastPauseTime;

    /**
     * The state flags are cleared before super. A cleanup that never ran is dropped and the
     * previous client is shown instead. The child lock is checked and the operator app notified,
     * the first client's return to the top is reported, and the idle timer restarts.
     */
    @Override
    protected void onResume() {
        StbApp.fakeScreenSWDP(this, 1280);
        isPaused = false;
        isStopped = false;
        isInBG = false;
        if (cleanUpRunnable != null) {
            Log.d(TAG, "onResume cleanUpRunnable not run");
            cleanUpRunnable = null;
            doBackToLastActivity();
        }
        super.onResume();
        AccountAdminManager.get().checkChildLock();
        StbApp.sApp.mOpApp.onHostResume();
        Activity current = getCurrentActivity();
        Log.d(TAG, "onResume current =" + current);
        if (current != null && firstClientId != null && TextUtils.equals(firstClientId, sCurrentId)) {
            Log.d(TAG, "onHostFirstClientResume firstClientId " + firstClientId);
            StbApp.sApp.mOpApp.onHostFirstClientResume(firstClientId, current);
        }
        maybeRescheduleIdleAction();
    }

    /**
     * Mirrors the last onWindowFocusChanged value for other code to read.
     */
    public boolean hasWindowFocus;

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        hasWindowFocus = hasFocus;
        Log.d(TAG, "onWindowFocusChanged hasFocus=" + hasFocus + ", paused = " + this.isPaused);
        // Losing window focus while paused stops the shared video.
        if (!hasFocus && isPaused) {
            releaseSharedVideoSurface();
        }
        StbApp.sApp.mOpApp.onHostWindowFocusChange(hasFocus);
    }

    /**
     * App status is reset and the client hears of the pause before the host's own onPause runs.
     */
    @Override
    protected void onPause() {
        Log.d(TAG, "onPause start");
        KVStore.defaultStore().setAppStatus(0);
        Activity current = getCurrentActivity();
        if (current instanceof IHostClient) {
            ((IHostClient) current).onHostPaused();
        }
        super.onPause();
        isPaused = true;
        lastPauseTime = SystemClock.elapsedRealtime();
        StbApp.sApp.mOpApp.onHostPause();
        Log.d(TAG, "onPause end");
    }

    /**
     * isStopped lasts from onStop, or a confirmed stop, until onStart or onResume; meanwhile
     * getCurrentId returns null and handleIntent applies its cold-start defaults. isInBG means the
     * host was not on top when it stopped, and it makes gotoActivity mark launches as from
     * background.
     */
    boolean isStopped;
    boolean isInBG;

    /**
     * Stop signal coming from outside the activity lifecycle. It always sets isInBG, and if onStop
     * has not run yet it does the same stop work, without calling super.onStop.
     */
    public void onActivityStopConfirmed() {
        Log.d(TAG, "onActivityStopConfirmed isStopped = " + isStopped + ", isInBG = " + isInBG);
        isInBG = true;
        if (!isStopped) {
            Log.d(TAG, "onActivityStopConfirmed start");
            isStopped = true;
            cancelIdleAction();
            if (mLastDialog != null) {
                if (mLastDialog.isShowing()) {
                    mLastDialog.dismiss();
                }
                mLastDialog = null;
            }
            if (cleanUpRunnable != null) {
                cleanUpRunnable.run();
            }
            cleanUpRunnable = null;
            releaseSharedVideoSurface();
            checkTaskId();
            Log.d(TAG, "onActivityStopConfirmed end");
        }
    }

    /**
     * isInBG is decided by whether the app is still on top. The dialog, pending cleanup and shared
     * video are handled before super.onStop, and the task check after it.
     */
    @Override
    protected void onStop() {
        Log.d(TAG, "onStop start");
        isStopped = true;
        isInBG = !StbApp.isOnTop();
        Log.d(TAG, "onStop isInBG = " + isInBG);
        cancelIdleAction();
        if (mLastDialog != null) {
            if (mLastDialog.isShowing()) {
                mLastDialog.dismiss();
            }
            mLastDialog = null;
        }
        if (cleanUpRunnable != null) {
            cleanUpRunnable.run();
        }
        cleanUpRunnable = null;
        releaseSharedVideoSurface();
        super.onStop();
        checkTaskId();
        Log.d(TAG, "onStop isInBackgroundCleanUp = " + isInBackgroundCleanUp);
    }

    /**
     * Drops the task that is now just below the host from the below-home list. While entries
     * remain, it checks again every 2000 ms until onStart or onDestroy removes the message. For a
     * user who is not the system user no entries are ever added, so it never reschedules.
     */
    private void checkTaskId() {
        int lastTaskId = getLastTaskId(1);
        Log.d(TAG, "checkTaskId lastTaskId = " + lastTaskId + ", mTaskBelowHome = " + mTasksBelowHome);
        if (lastTaskId != -1) {
            mTasksBelowHome.remove(Integer.valueOf(lastTaskId));
        }
        if (!mTasksBelowHome.isEmpty()) {
            // check again later until the tasks below home are gone
            uiHandler.sendEmptyMessageDelayed(MSG_CHECK_TASK, 2000);
        }
    }

    /**
     * Stops the shared surface when it is playing or a DVB player is used, then clears the pause
     * record in every case.
     */
    public void releaseSharedVideoSurface() {
        if (this.videoSurfaceHost != null) {
            if (this.videoSurfaceHost.host.isPlaying() || HomedDataManager.isDvbPlayer()) {
                boolean wasPlaying = this.videoSurfaceHost.host.isPlaying();
                Log.d(TAG, "releaseSharedVideoSurface wasPlaying = " + wasPlaying);
                this.videoSurfaceHost.host.stopPlayback();
                StbApp.sApp.mOpApp.onHostStopSharedVideo(wasPlaying);
            }
            this.videoSurfaceHost.mPauseMediaId = null;
            this.videoSurfaceHost.mPauseMediaType = null;
        }
    }

    /**
     * The operator app sees each intent passed here before it is started.
     */
    @Override
    public void startActivityForResult(Intent intent, int requestCode) {
        StbApp.sApp.mOpApp.onStartActivity(intent);
        super.startActivityForResult(intent, requestCode);
    }

    /**
     * cleanUpRunnable is set by cleanupCurrentActivity and consumed by the stop paths or onResume.
     * contentViewSwitcher is created on the first setContentView call. videoSurfaceHost is null
     * unless the switcher built a shared surface.
     */
    private Runnable cleanUpRunnable;
    private ContentViewSwitcher contentViewSwitcher;
    private SharedVideoSurfaceHost videoSurfaceHost;

    /**
     * The first call installs the switcher as the host's real content. Every call then hands the
     * client view to switchTo with the outgoing and incoming ids.
     */
    public void setContentView(View view, String oid, String tid, boolean isBackToLast) {
        Log.i(TAG, "setContentView from " + oid + " to " + tid + ", isBack=" + isBackToLast + ", hasFocus = " + view.hasFocus() + ", focus = " + view.findFocus());
        if (contentViewSwitcher == null) {
            contentViewSwitcher = new ContentViewSwitcher(this);
            Log.d(TAG, "setContentView create contentViewSwitcher " + contentViewSwitcher);
            super.setContentView(contentViewSwitcher);
        }
        contentViewSwitcher.switchTo(view, oid, tid, isBackToLast);
        Log.i(TAG, "setContentView end focus = " + view.findFocus() + ", winCB = " + getWindow().getCallback());
    }

    /**
     * Maps ids to a Class or a class name, filled by the static block below and by addClient.
     */
    private static Map<String, Object> clientMap = new HashMap<String, Object>();

    static {
        // Names are resolved only when a client is targeted, so unused clients never get loaded. A
        // name that cannot be found is logged, and handleIntent then falls through to the home
        // path.
        addClient(ID_NEWS, "com.melsadex.join.homed.stb.news.NewsActivity");
        addClient(ID_NEWS_LIST, "com.melsadex.join.homed.stb.news.NewsListActivity");
        addClient(ID_LIST, "com.melsadex.join.homed.list.ListActivity");
        addClient(ID_PATCH_LIST, "com.melsadex.join.homed.list.PatchWallListActivity");
        addClient(ID_LIST_STYLE_ONE, "com.melsadex.join.homed.stb.news.NewsPortalListActivity");
        addClient(ID_LIVE, "com.melsadex.join.topway.homed.live.LiveForHomeActivity");
        addClient(ID_VOD, "com.melsadex.join.topway.homed.vod.VideoPlayerActivity");
        addClient(ID_SEARCH, "com.melsadex.join.homed.search.SearchActivity");
        addClient(ID_DETAILS, "com.melsadex.join.homed.detail2.ProgramDetailActivity2");
        addClient(ID_STAR, "com.melsadex.join.homed.detail2.StarDetailActivity");
        addClient(ID_SUBJECT, "com.melsadex.join.homed.stb.subject.SubjectActivity");
        addClient(ID_USER_CENTER, "com.melsadex.join.homed.stb.user.jx.UserActivity");
        addClient(ID_RANK_LIST, "com.melsadex.join.topway.homed.search.jx.rank.RankListActivity");
        addClient(ID_BTV_LIST, "com.melsadex.join.topway.homed.search.jx.list.MainListActivity");
        addClient(ID_MONITOR, "com.melsadex.join.homed.stb.camera.MonitorPlayActivity");
        addClient(ID_MUSIC, "com.melsadex.join.homed.music.MusicPlayerActivity");
        addClient(ID_MOSAIC, "com.melsadex.join.homed.stb.mosaic.MosaicChannelActivity");
        addClient(ID_CHILD_LOCK, "com.melsadex.join.homed.stb.account.admin.AdminSettingsFragment");
        addClient(ID_CHILD_LOCK_VFY, "com.melsadex.join.homed.stb.account.admin.AdminSettingsVerifyPwdFragment");
        addClient(ID_BONOUS_POINT, "com.melsadex.join.homed.stb.bonuspoints.BonusPointsActivity");
        addClient(ID_LIVE_ZONE, "com.melsadex.join.topway.homed.live.LiveZonesActivity");
        addClient(ID_WEBVIEW, "com.melsadex.join.homed.stb.subject.WebviewFragment");
        addClient(ID_VIDEO_PORTAL, "com.melsadex.join.homed.stb.videoportal.VideoPortalActivity");
        addClient(ID_COMMOM, "com.melsadex.join.homed.stb.user.CommonActivity");
        addClient(ID_USER_LOGIN, "com.melsadex.join.homed.stb.account.UserLoginActivity");
        addClient(ID_PATCHWALL, "com.melsadex.join.homed.stbportal.MainActivity");
        addClient(ID_DIRECT_PLAY, "com.melsadex.join.homed.stb.camera.DirectPlayFragment");
        addClient(ID_LIST_L2, "com.melsadex.join.homed.stb.programs.ProgramsActivity");
        addClient(ID_MODE_SWITCH, "com.melsadex.join.homed.stb.ModeSwitchPopup");
        addClient("ColumnManagementActivity", "com.melsadex.join.homed.stbportal.ColumnManagementActivity");
        addClient(ID_PRODUCT, "com.melsadex.join.homed.stb.eshop.ProductDetailsFragment");
        addClient(ID_SHOPPING_CART, "com.melsadex.join.homed.stb.eshop.ShoppingCartFragment");
        addClient(ID_ORDER_LIST, "com.melsadex.join.homed.stb.eshop.OrderListFragment");
        addClient(ID_PACKAGE_PAY, "com.melsadex.join.homed.stb.pay.PackagePayFragment");
        addClient(ID_CLOUD_VIDEO, "com.melsadex.join.homed.stb.account.cloud.CloudVideoActivity");
        addClient(ID_RN_APP, "com.melsadex.join.rn.MainActivity");
        addClient("layout", "com.melsadex.join.homed.stb.misc.LayoutFragment");
        addClient("layout_overlay", "com.melsadex.join.homed.stb.misc.LayoutOverlayFragment");
        addClient("app_install", "com.melsadex.join.homed.stb.misc.AppInstallFragment");
        addClient("app_list", "com.melsadex.join.homed.stb.app.AppListActivity");
        addClient("web_cast", "com.melsadex.join.homed.stb.misc.WebCastFragment");
        addClient("web_cast_app", "com.melsadex.join.homed.stb.misc.WebCastFragment");
        addClient("image", "com.melsadex.join.homed.stb.misc.ImageFragment");
    }

    /**
     * Lookup order: the "<fromId>-<common toId>" pair, then a single id (toId when switchIn,
     * otherwise fromId), then "*". switchTo passes the outgoing id as toId and the incoming one as
     * fromId, so going from "details@2" to "list" first tries "list-details". The chosen model id
     * is switchInId or switchOutId.
     */
    public ClientActivityAnimatorConfig.BaseAnimation getActivityAnimationByClientId(String toId, String fromId, boolean switchIn) {
        String clientID = getCommonId(toId);
        Log.d(TAG, "getActivityAnimationByClientId: clientId = " + clientID + " ,sIn = " + switchIn + ", from  = " + fromId);
        ClientActivityAnimatorConfig.AnimatorConfig config = BusinessConfig.sHostActivityAnimatorConfigs.get(fromId + "-" + clientID);
        if (config == null) {
            clientID = switchIn ? clientID : fromId;
            config = BusinessConfig.sHostActivityAnimatorConfigs.get(clientID);
        }
        if (config == null) {
            clientID = "*";
            config = BusinessConfig.sHostActivityAnimatorConfigs.get(clientID);
        }
        if (config != null) {
            String id;
            if (switchIn) {
                id = config.switchInId;
            } else {
                id = config.switchOutId;
            }
            return BusinessConfig.sHostActivityAnimatorModels.get(id);
        }
        return null;
    }

    /**
     * time is in seconds and intent is a URI run by the idle handler. Only a time above 0
     * schedules anything.
     */
    public static class ClientIdleAction {
        public String intent;
        public int time;
    }

    /**
     * custom view switcher
     */
    private class ContentViewSwitcher extends FrameLayout {
        int contentIndex = 0;

        public ContentViewSwitcher(Context context) {
            super(context);
            // The shared surface exists only when sHostActivityVideoSurface is 1 and the video
            // strategy is not 3.
            if (BusinessConfig.sHostActivityVideoSurface == 1 && HomedDataManager.getVideoStrategy() != 3) {
                videoSurfaceHost = new SharedVideoSurfaceHost() {
                    @Override
                    public void syncPosition(View target) {
                        if (target.getWidth() == 0 || target.getHeight() == 0) {
                            return;
                        }
                        int left = ScreenUtils.getLeftInWindow(target);
                        int top = ScreenUtils.getTopInWindow(target);
                        ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams) videoSurfaceHost.host.getLayoutParams();
                        if (lp.width != target.getWidth() || lp.height != target.getHeight() || lp.topMargin != top || lp.leftMargin != left) {
                            lp.width = target.getWidth();
                            lp.height = target.getHeight();
                            lp.leftMargin = left;
                            lp.topMargin = top;
                            Log.d(TAG, "syncPosition left =" + lp.leftMargin + ", top=" + lp.topMargin + ", width=" + lp.width + ", height=" + lp.height);
                            videoSurfaceHost.host.setLayoutParams(lp);
                        }
                        DisplayMetrics dm = target.getResources().getDisplayMetrics();
                        if (left >= -10 && target.getWidth() + left <= dm.widthPixels + 10
                                && top >= -10 && target.getHeight() + top <= dm.heightPixels + 10) {
                            Log.d(TAG, "syncPosition set host visible");
                            videoSurfaceHost.host.setVisibility(VISIBLE);
                        }
                    }

                    @Override
                    public void onNewVideoUri(Uri videoUri) {
                        mPauseMediaId = null;
                        mPauseMediaType = null;
                    }

                    @Override
                    public void onMediaType(String currentMediaType) {
                        Log.d(TAG, "onMediaType mediaType=" + currentMediaType + ", mPauseMediaType=" + mPauseMediaType);
                        if (currentMediaType != null && !currentMediaType.equals(mPauseMediaType)) {
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    boolean wasPlaying = host.isPlaying();
                                    host.stopPlayback();
                                    StbApp.sApp.mOpApp.onHostStopSharedVideo(wasPlaying);
                                    host.setVisibility(GONE);
                                    host.setVisibility(VISIBLE);
                                    mPauseMediaType = null;
                                    mPauseMediaId = null;
                                }
                            });
                        }
                    }
                };
                HostActivity.this.videoSurfaceHost.host = new VideoSurface(context);
                Log.i(TAG, "sHostActivityVideoSurface create shared VideoSurface " + videoSurfaceHost.host);
                // Added first, so later client views draw over the surface.
                super.addView(HostActivity.this.videoSurfaceHost.host);
                contentIndex = 1;
            } else {
                Log.i(TAG, "setContentView no shared videoSurface");
            }
        }

        @Override
        public ViewParent getParentForAccessibility() {
            // hidden from accessibility
            return null;
        }

        /**
         * The new view is removed from any parent and added on top. If two client views are
         * present, the older one at contentIndex is removed either at once, in transition type 0
         * or when either animation is missing, or after its switch-out animation. The new view
         * animates in from its init values, or from alpha 0.25 when none are set.
         */
        public void switchTo(View view, String oid, final String toId, boolean isBackToLast) {
            Log.d(TAG, "switchTo: fromId = " + oid + " ,toId = " + toId);
            if (view.getParent() != null) {
                // duplicate
                removeView(view);
            }

            super.addView(view);

            if (getChildCount() > contentIndex + 1) {
                final View last = getChildAt(contentIndex);
                if (BusinessConfig.sHostActivityTransitionType == 0) {
                    removeView(last);
                } else {
                    // Clearing the listener before cancel stops an earlier animation's cancel
                    // callback from removing the view.
                    last.animate().setListener(null);
                    last.animate().cancel();

                    ClientActivityAnimatorConfig.BaseAnimation editSwitchOut = getActivityAnimationByClientId(oid, toId, false);
                    ClientActivityAnimatorConfig.BaseAnimation editSwitchIn = getActivityAnimationByClientId(oid, toId, true);

                    if (editSwitchIn == null || editSwitchOut == null) {
                        removeView(last);
                        return;
                    }

                    if (editSwitchOut.init != null) {
                        ClientActivityAnimatorConfig.BaseAnimation base = editSwitchOut.init;
                        setInitValue(last, base);
                    }
                    last.animate()
                            .alpha(editSwitchOut.Alpha)
                            .setDuration(editSwitchOut.Duration)
                            .setStartDelay(editSwitchOut.StartDelay)
                            .rotation(editSwitchOut.Rotation)
                            .rotationX(editSwitchOut.RotationX)
                            .rotationY(editSwitchOut.RotationY)
                            .translationX(SysUtils.dp2px(editSwitchOut.TranslationX))
                            .translationY(SysUtils.dp2px(editSwitchOut.TranslationY))
                            .setListener(new Animator.AnimatorListener() {
                                @Override
                                public void onAnimationStart(Animator animator) {

                                }

                                @Override
                                public void onAnimationEnd(Animator animator) {
                                    // Transforms are reset to a fresh BaseAnimation's values, so a
                                    // view that is shown again later does not keep the leftover
                                    // animation state.
                                    last.animate().setListener(null);
                                    removeView(last);
                                    setInitValue(last, new ClientActivityAnimatorConfig.BaseAnimation());
                                }

                                @Override
                                public void onAnimationCancel(Animator animator) {
                                    last.animate().setListener(null);
                                    removeView(last);
                                    setInitValue(last, new ClientActivityAnimatorConfig.BaseAnimation());
                                }

                                @Override
                                public void onAnimationRepeat(Animator animator) {

                                }
                            })
                            .start();

                    if (editSwitchIn.init != null) {
                        ClientActivityAnimatorConfig.BaseAnimation base = editSwitchIn.init;
                        setInitValue(view, base);
                    } else {
                        view.setAlpha(0.25f);
                    }
                    view.animate()
                            .setListener(null)
                            .alpha(editSwitchIn.Alpha)
                            .setDuration(editSwitchIn.Duration)
                            .setStartDelay(editSwitchIn.StartDelay)
                            .rotation(editSwitchIn.Rotation)
                            .rotationX(editSwitchIn.RotationX)
                            .rotationY(editSwitchIn.RotationY)
                            .translationX(SysUtils.dp2px(editSwitchIn.TranslationX))
                            .translationY(SysUtils.dp2px(editSwitchIn.TranslationY))
                            .start();
                }
            }
        }

        /**
         * Translations are configured in dp and turned into pixels here.
         */
        private void setInitValue(View last, ClientActivityAnimatorConfig.BaseAnimation base) {
            last.setAlpha(base.Alpha);
            last.setRotation(base.Rotation);
            last.setRotationX(base.RotationX);
            last.setRotationY(base.RotationY);
            last.setTranslationX(SysUtils.dp2px(base.TranslationX));
            last.setTranslationY(SysUtils.dp2px(base.TranslationY));
        }
    }

    ///IntentWrapper/////////////
    private class IntentWrapper extends Intent {
        public IntentWrapper(Intent intent) {
            super(intent);
        }

        @Override
        public ActivityInfo resolveActivityInfo(PackageManager pm, int flags) {
            ActivityInfo ai = super.resolveActivityInfo(pm, flags);
            Log.d(TAG, "resolveActivityInfo component= " + getComponent());
            if (ai == null && getComponent() != null) {
                ai = new ActivityInfo();
                ai.name = getComponent().getClassName();
                ai.packageName = getComponent().getPackageName();
                ai.applicationInfo = getApplicationInfo();
                ai.taskAffinity = ai.applicationInfo.taskAffinity;
                ai.processName = ai.applicationInfo.processName;
                ai.flags = ActivityInfo.FLAG_HARDWARE_ACCELERATED;
                return ai;
            }
            return ai;
        }
    }

    ///define IHostClient///////////////
    public interface IHostClient {
        //call when the client activity is switched away from
        void onClientActivityDetached();

        /**
         * Called after every switch to the client. gotoActivity passes the id with any suffix,
         * while maybeResetClientHost passes the common id.
         */
        void setHostActivity(HostActivity hostActivity, String id);

        /**
         * Called from the host's onPause before super.onPause.
         */
        void onHostPaused();
    }

    /**
     * Drops the pending idle message and schedules the action configured for the current common
     * id. A time of 30 posts it in 30000 ms, and every key or resume restarts the countdown.
     */
    public void maybeRescheduleIdleAction() {
        uiHandler.removeMessages(MSG_IDLE_ACTION);
        if (BusinessConfig.sHostPageIdleActions != null) {
            ClientIdleAction action = BusinessConfig.sHostPageIdleActions.get(getCurrentId());
            if (action != null && action.time > 0) {
                Log.d(TAG, "reschedule idle action " + action.intent + ", in " + action.time + " seconds");
                Message msg = uiHandler.obtainMessage(MSG_IDLE_ACTION, action);
                uiHandler.sendMessageDelayed(msg, ((long) action.time) * 1000);
            }
        }
    }

    /**
     * Called when the host stops, so no idle action fires while it is stopped.
     */
    public void cancelIdleAction() {
        uiHandler.removeMessages(MSG_IDLE_ACTION);
    }

    KeySequenceDetector.OnKeySequenceListener mKeySeqListener = new KeySequenceDetector.OnKeySequenceListener() {
        @Override
        public void onKeySequence(String sequence) {
            if ("report".equals(sequence)) {
                StbApp.bugReport();
            }
        }
    };
    /**
     * Last-resort key handler, tried in dispatchKeyEvent after the host's own dispatch declines.
     */
    protected BaseCommonKeyEventHandler baseCommonKeyEventHandler = new BaseCommonKeyEventHandler();
}
