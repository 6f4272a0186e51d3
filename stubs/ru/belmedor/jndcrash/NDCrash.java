// Stand-in for the NDCrash native crash library (renamed package; its native part is not built
// here): without the native library no crash handler can be installed, so every start reports
// that the unwinder is not supported.
package ru.belmedor.jndcrash;

import android.content.Context;

public class NDCrash {

    public interface OnCrashCallback {
        void onCrash(String reportPath);
    }

    public static NDCrashError initializeInProcess(String crashReportPath, NDCrashUnwinder unwinder) {
        return NDCrashError.error_unwinder_not_supported;
    }

    public static NDCrashError startOutOfProcessDaemon(Context context, String crashReportPath,
                                                       NDCrashUnwinder unwinder, OnCrashCallback callback) {
        return NDCrashError.error_unwinder_not_supported;
    }
}
