package cn.melsadex.android;

/**
 * Global log level of the library: above 50, verbose diagnostics (such as the HTTP cache's
 * response headers) are written.
 */
public final class Logger {
    public static int DEBUG_LEVEL = 0;

    private Logger() {
    }
}
