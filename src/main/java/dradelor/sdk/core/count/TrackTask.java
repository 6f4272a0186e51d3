/*
 * Posts one event to the tracking server on a worker thread: it builds the event JSON, encodes it
 * into a single "body" parameter and sends it. A non-200 reply leads to at most two re-posts, each
 * after a 500 ms pause and queued on the shared executor as this same task, so one event is tried
 * at most three times. An exception ends the task without a retry.
 */
package dradelor.sdk.core.count;

import android.text.TextUtils;

import com.sunrain.toolkit.utils.log.L;
import com.sunrain.toolkit.utils.net.HttpRequest;
import com.sunrain.toolkit.utils.thread.Executors;

import dradelor.sdk.core.internal.ApiUrls;
import dradelor.sdk.core.utils.DecodeUtils;
import dradelor.sdk.core.utils.RequestHelper;

import java.util.HashMap;
import java.util.Map;

public class TrackTask implements Runnable {

    private final BaseEvent event;
    /**
     * Retries already used; it is kept on the instance so that re-queued runs share it.
     */
    private int retryCount = 0;
    private String url;

    public TrackTask(BaseEvent event, String url) {
        this.event = event;
        this.url = url;
    }

    @Override
    public void run() {
        try {
            HttpRequest request;
            // A null or empty url falls back to the default tracking endpoint.
            String url = TextUtils.isEmpty(this.url) ? ApiUrls.getTrackEventUrl() : this.url;
            request = HttpRequest.post(url, true);
            RequestHelper.prepare(request)
                    .header("Keep-Alive", "false")
                    .header("Connection", "close");
            String msg = event.buildPayload();
            Map<String, String> map = new HashMap<>(1);
            // The JSON is turned into bytes with the platform default charset, encoded, and placed
            // as the only "body" entry before encodeParams.
            map.put("body", DecodeUtils.encodeBytes(msg.getBytes()));
            if (L.DEBUG) L.logD("count: " + msg);
            msg = DecodeUtils.encodeParams(map);
            if (L.DEBUG) L.logI("encode: " + msg);
            request.send(msg);
            int resCode = request.code();
            if (resCode != 200) {
                L.logEF(resCode + "  " + request + "  " + request.message());
                // Post-increment: counts 0 and 1 retry and count 2 stops, giving three attempts in
                // total; the sleep holds the worker thread while it waits.
                if (retryCount++ < 2) {
                    Thread.sleep(500);
                    Executors.get().execute(this);
                }
            } else {
                if (L.DEBUG) L.logD("count:" + request.body());
            }
        } catch (Exception e) {
            if (L.DEBUG) L.logD("track!!! " + event.getAction() + " " + e.getMessage());
        }
    }
}
