package com.melsadex.join.protocol.a7;

import cn.melsadex.android.Log;
import cn.melsadex.android.util.HttpUtils;

class ServiceHelper$3$2 implements Runnable{
    final ServiceHelper$3 this$1;
    final String val$content;
    final ServiceHelper.ResponseHandlerT val$handler;
    final HttpUtils.RequestContext val$requestContext;
    final Object val$result;
    final String val$urlWithQueryString;

    ServiceHelper$3$2(ServiceHelper$3 outer, String urlWithQueryString, String content, Object result,
                      HttpUtils.RequestContext requestContext, ServiceHelper.ResponseHandlerT handler) {
        this$1 = outer;
        val$urlWithQueryString = urlWithQueryString;
        val$content = content;
        val$result = result;
        val$requestContext = requestContext;
        val$handler = handler;
    }
    @Override
    public void run() {
        // The raw listener sees the unparsed content first and consumes the response by returning
        // true. Otherwise the global listener gets the parsed result and status. The handler is
        // called only if that listener is absent or returns false, with success meaning result is
        // not null.
        try {
            String lastUrl = val$urlWithQueryString;
            if (ServiceHelper.sRawGlobalListener != null && ServiceHelper.sRawGlobalListener.onResponse(lastUrl, true, val$content)) {
                // handled by the raw global listener
            } else {
                if (ServiceHelper.sGlobalListener == null || !ServiceHelper.sGlobalListener.onResponse(true, val$result, lastUrl,
                        val$requestContext.respStatus)) {
                    val$handler.onResponse(val$result != null, val$result);
                }
            }
        } catch (Exception e) {
            Log.w("ServiceHelper", "Error in posting response for " + val$urlWithQueryString, e);
        } finally {
            // Runs whether the response was consumed, delivered or threw.
            this$1.this$0.removeCallbackHandler(val$handler,
                    (ServiceHelper.UpdateHandler) this$1.val$updateHandlerRef.get());
        }
    }
}
