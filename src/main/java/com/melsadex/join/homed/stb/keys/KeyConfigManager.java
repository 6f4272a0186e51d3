/*
 * Remaps key events per scene using VKeyAction rules that loadKeyConfig groups by scene id and
 * then by source key. executeMappedKeyAction asks getMappedKeyAction for one rule for the given
 * Activity or dialog. getMappedKeyAction builds that rule's candidates from overlay, scene (or
 * themed scene), catch-all and global lists, then picks one by modifiers and scene state. The rule
 * either re-sends a substitute key code, opens an intent URI, or runs a built-in global action.
 * Re-sent events carry V_DEVICEID so they are not mapped again, and lastDownKeyCode pairs each UP
 * with the mapped DOWN before it.
 */
package com.melsadex.join.homed.stb.keys;

import android.app.Activity;
import android.app.Dialog;
import android.app.Instrumentation;
import android.net.Uri;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Log;
import android.view.InputDevice;
import android.view.KeyEvent;

import cn.melsadex.android.net.http.RequestParams;
import cn.melsadex.android.util.WeakRefHandler;

import com.melsadex.join.homed.lib.data.HomedAPI;
import com.melsadex.join.homed.lib.data.history.RespHistoryList;
import com.melsadex.join.homed.lib.data.homed.ProgramType;
import com.melsadex.join.homed.stb.BaseDialog;
import com.melsadex.join.homed.stb.HomedDataManager;
import com.melsadex.join.homed.stb.HostActivity;
import com.melsadex.join.homed.stb.OverlayManager;
import com.melsadex.join.homed.stb.StbApp;
import com.melsadex.join.homed.stb.domain.BaseTreeItem;
import com.melsadex.join.homed.stb.util.LocalIntentUtils;
import com.melsadex.join.homed.stbportal.ThemeManager;
import com.melsadex.join.protocol.a7.ServiceHelper;
import com.melsadex.join.topway.homed.live.LiveForHomeActivity;
import com.melsadex.join.topway.homed.live.Messager;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * The single instance lives in sMe and is reached through get(); its constructor starts a
 * HandlerThread that nothing in this class quits.
 */
public final class KeyConfigManager {
    static final String TAG = KeyConfigManager.class.getSimpleName();
    /**
     * wrapKeyEvent stamps this device id on every event it builds; executeMappedKeyAction returns
     * false for such events, so a remapped key is not mapped a second time.
     */
    static final int V_DEVICEID = 9251;

    public static final String ID_GLOBAL = "global";
    public static final String ID_DLG_GLOBAL = "dlg_global";
    public static final String ID_BACKGROUND = "background";

    /**
     * Virtual key codes are allocated upward from these bases; dispatchKeyEvent treats codes
     * strictly between BASE_GLOBAL and BASE_LIVE as built-in global actions, e.g.
     * VK_GLOBAL_VOD_PLAY_HISTORY is 100001.
     */
    static final int BASE_GLOBAL = 100000;
    static final int BASE_LIVE = 110000;
    static final int BASE_VOD = 120000;

    /**
     * global
     */
    public static final int VK_GLOBAL_VOD_PLAY_HISTORY = BASE_GLOBAL + 1;

    /**
     * 直播 live
     */
    public static final int VK_LIVE_CHNL_FAV = BASE_LIVE + 1;
    /**
     * Each live code is the one before plus one, so VK_LIVE_LAST_CHNL is 110002 and
     * VK_LIVE_SCAEL_SWITCH is 110006; inserting a constant shifts every code after it.
     */
    public static final int VK_LIVE_LAST_CHNL = VK_LIVE_CHNL_FAV + 1;
    public static final int VK_LIVE_PF = VK_LIVE_LAST_CHNL + 1;
    public static final int VK_LIVE_CHNL_LIST = VK_LIVE_PF + 1;
    public static final int VK_LIVE_EPG = VK_LIVE_CHNL_LIST + 1;
    public static final int VK_LIVE_SCAEL_SWITCH = VK_LIVE_EPG + 1;


    /**
     * 点播 vod
     */
    public static final int VK_VOD_MEDIA_FAV = BASE_VOD + 1;

    /**
     * Upper-cases the name and tries KeyEvent.keyCodeFromString first. Only when that gives 0 and
     * the name starts with VK_ does it read this class's static field of that name, e.g.
     * "vk_live_epg" gives 110005. Returns 0 when neither resolves, and callers treat 0 as invalid;
     * a null key throws.
     */
    public static int keyCodeFrom(String key) {
        String name = key.toUpperCase(Locale.ROOT);
        int keyCode = KeyEvent.keyCodeFromString(name);

        if (keyCode == 0 && name.startsWith("VK_")) {
            // resolve virtual key names against the VK_ constants of this class
            try {
                // A missing field or a field that is not an int throws here; the exception is only
                // logged, so keyCode stays 0.
                Field field = KeyConfigManager.class.getDeclaredField(name);
                keyCode = field.getInt(null);
            } catch (Exception e) {
                Log.w(TAG, e);
            }
        }

        return keyCode;
    }

    /**
     * When str is the name of val, the result is an exact code comparison. Otherwise str is
     * compared with keyCode's own name, so a string naming some other key can still match.
     */
    public static boolean matchKey(int keyCode, int val, String str) {
        String name1 = KeyEvent.keyCodeToString(keyCode);
        String name2 = KeyEvent.keyCodeToString(val);

        if (TextUtils.equals(str, name2)) {
            return keyCode == val;
        }

        Log.d(TAG, "matchKey val = " + val + ", str = " + str + ", valStr = " + name2 );


        return TextUtils.equals(name1, str);
    }

    public static boolean isVKeyEvent(KeyEvent keyEvent) {
        return keyEvent != null && keyEvent.getDeviceId() == V_DEVICEID;
    }

    /**
     * Passes 37 together with its name "KEYCODE_I", so matchKey takes its first branch and this is
     * true only for code 37; unlike isVKeyEvent, it throws on a null event.
     */
    public static boolean isHomeKey(KeyEvent keyEvent) {
        return matchKey(keyEvent.getKeyCode(), 37, "KEYCODE_I");
    }

    public static KeyConfigManager get() {
        return sMe;
    }

    /**
     * The constructor names its thread with TAG, which is initialised earlier in textual order;
     * declaring this field above TAG would pass a null thread name.
     */
    private static KeyConfigManager sMe = new KeyConfigManager();

    /**
     * Used only on the dispatch thread, because Instrumentation's synchronous send methods cannot
     * run on the application's main thread.
     */
    private Instrumentation instrumentation;
    /**
     * In each message, what holds the key code to inject and arg1 the KeyEvent action; a negative
     * arg1 (injectKey sends -1) asks for a full down and up press.
     */
    private Handler.Callback dispatchCallback = new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            try {
                if (msg.arg1 < 0) {
                    instrumentation.sendKeyDownUpSync(msg.what);
                } else {
                    // Builds a bare event with only action and code, so wrapKeyEvent fills in the
                    // times, a keyboard source and V_DEVICEID; executeMappedKeyAction then ignores
                    // the event if it arrives there.
                    instrumentation.sendKeySync(wrapKeyEvent(new KeyEvent(msg.arg1, msg.what)));
                }
            } catch (Throwable ex) {
                Log.w(TAG, ex);
            }

            return true;
        }
    };

    private Handler dispatchHandler;
    private Map<String, Map<String, List<VKeyAction>>> keyActionMap = new HashMap<>();
    private ServiceHelper sHelper;

    /**
     * Optionally implemented by the target object. A positive getSceneState restricts the rules to
     * those with the same state, and getSceneData supplies the label that state-3 rules write into
     * their intent.
     */
    public interface ISceneState {
        int getSceneState();

        Object getSceneData();
    }

    private KeyConfigManager() {
        instrumentation = new Instrumentation();
        sHelper = ServiceHelper.createOneHelper();
        HandlerThread dispatchThread = new HandlerThread(TAG);
        dispatchThread.start();
        // dispatchKeyEvent, executeMappedKeyAction and injectKey all post here, so injections run
        // one at a time, in send order, on the background looper.
        dispatchHandler = new WeakRefHandler(dispatchThread.getLooper(), dispatchCallback);
    }

    public KeyEvent wrapKeyEvent(KeyEvent keyEvent) {
        return wrapKeyEvent(keyEvent, keyEvent.getKeyCode());
    }

    /**
     * Copies the event with keyCode substituted and the device id forced to V_DEVICEID. An unknown
     * source becomes keyboard, a zero event time becomes now, and a zero down time becomes the
     * event time. E.g. new KeyEvent(action, code) from dispatchCallback has both times 0, so both
     * become the current uptime.
     */
    public KeyEvent wrapKeyEvent(KeyEvent keyEvent, int keyCode) {
        long downTime = keyEvent.getDownTime();
        long eventTime = keyEvent.getEventTime();
        int act = keyEvent.getAction();
        int repeatCount = keyEvent.getRepeatCount();
        int metaState = keyEvent.getMetaState();
        int scanCode = keyEvent.getScanCode();
        int source = keyEvent.getSource();
        int flags = keyEvent.getFlags();

        if (source == InputDevice.SOURCE_UNKNOWN) {
            source = InputDevice.SOURCE_KEYBOARD;
        }

        if (eventTime == 0) {
            eventTime = SystemClock.uptimeMillis();
        }

        if (downTime == 0) {
            downTime = eventTime;
        }

        flags |= KeyEvent.FLAG_FROM_SYSTEM;

        // the virtual device id marks the event as already mapped
        return new KeyEvent(downTime, eventTime, act, keyCode, repeatCount,
                metaState, V_DEVICEID, scanCode, flags, source);
    }

    /**
     * Codes 100001 to 109999 run a global action on DOWN only and ignore UP. An Activity or Dialog
     * target gets the wrapped event synchronously on the caller's thread. Any other target,
     * including null, gets an injection queued on the dispatch thread.
     */
    public void dispatchKeyEvent(Object o, int keyCode, KeyEvent keyEvent) {

        if (keyCode > BASE_GLOBAL && keyCode < BASE_LIVE) { // handle global keyevent
            if (keyEvent.getAction() == KeyEvent.ACTION_DOWN)
                executeGlobalKeyCode(keyCode);
        } else if (o instanceof Activity) {
            ((Activity) o).dispatchKeyEvent(wrapKeyEvent(keyEvent, keyCode));
        } else if (o instanceof Dialog) {
            ((Dialog) o).dispatchKeyEvent(wrapKeyEvent(keyEvent, keyCode));
        } else {
            // An UP is injected only when lastDownKeyCode equals the source key code of keyEvent.
            if (lastDownKeyCode != keyEvent.getKeyCode() && keyEvent.getAction() == KeyEvent.ACTION_UP) {
                Log.d(TAG, "drop unmatching onKeyUp lastDownKeyCode=" + lastDownKeyCode);
                return;
            }

            // what is the mapped code and arg1 the original action; the callback builds a new
            // event, so repeat count, meta state and scan code of keyEvent are not carried over.
            dispatchHandler.obtainMessage(keyCode, keyEvent.getAction(), 0).sendToTarget();
        }
    }

    /**
     * Replaces every rule. Within each scene, rules are grouped by source key in config order, and
     * getMappedKeyAction uses that order as precedence. A null map leaves the table empty, and a
     * scene whose list is null throws.
     */
    public synchronized void loadKeyConfig(Map<String, List<VKeyAction>> map) {
        keyActionMap.clear();

        if (map != null) {

            for (Map.Entry<String, List<VKeyAction>> entry : map.entrySet()) {

                Log.d(TAG, "loadKeyConfig getKey = " + entry.getKey() + ",size = " + entry.getValue().size());

                Map<String, List<VKeyAction>> map1 = new HashMap<>(entry.getValue().size());

                for (VKeyAction vKeyAction : entry.getValue()) {
                    String from = vKeyAction.keyNameFrom;

                    if (vKeyAction.excludeKeys != null) {
                        // A rule with excludeKeys, even an empty list, becomes a catch-all;
                        // keyCodeFrom("*") gives 0, so the validity check below is waived for
                        // these rules.
                        from = "*";
                    }

                    if (TextUtils.isEmpty(from)) {
                        continue;
                    }

                    // The code is used only for validation; the group stays keyed by the raw
                    // string, and getHitList finds it only under a KeyEvent.keyCodeToString name
                    // or a decimal code.
                    int keyCode = keyCodeFrom(from);

                    if (keyCode == 0 && vKeyAction.excludeKeys == null) {
                        Log.w(TAG, "invalid keycode from=" + from + ", to=" + vKeyAction.keyName + ", scene =" + entry.getKey());
                        continue;
                    }

                    if (!TextUtils.isEmpty(vKeyAction.modifier)) {
                        int modifier = 0;
                        // Names are KeyEvent field names joined by '|', e.g.
                        // "META_SHIFT_ON|META_CTRL_ON" ORs both masks; an unknown name is printed
                        // and adds nothing.
                        String[] modifiers = vKeyAction.modifier.split("\\|");

                        for (String m : modifiers) {
                            try {
                                Field field = KeyEvent.class.getDeclaredField(m);
                                modifier |= field.getInt(null);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }

                        // _modifier is transient and not serialized, so it stays 0 unless this
                        // parsing runs; in AND mode, 0 matches any modifiers.
                        vKeyAction._modifier = modifier;
                        Log.d(TAG, "parse modifier " + vKeyAction);
                    }

                    List<VKeyAction> list = map1.get(from);

                    if (list == null) {
                        list = new ArrayList<>();
                        map1.put(from, list);
                    }

                    list.add(vKeyAction);
                    Log.d(TAG, "loadKeyConfig keyNameFrom = " + from + ",size = " + list.size());


                }

                keyActionMap.put(entry.getKey(), map1);

            }

        }
    }

    /**
     * Source key code of the last DOWN that a rule consumed. E.g. after a mapped DOWN of code 23,
     * an UP of code 22 is dropped instead of being injected.
     */
    private int lastDownKeyCode;

    public boolean executeMappedKeyAction(Object o, int dispatch, KeyEvent keyEvent) {

        if (!BaseCommonKeyEventHandler.enable) {
            return false;
        }

        int keyCode = keyEvent.getKeyCode();
        int deviceId = keyEvent.getDeviceId();

        if (deviceId == V_DEVICEID) {
            return false;
        }

        int keyAction = keyEvent.getAction();
        VKeyAction vKeyAction = getMappedKeyAction(o, keyCode, keyEvent.getModifiers());

        Log.d(TAG, "executeMappedKeyAction dispatch = " +dispatch+" keyCode = " + keyCode + (vKeyAction == null ? " ;action is null" : " ,action = " + vKeyAction));

        // Snapshot taken before the reset below, because the type-3 check and the type-0 restore
        // both need the DOWN recorded earlier.
        int downKeyCode = lastDownKeyCode;

        // Cleared for every non-DOWN event, matched or not, so a stale DOWN cannot pair with a
        // later UP.
        if (keyAction != KeyEvent.ACTION_DOWN) {
            lastDownKeyCode = 0;
        }

        if (vKeyAction == null || vKeyAction.dispatch != dispatch) {
            Log.d(TAG, "executeMappedKeyAction: return false");
            return false;
        }

        if (keyAction == KeyEvent.ACTION_DOWN) {
            // Set only when a rule matched, so unmapped DOWNs never count for pairing.
            lastDownKeyCode = keyCode;
        }

        // type 0: synchronous key mapping, 3: asynchronous key mapping, 1: intent
        if (vKeyAction.type == 0 || vKeyAction.type == 3) {
            int toKeyCode = keyCodeFrom(vKeyAction.keyName);

            Log.d(TAG, "executeMappedKeyAction from=" + keyCode + "(" + vKeyAction.keyNameFrom + "), to=" + toKeyCode + "(" + vKeyAction.keyName + "), deviceId=" + deviceId + ", action=" + keyAction);

            // When the target name does not resolve, the event is still reported as consumed but
            // nothing is sent.
            if (toKeyCode != 0) {

                if (vKeyAction.type == 3) {
                    // Type 3 queues directly, so it repeats dispatchKeyEvent's pairing check here;
                    // returning true swallows the unpaired UP rather than passing it on.
                    if (downKeyCode != keyCode && keyAction == KeyEvent.ACTION_UP) {
                        Log.d(TAG, "drop unmatching onKeyUp lastDownKeyCode=" + lastDownKeyCode);
                        return true;
                    }

                    dispatchHandler.obtainMessage(toKeyCode, keyEvent.getAction(), 0).sendToTarget();

                } else {
                    // dispatchKeyEvent checks an UP against the DOWN before it.
                    if (keyAction != KeyEvent.ACTION_DOWN) {
                        lastDownKeyCode = downKeyCode;
                    }
                    dispatchKeyEvent(o, toKeyCode, keyEvent);

                    // Cleared again once the UP is dispatched, so each pairing covers exactly one
                    // DOWN and UP; a DOWN keeps the value set above.
                    if (keyAction != KeyEvent.ACTION_DOWN) {
                        lastDownKeyCode = 0;
                    }
                }
            }

            return true;
        } else if (vKeyAction.type == 1) {
            // Fires on every DOWN, auto-repeats included; UP is consumed with no action, and a
            // failing URI is only logged.
            if (keyEvent.getAction() == KeyEvent.ACTION_DOWN && !TextUtils.isEmpty(vKeyAction.intent)) {
                try {
                    Uri intentUri = Uri.parse(vKeyAction.intent);
                    LocalIntentUtils.runIntentUri(StbApp.sApp, intentUri, o);
                } catch (Exception ex) {
                    Log.w(TAG, ex);
                }
            }

            return true;
        }

        // Any other type consumes the key without doing anything.
        return true;
    }

    /**
     * Looks up both the decimal code (e.g. "4") and the key name (e.g. "KEYCODE_BACK"); rules
     * under the code come first.
     */
    public List<VKeyAction> getHitList(Map<String, List<VKeyAction>> map, int keyCode, String keyName) {
        List<VKeyAction> a1 = map.get("" + keyCode);
        List<VKeyAction> a2 = map.get(keyName);
        return mergeList(a1, a2);
    }

    /**
     * When one list is null, returns the other list itself, uncopied, possibly the list stored in
     * keyActionMap; only when both exist is a new list built. Entries of a1 come first, so
     * argument order sets precedence.
     */
    public List<VKeyAction> mergeList(List<VKeyAction> a1, List<VKeyAction> a2) {
        if (a1 == null && a2 == null) {
            return null;
        }

        if (a1 == null || a2 == null) {
            return a1 != null ? a1 : a2;
        } else {
            List<VKeyAction> a3 = new ArrayList<>(a1);
            a3.addAll(a2);
            return a3;
        }
    }

    /**
     * Exact lookup in the plain scene table, with no theme suffix; returns null when either the
     * scene or the key is absent.
     */
    private List<VKeyAction> getFor(String sceneId, String keyName) {
        if (sceneId == null) {
            return null;
        }

        Map<String, List<VKeyAction>> map = keyActionMap.get(sceneId);
        List<VKeyAction> v = null;

        if (map != null) {
            v = map.get(keyName);
        }

        return v;
    }

    /**
     * An Activity maps to the current foreground scene, not to the activity passed in. Other
     * objects, plain Dialogs included, give null, so only dlg_global rules can apply to them.
     */
    public String getSceneId(Object o) {
        if (o instanceof Activity) {
            return getCurrentSceneId();
        }

        if (o instanceof BaseDialog) {
            return ((BaseDialog) o).mDlgId;
        }

        return null;
    }

    /**
     * In this class, called only to build a log line.
     */
    public Object getCurrentFocus(Object o) {
        if (o instanceof Activity) {
            return ((Activity) o).getCurrentFocus();
        }

        if (o instanceof BaseDialog) {
            return ((BaseDialog) o).getCurrentFocus();
        }

        return null;
    }

    /**
     * Candidate order, highest first: active overlays, then the themed or plain scene table, then
     * the scene's "*" rules, then global (or dlg_global) rules by key, then that table's "*"
     * rules. The background scene stops after overlays. The loop below picks one candidate, and a
     * final state check may still reject it.
     */
    public VKeyAction getMappedKeyAction(Object o, int keyCode, int modifiers) {
        String sceneId = getSceneId(o);
        String keyName = KeyEvent.keyCodeToString(keyCode);

        Log.d(TAG, "getMappedKeyAction keyCode=" + keyCode + " / " + keyName + ", modifiers=" + modifiers + ",sceneId="+sceneId +", focus = "+getCurrentFocus(o));


        List<VKeyAction> actionList = null;

        if (sceneId != null) {
            // When a themed table exists, it replaces the plain scene table entirely; the two are
            // not combined.
            Map<String, List<VKeyAction>> map = keyActionMap.get(sceneId + "_" + ThemeManager.mainTheme.id);

            if (map == null) {
                map = keyActionMap.get(sceneId);
            }

            if (map != null) {
                actionList = getHitList(map, keyCode, keyName);
            }

            Collection<String> overlays = OverlayManager.activeOverlays();

            if (overlays != null) {
                for (String id : overlays) {
                    Map<String, List<VKeyAction>> map2 = keyActionMap.get("OVERLAY_" + id);

                    if (map2 != null) {
                        List<VKeyAction> a2 = getHitList(map2, keyCode, keyName);
                        // Prepended, so overlay rules outrank scene rules, and among several
                        // overlays the one iterated last ranks first.
                        actionList = mergeList(a2, actionList);
                    }
                }
            }
        }

        // With no current activity, only scene and overlay rules apply; catch-alls and globals are
        // skipped.
        if (!ID_BACKGROUND.equals(sceneId)) {

            // Catch-all rules always come from the plain scene id, even when a themed table was
            // used above.
            actionList = mergeList(actionList, getFor(sceneId, "*"));

            String gVal = ID_GLOBAL;

            if (!(o instanceof Activity)) {
                gVal = ID_DLG_GLOBAL;
            }

            Map<String, List<VKeyAction>> map = keyActionMap.get(gVal);

            if (map != null) {
                List<VKeyAction> a2 = getHitList(map, keyCode, keyName);
                actionList = mergeList(actionList, a2);
            }

            actionList = mergeList(actionList, getFor(gVal, "*"));
        }

        if (actionList == null) {
            return null;
        }

        // -1 means the object reports no state; -1 and 0 both make the first matching rule win.
        int sceneState = -1;

        if (o instanceof ISceneState) {
            sceneState = ((ISceneState) o).getSceneState();
        }

        Log.d(TAG, "getMappedKeyAction keyCode=" + keyCode + ", modifiers=" + modifiers + ", actionList size=" + actionList.size() + ", sceneState=" + sceneState);

        VKeyAction vKeyAction = null;


        // The first action that matches the modifiers and does not exclude the key wins. When the
        // object reports a positive state, scanning continues to find an action with that state.
        // If none has it, the first stateless candidate is kept, or else the last matching one.
        for (VKeyAction v : actionList) {
            if (!v.match(modifiers)) {
                if (v._modifier > 0) {
                    Log.d(TAG, "failed to match modifier =  " + v._modifier + " / " + v.modifier + ", keyName=" + v.keyNameFrom);
                }
                continue;
            }

            // excludeKeys rules are stored under "*", and this is where they stop applying to the
            // keys they list.
            if (v.matchExcludeKeys(keyCode, keyName)) {
                continue;
            }

            Log.d(TAG, "find match modifier =  " + v._modifier + " / " + v.modifier + ", keyName=" + v.keyNameFrom);
            // E.g. sceneState 2 with candidates of state 0, 1 and 2 in that order: state 0 is
            // kept, state 1 does not replace it, and state 2 breaks the loop and wins.
            if (sceneState <= 0 || v.state == sceneState) {
                vKeyAction = v;
                break;
            }

            if (vKeyAction == null || vKeyAction.state > 0) {
                vKeyAction = v;
            }
        }

        Log.d(TAG, "getMappedKeyAction mapped " + (vKeyAction == null ? "action is null" : "action= " + vKeyAction));

        // A chosen rule with a positive state other than 3 must equal the object's current state,
        // or the result is null; a target without ISceneState keeps the rule.
        if (vKeyAction != null && vKeyAction.state > 0) {
            if (o instanceof ISceneState) {
                if (vKeyAction.state == 3) {
                    Object sceneData = ((ISceneState)o).getSceneData();
                    String labelId = "";
                    String labelName = "";

                    if (sceneData instanceof ProgramType) {
                        ProgramType programType = (ProgramType) sceneData;
                        labelId = "" + programType.id;
                        labelName = programType.name;
                    } else if (sceneData instanceof BaseTreeItem) {
                        BaseTreeItem tree = (BaseTreeItem)sceneData;
                        labelId = tree.id;
                        labelName = tree.name;
                    }

                    // The rewritten intent is stored back into the shared rule, so later lookups
                    // start from the last label written.
                    vKeyAction.intent = setIntent(labelId, labelName, vKeyAction.intent);
                } else if (vKeyAction.state != ((ISceneState)o).getSceneState())
                    return null;
            }
        }

        return vKeyAction;
    }

    /**
     * Cuts the intent at the first "es_label" and appends es_label=<id>&es_label_name=<name>,
     * dropping whatever followed that point. E.g. "x?a=1&es_label=0" with id 7 and name N gives
     * "x?a=1&es_label=7&es_label_name=N". When all three are non-empty, the intent must contain
     * es_label, or substring throws on index -1.
     */
    public String setIntent(String labelId, String labelName, String intent) {
        Log.d(TAG, "setIntent labelId =" +labelId +"---" +labelName +"---" + intent);
        if (!TextUtils.isEmpty(labelId) && !TextUtils.isEmpty(labelName) && !TextUtils.isEmpty(intent)) {
            String str = intent.substring(0, intent.indexOf("es_label"));
            StringBuffer stringBuffer = new StringBuffer(str);
            stringBuffer.append("es_label=");
            stringBuffer.append(labelId);
            stringBuffer.append("&");
            stringBuffer.append("es_label_name=");
            stringBuffer.append(labelName);
            String str2 = stringBuffer.toString();

            Log.d(TAG, "setIntent str =" +str2);
            return str2;
        }
        return intent;
    }

    /**
     * No current activity gives background, and LiveForHomeActivity always gives "live". Otherwise
     * the id from HostActivity is used, or else the activity's simple class name, which the config
     * must then use as the scene key.
     */
    public String getCurrentSceneId() {
        Activity activity = StbApp.sApp.getCurrentActivity();

        if (activity == null) {
            return ID_BACKGROUND;
        }

        if (activity instanceof LiveForHomeActivity) {
            return "live";
        }

        String id = HostActivity.getCurrentId();
        if (id == null)
            id = activity.getClass().getSimpleName();

        return id;
    }

    /**
     * Only VK_GLOBAL_VOD_PLAY_HISTORY has an action; any other global code is just logged.
     */
    private void executeGlobalKeyCode(int keyCode) {
        Log.d(TAG, "executeGlobalKeyCode keyCode=" + keyCode);

        switch (keyCode) {
            case VK_GLOBAL_VOD_PLAY_HISTORY:
                vodPlayHistory();
                break;
        }
    }

    /**
     * Requests page 1 with one entry and launches that first history item in the current activity;
     * a failed or empty reply shows a message instead.
     */
    private void vodPlayHistory() {
        sHelper.clearCallbackHandler();
        sHelper.setRootUrl(HomedAPI.HISTORY_GET_LIST);
        sHelper.setSerializerType(ServiceHelper.SerializerType.JSON);

        RequestParams requestParams = HomedDataManager.getRequestParams();
        requestParams.put("pageidx", "1");
        requestParams.put("pagenum", "1");

        sHelper.callServiceAsync(StbApp.sApp, requestParams, RespHistoryList.class, new ServiceHelper.ResponseHandlerT<RespHistoryList>() {
            @Override
            public void onResponse(boolean succeeded, RespHistoryList resp) {
                if (resp != null && resp.isSuccess() && resp.list != null && resp.list.size() > 0) {
                    HomedDataManager.launch(StbApp.sApp.getCurrentActivity(), resp.list.get(0));
                } else {
                    Messager.show("获取历史记录失败", 3000);
                }
            }
        });
    }

    /**
     * Resolves only through KeyEvent.keyCodeFromString, so VK_ names give 0 and are rejected.
     * Valid keys are queued with arg1 -1 for a full down and up press.
     */
    public static void injectKey(String keyName) {
        int keyCode = KeyEvent.keyCodeFromString(keyName);

        if (keyCode > 0) {
            Log.d(TAG, "injectKey keyName = " + keyName + ", keyCode = " + keyCode);
            sMe.dispatchHandler.obtainMessage(keyCode, -1, 0).sendToTarget();
        } else {
            Log.d(TAG, "invalid keyName = " +  keyName);
        }
    }
}
