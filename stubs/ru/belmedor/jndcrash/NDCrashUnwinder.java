// Stand-in for the NDCrash native crash library (renamed package, a native engine): the stack
// unwinders it can use.
package ru.belmedor.jndcrash;

public enum NDCrashUnwinder {
    libcorkscrew,
    libunwind,
    libunwindstack,
    cxxabi,
    stackscan,
}
