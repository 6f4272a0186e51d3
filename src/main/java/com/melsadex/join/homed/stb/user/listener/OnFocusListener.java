/*
 * Callback that passes a position together with its item of type T.
 */
package com.melsadex.join.homed.stb.user.listener;

public interface OnFocusListener<T> {
    void onFocus(int pos, T t);
}
