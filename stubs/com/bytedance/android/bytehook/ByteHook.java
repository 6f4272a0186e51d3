// Stand-in for ByteHook (PLT hook library; its artifact is served by no registry and its native
// library is not built here): initialisation reports failure, as when the library is missing.
package com.bytedance.android.bytehook;

public class ByteHook {
    /**
     * 0 means success; this stand-in has no native library to start.
     */
    public static int init() {
        return -1;
    }
}
