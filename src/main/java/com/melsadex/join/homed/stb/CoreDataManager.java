/*
 * Restores the account home, the login and the program-type tree from the local KVStore at
 * startup, and falls back to synchronous service calls when the cache holds nothing.
 * loadCachedData runs doInit on mPool, then resets login state, waits, signals completion to
 * HomedCacheManager and refetches from the network whatever came from the cache. The service
 * update handlers queue their follow-up work on the same mPool, so cache writes and user switches
 * are submitted to the executor that runs doInit. Static kv helpers wrap KVStore access, and
 * patch-wall entries of program types no longer in StbApp.root are pruned.
 */
package com.melsadex.join.homed.stb;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.util.Log;

import cn.melsadex.android.net.http.AsyncHttpClient;
import cn.melsadex.android.net.http.RequestParams;
import cn.melsadex.android.otto.OttoUtils;
import cn.melsadex.android.util.ThreadUtils;

import com.melsadex.join.homed.lib.data.HomedAPI;
import com.melsadex.join.homed.lib.data.account.Home;
import com.melsadex.join.homed.lib.data.account.RespLogin;
import com.melsadex.join.homed.lib.data.account.User;
import com.melsadex.join.homed.lib.data.homed.ProgramType;
import com.melsadex.join.homed.lib.data.system.RespSystem;
import cn.melsadex.android.util.HashUtils;
import com.melsadex.join.protocol.a7.ServiceHelper;
import com.twitter.serial.serializer.Serializer;

import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ExecutorService;

public class CoreDataManager {

    static final String TAG = CoreDataManager.class.getSimpleName();
    public static final String KV_HOME = "core.home";//Home
    public static final String KV_LOGIN = "core.login";//RespLogin
    public static final String KV_PROGRAM_TYPE = "core.programtype";//ProgramType
    /**
     * Holds the hash stored with the cached program-type tree; doInit passes it on to
     * notifyTypeList.
     */
    public static final String KV_PROGRAM_TYPE_HASH = KV_PROGRAM_TYPE + ".hash";
    public static final String KV_CHNL_LIST = "core.chnllist";
    /**
     * These are prefixes: a program type id is appended, and kvTrimPatchWall also keeps a ".hash"
     * variant of each key.
     */
    public static final String KV_PRE_PATCH_WALL = "core.patchwall.";
    public static final String KV_PRE_PATCH_LAYOUT = "core.patchlayout.";
    public static final String KV_SYSTEM = "core.system";//RespSystem
    public static final String KV_TAG_RULE = "core.tagrule";
    public static final String KV_LAST_LIVE_URL = "core.lastlive.url";
    public static final String KV_LAST_LIVE_ID = "core.lastlive.id";

    /**
     * Preferences key under which saveRequest stores a full login URL; doInit reuses that URL
     * instead of building login parameters.
     */
    public static final String KEY_LOGIN = "login";

    /**
     * Writes happen only while sEnableAPICache is set; kvRemove, by contrast, always deletes.
     */
    public static <T> void kvSave(String key, T object, Serializer<T> serializer) {
        if( BusinessConfig.sEnableAPICache) {
            Log.d(TAG, "kvSave " + key + "= " + object);
            KVStore.defaultStore().encodeSerial(key, object, serializer);
        }
    }
    public static void kvSave(String key, String v) {
        if( BusinessConfig.sEnableAPICache) {
            Log.d(TAG, "kvSave " + key + "= " + v);
            KVStore.defaultStore().encode(key, v);
        }
    }

    public static void kvSave(String key, int v) {
        if( BusinessConfig.sEnableAPICache) {
            Log.d(TAG, "kvSave " + key + "= " + v);
            KVStore.defaultStore().encode(key, v);
        }
    }

    public static void kvRemove(String key) {
        KVStore.defaultStore().remove(key);
    }

    /**
     * Deletes every key found by findKeys(prekey) except those in ids. Kept keys are dropped from
     * the list, and the rest are removed in one call; an empty remainder removes nothing. Example:
     * with keys core.patchwall.5 and core.patchwall.9, and ids holding only core.patchwall.5, only
     * core.patchwall.9 is removed.
     */
    public static void kvTrim(String prekey, Set<String> ids) {
        List<String> List = KVStore.defaultStore().findKeys(prekey);
        Iterator<String> itr = List.iterator();
        while( itr.hasNext()) {
            String id = itr.next();
            if (ids.contains(id))
                itr.remove();
        }
        if( !List.isEmpty()) {
            Log.d(TAG, "kvTrim remove " + List);
            KVStore.defaultStore().remove(List.toArray(new String[0]));
        }
    }

    /**
     * Removes cached patch wall entries of program types no longer in the root.
     */
    public static void kvTrimPatchWall(){
        // The guard matters because, without a logged-in user and a root with children, the kept
        // set would be empty and kvTrim would delete every patch-wall entry.
        if( StbApp.isLogin() && StbApp.root != null && StbApp.root.children != null) {
            Log.d(TAG, "kvTrimPatchWall");
            Set<String> ids = new HashSet<>();
            for(ProgramType pt : StbApp.root.children) {
                ids.add(KV_PRE_PATCH_WALL + pt.id);
                ids.add(KV_PRE_PATCH_WALL + pt.id + ".hash");
                ids.add(KV_PRE_PATCH_LAYOUT + pt.id);
                ids.add(KV_PRE_PATCH_LAYOUT + pt.id + ".hash");
            }
            kvTrim(KV_PRE_PATCH_WALL, ids);
            Log.d(TAG, "kvTrimPatchWall end");
        }
    }

    /**
     * Executor shared by loadCachedData and the update handlers inside doInit, so cache loading
     * and later cache updates are queued in one place.
     */
    private ExecutorService mPool = ThreadUtils.newSingleThreadExecutor(TAG);

    private SharedPreferences preferences;

    private CoreDataManager() {
        // The constructor runs when sMe is created during class initialization, so StbApp.sApp
        // must already be set when CoreDataManager is first used.
        preferences = StbApp.sApp.getSharedPreferences(TAG, Context.MODE_PRIVATE);
    }

    /**
     * Stores the request URL together with its query string under rid. doInit reads the entry
     * under KEY_LOGIN and calls it with null params.
     */
    public void saveRequest(String rid, String url, RequestParams params) {
        String fullUrl = AsyncHttpClient.getUrlWithQueryString(url, params);
        preferences.edit().putString(rid, fullUrl).apply();
    }

    public void loadCachedData() {
        Log.i(TAG, "loadCachedData");
        // All loading happens on mPool, so loadCachedData returns at once.
        mPool.submit(() -> {
            try {
                doInit();
            } catch (Exception e) {
                Log.w(TAG, e);
            } finally {
                Log.i(TAG, "loadCachedData doInit finished");
                HomedCacheManager.sMe.removeLoginPolicy();
                StbApp.sApp.loginStep = 0;
                if( !StbApp.isLogin())
                    StbApp.sApp.loginSliently();
            }
            try {
                // Waits before notifyCoreDataInitComplete; an interruption is only logged.
                Thread.sleep(2000);
            } catch (Exception ex) {
                Log.w(TAG, ex);
            }
            HomedCacheManager.sMe.notifyCoreDataInitComplete();
            Log.d(TAG, "kvHome=" + isKvHome + ", kvPT=" + isKvPT + ", isLogin=" + StbApp.isLogin());
            // Only data that came from KVStore is refetched here; data that doInit loaded through
            // the service is not requested again.
            if (isKvHome && StbApp.isLogin()) {
                StbApp.sApp.getUserList(); // fetch latest
            }
            if (isKvPT) {
                StbApp.sApp.updateTypeList(false); // fetch latest
            }
        });
    }

    /**
     * doInit sets these flags on the pool thread, and the same task reads them later. Each one is
     * true only when its value was read from KVStore rather than fetched.
     */
    public boolean isKvHome;
    public boolean isKvPT;

    public void doInit() {
        Log.d(TAG, "loadCachedData");

        // Without a device id nothing is loaded: both flags stay false and no login happens, but
        // loadCachedData still runs its cleanup.
        if (!StbApp.sApp.mOpApp.isDeviceIdReady()) {
            Log.d(TAG, "device id not ready, skip cache data loading");
            return;
        }
        StbApp.sApp.loginStep = 1;
        Log.d(TAG, "http response cache loaded");
        Home home = KVStore.defaultStore().decodeSerial(KV_HOME, Home.SERIALIZER);
        Log.d(TAG, "loadCachedData home = " + home);
        final ServiceHelper sHelper = StbApp.sApp.sHelper;
        final StbApp sApp = StbApp.sApp;
        // The JSON serializer type applies to both synchronous calls below.
        sHelper.setSerializerType(ServiceHelper.SerializerType.JSON);
        if( home == null) {
            String rootUrl = HomedAPI.ACCOUNT_USER_GET_LIST;
            RequestParams reqParams = new RequestParams();
            reqParams.put("deviceno", HomedDataManager.getDeviceNo());
            reqParams.put("devicetype", HomedDataManager.getDeviceType()+"");
            reqParams.put("pageidx", "1");
            reqParams.put("pagenum","16");
            sHelper.setRootUrl(rootUrl);
            sHelper.setUseCache(true);
            // The synchronous call returns a home at once with caching enabled. If a fresher
            // successful response arrives, the handler stores it, saves and posts it, and switches
            // user unless the logged-in user id is still in the new user_list.
            home = sHelper.callServiceSync(sApp, reqParams, Home.class, new ServiceHelper.UpdateHandler<Home>() {
                @Override
                public void onUpdateResponse(final Home result) {
                    if( result != null && result.isSuccess()) {
                        Log.d(TAG, "onUpdateResponse home update");
                        mPool.submit(new Runnable() {
                            @Override
                            public void run() {
                                StbApp.sHome = result;
                                // save cache
                                kvSave(KV_HOME, result, Home.SERIALIZER);
                                OttoUtils.postOnUiThread(result);
                                // skip if current user is still valid
                                if( StbApp.isLogin() && result.user_list != null) {
                                    for(User user: result.user_list) {
                                        if (user.user_id == HomedDataManager.getUserId()) {
                                            Log.d(TAG, "home update, current user is valid, skip switching user");
                                            return;
                                        }
                                    }
                                }
                                String uname = getUserName(StbApp.sApp, result);
                                StbApp.sApp.switchUser(uname, null);
                                return;
                            }
                        });
                    }
                }
            });
        } else {
            isKvHome = true;
        }
        Log.d(TAG, "home = " + home);
        // A failed home or one with no users stops loading here, so no login is attempted.
        if( home == null || !home.isSuccess() || home.user_list == null || home.user_list.size() == 0) {
            Log.d(TAG, "home user list empty");
            return;
        }
        // A home read from KVStore is not written back.
        if( !isKvHome)
            kvSave(KV_HOME, home, Home.SERIALIZER);
        // When the extended option home_cache_off is non-zero, the home is still saved but is
        // neither published to StbApp.sHome nor posted to the UI.
        if( BusinessConfig.getExtIntOption("home_cache_off", 0) == 0) {
            StbApp.sHome = home;
            // 通知Home更新
            OttoUtils.postOnUiThread(home);
        }

        RespLogin login = KVStore.defaultStore().decodeSerial(KV_LOGIN, RespLogin.SERIALIZER);
        if( login != null) {
            // A cached login counts only if its user name is still in the home's user list;
            // otherwise the login is loaded over the network.
            User user = home.findByUName(login.user_name);
            //兼容用户被切换掉的情况 login没有和home里的user选中对应，直接转为网络加载login
            if( user == null){
                Log.d(TAG, "kvlogin not matching home ignored");
                login = null;
            } else {
                //fixup for verify incorrect
                if( user.verify_passwd == 1) {
                    // Users who need password verification are not logged in automatically, and
                    // doInit returns before processing any types.
                    Log.d(TAG, "skip for pwd verify uname" + login.user_name);
                    return;
                }
            }
        }
        final boolean isKvLogin = login != null;
        if( login == null) {
            // getUserName is safe to call here because the check above guarantees a non-empty
            // user_list.
            String uname = getUserName(sApp, home);
            //double check for verify-pwd
            User user = home.findByUName(uname);
            if( user != null && user.verify_passwd == 1) {
                Log.d(TAG, "skip for pwd verify uname" + uname);
                return;
            }
            String pwd = sApp.getPwdFor(uname);
            // When no password is stored for the user, a fixed default is used, and only its MD5
            // is sent.
            if( TextUtils.isEmpty(pwd))
                pwd = "111111";
            String md5 = HashUtils.calculateMD5(pwd);
            // A saved URL already carries its query string, so reqParams stays null and no
            // parameters are built.
            String rootUrl = preferences.getString(KEY_LOGIN, null); // from previous arguments
            RequestParams reqParams = null;
            if (TextUtils.isEmpty(rootUrl)) {
                rootUrl = HomedAPI.ACCOUNT_LOGIN;
                reqParams = new RequestParams();
                reqParams.put("deviceno", HomedDataManager.getDeviceNo());
                reqParams.put("devicetype", HomedDataManager.getDeviceType() + "");
                reqParams.put("accounttype", "2"); // user
                reqParams.put("account", uname);
                reqParams.put("accesstoken", "");
                reqParams.put("pwd", md5);
                reqParams.put("isforce", "1");
                reqParams.put("operatingsystem", "2");
                if( BusinessConfig.sRePortExtraData)
                    sApp.mOpApp.addLoginExtrReqData(reqParams);
                if (TextUtils.isEmpty(BusinessConfig.sLoginGroupType)) {
                    reqParams.put("grouptype", "20003");
                } else {
                    reqParams.put("grouptype", BusinessConfig.sLoginGroupType);
                }
            }
            Log.d(TAG, "login url=" + rootUrl);
            sHelper.setRootUrl(rootUrl);
            sHelper.setUseCache(true);
            // As with the home, the handler later applies and caches a fresher successful login on
            // mPool.
            login = sHelper.callServiceSync(sApp, reqParams, RespLogin.class, new ServiceHelper.UpdateHandler<RespLogin>() {
                @Override
                public void onUpdateResponse(final RespLogin result) {
                    if( result != null && result.isSuccess()) {
                        Log.d(TAG, "onUpdateResponse login update");
                        mPool.submit(new Runnable() {
                            @Override
                            public void run() {
                                StbApp.sApp.setLogin(result);
                                // save cache
                                kvSave(KV_LOGIN, result, RespLogin.SERIALIZER);
                            }
                        });
                    }
                }
            });
        }
        if( login != null && login.isSuccess()) {
            if(!isKvLogin)
                kvSave(KV_LOGIN, login, RespLogin.SERIALIZER);
            // The flag is raised while types are processed; the catch block and the finally block
            // both clear it.
            sApp.isUpdatingTypeList = true;
            int loginResult = 3;
            try {
                sApp.setLogin(login);
                Log.d(TAG, "process program type");
                StbApp.respSystem = KVStore.defaultStore().decodeSerial(KV_SYSTEM, RespSystem.SERIALIZER);
                String tagRule = KVStore.defaultStore().decodeString(KV_TAG_RULE);
                StaticResources.setTagRules(tagRule);
                ProgramType pt = KVStore.defaultStore().decodeSerial(KV_PROGRAM_TYPE, ProgramType.SERIALIZER);
                int hash = KVStore.defaultStore().decodeInt(KV_PROGRAM_TYPE_HASH);
                if( pt != null) {
                    Log.d(TAG, "notify KV program type");
                    StbApp.root = pt;
                    StbApp.sApp.notifyTypeList(true, hash);
                    isKvPT = true;
                } else {
                    try {
                        // With no cached tree, the tree is built from the cached response header.
                        // Only if that throws and root is still null does loading fall back to the
                        // network.
                        sApp.processTypeList(sApp.cacheHeader, true);
                    } catch (Exception ex) {
                        Log.w(TAG, "processTypeList exception root = " + StbApp.root + ", e=" + ex, ex);
                        sApp.isUpdatingTypeList = false;
                        if (StbApp.root == null)
                            sApp.updateTypeList(); //fallback to network load
                    }
                }
            } finally {
                sApp.isUpdatingTypeList = false;
                Log.d(TAG, "loadCachedData end isLogin = " + StbApp.isLogin());
                // The first argument is 1 when the type tree came from KVStore and 0 otherwise.
                // The second is 15 when the network is connected and loginResult otherwise.
                sApp.refreshCurrentLogin(isKvPT?1:0, StbApp.netState.connected ?15:loginResult);
            }
        } else {
            Log.d(TAG, "login failed");
        }
    }

    /**
     * Returns the first non-empty name in this order: mOpApp.commonOp(45, home), bind_user_name,
     * the password store's activeUser, last_user_name, then alternative_user_name. If all of these
     * are empty, it searches user_list, matching bind_user_id when that is positive and the active
     * user name otherwise, and defaults to the first entry. The caller must therefore pass a home
     * with a non-empty user_list.
     */
    private String getUserName(StbApp sApp, Home home) {
        String uname = (String) StbApp.sApp.mOpApp.commonOp(45, home);
        if( TextUtils.isEmpty(uname))
            uname = home.bind_user_name;
        if( TextUtils.isEmpty(uname))
            uname = sApp.mPwdStore.activeUser;
        if( TextUtils.isEmpty(uname))
            uname = home.last_user_name;
        if( TextUtils.isEmpty(uname))
            uname = home.alternative_user_name;
        if( TextUtils.isEmpty(uname)) {
            User activeUser = home.user_list.get(0);
            for (User user : home.user_list) {
                if (home.bind_user_id > 0) {
                    if (user.user_id == home.bind_user_id) {
                        activeUser = user;
                        break;
                    }
                } else if (user.user_name.equals(sApp.mPwdStore.activeUser)) {
                    activeUser = user;
                    break;
                }
            }
            uname = activeUser.user_name;
        }
        return uname;
    }

    /**
     * Created eagerly during class initialization; the private constructor makes this the only
     * instance.
     */
    public static final CoreDataManager sMe = new CoreDataManager();


}
