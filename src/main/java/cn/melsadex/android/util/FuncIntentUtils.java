/*
 * Runs link-style URIs against the app. A "func" URI names a receiver and a method in its
 * authority, and carries typed, positioned arguments in its query; other schemes go to
 * IntentUtils.runIntentUri. invokeFunImpl picks the receiver from the extTargets map, the default
 * target, or a class loaded by name. It resolves each query value, including "$" expressions and
 * nested func calls through a recursive evaluator. extractParam and setParam build matching type
 * and value lists, and findMethod locates the method reflectively before it is invoked.
 */
package cn.melsadex.android.util;

import android.content.Context;
import android.net.Uri;
import android.text.Html;
import android.text.TextUtils;

import cn.melsadex.android.Log;
import cn.melsadex.android.reflect.SysUtils;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * 函数调用类的Intent处理器
 * Uri格式: func://目标.方法名?类型_位置=值
 * 目标从extTargets中查找, 找不到时按类名调用静态方法, 无目标前缀时使用target
 * 参数值以$开头时为表达式, 多段值用@@分隔后拼接
 * 类型: i/I int/Integer, l/L long/Long, f/F float/Float, d/D double/Double, b/B boolean/Boolean,
 *      cs CharSequence, s String, o Object, O 表达式对象, 其他为类名; 大写类型和o空值为null
 */
public class FuncIntentUtils {
    static final String TAG = FuncIntentUtils.class.getSimpleName();

    /**
     * Lets a target register extra named receivers that func URIs can address with a "Name."
     * prefix.
     */
    public interface IntentFuncContext{
        public void addFuncContext(Map<String, Object> extTargets);
    }

    /**
     * 执行intent,包含函数调用声明
     */
    public static boolean runIntentUri(Context ctx, Uri uri, Object target){
        // Builds a fresh name-to-receiver map on every call, so registrations made by the target
        // are re-read each time.
        return runIntentUri(ctx, uri, target, getExtTargets(target));
    }

    public static Map<String, Object> getExtTargets(Object target){
        Map<String, Object> extTargets = new HashMap<>();
        // The target is always reachable as "Root", though addFuncContext runs afterwards and can
        // replace that entry.
        extTargets.put("Root", target);
        if(target instanceof IntentFuncContext){
            ((IntentFuncContext) target).addFuncContext(extTargets);
            return extTargets;
        }
        return extTargets;
    }

    /**
     * 执行intent,包含函数调用声明
     */
    public static boolean runIntentUri(Context ctx, Uri uri, Object target, Map<String, Object> extTargets){
        String scheme = uri.getScheme();
        // The scheme comparison is case-sensitive, so only the exact lowercase "func" is handled
        // here.
        if("func".equals(scheme)){
            return invokeFunc(ctx, uri, target, extTargets);
        }
        return IntentUtils.runIntentUri(ctx, uri);
    }

    /**
     * 计算表达式的值
     */
    public static Object evalFunc(Context ctx, Uri uri, Object target, final Map<String, Object> extTargets){
        try {
            // Nested "$(...)" arguments are parsed as their own URIs and run through invokeFunImpl
            // with the same extTargets and this same evaluator, so nesting can go to any depth; a
            // failing nested call yields null rather than aborting the outer call.
            SysUtils.ExternalExpEvaluator evaluator = new SysUtils.ExternalExpEvaluator() {
                @Override
                public Object eval(Object ctx, String exp) {
                    try {
                        Log.d(TAG, "eval exp=" + exp + ", target=" + ctx);
                        Uri uri = Uri.parse(exp);
                        return invokeFunImpl(uri, ctx, extTargets, this);
                    } catch (Exception e) {
                        Log.w(TAG, e);
                    }
                    return null;
                }
            };
            return invokeFunImpl(uri, target, extTargets, evaluator);
        }catch (Throwable e){
            Log.w(TAG, e);
            // Any failure, including a missing method or a parse error, is logged and turned into
            // null, so callers cannot tell a failure from a method that returned null.
            return null;
        }
    }

    private static boolean invokeFunc(Context ctx, Uri uri, Object target, final Map<String, Object> extTargets){
        try {
            // Same recursive evaluator as in evalFunc; only the outer result handling differs.
            SysUtils.ExternalExpEvaluator evaluator = new SysUtils.ExternalExpEvaluator() {
                @Override
                public Object eval(Object ctx, String exp) {
                    try {
                        Log.d(TAG, "eval exp=" + exp + ", target=" + ctx);
                        Uri uri = Uri.parse(exp);
                        return invokeFunImpl(uri, ctx, extTargets, this);
                    } catch (Exception e) {
                        Log.w(TAG, e);
                    }
                    return null;
                }
            };
            invokeFunImpl(uri, target, extTargets, evaluator);
            // The invoked method's return value is discarded; true only means nothing was thrown.
            return true;
        }catch (Throwable e){
            Log.w(TAG, e);
            return false;
        }
    }

    /**
     * Resolves the receiver, converts every query parameter, and then either returns an object or
     * invokes a method and returns its result; lookup and invocation errors propagate to the
     * caller.
     */
    private static Object invokeFunImpl(Uri uri, Object target, final Map<String, Object> extTargets, SysUtils.ExternalExpEvaluator evaluator) throws Exception {
        String path = uri.getAuthority();
        Object obj = null;
        Class<?> staticClass=null;
        // A '(' before the last dot means that dot is inside an expression, so the split moves to
        // the last dot before the '('; for "Root.(a.b)foo", idx becomes 4, giving the receiver
        // "Root" and the path "(a.b)foo".
        int idx = path.lastIndexOf('.');
        int idx2 = path.indexOf('(');
        if(idx2 != -1 && idx2 < idx){
            idx = path.lastIndexOf('.', idx2);
        }
        String tagName = null;
        // With a dotted authority but a null extTargets, no receiver is chosen and the check below
        // throws.
        if (idx != -1) {
            if(extTargets != null) {
                tagName = path.substring(0, idx);
                obj = extTargets.get(tagName);
                path = path.substring(idx+1);
            }
        } else {
            obj = target;
        }
        if(obj == null && !TextUtils.isEmpty(tagName)){
            // An unknown prefix is treated as a class name for a static call, e.g.
            // "java.lang.System.currentTimeMillis" loads java.lang.System; a missing class throws
            // ClassNotFoundException.
            staticClass = Class.forName(tagName);
        }
        Log.d(TAG, "invokeFunc obj=" + obj +", func = " + path +", staticClass =" +staticClass);
        if(obj == null && staticClass == null){
            throw new IllegalArgumentException("Object not found for " + path);
        }
        List<Class<?>> pTypes = new ArrayList<>();
        List<Object> pValues = new ArrayList<>();
        Set<String> qNames = uri.getQueryParameterNames();
        for (String qName : qNames) {
            String qValue = uri.getQueryParameter(qName);
            if (qValue != null) {
                // Each value may be several segments joined by "@@"; every segment is resolved on
                // its own and the strings are concatenated, while val keeps the last object an
                // expression resolved to.
                String[] values = qValue.split("@@");
                StringBuilder qValues = new StringBuilder();
                Object val = null;
                for (String value : values) {
                    // $开头的参数为表达式
                    if (value != null && value.startsWith("$")) {
                        int dot = value.indexOf('.');
                        if (dot != -1) {
                            Object ctxObj = target;
                            // "$Name.rest" reads "rest" from extTargets entry Name; "$.rest" reads
                            // from target.
                            if (dot > 1) {
                                String ctxPrefix = value.substring(1, dot);
                                ctxObj = extTargets == null ? null : extTargets.get(ctxPrefix);
                                //host(expresstion)兼容写法
                                if(ctxObj == null && ctxPrefix.startsWith("(")){
                                    ctxObj = target;
                                    dot = 0;
                                }
                            }
                            if (ctxObj != null) {
                                String path2 = value.substring(dot + 1);
                                Log.d(TAG, "readObjectValue remain = " + path2 +", ctxObj=" + ctxObj);
                                Object tmp = SysUtils.readObjectValue(ctxObj, ctxObj.getClass(), path2, evaluator);
                                if (tmp != null) {
                                    val = tmp;
                                    value = tmp.toString();
                                }
                            } else if("SYS".equals(qName)){  //SYS参数读取系统属性
                                value = SysUtils.getSystemProperty(value.substring(dot + 1),null);
                            }
                        } else {
                            // Without a dot, "$Name" yields the extTargets entry itself, and
                            // "$(uri)" drops the first and last characters and evaluates the inner
                            // text as a nested func URI against target.
                            String exp = value.substring(1);
                            Object tmp = extTargets == null ? null : extTargets.get(exp);
                            Log.d(TAG, "exp = " + exp +", val = " + tmp);
                            if (tmp != null) {
                                val = tmp;
                                value = tmp.toString();
                            }else if(exp.startsWith("(")){
                                tmp = evaluator.eval(target, exp.substring(1, exp.length() - 1));
                                if (tmp != null) {
                                    val = tmp;
                                    value = tmp.toString();
                                }
                            }
                        }
                    }
                    // An expression that resolves to null leaves the literal "$..." text in the
                    // argument string.
                    qValues.append(value);
                }
                extractParam(qName, val, qValues.toString(), pTypes, pValues);
            } else {
                // A parameter with no value is still passed on, so "s" and "o" receive null while
                // "i" fails to parse and is dropped.
                extractParam(qName, null, null, pTypes, pValues);
            }
        }
        //兼容表达式写法
        if(path.startsWith("(")){
            idx = StringUtils.findMatchingEnd(path, '(', ')', 0);
            if(idx != -1){
                String expresstion = path.substring(1, idx);
                Object tmp = SysUtils.readObjectValue(obj, obj != null? obj.getClass() : staticClass, expresstion, evaluator);
                Log.d(TAG, "Method exp readObjectValue path = " + expresstion +", val=" + tmp);
                if(tmp != null){
                    obj = tmp;
                    path = path.substring(idx+1);
                }
            }
        }

        Log.d(TAG, "findMethod obj = " + obj + ", method = " + path);
        // An empty method part returns the resolved receiver itself, which is how evalFunc yields
        // plain values.
        if(TextUtils.isEmpty(path)){
            return obj;
        }
        // Parameter types must match the declaration exactly, since no widening or boxing is
        // tried; obj is null for static calls.
        Method method = findMethod(obj != null ? obj.getClass() : staticClass, path, pTypes.toArray(new Class[0]));
        Object val = method.invoke(obj, pValues.toArray());
        Log.d(TAG, "result = " + val);
        return val;
    }

    /**
     * 格式: 参数简写类型_位置参数 , sign_idx
     */
    private static void extractParam(String sign, Object ctxObj, String val, List<Class<?>> pTypes, List<Object> pValues){
        // A parameter name is "type_position"; names without '_' are ignored, and a conversion
        // error is only logged, so that argument is omitted and later ones shift left.
        int idx = sign.indexOf('_');
        if(idx != -1){
            try {
                String type = sign.substring(0, idx);
                int pos = Integer.parseInt(sign.substring(idx + 1));
                boolean isEmpty = TextUtils.isEmpty(val);
                if ("i".equals(type)) {
                    // Lowercase numeric types parse through double and truncate, e.g. "3.7"
                    // becomes 3, while "I" needs a plain integer string.
                    int intValue = (int) Double.parseDouble(val);
                    setParam(pTypes, pValues, pos, int.class, intValue);
                } else if ("I".equals(type)) {
                    setParam(pTypes, pValues, pos, Integer.class, !isEmpty ? Integer.valueOf(val) : null);
                } else if ("l".equals(type)) {
                    long longValue = (long) Double.parseDouble(val);
                    setParam(pTypes, pValues, pos, long.class, longValue);
                } else if ("L".equals(type)) {
                    setParam(pTypes, pValues, pos, Long.class, !isEmpty ? Double.valueOf(val).longValue() : null);
                } else if ("f".equals(type)) {

                    float floatValue = (float) (Double.parseDouble(val));
                    setParam(pTypes, pValues, pos, float.class, floatValue);
                } else if ("F".equals(type)) {
                    setParam(pTypes, pValues, pos, Float.class, !isEmpty ? Double.valueOf(val).floatValue() : null);
                } else if ("d".equals(type)) {
                    setParam(pTypes, pValues, pos, double.class, Double.parseDouble(val));
                } else if ("D".equals(type)) {
                    setParam(pTypes, pValues, pos, Double.class, !isEmpty ? Double.parseDouble(val) : null);
                } else if ("b".equals(type)) {
                    // Any text other than a case-insensitive "true", including null, gives false.
                    boolean boolValue = Boolean.parseBoolean(val);
                    setParam(pTypes, pValues, pos, boolean.class, boolValue);
                } else if ("B".equals(type)) {
                    setParam(pTypes, pValues, pos, Boolean.class, !isEmpty ? Boolean.parseBoolean(val) : null);
                } else if ("cs".equals(type)){
                    setParam(pTypes, pValues, pos, CharSequence.class, Html.fromHtml((val)));
                } else if("s".equals(type)) {
                    setParam(pTypes, pValues, pos, String.class, val);
                }else if("o".equals(type)) {
                    setParam(pTypes, pValues, pos, Object.class, !isEmpty ? val : null);
                }else if("O".equals(type)) {
                    // "O" and class-name types take the resolved expression object rather than the
                    // joined string, so they are null when no "$" segment resolved.
                    setParam(pTypes, pValues, pos, Object.class, ctxObj);
                } else{
                    setParam(pTypes, pValues, pos, Class.forName(type), ctxObj);
                }
            }catch (Exception e){
                Log.w(TAG, e);
            }
        }
    }

    /**
     * The position is an ordering hint, not an absolute index: with "s_1" then "i_0", s_1 is
     * appended (size 0), then i_0 is inserted before it, giving (int, String); a position past the
     * end simply appends.
     */
    private static void setParam(List<Class<?>> pTypes, List<Object> pValues, int pos, Class<?> type, Object val){
        Log.d(TAG, "setParam idx=" + pos + ", type="+ type + ", val=" + val);
        if(pos < pTypes.size()) {
            pTypes.add(pos, type);
            pValues.add(pos, val);
        }else{
            pTypes.add(type);
            pValues.add(val);
        }
    }

    /**
     * Walks from clazz up through its superclasses, so private and inherited declared methods are
     * found, but methods declared only on interfaces are not.
     */
    static Method findMethod(Class<?> clazz, String name, Class<?>... parameterTypes) throws NoSuchMethodException {
        Class<?> searchType = clazz;
        while (searchType != null) {
            try {
                Method method = searchType.getDeclaredMethod(name, parameterTypes);
                if (!method.isAccessible()) {
                    method.setAccessible(true);
                }
                return method;
            } catch (NoSuchMethodException ex) {
                searchType = searchType.getSuperclass();
            }
        }
        throw new NoSuchMethodException("Method " + name + " with parameters " +
                Arrays.asList(parameterTypes) + " not found in " + clazz);
    }
}
