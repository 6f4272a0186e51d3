/*
 * Sends a JSON body to a URL asynchronously and reduces the returned BaseResponse to a plain
 * success or failure callback on OnResponseListener. Each thread lazily builds and keeps its own
 * ServiceHelper set to JSON serialization. post points that per-thread helper at the given URL
 * before every call, so the root URL is state shared by all posts made on the same thread.
 */
package com.melsadex.join.homed.stb.user.network;

import android.content.Context;
import android.util.Log;

import com.melsadex.join.homed.lib.data.BaseResponse;
import com.melsadex.join.protocol.a7.ServiceHelper;

import org.json.JSONObject;

public class Network {
    public static final String TAG = Network.class.getSimpleName();

    /**
     * Holds one helper per thread; getServiceHelper creates it on first use on that thread and
     * returns the same instance afterwards.
     */
    private static final ThreadLocal<ServiceHelper> sHelperLocal = new ThreadLocal<>();

    private Network() {
    }

    public static ServiceHelper getServiceHelper() {
        ServiceHelper helper = sHelperLocal.get();
        if (helper == null) {
            helper = ServiceHelper.createOneHelper();
            helper.setSerializerType(ServiceHelper.SerializerType.JSON);
            sHelperLocal.set(helper);
        }
        return helper;
    }

    public static void post(Context context, String url, JSONObject jsonObject, final OnResponseListener onResponseListener) {
        Log.d(TAG, "post " + url);
        String body = "";
        if (jsonObject != null) {
            body = jsonObject.toString();
        }
        Log.d(TAG, "params : " + body);
        // setRootUrl changes the thread's shared helper, so it has to run immediately before
        // callServiceAsync, and the next post on this thread replaces it. A null jsonObject sends
        // an empty body.
        getServiceHelper().setRootUrl(url);
        getServiceHelper().callServiceAsync(context, body, BaseResponse.class, new ServiceHelper.ResponseHandlerT<BaseResponse>() {
            @Override
            public void onResponse(boolean success, BaseResponse result) {
                Log.d(TAG, "post success " + success);
                try {
                    if (!success) {
                        throw new Exception("网络请求失败");
                    }
                    // Transport failure, a null result and any nonzero ret all reach onFailed; a
                    // nonzero ret uses the server's ret_msg as the exception message, so ret 1
                    // with message "x" gives Exception("x"). Only ret 0 reaches onSuccess.
                    if (result == null || result.ret != 0) {
                        if (result != null) {
                            throw new Exception(result.ret_msg);
                        }
                        throw new Exception("网络请求失败");
                    } else if (onResponseListener != null) {
                        onResponseListener.onSuccess();
                    }
                } catch (Exception e) {
                    if (onResponseListener != null) {
                        onResponseListener.onFailed(e);
                    }
                }
            }
        });
    }

}
