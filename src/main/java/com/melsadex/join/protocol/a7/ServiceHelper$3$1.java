package com.melsadex.join.protocol.a7;

import cn.melsadex.android.Log;

class ServiceHelper$3$1 implements Runnable{
    final ServiceHelper$3 this$1;
    final ServiceHelper.ResponseHandlerT val$handler;
    final String val$urlWithQueryString;

   ServiceHelper$3$1 (ServiceHelper$3 outer, ServiceHelper.ResponseHandlerT handler, String
            urlWithQueryString) {
        this$1 = outer;
        val$handler = handler;
        val$urlWithQueryString = urlWithQueryString;
    }
    /**
     * Reports failure with no result. An exception from the handler is only logged, and the
     * finally block unregisters the handler pair either way.
     */
    @Override
    public void run() {
        try {
            val$handler.onResponse(false, null);
        } catch (Exception e) {
            Log.w("ServiceHelper", "Error in posting response for " + val$urlWithQueryString, e);
        } finally {
            this$1.this$0.removeCallbackHandler(val$handler, (ServiceHelper.UpdateHandler) this$1.val$updateHandlerRef.get());
        }

    }
}
