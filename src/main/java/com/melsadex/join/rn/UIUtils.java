package com.melsadex.join.rn;

import android.util.Log;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.ReactContext;
import com.facebook.react.bridge.WritableArray;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.bridge.WritableNativeArray;
import com.melsadex.join.rn.util.JsonConvert;

/**
 * Calls into the running JS app.
 */
public class UIUtils {
    static final String TAG = "UIUtils";

    /**
     * Calls a method of a JS module registered as callable (e.g. "FetchService"). Numbers go as
     * doubles, maps and beans as JS objects. Returns false when no JS context runs.
     */
    public static boolean callApp(String module, String method, Object... args) {
        ReactContext ctx = RNApplication.sMe.getReactNativeHost().getReactInstanceManager().getCurrentReactContext();
        if (ctx == null || !ctx.hasActiveCatalystInstance()) {
            Log.d(TAG, "callApp " + module + "." + method + " without a JS context");
            return false;
        }
        WritableNativeArray arr = (WritableNativeArray) Arguments.createArray();
        for (Object a : args) {
            if (a == null) {
                arr.pushNull();
            } else if (a instanceof Number) {
                arr.pushDouble(((Number) a).doubleValue());
            } else if (a instanceof String) {
                arr.pushString((String) a);
            } else if (a instanceof Boolean) {
                arr.pushBoolean((Boolean) a);
            } else {
                Object o = JsonConvert.objToReact(a);
                if (o instanceof WritableMap) {
                    arr.pushMap((WritableMap) o);
                } else if (o instanceof WritableArray) {
                    arr.pushArray((WritableArray) o);
                } else {
                    arr.pushString(String.valueOf(o));
                }
            }
        }
        ctx.getCatalystInstance().callFunction(module, method, arr);
        return true;
    }
}
