// Stand-in for the analytics SDK's report uploader (a vendor analytics service, not rebuilt): it
// writes each report to the log instead of sending it.
package analytics.core.report;

import android.util.Log;

public class ReportSender {
    private static final ReportSender sInstance = new ReportSender();

    public static ReportSender getInstance() {
        return sInstance;
    }

    public void send(String name, String json) {
        Log.i("ReportSender", name + ": " + json);
    }
}
