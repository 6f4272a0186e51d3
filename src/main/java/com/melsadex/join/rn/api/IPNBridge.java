/*
 * Bridges the native set-top-box app to React Native JavaScript as the module "IPNBridge", in both
 * directions. Otto bus posts and package/voice-control broadcasts are turned into named JS events,
 * and JS calls in to launch intents and programs, run functions, post bus messages, read and write
 * key-value stores and properties, and list apps. eventEmitter is set by initialize only when a
 * catalyst instance exists and cleared on destroy. Every event path drops its data while
 * eventEmitter is null. Key events make a round trip: emitKeyEvent parks an event under an id, and
 * onKeyEventResult later claims it. mPool runs slow conversions and evalFunc off the calling
 * thread and is shut down with the module.
 */
package com.melsadex.join.rn.api;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Build;
import android.util.Log;
import android.view.KeyEvent;

import cn.melsadex.android.otto.OttoUtils;
import cn.melsadex.android.reflect.SysUtils;
import cn.melsadex.android.util.JSONUtil;
import cn.melsadex.android.util.ThreadUtils;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.WritableArray;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.module.annotations.ReactModule;
import com.facebook.react.modules.core.RCTNativeAppEventEmitter;
import com.facebook.react.turbomodule.core.interfaces.TurboModule;
import com.melsadex.cloud.model.account.LoginResp;
import com.melsadex.join.homed.lib.data.homed.Program;
import com.melsadex.join.homed.lib.data.homed.ProgramType;
import com.melsadex.join.homed.stb.AppICHelper;
import com.melsadex.join.homed.stb.BuildConfig;
import com.melsadex.join.homed.stb.BusinessConfig;
import com.melsadex.join.homed.stb.CloudApi;
import com.melsadex.join.homed.stb.HomedDataManager;
import com.melsadex.join.homed.stb.HostActivity;
import com.melsadex.join.homed.stb.KVStore;
import com.melsadex.join.homed.stb.StbApp;
import com.melsadex.join.homed.stb.keys.KeyConfigManager;
import com.melsadex.join.homed.stb.otto.OttoBleDeviceData;
import com.melsadex.join.homed.stb.otto.OttoDongleState;
import com.melsadex.join.homed.stb.otto.OttoGenericState;
import com.melsadex.join.homed.stb.otto.OttoHostState;
import com.melsadex.join.homed.stb.otto.OttoMsgFromArt;
import com.melsadex.join.homed.stb.otto.OttoNetworkSate;
import com.melsadex.join.homed.stb.otto.OttoPayResultMessage;
import com.melsadex.join.homed.stb.otto.OttoVGateDeviceChange;
import com.melsadex.join.homed.stb.user.data.weightscale.HealthDataHolder;
import com.melsadex.join.homed.stb.util.LocalIntentUtils;
import com.melsadex.join.rn.HttpProxy;
import com.melsadex.join.rn.RNApplication;
import com.melsadex.join.rn.util.JsonConvert;
import com.melsadex.join.topway.homed.live.datasource.ChannelDataSource;
import com.squareup.otto.Subscribe;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * The registered module name must equal what getName returns; JS looks the module up by this exact
 * string.
 */
@ReactModule(name = IPNBridge.TAG)
public class IPNBridge extends ReactContextBaseJavaModule implements TurboModule {
    public static final String TAG = "IPNBridge";

    /**
     * Non-null only between a successful initialize and onCatalystInstanceDestroy. It doubles as
     * the flag that the bus and receiver registrations exist.
     */
    private RCTNativeAppEventEmitter eventEmitter;
    /**
     * Turns any matched broadcast into a map of action, data URI string and converted extras,
     * emitted as the BROADCAST event. The same instance is registered under two filters.
     */
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            WritableMap map = Arguments.createMap();
            map.putString("action", intent.getAction());
            map.putString("data", intent.getDataString());
            map.putMap("extras", JsonConvert.fromBundle(intent.getExtras()));
            emitJSON(Event.BROADCAST, map);
        }
    };

    /**
     * These strings are the event names JS subscribes to; renaming one silently breaks its
     * listeners.
     */
    public interface Event {
        String CLOUD_LOGIN = "IPNCloudLogin";
        String NET_STATE = "IPNNetState";
        String BLE_DEVICE_DATA = "IPNBleDeviceData";
        String APP_START = "IPNAppStart";
        String BUNDLE_CHANGE = "sm-bundle-changed";
        String BROADCAST = "IPNBroadcast";
        String APP_STATE = "IPNAppState";
        String GENERIC_STATE = "IPNGenericState";
        String PAY_RESULT_Message = "PayResultMessage";
        String LIVE_CHNL_LIST_UPDATE = "IPNChnlListUpdate";
        String HOMED_LOGIN = "IPNHomedLogin";
        String HEALTH_WEIGHT = "IPNHealthWeight";
        String HEALTH_BPM = "IPNHealthBPM";
        String DONGLE_STATE = "IPNDongleState";
        String HOST_STATE = "IPNHostState";
        String KEY_EVENT = "IPNKeyEvent";
        String ART_MESSAGE = "IPNArtMessage";
        String VGATE_STATE = "IPNVGateState";
    }

    /**
     * Keys shared by getConstants, getHomedLogin, getCloudLogin and the login events, so JS sees
     * the same field names in snapshots and updates.
     */
    public interface Prop {
        String DEVICE_TYPE = "deviceType";
        String CORE_VER = "coreVer";
        String TOKEN = "token";
        String SMART_CARD = "smartCard";
        String DEVICE_NO = "deviceNo";
        String HOST = "host";
        String UID = "uid";
        String SDK_INT = "sdkInt";
        String HOMED_LOGIN = "homedLogin";
        String SYS_USER = "sysUser";

        String OID = "oid";
        String CA_ID = "caId";

        String APP_ID = "appId";
        String APP_KEY = "appKey";

        String OPERATOR_ID = "operatorId";
        String AREA_ID = "areaId";
        String IP = "ip";
        String MAC = "mac";
        String DEVICE_ID = "deviceId";

        String CLOUD_HOST = "cloudHost";
        String PLAYER = "player";

        String CLOUD_UID = "cloudUid";
        String ROOM_INFO = "roomInfo";
        String LOGIN_INFO = "loginInfo";

    }

    /**
     * Worker pool for cloud-login conversion and evalFunc. Once onCatalystInstanceDestroy shuts it
     * down, it accepts no more tasks.
     */
    private final ExecutorService mPool = ThreadUtils.newExecutor(1, 10, "IPNBridge");

    public IPNBridge(ReactApplicationContext reactContext) {
        super(reactContext);
    }

    @Override
    public void initialize() {
        super.initialize();
        ReactApplicationContext ctx = getReactApplicationContext();
        boolean hasCatalyst = ctx.hasCatalystInstance();
        Log.d(TAG, "initialize hasCatalyst = " + hasCatalyst);
        // Without a catalyst instance nothing is registered and eventEmitter stays null, so no
        // events reach JS and destroy skips unregistering.
        if (hasCatalyst) {
            eventEmitter = ctx.getJSModule(RCTNativeAppEventEmitter.class);
            // Registration is what lets the @Subscribe methods below receive posts, and they are
            // delivered on the UI thread.
            OttoUtils.registerOnUiThread(this);
            IntentFilter filter = new IntentFilter();
            filter.addAction(Intent.ACTION_PACKAGE_ADDED);
            filter.addAction(Intent.ACTION_PACKAGE_REPLACED);
            filter.addAction(Intent.ACTION_PACKAGE_REMOVED);
            filter.addAction("ipanel.action.INSTALL_RESULT");
            // Because the filter names a data scheme, an intent matches only if its data URI uses
            // "package". This also applies to the custom install-result action.
            filter.addDataScheme("package");
            StbApp.sApp.registerReceiver(receiver, filter);

            // A second filter with no data scheme, so voice-control broadcasts match without a
            // data URI.
            StbApp.sApp.registerReceiver(receiver, new IntentFilter("cn.ccdt.VOICE_PLAY_CONTROL"));
        }
    }

    @Override
    public void onCatalystInstanceDestroy() {
        super.onCatalystInstanceDestroy();
        Log.d(TAG, "onCatalystInstanceDestroy");
        // One unregisterReceiver call removes both filter registrations of the receiver.
        if (eventEmitter != null) {
            StbApp.sApp.unregisterReceiver(receiver);
            OttoUtils.unregister(this);
            eventEmitter = null;
        }
        // Runs even when initialize registered nothing; afterwards evalFunc rejects instead of
        // queueing.
        mPool.shutdown();
    }

    /**
     * The posted ProgramType is not read. Each post just pushes a fresh login snapshot built from
     * HomedDataManager and StbApp statics, the same fields getHomedLogin resolves.
     */
    @Subscribe
    public void onProgramType(ProgramType pt) {
        if (eventEmitter != null) {
            WritableMap map = Arguments.createMap();
            map.putString(Prop.TOKEN, HomedDataManager.getToken());
            map.putString(Prop.HOST, HomedDataManager.getHost());
            map.putString(Prop.DEVICE_NO, HomedDataManager.getDeviceNo());
            map.putString(Prop.SMART_CARD, StbApp.CAID);
            map.putInt(Prop.DEVICE_TYPE, HomedDataManager.getDeviceType());
            // Appending "" turns the user id into a string, whatever type getUserId returns.
            map.putString(Prop.UID, HomedDataManager.getUserId() + "");
            // homedLogin is added only while logged in, so JS must treat the key as optional.
            if (StbApp.isLogin()) {
                map.putMap(Prop.HOMED_LOGIN, (ReadableMap) JsonConvert.objToReact(StbApp.currentLogin));
            }
            emitJSON(Event.HOMED_LOGIN, map);
        }
    }

    /**
     * The argument is ignored. The cloud state is read from CloudApi statics and converted on
     * mPool rather than on the UI thread where the bus delivers.
     */
    @Subscribe
    public void onCloudLogin(LoginResp loginResp) {
        if (eventEmitter != null) {
            mPool.execute(() -> {
                Log.i(TAG, "onCloudLogin convertTo js data");
                WritableMap map = Arguments.createMap();
                map.putString(Prop.CLOUD_UID, CloudApi.getLoginUserId());
                map.putMap(Prop.ROOM_INFO, (ReadableMap) JsonConvert.objToReact(CloudApi.getDeviceRoomInfo()));
                // loginInfo is omitted until CloudApi holds a login response.
                if (CloudApi.loginResp != null) {
                    map.putMap(Prop.LOGIN_INFO, (ReadableMap) JsonConvert.objToReact(CloudApi.loginResp.result));
                }
                emitJSON(Event.CLOUD_LOGIN, map);
                Log.i(TAG, "onCloudLogin end convertTo js data");
            });
        }
    }

    /**
     * This and the similar handlers below forward the posted object as-is. They need no
     * eventEmitter check of their own because emitJSON converts the object and drops it when no
     * emitter exists.
     */
    @Subscribe
    public void onHealthBPM(HealthDataHolder.BPMData data) {
        emitJSON(Event.HEALTH_BPM, data);
    }

    @Subscribe
    public void onHealthWeight(HealthDataHolder.WeightScaleData data) {
        emitJSON(Event.HEALTH_WEIGHT, data);
    }

    @Subscribe
    public void onHostState(OttoHostState data) {
        emitJSON(Event.HOST_STATE, data);
    }

    @Subscribe
    public void onDongleState(OttoDongleState data) {
        emitJSON(Event.DONGLE_STATE, data);
    }

    @Subscribe
    public void onBleData(OttoBleDeviceData deviceData) {
        emitJSON(Event.BLE_DEVICE_DATA, deviceData);
    }

    /**
     * Builds the map by hand: the source is sent through its toString, alongside the isExternal
     * flag.
     */
    @Subscribe
    public void onOttoChannelSourceEvent(ChannelDataSource.OttoChannelSourceEvent e) {
        WritableMap data = Arguments.createMap();
        data.putString("source", e.source.toString());
        data.putBoolean("isExternal", e.isExternal);
        emitJSON(Event.LIVE_CHNL_LIST_UPDATE, data);
    }

    @Subscribe
    public void onArtMessage(OttoMsgFromArt data) {
        emitJSON(Event.ART_MESSAGE, data);
    }

    @Subscribe
    public void onNetState(OttoNetworkSate data) {
        emitJSON(Event.NET_STATE, data);
    }

    @Subscribe
    public void onBaseWSResp(OttoPayResultMessage ottoPayResultMessage) {
        emitJSON(Event.PAY_RESULT_Message, ottoPayResultMessage);
    }

    @Subscribe
    public void onGenericState(OttoGenericState data) {
        emitJSON(Event.GENERIC_STATE, data);
    }

    @Subscribe
    public void onVGateStateChange(OttoVGateDeviceChange data) {
        emitJSON(Event.VGATE_STATE, data);
    }

    /**
     * The field is copied to a local first. This method runs on both the UI thread and mPool, and
     * a concurrent destroy could null the field between the check and the emit.
     */
    private void emitJSON(String event, Object data) {
        RCTNativeAppEventEmitter eventEmitter = this.eventEmitter;
        if (eventEmitter != null)
            eventEmitter.emit(event, JsonConvert.objToReact(data));
    }

    @Override
    public String getName() {
        return TAG;
    }

    /**
     * Builds a fresh snapshot on each call, so values reflect state at that moment. Later login
     * changes reach JS only through events or the getter methods.
     */
    @Override
    public Map<String, Object> getConstants() {
        Log.d(TAG, "getConstants");
        Map<String, Object> map = new HashMap<>();
        map.put(Prop.CORE_VER, "2.0.4");
        map.put(Prop.SYS_USER, HomedDataManager.isSystemUser());
        map.put(Prop.TOKEN, HomedDataManager.getToken());
        map.put(Prop.HOST, HomedDataManager.getHost());
        map.put(Prop.DEVICE_NO, HomedDataManager.getDeviceNo());
        map.put(Prop.SMART_CARD, StbApp.CAID);
        map.put(Prop.IP, StbApp.IP);
        map.put(Prop.MAC, StbApp.MAC);
        map.put(Prop.SDK_INT, Build.VERSION.SDK_INT);
        map.put(Prop.DEVICE_TYPE, HomedDataManager.getDeviceType());
        map.put(Prop.UID, HomedDataManager.getUserId() + "");
        if (StbApp.isLogin()) {
            map.put(Prop.HOMED_LOGIN, JsonConvert.objToReact(StbApp.currentLogin));
        }
        // deviceId is present only after the user agreed to privacy terms; otherwise the key is
        // absent.
        if (StbApp.sApp.isUserPrivacyAgreed()) {
            map.put(Prop.DEVICE_ID, SysUtils.getDeviceId());
        }
        map.put(Prop.OID, SysUtils.getSysSpProp("ipanel.auth.oid"));
        map.put(Prop.CA_ID, SysUtils.getSysSpProp("ipanel.auth.caid"));
        map.put(Prop.APP_ID, SysUtils.getSysSpProp("ipanel.app.id"));
        map.put(Prop.APP_KEY, SysUtils.getSysSpProp("ipanel.app.key"));
        map.put(Prop.OPERATOR_ID, CloudApi.getOperatorUUID(1));
        map.put(Prop.AREA_ID, SysUtils.getSysSpProp("user.area"));
        map.put(Prop.CLOUD_UID, CloudApi.getLoginUserId());
        map.put(Prop.ROOM_INFO, JsonConvert.objToReact(CloudApi.getDeviceRoomInfo()));
        if (CloudApi.loginResp != null) {
            map.put(Prop.LOGIN_INFO, JsonConvert.objToReact(CloudApi.loginResp.result));
        }
        // Reads two static BuildConfig fields reflectively, hence get(null). Any exception leaves
        // them out, and if the first read fails the second is never attempted.
        try {
            map.put(Prop.CLOUD_HOST, SysUtils.getClassField(BuildConfig.class, "IPANEL_CLOUD_DOMAIN").get(null));
            map.put(Prop.PLAYER, SysUtils.getClassField(BuildConfig.class, "FLAVOR_player").get(null));
        } catch (Exception ignored) {
        }
        return map;
    }

    /**
     * Rebuilds the constants on demand, unlike a one-time read, and converts them with mapToReact
     * for the promise.
     */
    @ReactMethod
    public void getAllConstants(Promise promise) {
        promise.resolve(JsonConvert.mapToReact(getConstants()));
    }

    /**
     * The URL is parsed as a Uri and handed to LocalIntentUtils along with this module. Failures
     * are only logged, so JS receives no result either way.
     */
    @ReactMethod
    public void startIntent(String url) {
        try {
            Log.d(TAG, "startIntent " + url);
            LocalIntentUtils.runIntentUri(StbApp.sApp, Uri.parse(url), this);
        } catch (Exception e) {
            Log.w(TAG, "failed to startIntent " + url, e);
        }
    }

    /**
     * Converts the JS map into a Program and launches it. The current activity is used as the
     * context, falling back to the application when none is in front; a null map does nothing.
     */
    @ReactMethod
    public void openProgram(ReadableMap map) {
        try {
            Log.d(TAG, "openProgram " + map);
            if (map == null) {
                return;
            }
            Program program = (Program) JsonConvert.reactToObj(map, Program.class);
            Context ctx = getCurrentActivity();
            if (ctx == null) {
                ctx = StbApp.sApp;
            }
            HomedDataManager.launch(ctx, program);
        } catch (Exception e) {
            Log.w(TAG, "openProgram error ", e);
        }
    }
    /**
     * Converts the map to a Program and reports its id as a string, its name, the given order id
     * and the fixed value "2" to trackPayQrCode. Errors are only logged.
     */
    @ReactMethod
    public void TrackErCodeData(ReadableMap map,String createOrderId) {
        try {
            Log.d(TAG, "TrackErCodeData " + map);
            if (map == null) {
                return;
            }
            Program program = (Program) JsonConvert.reactToObj(map, Program.class);
            AppICHelper.me.trackPayQrCode(program.id+"",program.name,createOrderId,"2");
        } catch (Exception e) {
            Log.w(TAG, "TrackErCodeData error ", e);
        }
    }

    @ReactMethod
    public void log(String msg) {
        Log.d(TAG, msg);
    }

    /**
     * The promise settles in one of two ways: immediately from the returned value, or later
     * through the callback when the call hands back LocalIntentUtils.CB_OBJ.
     */
    @ReactMethod
    public void evalFunc(String func, Promise promise) {
        Log.d(TAG, "evalFunc func = " + func);
        // Checked first because submitting to a shut-down executor throws
        // RejectedExecutionException, which would leave the promise unsettled.
        if (mPool.isShutdown() || mPool.isTerminated()) {
            promise.reject("error evalFunc " + func, "mPool is shutdown");
            return;
        }
        mPool.execute(() -> {
            try {
                // Callback contract: code 0 resolves with the payload, and any other code rejects,
                // using the payload as the cause only if it is a Throwable.
                Object obj = LocalIntentUtils.evalFuncWithException(StbApp.sApp, Uri.parse(func), this, LocalIntentUtils.getExtTargets(this), (i, pay) -> {
                    if (i == 0) {
                        // Primitive-like payloads become strings, so an Integer 5 resolves as "5".
                        // null stays null, and other objects are converted to React maps or
                        // arrays.
                        Object cbRet = pay == null ? null : JSONUtil.isPrimitive(pay.getClass()) ? String.valueOf(pay) : JsonConvert.objToReact(pay);
                        Log.d(TAG, "evalFunc ret = " + cbRet);
                        promise.resolve(cbRet);
                    } else {
                        Throwable err = pay instanceof Throwable ? (Throwable) pay : null;
                        Log.w(TAG, "error evalFunc " + func, err);
                        promise.reject("error evalFunc " + func, err);
                    }
                    return 0;
                });
                // The CB_OBJ sentinel means the callback owns the promise; any other return value,
                // null included, resolves here.
                if (obj != LocalIntentUtils.CB_OBJ) {
                    Object ret = obj == null ? null : JSONUtil.isPrimitive(obj.getClass()) ? String.valueOf(obj) : JsonConvert.objToReact(obj);
                    Log.d(TAG, "evalFunc ret = " + ret);
                    promise.resolve(ret);
                }
            } catch (Throwable e) {
                Log.w(TAG, "error evalFunc " + func, e);
                promise.reject("error evalFunc " + func, e);
            }
        });
    }

    /**
     * Loads the class named by JS, builds an instance from the map, and posts it. OttoGenericState
     * goes through sendPersist, and everything else is posted on the UI thread. A bad class name
     * or conversion error is only logged at debug level.
     */
    @ReactMethod
    public void sendOttoMsg(String clsName, ReadableMap msg) {
        try {
            Log.d(TAG, "sendOttoMsg clsName = " + clsName + ", data = " + msg);
            Class<?> cls = Class.forName(clsName);
            Object data = JsonConvert.reactToObj(msg, cls);
            if (data instanceof OttoGenericState) {
                ((OttoGenericState) data).sendPersist();
            } else {
                OttoUtils.postOnUiThread(data);
            }
        } catch (Exception e) {
            Log.d(TAG, "sendOttoMsg error for clsName " + clsName, e);
        }
    }

    /**
     * null turns key forwarding off. Otherwise it holds the key names or decimal codes JS wants to
     * receive.
     */
    private List<String> emitKeys = null;

    /**
     * A null array disables forwarding; any other array replaces the list. Entries may be names
     * such as "KEYCODE_BACK" or codes such as "4".
     */
    @ReactMethod
    public void setEmitKeyEvents(ReadableArray keys) {
        if (keys == null) {
            emitKeys = null;
        } else {
            emitKeys = new ArrayList<>();
            for (int i = 0; i < keys.size(); i++) {
                emitKeys.add(keys.getString(i));
            }
            Log.i(TAG, "setEmitKeyEvents to " + emitKeys);
        }
    }

    /**
     * Returns true only when the key was sent to JS, with its outcome arriving later through
     * onKeyEventResult. It returns false when forwarding is off or the key is not listed.
     */
    public boolean emitKeyEvent(KeyEvent event) {
        if (emitKeys == null) {
            return false;
        }
        String name = KeyEvent.keyCodeToString(event.getKeyCode());
        // Matches either form: KEYCODE_BACK is found by "KEYCODE_BACK" or by "4".
        if (emitKeys.contains(name) || emitKeys.contains(event.getKeyCode() + "")) {
            WritableMap data = Arguments.createMap();
            data.putInt("action", event.getAction());
            data.putString("name", name);
            data.putInt("code", event.getKeyCode());
            data.putInt("modifier", event.getModifiers());
            // The id ties the JS reply back to the stored KeyEvent.
            int id = sKeyId.getAndIncrement();
            data.putInt("id", id);
            // The lock guards the map between this method and onKeyEventResult, which JS can call
            // from another thread.
            synchronized (pendingKeys) {
                pendingKeys.put(id, event);
                // The LinkedHashMap keeps insertion order, so the first entry is the oldest. Once
                // ids 0 to 20 are pending, id 0 is dropped, and a late reply for it finds nothing.
                if (pendingKeys.size() > 20) {
                    Iterator<Map.Entry<Integer, KeyEvent>> iter = pendingKeys.entrySet().iterator();
                    if (iter.hasNext()) {
                        iter.next();
                        iter.remove();
                    }
                }
            }
            Log.d(TAG, "emitKeyEvent to js " + name + ", id = " + id);
            emitJSON(Event.KEY_EVENT, data);
            return true;
        } else {
            Log.d(TAG, "emitKeyEvent not emit " + name + ", allKeys = " + emitKeys);
        }
        return false;
    }

    private final Map<Integer, KeyEvent> pendingKeys = new LinkedHashMap<>();
    private final AtomicInteger sKeyId = new AtomicInteger();

    /**
     * Removes the pending event whatever the outcome, so a repeated reply finds null and does
     * nothing. If JS did not process the event and an activity is in front, the event falls back
     * to the mapped key action.
     */
    @ReactMethod
    public void onKeyEventResult(boolean processed, int id) {
        KeyEvent event;
        synchronized (pendingKeys) {
            event = pendingKeys.remove(id);
        }
        Log.d(TAG, "emitKeyEvent onKeyEventResult handled = " + processed + ", id = " + id + ", event = " + event);
        if (!processed && event != null) {
            Activity activity = getCurrentActivity();
            if (activity != null) {
                KeyConfigManager.get().executeMappedKeyAction(activity, -1, event);
            }
        }
    }

    /**
     * HostActivity goes through onBackPressed so its own back handling runs, other activities are
     * finished, and with no activity nothing happens.
     */
    @ReactMethod
    public void exitApp() {
        Activity activity = getCurrentActivity();
        if (activity instanceof HostActivity) {
            activity.onBackPressed();
        } else if (activity != null) {
            activity.finish();
        }
    }

    /**
     * The blocking synchronous methods return directly to JS and delegate to the default KVStore
     * or to system properties.
     */
    @ReactMethod(isBlockingSynchronousMethod = true)
    public String memKVGet(String key) {
        return KVStore.defaultStore().getMemKV(key);
    }

    @ReactMethod(isBlockingSynchronousMethod = true)
    public void memKVSet(String key, String value) {
        KVStore.defaultStore().setMemKV(key, value);
    }

    @ReactMethod(isBlockingSynchronousMethod = true)
    public String appKVGet(String key) {
        return KVStore.defaultStore().getAppKV(key);
    }

    @ReactMethod(isBlockingSynchronousMethod = true)
    public void appKVSet(String key, String value) {
        KVStore.defaultStore().setAppKV(key, value);
    }

    @ReactMethod(isBlockingSynchronousMethod = true)
    public String appPropGet(String key) {
        return SysUtils.getSysSpProp(key);
    }

    /**
     * Behaves the same as appPropGet.
     */
    @ReactMethod(isBlockingSynchronousMethod = true)
    public String appProGet(String key) {
        return SysUtils.getSysSpProp(key);
    }

    @ReactMethod
    public void appPropSet(String key, String value) {
        SysUtils.setSysSpProp(key, value);
    }

    @ReactMethod(isBlockingSynchronousMethod = true)
    public String sysPropGet(String key) {
        return SysUtils.getSystemPropertyExt(key, null);
    }

    /**
     * Only a system user may set system properties. Otherwise the call is logged and dropped, and
     * JS gets no signal.
     */
    @ReactMethod
    public void sysPropSet(String key, String value) {
        if (HomedDataManager.isSystemUser()) {
            SysUtils.setSystemProperty(key, value);
        } else {
            Log.d(TAG, "sysPropSet ignored NONE SYSTEM USER key = " + key + ", value = " + value);
        }
    }

    /**
     * Resolves immediately with the same fields the HOMED_LOGIN event carries.
     */
    @ReactMethod
    public void getHomedLogin(Promise promise) {
        WritableMap map = Arguments.createMap();
        map.putString(Prop.TOKEN, HomedDataManager.getToken());
        map.putString(Prop.HOST, HomedDataManager.getHost());
        map.putString(Prop.DEVICE_NO, HomedDataManager.getDeviceNo());
        map.putString(Prop.SMART_CARD, StbApp.CAID);
        map.putInt(Prop.DEVICE_TYPE, HomedDataManager.getDeviceType());
        map.putString(Prop.UID, HomedDataManager.getUserId() + "");
        if (StbApp.isLogin()) {
            map.putMap(Prop.HOMED_LOGIN, (ReadableMap) JsonConvert.objToReact(StbApp.currentLogin));
        }
        promise.resolve(map);
    }

    /**
     * Same content as the CLOUD_LOGIN event, built on mPool.
     */
    @ReactMethod
    public void getCloudLogin(Promise promise) {
        mPool.execute(() -> {
            Log.i(TAG, "getCloudLogin start");
            WritableMap map = Arguments.createMap();
            map.putString(Prop.CLOUD_UID, CloudApi.getLoginUserId());
            map.putMap(Prop.ROOM_INFO, (ReadableMap) JsonConvert.objToReact(CloudApi.getDeviceRoomInfo()));
            if (CloudApi.loginResp != null) {
                map.putMap(Prop.LOGIN_INFO, (ReadableMap) JsonConvert.objToReact(CloudApi.loginResp.result));
            }
            promise.resolve(map);
            Log.i(TAG, "getCloudLogin end");
        });
    }

    /**
     * Passes the JS-produced response fields for the given id unchanged to HttpProxy.
     */
    @ReactMethod
    public void notifyProxyResp(long id, int code, String reason, String mime_type, String text) {
        HttpProxy.notifyResponse(id, code, reason, mime_type, text);
    }

    @ReactMethod
    public void clearImageTasks() {
        RNApplication.sMe.getReactNativeHost().getImgFetcher().clearTasks();
    }

    /**
     * Lists launcher activities, one entry per activity, so a package with two launcher activities
     * appears twice. Any failure outside the per-app lookups rejects the whole call.
     */
    @ReactMethod
    public void getNativeApps(Promise promise) {
        try {
            PackageManager pm = StbApp.sApp.getPackageManager();
            Intent intent = new Intent(Intent.ACTION_MAIN, null);
            intent.addCategory(Intent.CATEGORY_LAUNCHER);

            WritableArray array = Arguments.createArray();

            List<ResolveInfo> rlist = pm.queryIntentActivities(intent, 0);
            // The option defaults to 1, so system apps are listed unless it is set to 0.
            boolean disableSystemApp = BusinessConfig.getExtIntOption("app_list.system_app", 1) == 0;
            for (ResolveInfo ryinfo : rlist) {
                if (disableSystemApp) {
                    // If the lookup fails, the error is printed and the app is kept in the list.
                    try {
                        ApplicationInfo applicationInfo = pm.getApplicationInfo(ryinfo.activityInfo.packageName, 0);
                        if ((applicationInfo.flags & (ApplicationInfo.FLAG_SYSTEM | ApplicationInfo.FLAG_UPDATED_SYSTEM_APP)) != 0) {//跳过系统应用
                            continue;
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                WritableMap app = Arguments.createMap();
                // Appending "" turns the loaded label into a plain string.
                app.putString("name", ryinfo.loadLabel(pm) + "");
                app.putString("packageName", ryinfo.activityInfo.packageName);
                app.putString("className", ryinfo.activityInfo.name);
                app.putInt("icon", ryinfo.icon);
                try {
                    PackageInfo pi = pm.getPackageInfo(ryinfo.activityInfo.packageName, 0);
                    // Install and update times are sent as decimal strings of milliseconds since
                    // the epoch.
                    app.putString("firstInstallTime", pi.firstInstallTime + "");
                    app.putString("lastUpdateTime", pi.lastUpdateTime + "");
                    app.putInt("versionCode", pi.versionCode);
                    app.putString("versionName", pi.versionName);
                } catch (PackageManager.NameNotFoundException ignored) {
                }
                // When system apps are filtered out, every remaining entry reports systemApp as
                // false.
                try {
                    ApplicationInfo applicationInfo = pm.getApplicationInfo(ryinfo.activityInfo.packageName, 0);
                    boolean sys = (applicationInfo.flags & (ApplicationInfo.FLAG_SYSTEM | ApplicationInfo.FLAG_UPDATED_SYSTEM_APP)) != 0;
                    app.putBoolean("systemApp", sys);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                array.pushMap(app);
            }
            promise.resolve(array);
        } catch (Exception e) {
            promise.reject(e.getLocalizedMessage(), e);
        }
    }
}
