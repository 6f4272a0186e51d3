package com.melsadex.join.homed.stb.component;

/**
 * Answer of an action run by ActionHelper: success, and the response when the action went to the
 * server (null for local actions).
 */
public interface ResponseCallback<T> {
    void onResponse(boolean success, T response);
}
