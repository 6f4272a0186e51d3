/*
 * Two key callbacks, for down and right, each given the view, position and item and returning a
 * boolean.
 */
package com.melsadex.join.homed.stb.user.listener;

import android.view.View;

public interface OnItemKeyListener<T> {
    boolean onDown(View view, int pos, T t);

    boolean onRight(View view, int pos, T t);
}
