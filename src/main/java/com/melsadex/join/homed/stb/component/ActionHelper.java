/*
 * Runs one LocalAction by trying three forms in order: a client function, then an intent uri, then
 * a server url. Only the first form present runs, and an action with none of them does nothing.
 * The function and intent forms run against the target chosen by getFuncTarget. The url form goes
 * through DataHelper.callDS and reads the answer as an InputResponse of the item class. A
 * click_action named in that answer is run afterwards through the same entry point.
 */
package com.melsadex.join.homed.stb.component;

import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import com.melsadex.google.gson.reflect.TypeToken;
import com.melsadex.join.homed.stb.component.ds.InputResponse;
import com.melsadex.join.homed.stb.component.ds.LocalAction;
import com.melsadex.join.homed.stb.component.ds.LocalFunction;
import com.melsadex.join.homed.stb.util.LocalIntentUtils;
import com.melsadex.join.protocol.a7.ServiceHelper;
import com.melsadex.join.topway.homed.live.Messager;
import com.melsadex.join.topway.homed.vod.BasePlayerActivity;

import java.util.Map;

/**
 * Runs the click_action of an item of a server-described page: a client function through the
 * func:// engine, an intent uri, or a request whose InputResponse may update the item and name
 * the next action.
 */
public class ActionHelper {
    static final String TAG = ActionHelper.class.getSimpleName();

    /**
     * Same as the full overload with no callback, so an answer's update_item is read as a plain
     * Object.
     */
    public static void run(Context context, LocalAction action, ServiceHelper serviceHelper) {
        run(context, action, serviceHelper, Object.class, null);
    }

    public static <T> void run(final Context context, LocalAction action, final ServiceHelper serviceHelper,
                               Class<T> itemClass, final ResponseCallback<InputResponse<T>> callback) {
        if (action == null) {
            return;
        }
        // The target is resolved before branching because both the function and the intent forms
        // need it; the url form ignores it.
        Object target = getFuncTarget(context);
        LocalFunction function = action.getFunction();
        if (function != null && !TextUtils.isEmpty(function.func_name)) {
            // The uri uses the function name as authority and each param as a query parameter,
            // e.g. func_name "player.next" with params {n: 2} gives authority player.next and
            // query n=2.
            Uri.Builder builder = new Uri.Builder().scheme(LocalIntentUtils.FUNC).authority(function.func_name);
            if (function.params != null) {
                for (Map.Entry<String, String> e : function.params.entrySet()) {
                    builder.appendQueryParameter(e.getKey(), e.getValue());
                }
            }
            Log.d(TAG, "run " + builder);
            Object ret = LocalIntentUtils.evalFunc(context, builder.build(), target);
            // Success here means evalFunc returned non-null; local actions always pass a null
            // response.
            if (callback != null) {
                callback.onResponse(ret != null, null);
            }
        } else if (!TextUtils.isEmpty(action.intent)) {
            boolean ok = LocalIntentUtils.runIntentUri(context, Uri.parse(action.intent), target);
            if (callback != null) {
                callback.onResponse(ok, null);
            }
        } else if (!TextUtils.isEmpty(action.url)) {
            // getParameterized builds InputResponse<itemClass> at runtime so Gson can read
            // update_item as the caller's class despite erasure.
            DataHelper.callDS(serviceHelper, context, action, null,
                    TypeToken.getParameterized(InputResponse.class, itemClass).getType(),
                    new ServiceHelper.ResponseHandlerT<InputResponse<T>>() {
                        @Override
                        public void onResponse(boolean success, InputResponse<T> response) {
                            // The message is shown before the callback runs, whether or not the
                            // call succeeded.
                            if (response != null && !TextUtils.isEmpty(response.msg)) {
                                Messager.show(response.msg, 3000);
                            }
                            if (callback != null) {
                                callback.onResponse(success && response.ret == 0, response);
                            }
                            // The follow-up action runs after the callback and without one, so its
                            // outcome never reaches the caller; each answer can chain a further
                            // action.
                            if (response != null && response.click_action != null) {
                                run(context, response.click_action, serviceHelper);
                            }
                        }
                    });
        }
    }

    /**
     * Functions run against the player's data source when it offers a func context (e.g. the
     * "player" of VodDataSource), else against the context itself.
     */
    static Object getFuncTarget(Context context) {
        // Both checks are needed: only a player activity whose data source implements
        // IntentFuncContext replaces the context as target.
        if (context instanceof BasePlayerActivity
                && ((BasePlayerActivity) context).unifiedDS instanceof LocalIntentUtils.IntentFuncContext) {
            return ((BasePlayerActivity) context).unifiedDS;
        }
        return context;
    }
}
