/*
 * Loading this class loads the xhook native library, which nativeDoCrash needs.
 */
package ru.belmedor.jndcrash;

public class Crasher {

    static {
        System.loadLibrary("xhook");
    }

    public static native void nativeDoCrash(int crashType);
}
