package com.melsadex.join.homed.stb.user.jx.listener;

import com.melsadex.join.homed.stb.user.listener.OnItemClickListener;

/**
 * A click listener that is also told of long presses (the adapters test for it with instanceof).
 */
public interface OnItemLongClickListener<T> extends OnItemClickListener<T> {
    void OnItemLongClick(T t);
}
