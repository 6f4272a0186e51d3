package com.melsadex.join.protocol.a7;

import cn.melsadex.android.Log;
import cn.melsadex.android.util.HttpUtils;

 class ServiceHelper$3$3 implements Runnable {
    final ServiceHelper$3 this$1;
    final String val$content;
    final ServiceHelper.UpdateHandler val$handler;
    final HttpUtils.RequestContext val$requestContext;
    final Object val$result;
    final String val$urlWithQueryString;

    ServiceHelper$3$3(ServiceHelper$3 outer, String urlWithQueryString, String content, Object result,
                      HttpUtils.RequestContext requestContext, ServiceHelper.UpdateHandler handler) {
        this$1 = outer;
        val$urlWithQueryString = urlWithQueryString;
        val$content = content;
        val$result = result;
        val$requestContext = requestContext;
        val$handler = handler;
    }
    @Override
    public void run() {
        // Same routing as the response path, but final delivery goes to onUpdateResponse, and the
        // global listener is told success even when result is null.
        try {
            String lastUrl = val$urlWithQueryString;
            if (ServiceHelper.sRawGlobalListener != null && ServiceHelper.sRawGlobalListener.onResponse(lastUrl, true, val$content)) {
                // handled by the raw global listener
            } else {
                if (ServiceHelper.sGlobalListener == null || !ServiceHelper.sGlobalListener.onResponse(true, val$result, lastUrl,
                        val$requestContext.respStatus)) {
                    val$handler.onUpdateResponse(val$result);
                }
            }
        } catch (Exception e) {
            Log.w("ServiceHelper", "Error in posting response for " + val$urlWithQueryString, e);
        } finally {
            // Unregisters this update handler together with the response handler held by the outer
            // object's reference.
            this$1.this$0.removeCallbackHandler((ServiceHelper.ResponseHandlerT) this$1.val$handlerRef.get(),
                    val$handler);
        }
    }
}
