// Stand-in for the Breakpad wrapper (Google Breakpad's native crash dumper; the native part is
// not built here): no handler is installed, so no dump is ever reported.
package com.melsadex.breakpad;

public class BreakpadInit {

    public interface DumpCallback {
        void onDump(String dumpPath);
    }

    public static void initBreakpad(String dumpFolder, DumpCallback callback) {
    }
}
