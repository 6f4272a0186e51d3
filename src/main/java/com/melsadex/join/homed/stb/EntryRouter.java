/*
 * Maps named entry ids to Intents through a fixed fallback chain. Most getters first ask
 * getThemeIntentStr for a configured string, which comes from the main theme once the app has
 * finished initialising and otherwise from BusinessConfig.sEntryRouterConfig. getThemeIntent
 * parses that string as an intent URI, or as JSON when it starts with "{". When the string is
 * missing or fails to parse, it returns a copy of any intent registered under the id. If
 * everything else fails, the id is sent to HostActivity through the "_target_" extra, or to a
 * default activity or system action. Alongside this, the class opens settings and pay screens, and
 * picks special route items by scene and by time since the last key press.
 */
package com.melsadex.join.homed.stb;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.SystemClock;
import android.text.TextUtils;

import cn.melsadex.android.Log;
import cn.melsadex.android.reflect.SysUtils;
import cn.melsadex.android.util.IntentUtils;

import com.melsadex.join.homed.lib.data.homed.Program;
import com.melsadex.join.homed.list.ListActivity;
import com.melsadex.join.homed.search.SearchActivity;
import com.melsadex.join.homed.stb.account.admin.AccountAdminManager;
import com.melsadex.join.homed.stb.camera.MonitorPlayActivity;
import com.melsadex.join.homed.stb.keys.KeyConfigManager;
import com.melsadex.join.homed.stb.news.NewsActivity;
import com.melsadex.join.homed.stb.news.NewsListActivity;
import com.melsadex.join.homed.stb.news.NewsPortalListActivity;
import com.melsadex.join.homed.stb.subject.SubjectActivity;
import com.melsadex.join.homed.stb.util.LocalIntentUtils;
import com.melsadex.join.homed.stbportal.MainActivity;
import com.melsadex.join.homed.stbportal.ThemeManager;
import com.melsadex.join.topway.homed.live.LiveForHomeActivity;
import com.melsadex.join.topway.homed.vod.VideoPlayerActivity;

import java.io.Serializable;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * 原生页面入口（通过规范化的Intent），提供统一调用和根据外部配置调整的功能
 */
public class EntryRouter {
    public static final int PAY_REQUEST_CODE = 100;
    static String TAG = EntryRouter.class.getSimpleName();

    /**
     * Static and package-visible. While it is true, getEntry(id, cls) ignores its default activity
     * class and always returns a hosted entry.
     */
    static boolean useHostedActivity = true;

    /**
     * Writes lock on the map itself. Registering an id again replaces the earlier intent.
     */
    static Map<String, Intent> registry = new HashMap<>();

    public static Intent getRegisterIntent(String id)
    {
        return registry.get(id);
    }

    public static void registerIntent(String id, Intent intent)
    {
        synchronized (registry) {
            registry.put(id, intent);
        }
    }

    public static Intent getHome() {
        Intent themeIntent = getThemeIntent("home");
        Log.d(TAG, "getHome: themeIntent ="+themeIntent);
        if (themeIntent != null) {
            return themeIntent;
        }

        String homeActivity = SysUtils.getSysSpProp("app.home", BuildConfig.HOME_ACTIVITY);
        Log.d(TAG, "getHome: BuildConfig homeActivity ="+BuildConfig.HOME_ACTIVITY);
        Log.d(TAG, "getHome: homeActivity ="+homeActivity);
        if (!TextUtils.isEmpty(homeActivity)) {
            try {
                if (homeActivity.startsWith("intent://")) {
                    return IntentUtils.getIntentFromUri(StbApp.sApp, Uri.parse(homeActivity));
                }
                else {
                    return new Intent(StbApp.sApp, Class.forName(homeActivity));
                }
            }
            catch (Exception e) {
                Log.i(TAG, "invalid home activity: " + homeActivity + ", " + e);
            }
        }
        return new Intent(StbApp.sApp, MainActivity.class);
    }

    /**
     * 获取真实首页
     * @return 新首页的Intent
     */
    public static Intent getRealHome() {
        Intent intent = getThemeIntent("ex_home");
        if (intent != null)
            return intent;

        intent = getHostedEntry("home");
        // NEW_TASK is added only to the hosted fallback; a theme-configured "ex_home" intent is
        // returned as configured.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        return intent;
    }
    public static Intent getLive() {
        return getEntry("live", LiveForHomeActivity.class);
    }

    public static Intent getVodPlayer() {
        return getEntry("vod", VideoPlayerActivity.class);
    }

    public static Intent getDetails() {
        // The player handles details when details are shown as a fragment or are switched off.
        // show_details is set only when details are enabled, which here means the fragment case.
        // Only enabled, non-fragment details go through the "details" entry.
        if (BusinessConfig.sVodDetailsFragment || !BusinessConfig.sVodEnableDetails) {
            Intent intent = getVodPlayer();
            if (BusinessConfig.sVodEnableDetails)
                intent.putExtra("show_details", true);
            return intent;
        }

        return getEntry("details", null);
    }

    public static Intent getSearch() {
        return getEntry("search", SearchActivity.class);
    }

    public static Intent getList() {
        return getEntry("list", ListActivity.class);
    }
    
    public static Intent getNewList(){
        return getEntry("list_style_one", NewsPortalListActivity.class);
    }

    public static Intent getStar() {
        return getEntry("star", null);
    }

    public static Intent getSubject() {
        return getEntry("subject", SubjectActivity.class);
    }

    public static Intent getUserCenter() {
        return getEntry("user_center", null);
    }

    public static Intent getRankList() {
        return getEntry("rank_list", null);
    }

    public static Intent getBtvList() {
        return getEntry("btv_list", null);
    }

    public static Intent getMonitor() {
        return getEntry("monitor", MonitorPlayActivity.class);
    }

    public static Intent getMusic() {
        return getEntry("music", null);
    }

    public static Intent getNews() {
        return getEntry("news", NewsActivity.class);
    }

    public static Intent getNewsList() {
        return getEntry("news_list", NewsListActivity.class);
    }

    public static Intent getMosaic() {
        return getEntry("mosaic");
    }

    /**
     * Unlike the two-argument overload, this one always consults the plain id and does not read
     * the entry_router_allow_external option.
     */
    public static Intent getEntry(String id) {
        Intent intent = getThemeIntent(id);
        if (intent != null)
            return intent;

        return getHostedEntry(id);
    }

    public static Intent getEntry(String id, Class<?> defaultActivity) {
        Intent intent;
        // The option defaults to 1. At 0 or below, only the "ext_"-prefixed key is consulted: for
        // example "live" looks up "ext_live", and a plain "live" config is ignored.
        if (BusinessConfig.getExtIntOption("entry_router_allow_external", 1) > 0) {
            intent = getThemeIntent(id);
            if (intent != null)
                return intent;

        }
        else {
            intent = getThemeIntent("ext_" + id);
            if (intent != null)
                return intent;
        }

        if (useHostedActivity)
            return getHostedEntry(id);
        else {
            return new Intent(StbApp.sApp, defaultActivity);
        }
    }

    public static Intent getSettings() {
        Intent intent = getThemeIntent("settings");
        if (intent != null)
            return intent;

        // The launch intent of the configured settings package is used before the generic system
        // settings action. getNetworkSettings follows the same chain under its own theme key.
        intent = IntentUtils.getLaunchIntent(StbApp.sApp, HomedDataManager.getSettingsPkg());
        if (intent != null)
            return intent;

        return new Intent("android.settings.SETTINGS");
    }

    public static Intent getNetworkSettings() {
        Intent intent = getThemeIntent("network_settings");
        if (intent != null)
            return intent;

        intent = IntentUtils.getLaunchIntent(StbApp.sApp, HomedDataManager.getSettingsPkg());
        if (intent != null)
            return intent;

        return new Intent("android.settings.SETTINGS");
    }

    public static void openSettings(Context ctx) {
        String entryStr = null;
        // Only MainActivity checks the "settings_portal" key first. Every other context starts at
        // "settings".
        if (ctx instanceof MainActivity) {
            entryStr = getThemeIntentStr("settings_portal");
        }
        if (TextUtils.isEmpty(entryStr))
            entryStr = getThemeIntentStr("settings");
        // Empty or JSON strings are resolved through getSettings, which reads the "settings" key
        // and adds NEW_TASK because ctx need not be an Activity. Other strings are run directly as
        // intent URIs.
        if (TextUtils.isEmpty(entryStr) || entryStr.startsWith("{")) {
            Intent intent = getSettings();
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            ctx.startActivity(intent);
        }
        else {
            IntentUtils.runIntentUri(ctx, Uri.parse(entryStr));
        }
    }

    public static void openPay(final Activity ctx, final String id, final String type, final String name) {
        openPay(ctx, id, type, null, name);
    }

    public static void openPay(final Activity ctx, final String id, final String type, final String picUrl, final String name) {
        openPay(ctx, id, type, picUrl, name, null);
    }

    public static void openPay(final Activity ctx, final String id, final String type, final String picUrl, final String name, final Program program) {
        // With the child lock on, the pay screen opens only after the password check reports
        // success. A failed check does nothing.
        if (!BusinessConfig.sEnableChildLock)
            startPay(ctx, id, type, picUrl, name, program);
        else {
            AccountAdminManager.get().verifyChildLockPwd(3, new AccountAdminManager.VerifyResult() {
                @Override
                public void onVerifyResult(boolean result) {
                    if (result)
                        startPay(ctx, id, type, picUrl, name, program);
                }
            });
        }
    }

    private static void startPay(Activity ctx, String id, String type, String picUrl, String name, Program program) {
        Intent intent = getThemeIntent("pay");
        if (intent == null) {
            // With no theme "pay" entry, the pay activity is addressed by class name inside this
            // application's package.
            intent = new Intent();
            intent.setClassName(StbApp.sApp, "com.melsadex.join.homed.pay.PayActivity3");
        }
        intent.putExtra("id", id);
        intent.putExtra("type", type);
        // picUrl and name may be null and are put as null extras. program is added only when
        // present.
        intent.putExtra("picUrl", picUrl);
        intent.putExtra("name", name);
        if (program!=null) {
            // Assigning to a Serializable variable selects the Serializable putExtra overload.
            Serializable sProgram =  program;
            intent.putExtra("program", sProgram);
        }
        // The result comes back to ctx's onActivityResult with request code PAY_REQUEST_CODE
        // (100).
        ctx.startActivityForResult(intent, PAY_REQUEST_CODE);
    }

    public static Intent getBrowser() {
        Intent intent = getThemeIntent("browser");
        if (intent != null)
            return intent;

        intent = IntentUtils.getLaunchIntent(StbApp.sApp, HomedDataManager.getBrowserPkg());
        // When the browser package has no launch intent, a custom action intent is returned for
        // the system to resolve.
        if (intent == null) {
            intent = new Intent("com.melsadex.android_webview.loadurl");
        }
        return intent;
    }

    public static Intent getDvbSearch() {
        Intent intent = getThemeIntent("dvb_search");
        if (intent != null)
            return intent;

        intent = new Intent();
        // Builds an explicit component from the package and activity names supplied by
        // HomedDataManager, without checking that they are installed.
        intent.setClassName(HomedDataManager.getDtvNetworkPkg(),
                HomedDataManager.getDtvNetworkActivity());
        return intent;
    }

    /**
     * HostActivity reads "_target_" to decide what to show, so the id must match a key it knows,
     * such as one added through addClient.
     */
    public static Intent getHostedEntry(String id) {
        Intent intent = new Intent(StbApp.sApp, HostActivity.class);
        intent.putExtra("_target_", id);
        return intent;
    }

    public static Intent getHostedEntry(Class<?> clientClass) {
        // The key is the simple class name. Because addClient runs only when no client has that
        // key, the first class registered under a given simple name keeps it.
        String key = clientClass.getSimpleName();
        return getHostedEntry(key, clientClass);
    }

    public static Intent getHostedEntry(String key, Class<?> clientClass) {
        if (!HostActivity.hasClient(key))
            HostActivity.addClient(key, clientClass);

        return getHostedEntry(key);
    }

    public static Intent getFragmentEntry(Class<? extends Fragment> clientClass) {
        String key = clientClass.getSimpleName();
        if (!HostActivity.hasClient(key))
            HostActivity.addClient(clientClass);

        return getHostedEntry(key);
    }

    public static Intent getThemeHostedEntry(String id) {
        Intent intent = getThemeIntent(id);
        if (intent == null) {
            intent = getHostedEntry(id);
        }
        return intent;
    }

    public static Intent getThemeHostedEntryEx(String id) {
        // Example: id "news" first checks the theme key "raw_news" and otherwise falls back to the
        // hosted "news" entry.
        return getThemeHostedEntry("raw_" + id, id);
    }

    public static Intent getThemeHostedEntry(String exId, String id) {
        Intent intent = getThemeIntent(exId);
        if (intent == null) {
            intent = getHostedEntry(id);
        }
        return intent;
    }

    public static Intent getThemeIntent(String id) {
        String value = getThemeIntentStr(id);
        Log.d(TAG,"getThemeIntent id = "+id+", value = "+value);
        if (value != null)
        {
            try {
                // Configured values that fail to parse are logged, and the lookup falls through to
                // the registry.
                if (!value.startsWith("{")) {
                    Intent intent = IntentUtils.getIntentFromUri(StbApp.sApp, Uri.parse(value));
                    return intent;
                }
                else {
                    Intent intent = IntentUtils.fromJson(StbApp.sApp, new JSONObject(value));
                    return intent;
                }
            }
            catch (Exception e) {
                Log.w(TAG, e);
            }
        }
        Intent intent = getRegisterIntent(id);
        // A copy is returned so that callers adding extras or flags do not change the registered
        // intent.
        return intent != null ? new Intent(intent) : null;
    }

    public static Intent getThemeIntent(Class defaultCls) {
        Intent intent = getThemeIntent(defaultCls.getSimpleName());
        if (intent == null) {
            intent = new Intent(StbApp.sApp, defaultCls);
        }
        return intent;
    }

    public static String getThemeIntentStr(String id) {
        String value = null;
        // The theme is consulted only after app initialisation completes, and it takes precedence.
        // Before that, only BusinessConfig's entry map is used.
        if (StbApp.sAppInitComplete) {
            value = ThemeManager.mainTheme.getIntentForEntry(id);
        }

        if (value == null && BusinessConfig.sEntryRouterConfig != null) {
            value = BusinessConfig.sEntryRouterConfig.get(id);
        }
        return value;
    }

    public static void openThemeIntent(String id) {
        String intent = getThemeIntentStr(id);

        if (!TextUtils.isEmpty(intent)) {
            // Uses the current activity when there is one, otherwise the application context. An
            // empty or missing config does nothing.
            Context target = StbApp.sApp.getCurrentActivity();
            if (target == null)
                target = StbApp.sApp;
            LocalIntentUtils.runIntentUri(target, Uri.parse(intent), target);
        }
    }

    /**
     * 获取特殊拦截路由项
     * @param sceneId 指定场景，null时查询缺省场景
     * @param exact 是否严格按为每个被拦截场景的配置指定特定的拦截，不是特定拦截的需设为scenes=“*”
     * @param contextIds 配置的上下文标识，用于区分具体的页面，优先在前面的项查找
     * @return 当前有效的（排除last_key等过滤项）拦截配置项
     */
    public static RouteItem findRoute(String sceneId, boolean exact, String... contextIds) {
        List<RouteItem> list;

        // contextIds are tried in order, and the first context whose list yields a match wins. A
        // context without a list is logged and skipped, because the list overload returns null for
        // null.
        if (BusinessConfig.sSpecialRouteConfig != null && contextIds != null) {
            for (String id : contextIds) {
                list = BusinessConfig.sSpecialRouteConfig.get(id);
                if (list == null) {
                    Log.d(TAG, "findRoute no route for context " + id);
                }
                RouteItem item = findRoute(sceneId, exact, list);
                if (item != null)
                    return item;
            }
        }
        else {
            Log.d(TAG, "findRoute no route config sSpecialRouteConfig = " + BusinessConfig.sSpecialRouteConfig);
        }
        return null;
    }

    public static boolean hasOverlay(String... contextIds) {
        List<RouteItem> routeItems;
        if (BusinessConfig.sSpecialRouteConfig != null && contextIds != null) {
            for (String id : contextIds) {
                routeItems = BusinessConfig.sSpecialRouteConfig.get(id);
                if (routeItems != null) {
                    for (RouteItem item : routeItems) {
                        // Only items of type 1 are treated as overlays. The first one whose id
                        // OverlayManager reports returns true.
                        if (item.type == 1) {
                            if (OverlayManager.hasOverlay(item.id))
                                return true;
                        }
                    }
                }
            }
        }
        return false;
    }

    public static RouteItem findRoute(String sceneId, boolean exact, List<RouteItem> list) {
        if (list == null)
            return null;

        String id;
        // A null sceneId means the scene currently reported by KeyConfigManager.
        if (sceneId != null)
            id = sceneId;
        else
            id = KeyConfigManager.get().getCurrentSceneId();


        Log.d(TAG, "findRoute sceneId = " + sceneId + ", id = " + id);

        for (RouteItem item : list) {
            String lastKey = item.getOption("last_key");
            // last_key is a number of seconds since HostActivity's last key event. Example: "5"
            // with the last key 3000 ms ago gives 3000 < 5000, so the item is skipped. A
            // non-numeric value throws NumberFormatException.
            if (!TextUtils.isEmpty(lastKey)) {
                int val = Integer.parseInt(lastKey);
                Log.d(TAG, "last_key = " + val + ", id = " + item.id);
                if ((SystemClock.elapsedRealtime() - HostActivity.lastKeyEventTime) < val * 1000L) {
                    Log.d(TAG, item.id + " block for last_key");
                    continue;
                }
            }
            // An item is skipped if the scene is in notInScenes. It is also skipped if exact is
            // set or scenes is given and scenes does not contain the scene. A non-exact item with
            // no scenes therefore matches any scene not excluded, and an exact search never
            // matches an item without scenes.
            if ((item.notInScenes != null && item.notInScenes.contains(id))
                    || (exact || item.scenes != null) && (item.scenes== null || !item.scenes.contains(id)))
                continue;

            // List order decides precedence, so the first item that passes both filters is
            // returned.
            return item;
        }
        Log.d(TAG, "findRoute no matching route for " + id);
        return null;
    }

    /**
     * A special route entry. type selects the kind of entry, with 1 meaning overlay in hasOverlay.
     * scenes and notInScenes filter by scene id. options hold extra settings such as last_key.
     */
    public static class RouteItem {
        public String id;
        public String intent;
        public Map<String, String> options;
        public int type;
        public List<String> scenes;
        public List<String> notInScenes;

        public String getOption(String key) {
            if (options != null) {
                return options.get(key);
            }
            else
                return null;
        }
    }
}
