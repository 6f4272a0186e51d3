/*
 * Single-method callback that hands one item of type T to its receiver.
 */
package com.melsadex.join.homed.stb.user.listener;

public interface OnItemClickListener<T> {
    void OnItemClick(T t);
}
