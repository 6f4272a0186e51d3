/*
 * A single shared helper object whose public methods take strings and plain values and turn them
 * into objects, app actions and text. It deserializes JSON into named classes and lists with the
 * shared gson instance. It looks up selectors, action lists and function lists in the
 * BusinessConfig maps, preferring a key prefixed with the current theme id. Function lists run as
 * chains in which each result becomes the next target. It also schedules intent URIs, reads and
 * writes settings and properties, turns content-provider rows into maps, renders view trees and
 * thread stacks as text, and finds a focusable view under a screen point.
 */
package com.melsadex.join.homed.stb.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Rect;
import android.net.Uri;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import cn.melsadex.android.Log;
import cn.melsadex.android.otto.OttoUtils;
import cn.melsadex.android.reflect.SysUtils;
import cn.melsadex.android.util.CrashMonitor;
import cn.melsadex.android.util.IOUtils;
import cn.melsadex.android.util.IntentUtils;
import cn.melsadex.android.util.ScreenUtils;

import com.melsadex.google.gson.reflect.TypeToken;
import com.melsadex.join.homed.lib.data.homed.Program;
import com.melsadex.join.homed.stb.BusinessConfig;
import com.melsadex.join.homed.stb.DexManager;
import com.melsadex.join.homed.stb.HomedDataManager;
import com.melsadex.join.homed.stb.StbApp;
import com.melsadex.join.homed.stb.StringConfig;
import com.melsadex.join.homed.stb.otto.OttoGenericState;
import com.melsadex.join.homed.stb.voice.NLPSkill;
import com.melsadex.join.homed.stbportal.ThemeManager;
import com.melsadex.join.homed.stbportal.ui.HomedProgramView;
import com.melsadex.join.homed.stbportal.ui.widget.ItemHolder;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 用于生成bean对象的工具类
 */
public class BeanFactory {
    static final String TAG = BeanFactory.class.getSimpleName();
    /**
     * The single instance; the private constructor keeps callers from creating others.
     */
    public static final BeanFactory sMe = new BeanFactory();

    private BeanFactory() {
    }

    public File createFile(String path) {
        return new File(path);
    }

    public Object nullObj() {
        return null;
    }

    /**
     * Dumps every window root view that ScreenUtils reports, each between separator lines and
     * prefixed with its window-focus state. The tree starts one space in. Returns null when the
     * window list is unavailable, and an empty string when it has no entries.
     */
    public String dumpAll() {
        List<View> windows = ScreenUtils.getWindowManagerViews();
        if (windows == null) {
            return null;
        }
        StringBuilder sb = new StringBuilder();
        for (View view : windows) {
            sb.append("Window View: ").append(view).append(", windowFocus = ").append(view.hasWindowFocus()).append(System.lineSeparator());
            sb.append("---------------------------------------------------------------------").append(System.lineSeparator());
            dumpTree(sb, " ", view);
            sb.append("---------------------------------------------------------------------").append(System.lineSeparator());
        }
        return sb.toString();
    }

    /**
     * The header holds the process id and the current time, followed by whatever CrashMonitor
     * prints for the thread stacks, all gathered in memory and returned as one string.
     */
    public String dumpThreads(){
        StringWriter stringWriter = new StringWriter();
        PrintWriter writer = new PrintWriter(stringWriter);
        writer.println("------- dumpThreads -------");
        writer.println("pid = "+ android.os.Process.myPid() +", Time = " + new Date());
        CrashMonitor.printThreadStack(writer);
        return stringWriter.toString();
    }

    /**
     * Dumps a single subtree, with its root at no indent.
     */
    public String dump(View view) {
        StringBuilder sb = new StringBuilder();
        dumpTree(sb, "", view);
        return sb.toString();
    }

    /**
     * Writes one line per view, then recurses depth-first into ViewGroup children with one extra
     * space of indent, so a root at "" gives children at " " and grandchildren at "  ". The
     * rectangle is the hit rect in the parent's coordinates, not in screen coordinates.
     */
    public void dumpTree(StringBuilder sb, String indent, View view) {
        if (view == null) {
            return;
        }
        Rect rect = new Rect();
        view.getHitRect(rect);
        sb.append(indent).append(view.getClass().getName());
        // The id appears only when one is set, in hex, so id 255 prints as 0xff.
        if (view.getId() != View.NO_ID) {
            sb.append(", ").append(String.format("0x%x", view.getId()));
        }
        sb.append(", ").append(rect).append(", vis: ").append(view.getVisibility())
                .append(", alpha: ").append(view.getAlpha());
        ViewGroup.LayoutParams lp = view.getLayoutParams();
        sb.append(", lp:").append(lp.width).append(",").append(lp.height);
        if (view.getTag() != null) {
            sb.append(", tag: ").append(view.getTag());
        }
        if (view.isFocusable()) {
            sb.append(", FOCUSABLE");
        }
        if (view.isClickable()) {
            sb.append(", CLICKABLE");
        }
        if (view.isFocused()) {
            sb.append(", FOCUSED");
        }
        if (view instanceof TextView) {
            sb.append(", text: ").append(((TextView) view).getText());
        }
        // A HomedProgramView reports the name from its own data and never reaches the tag check.
        // Other views report a name only when their tag is an ItemHolder carrying data.
        if (view instanceof HomedProgramView) {
            HomedProgramView programView = (HomedProgramView) view;
            Program program = programView.mData;
            if (program != null) {
                sb.append(", program: ").append(program.name);
            }
        } else if ((view.getTag() instanceof ItemHolder)) {
            ItemHolder itemHolder = (ItemHolder) view.getTag();
            Program program = itemHolder.data;
            if (program != null) {
                sb.append(", program: ").append(program.name);
            }
        }
        sb.append(System.lineSeparator());
        if (view instanceof ViewGroup) {
            ViewGroup viewGroup = (ViewGroup) view;
            int size = viewGroup.getChildCount();
            for (int i = 0; i < size; i++) {
                View child = viewGroup.getChildAt(i);
                dumpTree(sb, indent + " ", child);
            }
        }
    }

    public String str(String str) {
        return str;
    }

    public Object create(String classUrl) {
        if (classUrl == null) {
            return null;
        }
        if (!classUrl.startsWith("create://")) {
            classUrl = "create://" + classUrl;
        }

        return LocalIntentUtils.evalFunc(classUrl);
    }

    public ObjListBuilder createList() {
        return new ObjListBuilder();
    }

    /**
     * Resolves the class with Class.forName, not through DexManager as findField does, and lets
     * gson fill an instance from the JSON. Returns null, after logging, when the class is not
     * found.
     */
    public Object create(String className, String json) {
        try {
            Class cls = Class.forName(className);
            return HomedDataManager.gson.fromJson(json, cls);
        } catch (ClassNotFoundException e) {
            Log.w(TAG, e);
        }
        return null;
    }

    /**
     * Loads the class through DexManager and looks the field up with HiddenApiReflection. A
     * missing class or a missing field is logged and yields null.
     */
    public Field findField(String clsName, String name) {
        Class cls = null;
        try {
            cls = DexManager.loadClass(clsName);
            Field field = HiddenApiReflection.findField(cls, name);
            return field;
        } catch (ClassNotFoundException | NoSuchFieldException e) {
            Log.w(TAG, e);
        }
        return null;
    }

    public Intent createIntent(String intentUri){
        return IntentUtils.getIntentFromUri(StbApp.sApp, Uri.parse(intentUri));
    }

    /**
     * Builds a List<element class> type so gson creates instances of that class for each element
     * instead of generic maps. Returns null when the class is not found.
     */
    public Object createList(String className, String json) {
        List result = null;
        try {
            Class eleCls = Class.forName(className);
            Type listType = TypeToken.getParameterized(List.class, eleCls).getType();
            result = HomedDataManager.gson.fromJson(json, listType);
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Same as createList, but the gson target type is an array of the named class.
     */
    public Object createArray(String className, String json) {
        Object result = null;
        try {
            Class cls = Class.forName(className);
            Type type = TypeToken.getArray(cls).getType();
            result = HomedDataManager.gson.fromJson(json, type);
        } catch (ClassNotFoundException e) {
            Log.w(TAG, e);
        }
        return result;
    }

    /**
     * Picks the parser from the first character only: "{" gives a JSONObject, "[" gives a
     * JSONArray, and anything else comes back as a String. So " {}" with a leading space stays a
     * String. Null or empty input is returned unchanged, and malformed JSON throws JSONException.
     */
    public Object parseJson(CharSequence data) throws JSONException {
        if (TextUtils.isEmpty(data)) {
            return data;
        }
        String str = data.toString();
        if (str.startsWith("{")) {
            return new JSONObject(str);
        } else if (str.startsWith("[")) {
            return new JSONArray(str);
        }
        return str;
    }

    public Object evalSelector(String key) {
        return evalSelector(key, getDefaultTarget(), null);
    }

    /**
     * Tries the theme-prefixed key first, then the plain key. With theme id "t1" and key "k" it
     * looks up "t1_k" and then "k". Returns null when the selector map is not loaded or neither
     * key matches.
     */
    public Object evalSelector(String key, Object o, Map<String, Object> extTargets) {
        if (BusinessConfig.sMapSelector != null) {
            String styleKey = ThemeManager.mainTheme.id + "_" + key;
            MapSelector selector = BusinessConfig.sMapSelector.get(styleKey);
            if (selector == null) {
                selector = BusinessConfig.sMapSelector.get(key);
            }
            if (selector != null) {
                return selector.eval(o, extTargets);
            }
        }
        return null;
    }

    /**
     * Cached maximum texture size; null means it has not been measured yet.
     */
    Integer maxTextureSize;

    /**
     * Measures with an offscreen detector on the first call only, then returns the cached value.
     */
    public int getMaxTextureSize() {
        if (maxTextureSize == null) {
            maxTextureSize = TextureSizeDetector.getMaxTextureSizeOffscreen();
        }
        return maxTextureSize;
    }

    public boolean condition(int op, String expr, String value) {
        return condition(op, expr, value, StbApp.sApp);
    }

    /**
     * Wraps the operator, expression and value in an NLPSkill.Condition and lets it evaluate
     * itself against the target.
     */
    public boolean condition(int op, String expr, String value, Object target) {
        NLPSkill.Condition condition = new NLPSkill.Condition();
        condition.expr = expr;
        condition.op = op;
        condition.value = value;
        return condition.eval(target);
    }

    public Object sel(String expr, String cond1, String cond2) {
        if (!expr.contains("://")) {
            expr = "func://" + expr;
        }
        Object result = LocalIntentUtils.evalFunc(expr);
        Log.d(TAG, expr + " eval to " + result);
        boolean res = Boolean.parseBoolean(String.valueOf(result));
        String r = res ? cond1 : cond2;
        if (r.startsWith("func://")) {
            return LocalIntentUtils.evalFunc(r);
        }
        return r;
    }

    public OttoGenericState sendGenericMsg(String id, String json) {
        return sendGenericMsg(id, 0, null, json);
    }

    /**
     * The JSON is parsed into a Map as the message data. The message is posted through OttoUtils
     * on the UI thread, and the same object is returned to the caller.
     */
    public OttoGenericState sendGenericMsg(String id, int state, String info, String json) {
        OttoGenericState msg = new OttoGenericState(id);
        msg.state = state;
        msg.info = info;
        msg.data = HomedDataManager.gson.fromJson(json, Map.class);
        OttoUtils.postOnUiThread(msg);
        return msg;
    }

    /**
     * The delay is in milliseconds on the app UI handler, and the action result is discarded.
     */
    public void scheduleAction(int delay, String id) {
        StbApp.sApp.uiHandler.postDelayed(() -> evalAction(id), delay);
    }

    public Object evalAction(String id) {
        return evalAction(id, StbApp.sApp);
    }

    /**
     * The extra targets are the ones LocalIntentUtils derives from the target itself.
     */
    public Object evalAction(String id, Object target) {
        return evalAction(id, target, LocalIntentUtils.getExtTargets(target));
    }

    /**
     * The theme-prefixed lookup works as in evalSelector. Every action in the list runs in order
     * against the same target and extra targets, and only the last result is returned. The result
     * is null when the map is missing, no key matches or the list is empty.
     */
    public Object evalAction(String id, Object target, Map<String, Object> extTarget) {
        Object result = null;
        if (BusinessConfig.sMapAction != null) {
            String styleKey = ThemeManager.mainTheme.id + "_" + id;
            List<MapSelector.MapAction> actions = BusinessConfig.sMapAction.get(styleKey);
            if (actions == null) {
                actions = BusinessConfig.sMapAction.get(id);
            }
            Log.d(TAG, "evalAction key = " + id);
            if (actions != null) {
                for (MapSelector.MapAction action : actions) {
                    result = action.eval(target, extTarget);
                }
            } else {
                Log.d(TAG, "evalAction no matching for key " + id);
            }
        } else {
            Log.d(TAG, "evalAction sMapAction is null");
        }
        return result;
    }

    /**
     * Returns the first key, in argument order, that has an entry in the function-list map.
     * Returns null when the map or the key array is null, or when nothing matches.
     */
    public String getValidFuncKey(String... keys){
        if(BusinessConfig.sMapFuncList == null || keys == null){
            return null;
        }
        for(String k : keys){
            if(BusinessConfig.sMapFuncList.containsKey(k)){
                return k;
            }
        }
        return null;
    }

    public <T> T evalFuncList(String id) {
        return evalFuncList(id, StbApp.sApp, null);
    }

    /**
     * Returns null when the map is missing or the list is absent or empty; otherwise the chain
     * result is cast unchecked to T.
     */
    public <T> T evalFuncList(String id, Object target, Map<String, Object> extTargets) {
        if (BusinessConfig.sMapFuncList != null) {
            List<String> funcList = BusinessConfig.sMapFuncList.get(id);
            if (funcList != null && funcList.size() > 0) {
                return evalList(target, extTargets, funcList);
            }
        }
        return null;
    }

    /**
     * Expects a JSON array of function strings, for example ["a","b"], and runs it as a chain from
     * the default target.
     */
    public <T> T evalJsonList(String json) {
        Type type = TypeToken.getParameterized(List.class, String.class).getType();
        List<String> funcList = HomedDataManager.gson.fromJson(json, type);
        return evalList(funcList);
    }

    public Object evalJsonSelector(String json) {
        MapSelector selector = HomedDataManager.gson.fromJson(json, MapSelector.class);
        return selector.eval(getDefaultTarget(), null);
    }

    public <T> T evalList(List<String> funcList) {
        return evalList(getDefaultTarget(), null, funcList);
    }

    /**
     * The current activity when there is one, otherwise the application object.
     */
    public Object getDefaultTarget() {
        Activity activity = StbApp.sApp.getCurrentActivity();
        return activity != null ? activity : StbApp.sApp;
    }

    /**
     * Runs functions as a chain: each one is evaluated with the previous result as its target.
     * CTX_0 holds the starting target and CTX_n the result of the n-th non-empty function, so for
     * ["a","","b"] CTX_1 is a's result and CTX_2 is b's result. Extra targets are added after
     * CTX_0 and can replace it under the same key.
     */
    public <T> T evalList(Object target, Map<String, Object> extTargets, List<String> funcList) {
        Object lastObj = target;
        Map<String, Object> ctxTargets = new HashMap<>();
        ctxTargets.put("CTX_0", target);//添加first上下文
        if (extTargets != null) {
            ctxTargets.putAll(extTargets);
        }
        int count = 0;
        for (String func : funcList) {
            try {
                if (TextUtils.isEmpty(func)) {
                    continue;
                }
                if (!func.contains("://")) {
                    func = "func://" + func;
                }
                // The current object's own targets go in first, and the context entries then
                // override any keys they share.
                Map<String, Object> targets = LocalIntentUtils.getExtTargets(lastObj);
                targets.putAll(ctxTargets);
                lastObj = LocalIntentUtils.evalFuncWithException(StbApp.sApp, Uri.parse(func), lastObj, targets, null);
                // A CB_OBJ result is passed on as null, both to the next function and into the
                // context map.
                if (lastObj == LocalIntentUtils.CB_OBJ) {
                    lastObj = null;
                }
                ctxTargets.put("CTX_" + (++count), lastObj);
            } catch (Exception e) {
                e.printStackTrace();
                return null;
            }
        }
        return (T) lastObj;
    }

    /**
     * Starts a new thread on every call. The default target is resolved on that thread when it
     * runs, and anything thrown there is only logged.
     */
    public void bgRun(String intent) {
        Runnable r = () -> {
            try {
                LocalIntentUtils.runIntentUri(StbApp.sApp, Uri.parse(intent), getDefaultTarget());
            } catch (Throwable t) {
                Log.w(TAG, t);
            }
        };
        new Thread(r).start();
    }

    /**
     * Evaluates synchronously each time the runnable runs, resolving the default target at run
     * time rather than at creation.
     */
    public Runnable toRunnable(String intent) {
        Runnable r = new Runnable() {
            @Override
            public void run() {
                try {
                    LocalIntentUtils.syncEvalFuncWithException(StbApp.sApp, Uri.parse(intent), getDefaultTarget());
                } catch (Throwable t) {
                    Log.w(TAG, t);
                }
            }
        };
        return r;
    }

    /**
     * The first run comes after delay ms. A negative interval means a single run. Otherwise it
     * repeats every interval ms, forever when times <= 0, or for times + 1 runs in all, so times =
     * 2 runs three times.
     */
    public void schedule(String intent, int delay, int interval, int times) {
        StbApp.sApp.uiHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                try {
                    // A failing run is logged and does not stop the repetition, because
                    // rescheduling happens after the catch.
                    LocalIntentUtils.runIntentUri(StbApp.sApp, Uri.parse(intent), StbApp.sApp);
                } catch (Exception e) {
                    android.util.Log.w(TAG, "failed to run " + intent, e);
                }
                if (interval >= 0 && (times <= 0 || count < times)) {
                    count++;
                    StbApp.sApp.uiHandler.postDelayed(this, interval);
                }
            }

            // Per-schedule repeat counter, owned by this runnable instance.
            int count = 0;
        }, delay);
    }

    public Process exec(String cmd) throws IOException {
        return Runtime.getRuntime().exec(cmd);
    }

    /**
     * The parent must be a ViewGroup because of the cast. Inflation uses the current activity's
     * context when there is one, otherwise the application's.
     */
    public LayoutBuilder layout(Object parent, String layoutName) throws ClassNotFoundException {
        Activity activity = StbApp.sApp.getCurrentActivity();
        Context context = activity != null ? activity : StbApp.sApp;
        return new LayoutBuilder(context, (ViewGroup) parent, layoutName);
    }

    public LayoutBuilder layout(String layoutName) throws ClassNotFoundException {
        Activity activity = StbApp.sApp.getCurrentActivity();
        Context context = activity != null ? activity : StbApp.sApp;
        return new LayoutBuilder(context, layoutName);
    }

    /**
     * The data is exposed to the function list as the "Bind" extra target, and the list named by
     * id is run against a LayoutBuilder that wraps the existing view.
     */
    public void bindData(View view, String id, Object data) {
        Context context = view.getContext();
        LayoutBuilder builder = new LayoutBuilder(context, view);
        Map<String, Object> extTargets = new HashMap<>();
        extTargets.put("Bind", data);
        evalFuncList(id, builder, extTargets);
    }

    public String getAppProp(String key) {
        return SysUtils.getSysSpProp(key);
    }

    public Map<String, ?> getAllAppProp() {
        SharedPreferences sysSp = SysUtils.getSysSp(StbApp.sApp);
        return sysSp.getAll();
    }

    public List<Map<String, Object>> query(String uri) {
        return query(uri, null, null, null, null);
    }

    /**
     * Returns one map per row, from column name to value: floats as Double, integers as Long, text
     * as String. Blob and null columns are left out, and rows left empty are skipped. The result
     * is null when there are no rows at all. A null cursor throws IllegalArgumentException, and
     * the cursor is closed in every other case.
     */
    public List<Map<String, Object>> query(String uri, String[] projection, String selection,
            String[] selectionArgs, String sortOrder) {
        Log.d(TAG, "query url = " + uri);
        Cursor cursor = StbApp.sApp.getContentResolver().query(Uri.parse(uri), projection, selection, selectionArgs, sortOrder);
        if (cursor == null) {
            throw new IllegalArgumentException("Invalid content uri " + uri);
        }
        try {
            if (cursor.moveToNext()) {
                List<Map<String, Object>> list = new ArrayList<>();
                do {
                    Map<String, Object> map = new HashMap<>();
                    for (int i = 0; i < cursor.getColumnCount(); i++) {
                        try {
                            int type = cursor.getType(i);
                            switch (type) {
                                case Cursor.FIELD_TYPE_FLOAT:
                                    map.put(cursor.getColumnName(i), cursor.getDouble(i));
                                    break;
                                case Cursor.FIELD_TYPE_INTEGER:
                                    map.put(cursor.getColumnName(i), cursor.getLong(i));
                                    break;
                                case Cursor.FIELD_TYPE_STRING:
                                    map.put(cursor.getColumnName(i), cursor.getString(i));
                                    break;
                            }
                        } catch (Exception e) {
                            // A column that fails to read is logged and skipped, and the rest of
                            // the row is still read.
                            Log.w(TAG, "failed to get cursor index " + i + ", " + e);
                        }
                    }
                    if (!map.isEmpty()) {
                        list.add(map);
                    }
                } while (cursor.moveToNext());
                return list;
            }
        } finally {
            IOUtils.closeSilently(cursor);
        }
        return null;
    }

    public void setAppProp(String key, String value) {
        SysUtils.setSysSpProp(key, value);
    }

    /**
     * apply writes asynchronously, so the removal is not on disk yet when this returns.
     */
    public void removeAppProp(String key) {
        SysUtils.getSysSp(StbApp.sApp).edit().remove(key).apply();
    }

    public void setAppJson(String json) throws JSONException {
        SysUtils.setSysSpJson(json);
    }

    /**
     * 把应用sp中的数据同步到设备加密存储中
     */
    public boolean syncAppProp2DE() {
        return tv.ipanel.util.EnvUtils.syncSP2DE(StbApp.sApp, ".local_device_settings");
    }

    public String getSysProp(String key) {
        return SysUtils.getSystemProperty(key);
    }

    public void setSysProp(String key, String value) {
        SysUtils.setSystemProperty(key, value);
    }

    public String getBuildProp(String key) {
        return BusinessConfig.getBuildConfig(key);
    }

    public void setSettingString(String key, String value) {
        HomedDataManager.getsHomedSettingsSP().edit().putString(key, value).apply();
    }

    public void setSettingBool(String key, String value) {
        // Only "true" in any case stores true; any other text, including null, stores false.
        HomedDataManager.getsHomedSettingsSP().edit().putBoolean(key, Boolean.parseBoolean(value)).apply();
    }

    public void setSettingInt(String key, String value) {
        // Non-numeric text throws NumberFormatException, and nothing is stored.
        HomedDataManager.getsHomedSettingsSP().edit().putInt(key, Integer.parseInt(value)).apply();
    }

    public String getExtString(String key) {
        return StringConfig.getExtString(key);
    }

    public String getTVID(){
        return SysUtils.getDeviceId();
    }
    
    /**
     * Fluent collector; getList returns the live internal list, not a copy.
     */
    public static class ObjListBuilder {
        private final List<Object> list = new ArrayList<>();

        public ObjListBuilder add(Object obj) {
            list.add(obj);
            return this;
        }

        public List<Object> getList() {
            return list;
        }

        public Object[] toArray() {
            // The array's runtime type is the first element's class, so two Strings give a
            // String[]. The list must be non-empty and its first element non-null, and an element
            // of another class throws ArrayStoreException.
            Object[] array = (Object[]) Array.newInstance(list.get(0).getClass(), list.size());
            for (int i = 0; i < list.size(); i++) {
                Object obj = list.get(i);
                array[i] = obj;
            }
            return array;
        }
    }

    // 根据坐标寻找一个FOCUSABLE的View
    public View findFocusableView(View view, float x, float y) {
        // Scans children from last to first, so the child drawn on top is tried first. It only
        // descends into visible groups that have a focusable descendant. The deepest match wins,
        // and the group itself is tested only when no child matches.
        if (view instanceof ViewGroup) {
            ViewGroup viewGroup = (ViewGroup) view;
            if (viewGroup.hasFocusable() && viewGroup.getVisibility() == View.VISIBLE) {
                int count = viewGroup.getChildCount();
                for (int i = count - 1; i >= 0; i--) {
                    View child = viewGroup.getChildAt(i);
                    if (child.getVisibility() == View.VISIBLE) {
                        View result = findFocusableView(child, x, y);
                        if (result != null) {
                            return result;
                        }
                    }
                }

            }
        }

        if (isViewFocusableAndContainsPoint(view, x, y)) {
            return view;
        }
        return null;
    }


    /**
     * Scratch rect reused by every point test to avoid an allocation per view; its contents are
     * overwritten on each check.
     */
    private Rect rect = new Rect();

    // 是否focusable并且包含坐标点
    private boolean isViewFocusableAndContainsPoint(View view, float x, float y) {
        // The point is compared with the view's visible rect in global coordinates. The floats are
        // truncated to int, so x = 10.9 is tested as 10.
        if (view != null && view.isFocusable() && view.isEnabled()
                && view.getVisibility() == View.VISIBLE) {
            boolean visible = view.getGlobalVisibleRect(rect);
            if (visible && rect.contains((int) x, (int) y)) {
                return true;
            }
        }
        return false;
    }

}
