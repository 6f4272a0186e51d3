// Stand-in for the NDCrash native crash library (renamed package, a native engine): its result
// codes. The order is the native library's numbering.
package ru.belmedor.jndcrash;

public enum NDCrashError {
    ok,
    error_argument,
    error_already_initialized,
    error_not_initialized,
    error_signal,
    error_unwinder_not_supported,
    error_service_start_failed,
}
