package com.melsadex.join.homed.stb.user.jx;

/**
 * A user-centre page that UserActivity tells of its window focus.
 */
public interface FragmentExtendListener {
    void onWindowFocusChanged(boolean hasFocus);
}
