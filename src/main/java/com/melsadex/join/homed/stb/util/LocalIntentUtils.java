/*
 * Resolves URIs with the "func", "create" and "uifunc" schemes into reflective method or
 * constructor calls, and hands every other scheme to IntentUtils.runIntentUri. The public entry
 * points build a map of named targets with getExtTargets, choose the thread, and reach
 * invokeFunImpl. invokeFunImpl picks the receiver from the authority, turns query parameters into
 * typed arguments through splitExp, extractParam and setParam, and applies any leading
 * parenthesised expressions before it invokes. Nested "$(...)" parameters come back through an
 * ExternalExpEvaluator that calls invokeFunImpl again with the same map. "uifunc" work goes to a
 * main-looper Handler, and the caller either blocks on a ResultHolder or gets the CB_OBJ marker
 * plus a callback.
 */
package com.melsadex.join.homed.stb.util;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;

import cn.melsadex.android.CallbackT;
import cn.melsadex.android.reflect.SysUtils;
import cn.melsadex.android.util.IntentUtils;
import cn.melsadex.android.util.JSONUtil;
import cn.melsadex.android.util.StringUtils;

import com.melsadex.join.homed.stb.DebugUtil;
import com.melsadex.join.homed.stb.DexManager;
import com.melsadex.join.homed.stb.HomedDataManager;
import com.melsadex.join.homed.stb.KVStore;
import com.melsadex.join.homed.stb.StbApp;
import com.melsadex.join.homed.stb.StringConfig;
import com.melsadex.join.topway.homed.live.Messager;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

public class LocalIntentUtils {

    /**
     * Scheme that makes invokeFunImpl treat the whole authority as a class key and call a
     * constructor instead of a method.
     */
    public static final String CREATE = "create";
    public static final String FUNC = "func";
    /**
     * Scheme for functions that must run on the main thread: runIntentUri and
     * syncEvalFuncWithException wait for them, while evalFuncWithException posts them and returns
     * CB_OBJ.
     */
    public static final String UI_FUNC = "uifunc";

    static final String TAG = LocalIntentUtils.class.getSimpleName();
    /**
     * Marker returned by evalFuncWithException when a uifunc call was only posted;
     * syncEvalFuncWithException compares by identity to decide whether to wait for the callback.
     */
    public static final Object CB_OBJ = new Object();

    /**
     * Shared evaluator that passes a null target map, so nested expressions can only reach the
     * given target or a class found by DexManager.loadClass; any exception is logged and becomes
     * null.
     */
    public static SysUtils.ExternalExpEvaluator evaluator = new SysUtils.ExternalExpEvaluator() {
        @Override
        public Object eval(Object target, String exp) {
            try {
                Log.d(TAG, "eval exp=" + exp + ", target=" + target);
                Uri prevUri = Uri.parse(exp);
                return invokeFunImpl(prevUri, target, null, this);
            } catch (Exception e) {
                logChainException(e);
                return null;
            }
        }
    };

    public static boolean runIntentUri(Context context, Uri intentUri, Object target) {
        return runIntentUri(context, intentUri, target, getExtTargets(target));
    }

    /**
     * Builds a fresh map on each call. Its keys are the names that may appear before the first dot
     * of an authority or after "$" in a parameter, e.g. "KV.get" runs against
     * KVStore.defaultStore(). Login, User and Home are present only while logged in. An
     * IntentFuncContext target gets the map last, so it can add entries or replace the defaults.
     */
    public static Map<String, Object> getExtTargets(Object target) {
        Map<String, Object> extTargets = new HashMap<>();
        extTargets.put("Root", target);
        extTargets.put("StbApp", StbApp.sApp);
        extTargets.put("KV", KVStore.defaultStore());
        extTargets.put("Messager", Messager.getInstance(StbApp.sApp));
        extTargets.put("Gson", HomedDataManager.gson);
        extTargets.put("Object", BeanFactory.sMe);

        if (StbApp.isLogin()) {
            extTargets.put("Login", StbApp.currentLogin);
            extTargets.put("User", StbApp.currentUser);
            extTargets.put("Home", StbApp.sHome);
        }

        if (target instanceof IntentFuncContext) {
            ((IntentFuncContext) target).addFuncContext(extTargets);
        }
        return extTargets;
    }

    /**
     * Posts uifunc work to the main looper from any calling thread.
     */
    private static final Handler uiHandler = new Handler(Looper.getMainLooper());

    /**
     * Returns true when a function call finished without throwing, since invokeFunc discards the
     * result, or the result of IntentUtils for other schemes. For uifunc called off the main
     * thread, the caller blocks until the posted task has run.
     */
    public static boolean runIntentUri(Context context, Uri intentUri, Object target, Map<String, Object> extTargets) {
        // Try to process uri as function intent
        String scheme = intentUri.getScheme();
        if (isFuncScheme(scheme)) {
            return invokeFunc(context, intentUri, target, extTargets);
        } else if (UI_FUNC.equals(scheme)) {
            // Runs inline on the main thread because posting to the main looper and then waiting
            // on that same thread would never complete.
            if (Looper.getMainLooper().getThread() == Thread.currentThread()) {
                return invokeFunc(context, intentUri, target, extTargets);
            } else {
                DebugUtil.ResultHolder holder = new DebugUtil.ResultHolder();
                // Preset to false so that the unboxing cast at the end still has a Boolean if the
                // wait is interrupted before the posted task finishes.
                holder.object = false;
                uiHandler.post(() -> {
                    // The result and the completed flag are written and notified under the
                    // holder's lock, so the waiting thread sees both once it wakes.
                    synchronized (holder) {
                        holder.object = invokeFunc(context, intentUri, target, extTargets);
                        holder.completed = true;
                        holder.notifyAll();
                    }
                });
                // wait for result
                synchronized (holder) {
                    try {
                        // Looping on completed covers spurious wakeups and a task that finished
                        // before this thread reached wait.
                        while (!holder.completed) {
                            holder.wait();
                        }
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }

                return (boolean) holder.object;
            }
        }

        return IntentUtils.runIntentUri(context, intentUri);
    }

    /**
     * Primitive-like values, as judged by JSONUtil.isPrimitive, become String.valueOf text, and
     * everything else becomes JSON through the shared Gson; null in gives null out.
     */
    public static String toString(Object object) {
        if (object != null) {
            String ret = null;
            if (JSONUtil.isPrimitive(object.getClass())) {
                ret = String.valueOf(object);
            } else {
                ret = HomedDataManager.gson.toJson(object);
            }
            return ret;
        } else {
            return null;
        }
    }

    /**
     * A string starting with "[" is handed to BeanFactory.evalJsonList as a JSON list. Anything
     * else is parsed as a URI, with the application serving as both context and target.
     */
    public static Object evalFunc(String intentUri) {
        if (intentUri.startsWith("[")) {
            return BeanFactory.sMe.evalJsonList(intentUri);
        }

        return evalFunc(StbApp.sApp, Uri.parse(intentUri), StbApp.sApp);
    }

    public static Object evalFunc(Context context, Uri intentUri, Object target) {
        return evalFunc(context, intentUri, target, getExtTargets(target));
    }

    /**
     * Any Throwable is logged and turned into null, so a null result can mean either failure or a
     * null-returning function. With a null callback, a uifunc URI yields CB_OBJ and its result is
     * never delivered.
     */
    public static Object evalFunc(Context context, Uri intentUri, Object target, Map<String, Object> extTargets) {
        try {
            return evalFuncWithException(context, intentUri, target, extTargets, null);
        } catch (Throwable e) {
            Log.w(TAG, e);
            return null;
        }
    }

    public static Object syncEvalFuncWithException(Context context, Uri intentUri, Object target) throws Exception {
        return syncEvalFuncWithException(context, intentUri, target, getExtTargets(target));
    }

    /**
     * Posts uifunc work and waits for its callback. On the main thread it rewrites the scheme to
     * func so the call runs inline, because waiting there for a task posted to the same looper
     * would hang.
     */
    public static Object syncEvalFuncWithException(Context context, Uri intentUri, Object target, Map<String, Object> extTargets) throws Exception {
        if (UI_FUNC.equals(intentUri.getScheme()) && Looper.getMainLooper().getThread() == Thread.currentThread()) {
            // already on the UI thread, run the function directly
            intentUri = intentUri.buildUpon().scheme(FUNC).build();
        }
        DebugUtil.ResultHolder holder = new DebugUtil.ResultHolder();
        // The callback fills the holder under its lock; returning 0 matches the CallbackT contract
        // used elsewhere in this class.
        Object ret = evalFuncWithException(context, intentUri, target, extTargets, (type, data) -> {
            synchronized (holder) {
                holder.type = type;
                holder.object = data;
                holder.completed = true;
                holder.notifyAll();
            }
            return 0;
        });

        // wait for result
        if (ret == CB_OBJ) {
            synchronized (holder) {
                while (!holder.completed) {
                    holder.wait();
                }
                // Type -1 is what evalFuncWithException reports for a failed posted call, so the
                // exception is rethrown to this caller instead of being returned as a value.
                if (holder.type == -1 && holder.object instanceof Exception) {
                    throw (Exception) holder.object;
                } else {
                    ret = holder.object;
                }
            }
        }

        return ret;
    }

    /**
     * func and create run synchronously on the calling thread and propagate exceptions. uifunc is
     * posted and returns CB_OBJ at once, and cb later receives (0, result) or (-1, exception).
     * Inside this call, nested expressions without a function scheme run as plain intents, and
     * their exceptions propagate.
     */
    public static Object evalFuncWithException(Context context, Uri intentUri, Object target, Map<String, Object> extTargets, CallbackT<Object> cb) throws Exception {
        final SysUtils.ExternalExpEvaluator evaluator = new SysUtils.ExternalExpEvaluator() {
            @Override
            public Object eval(Object target, String exp) throws Exception {
                Log.d(TAG, "eval exp=" + exp + ", target=" + target);
                Uri prevUri = Uri.parse(exp);
                if (isFuncScheme(prevUri.getScheme())) {
                    return invokeFunImpl(prevUri, target, extTargets, this);
                } else {
                    return IntentUtils.runIntentUri(context, prevUri);
                }
            }
        };


        // Try to process uri as function intent
        String scheme = intentUri.getScheme();
        if (isFuncScheme(scheme)) {
            return invokeFunImpl(intentUri, target, extTargets, evaluator);
        } else if (UI_FUNC.equals(scheme)) {
            uiHandler.post(() -> {
                try {
                    Object ret = invokeFunImpl(intentUri, target, extTargets, evaluator);
                    if (cb != null) {
                        cb.onCallback(0, ret);
                    }
                } catch (Exception e) {
                    if (cb != null) {
                        cb.onCallback(-1, e);
                    }
                }
            });
            return CB_OBJ;
        }

        // Non-function schemes run as ordinary intents through IntentUtils.
        return IntentUtils.runIntentUri(context, intentUri);
    }

    /**
     * Calls the function for its side effect only and reports success as a boolean. Its evaluator
     * logs nested failures and returns null, so a failing "$(...)" parameter does not abort the
     * outer call; that section simply keeps its raw text.
     */
    private static boolean invokeFunc(Context context, Uri intentUri, Object target, Map<String, Object> extTargets) {
        try {
            final SysUtils.ExternalExpEvaluator evaluator = new SysUtils.ExternalExpEvaluator() {
                @Override
                public Object eval(Object target, String exp) {
                    try {
                        Log.d(TAG, "eval exp=" + exp + ", target=" + target);
                        Uri prevUri = Uri.parse(exp);
                        String scheme = prevUri.getScheme();
                        if (isFuncScheme(scheme)) {
                            return invokeFunImpl(prevUri, target, extTargets, this);
                        } else {
                            return IntentUtils.runIntentUri(context, prevUri);
                        }
                    } catch (Exception e) {
                        logChainException(e);
                    }
                    return null;
                }
            };

            invokeFunImpl(intentUri, target, extTargets, evaluator);
            return true;
        } catch (Throwable t) {
            logChainException(t);
        }
        return false;
    }

    /**
     * uifunc is not included, so callers must check it separately and deal with the thread switch
     * themselves.
     */
    private static boolean isFuncScheme(String scheme) {
        return FUNC.equals(scheme) || CREATE.equals(scheme);
    }

    /**
     * Logs the cause on its own before the exception itself, which brings out the underlying error
     * when reflection wraps it, as in an InvocationTargetException from Method.invoke.
     */
    public static void logChainException(Throwable e) {
        if (e != null) {
            Throwable ie = e.getCause();
            if (ie != null) {
                Log.w(TAG, "innerException", ie);
            }
        }
        Log.w(TAG, e);
    }

    /**
     * Works in four stages: choose a receiver object or static class from the authority, build
     * argument types and values from the query, apply leading "(...)" expressions to the receiver,
     * then invoke the remaining method name or return the receiver. For create, it calls a
     * constructor right after the arguments are built.
     */
    private static Object invokeFunImpl(Uri intentUri, Object target, final Map<String, Object> extTargets, SysUtils.ExternalExpEvaluator evaluator) throws Exception {
        // 1. get host as Object
        String authority = intentUri.getAuthority();

        Object obj = null;
        String targetKey = null;
        boolean isCreate = CREATE.equals(intentUri.getScheme());

        if (!isCreate) {
            // The host is split at the last dot, so "KV.getString" gives target key "KV" and
            // method "getString".
            int index = authority.lastIndexOf('.');
            int index2 = authority.indexOf('(');
            Log.d(TAG, "invokeFunImpl1 index=" + index + ", authority = " + authority +
                    ", expIndex =" + index2 + ", uri =" + intentUri);

            // When a parenthesis comes before the last dot, the split moves to the last dot before
            // that parenthesis. For example, "KV.(a.b)" gives key "KV" and authority "(a.b)"
            // instead of cutting inside the expression.
            if (index2 != -1 && index2 < index) {
                index = authority.lastIndexOf('.', index2);
            }

            if (index != -1) {
                targetKey = authority.substring(0, index);
                // A key that is not in the map leaves obj null, so a full class name such as
                // "com.x.Y" in "com.x.Y.m" falls through to DexManager.loadClass, and the method
                // is later invoked with a null receiver.
                obj = extTargets != null ? extTargets.get(targetKey) : null;
                authority = authority.substring(index + 1);
                Log.d(TAG, "invokeFunImpl2 index=" + index + ", authority = " + authority + ", targetKey =" + targetKey + ", obj =" + obj);
            } else {
                // With no dot, the method is looked up on the caller's target itself.
                obj = target;
            }
        } else {
            // For create, obj stays null, so the constructed class always comes from
            // DexManager.loadClass of the whole authority.
            targetKey = authority;
        }

        Class<?> staticClass = null;

        Log.d(TAG, "invokeFunc obj=" + obj + ", targetKey = " + targetKey);
        if (obj == null && !TextUtils.isEmpty(targetKey)) {
            // for some special target, try to load class
            staticClass = DexManager.loadClass(targetKey);
        }

        Log.d(TAG, "invokeFunc obj=" + obj + ", func = " + authority + ", staticClass =" + staticClass);

        // Neither a map entry, a direct target nor a loadable class was found, so there is nothing
        // to invoke on.
        if (obj == null && staticClass == null) {
            throw new IllegalArgumentException("Object not found for " + authority);
        }

        // 2. set param
        List<Class<?>> pTypes = new ArrayList<>();
        List<Object> pValues = new ArrayList<>();
        final Set<String> keys = intentUri.getQueryParameterNames();
        for (String key : keys) {
            String value = intentUri.getQueryParameter(key);
            Object object = null;
            // Each value is split into sections. Every section starting with "$" is replaced by
            // what it resolves to, and the sections are concatenated back into one string. object
            // keeps the last resolved non-text value so that "O_" and class-typed parameters can
            // receive the real object.
            if (value != null) {
                List<String> secs = new ArrayList<>();
                splitExp(secs, value);

                Log.d(TAG, "splitExp: " + secs);

                // extract string value
                StringBuilder sb = new StringBuilder();
                for (String s : secs) {
                    if (s != null && s.startsWith("$")) {
                        // Find $(exp) first.
                        int index = s.indexOf('.');
                        if (s.startsWith("$(") || index == -1) {
                            // Instead of $(exp)
                            String path = s.substring(1);
                            Object val = extTargets == null ? null : extTargets.get(path);

                            Log.d(TAG, "exp = " + path + ", val = " + val);

                            //if not found in extTargets, try to eval exp
                            if (val != null) {
                                object = val;
                                s = val.toString();
                            } else if (path.startsWith("(")) {
                                val = evaluator.eval(target, path.substring(1, path.length() - 1));
                                if (val != null) {
                                    object = val;
                                    s = val.toString();
                                }
                            }
                        } else {
                            // Instead of $Root.a.b.c
                            Object ctxObj = target;
                            if (index > 1) {
                                String path = s.substring(1, index);
                                ctxObj = extTargets == null ? null : extTargets.get(path);
                                Log.d(TAG, "readObjectValue path = " + path + ", ctxObj=" + ctxObj);
                                if (ctxObj == null && path.startsWith("(")) {
                                    ctxObj = target;
                                    index = 0;
                                }
                            }

                            // When no context object was found, "$SYS.key" is read as a system
                            // property. Any other unresolved "$" section is left as literal text.
                            if (ctxObj != null) {
                                String remain = s.substring(index + 1);
                                Log.d(TAG, "readObjectValue remain = " + remain + ", ctxObj=" + ctxObj);

                                if (!TextUtils.isEmpty(remain)) {
                                    Object val = SysUtils.readObjectValue(ctxObj, ctxObj.getClass(), remain, evaluator);
                                    // Read object ok
                                    if (val != null) {
                                        object = val;
                                        s = val.toString();
                                    }
                                } else {
                                    object = ctxObj;
                                    // Read object ok
                                    s = ctxObj.toString();
                                }
                            } else {
                                // Find the SYS property
                                String prefix = s.substring(0, index);
                                if ("$SYS".equals(prefix)) {
                                    s = SysUtils.getSystemProperty(s.substring(index + 1), null);
                                }
                            }
                        }
                    }

                    // Sections are joined without a separator, so "pre@@$Root.name" becomes "pre"
                    // followed by the name's text.
                    sb.append(s);
                }

                value = sb.toString();
            }

            // extract param & value
            extractParam(key, object, value, pTypes, pValues);
        }

        // The constructor is chosen by the exact list of parameter classes gathered above, so the
        // type codes in the keys must match its signature.
        if (isCreate) {
            Class<?> cls = obj != null ? obj.getClass() : staticClass;
            Class<?>[] pTypesArray = pTypes.toArray(new Class[]{});
            Constructor<?> constructor = HiddenApiReflection.findConstructor(cls, pTypesArray);
            Object result = constructor.newInstance(pValues.toArray());
            Log.d(TAG, "create result = " + result);
            return result;
        }

        // 3. support method expression
        while (authority.startsWith("(")) {
            int end = StringUtils.findMatchingEnd(authority, '(', ')', 0);
            if (end == -1) {
                throw new IllegalArgumentException("failed to find expression end for: " +
                        authority);
            }

            String path = authority.substring(1, end);

            Object val = null;
            if (path.startsWith(".")) {
                // call evalFunc
                String fPath;
                if (obj == null && targetKey != null) {
                    // Static method call
                    fPath = targetKey + path;
                } else {
                    fPath = path.substring(1);
                }
                val = evalFuncWithException(StbApp.sApp, Uri.parse("func://" + fPath), obj, extTargets, null);
                Log.d(TAG, "Method exp evalFunc path = " + path + ", val=" + val);
            } else {
                // call readValue
                if (path.startsWith("@")) {
                    path = path.substring(1);
                    // parse JSON string into JSON object
                    if (obj instanceof CharSequence) {
                        String string = obj.toString();
                        if (string.startsWith("[")) {
                            obj = new JSONArray(string);
                        } else if (string.startsWith("{")) {
                            obj = new JSONObject(string);
                        }
                    }
                }
                val = SysUtils.readObjectValue(obj, obj != null ? obj.getClass() : staticClass, path, evaluator);
                Log.d(TAG, "Method exp readObjectValue path = " + path + ", val=" + val);
            }

            // A null step keeps the previous receiver, but if nothing is left to call, null is
            // returned instead of that earlier receiver.
            if (val != null) {
                obj = val;
            }

            authority = authority.substring(end + 1);

            if (TextUtils.isEmpty(authority) && val == null) {
                return null;
            }
        }

        Log.d(TAG, "findMethod obj = " + obj + ", method = " + authority);

        // A non-empty remainder is a method name resolved against the receiver's class, or against
        // the static class when there is no receiver. An authority made only of expressions
        // returns the final receiver.
        if (!TextUtils.isEmpty(authority)) {
            // 4. find method and invoke
            Class<?> cls = obj != null ? obj.getClass() : staticClass;
            Class<?>[] pTypesArray = pTypes.toArray(new Class[]{});
            Method method = HiddenApiReflection.findMethod(cls, authority, pTypesArray);
            Object result = method.invoke(obj, pValues.toArray());
            Log.d(TAG, "result = " + result);
            return result;
        } else {
            return obj;
        }
    }

    private static void splitExp(List<String> list, String value) {
        if (TextUtils.isEmpty(value)) return;

        if (value.startsWith("$(")) {
            int end = StringUtils.findMatchingEnd(value, '(', ')', 0);
            if (end != -1) {
                list.add(value.substring(0, end + 1));
                if (end < value.length()) {
                    splitExp(list, value.substring(end + 1));
                }
            } else {
                list.add(value);
            }
        } else {
            int index = value.indexOf("@@");
            if (index != -1) {
                list.add(value.substring(0, index));
                if (index < value.length()) {
                    splitExp(list, value.substring(index + 2));
                }
            } else {
                list.add(value);
            }
        }
    }

    /**
     * Keys have the form "type_index", split at the first underscore, e.g. "i_0=12" gives int 12
     * at position 0. Lowercase primitive codes parse through Double, so "3.7" with "i_" gives 3,
     * and uppercase boxed codes give null for empty text. A failed parse is logged and that
     * parameter is left out.
     */
    private static void extractParam(String key, Object object, String value, List<Class<?>> pTypes, List<Object> pValues) {
        int j = key.indexOf('_');
        if (j != -1) {
            try {
                String sym = key.substring(0, j);
                int idx = Integer.parseInt(key.substring(j + 1));
                boolean hasValue = !TextUtils.isEmpty(value);
                switch (sym) {
                    case "i":
                        setParam(pTypes, pValues, idx, int.class, Double.valueOf(value).intValue());
                        break;
                    case "I":
                        setParam(pTypes, pValues, idx, Integer.class, hasValue ? Integer.valueOf(value) : null);
                        break;
                    case "l":
                        setParam(pTypes, pValues, idx, long.class, Double.valueOf(value).longValue());
                        break;
                    case "L":
                        setParam(pTypes, pValues, idx, Long.class, hasValue ? Double.valueOf(value).longValue() : null);
                        break;
                    case "f":
                        setParam(pTypes, pValues, idx, float.class, Double.valueOf(value).floatValue());
                        break;
                    case "F":
                        setParam(pTypes, pValues, idx, Float.class, hasValue ? Double.valueOf(value).floatValue() : null);
                        break;
                    case "d":
                        setParam(pTypes, pValues, idx, double.class, Double.valueOf(value));
                        break;
                    case "D":
                        setParam(pTypes, pValues, idx, Double.class, hasValue ? Double.parseDouble(value) : null);
                        break;
                    case "b":
                        setParam(pTypes, pValues, idx, boolean.class, Boolean.parseBoolean(value));
                        break;
                    case "B":
                        setParam(pTypes, pValues, idx, Boolean.class, hasValue ? Boolean.parseBoolean(value) : null);
                        break;
                    case "cs":
                        setParam(pTypes, pValues, idx, CharSequence.class, StringConfig.textWithIconFont(value));
                        break;
                    case "s":
                        setParam(pTypes, pValues, idx, String.class, value);
                        break;
                    case "SA":
                        setParam(pTypes, pValues, idx, String[].class, BeanFactory.sMe.createArray(String.class.getName(), value));
                        break;
                    case "SL":
                        setParam(pTypes, pValues, idx, List.class, BeanFactory.sMe.createList(String.class.getName(), value));
                        break;
                    case "o":
                        // "o" passes the joined string, while "O" passes the object resolved from
                        // a "$" expression, which is null when none was resolved.
                        setParam(pTypes, pValues, idx, Object.class, hasValue ? value : null);
                        break;
                    case "O":
                        setParam(pTypes, pValues, idx, Object.class, object);
                        break;
                    case "CBT":
                        // Wraps the value as a URI that is evaluated when the callee calls back,
                        // with the callback data as its target.
                        setParam(pTypes, pValues, idx, CallbackT.class, hasValue ? new IntentCallback<>(value) : null);
                        break;
                    default: {
                        // Any other code is treated as a class name, and the resolved "$" object
                        // is passed under that declared type.
                        Class<?> type = DexManager.loadClass(sym);
                        setParam(pTypes, pValues, idx, type, object);
                        break;
                    }
                }
            } catch (Exception e) {
                logChainException(e);
            }
        }
    }

    /**
     * idx is an insertion position only while it is below the current size; otherwise the entry is
     * appended. Thus "s_1" then "i_0" gives [int, String]: s is appended, then i is inserted
     * before it. "i_0" then "s_1" gives the same order, while "s_5" on an empty list lands at
     * position 0.
     */
    private static void setParam(List<Class<?>> pTypes, List<Object> pValues, int idx, Class<?> type, Object val) {
        Log.d(TAG, "setParam idx=" + idx + ", type=" + type + ", val=" + val);
        if (idx < pTypes.size()) {
            pTypes.add(idx, type);
            pValues.add(idx, val);
        } else {
            pTypes.add(type);
            pValues.add(val);
        }
    }


    /**
     * Runs its stored URI when called back, using the callback data as the target; the type is
     * ignored and 0 is always returned.
     */
    public static class IntentCallback<T> implements CallbackT<T> {
        public String intent;

        public IntentCallback(String intent) {

            this.intent = intent;
        }

        @Override
        public int onCallback(int type, T data) {

            Log.d(TAG, "IntentCallback data = " + data + ", intent = " + intent);
            // Uses evalFunc, so failures are logged and do not reach the caller of onCallback.
            evalFunc(StbApp.sApp, Uri.parse(intent), data);
            return 0;
        }
    }

    /**
     * Implemented by targets that need more named objects; getExtTargets calls it after filling in
     * the defaults.
     */
    public interface IntentFuncContext {
        void addFuncContext(Map<String, Object> extTargets);
    }

    /**
     * Takes the first service that resolves the implicit intent and returns a copy pinned to that
     * component, keeping its action, data and extras. It returns null when no service matches.
     */
    public static Intent getExplicitIntent(Context context, Intent implicitIntent) {
        PackageManager pm = context.getPackageManager();
        List<ResolveInfo> resolveInfo = pm.queryIntentServices(implicitIntent, 0);
        if (resolveInfo != null && resolveInfo.size() > 0) {
            // Get component info and create ComponentName
            ResolveInfo serviceInfo = resolveInfo.get(0);
            String packageName = serviceInfo.serviceInfo.packageName;
            String className = serviceInfo.serviceInfo.name;
            ComponentName component = new ComponentName(packageName, className);

            // Create a new intent. Use the old one for extras and such reuse
            Intent explicitIntent = new Intent(implicitIntent);

            // Set the component to be explicit
            explicitIntent.setComponent(component);

            return explicitIntent;

        } else {
            return null;
        }
    }

    /**
     * Number extras convert directly. Text extras parse through Double and are truncated, so
     * "12.9" gives 12; other types or a missing key give the default. Non-numeric text makes
     * Double.valueOf throw NumberFormatException to the caller.
     */
    public static long getLongExtra(Intent intent, String key, long defaultValue) {
        Bundle bundle = intent.getExtras();
        if (bundle != null) {
            Object object = bundle.get(key);
            if(object instanceof Number) {
                return ((Number) object).longValue();
            } else if(object instanceof CharSequence) {
                return Double.valueOf(object.toString()).longValue();
            }
        }

        return defaultValue;
    }

    /**
     * Same rules as getLongExtra, but narrowed with intValue, so a long larger than the int range
     * does not keep its value.
     */
    public static int getIntExtra(Intent intent, String key, int defaultValue) {
        Bundle bundle = intent.getExtras();
        if (bundle != null) {
            Object object = bundle.get(key);
            if(object instanceof Number) {
                return ((Number) object).intValue();
            } else if(object instanceof CharSequence) {
                return Double.valueOf(object.toString()).intValue();
            }
        }

        return defaultValue;
    }
}
