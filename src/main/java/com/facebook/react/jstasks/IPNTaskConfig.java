package com.facebook.react.jstasks;

import com.facebook.react.bridge.WritableMap;

/**
 * The app's addition to React Native's headless tasks: a task config whose key the host can
 * read, to run at most one task per key.
 */
public class IPNTaskConfig extends HeadlessJsTaskConfig {

    public IPNTaskConfig(String taskKey, WritableMap data, long timeout, boolean allowedInForeground) {
        super(taskKey, data, timeout, allowedInForeground);
    }

    public String getKey() {
        return getTaskKey();
    }
}
