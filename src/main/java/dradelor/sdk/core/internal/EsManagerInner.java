/*
 * Routes the page-open results of ES apps to one AppSessionTracker held by a process-wide
 * singleton; success and failure both go through sendPageOpen.
 */
package dradelor.sdk.core.internal;

import dradelor.sdk.core.EsData;
import dradelor.sdk.core.count.AppSessionTracker;

/**
 * The SDK's process-wide state: it reports how each ES app page opened.
 */
public class EsManagerInner {
    private static final EsManagerInner sInstance = new EsManagerInner();
    private final AppSessionTracker tracker = new AppSessionTracker();

    public static EsManagerInner get() {
        return sInstance;
    }

    public void reportPageOpenSuccess(EsData esData) {
        // Success is reported as code 0 with no message.
        tracker.sendPageOpen(esData, 0, null);
    }

    public void reportPageOpenFailed(EsData esData, int code, String message) {
        tracker.sendPageOpen(esData, code, message);
    }
}
