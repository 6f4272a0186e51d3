package com.melsadex.join.homed.stbportal;

import android.app.Activity;

import java.lang.ref.WeakReference;

/**
 * Scroll state of the portal content, posted by MainActivity: 0 idle; any other value means the
 * content is moving (2 while a label switch is pending). Lines start or hold their work by it.
 */
public class OttoPortalIdleState {
    public int state;
    /**
     * The portal that posted the state; fragments of another portal ignore it.
     */
    public WeakReference<? extends Activity> activityRef;

    public OttoPortalIdleState(int state) {
        this.state = state;
    }
}
