package com.melsadex.join.homed.stb;

import android.app.Activity;
import android.app.ActivityGroup;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;

/**
 * Robolectric's own ActivityGroup shadow answers getCurrentActivity() from a field that only a test sets;
 * HostActivity needs the page that its LocalActivityManager really started, as on a device.
 */
@Implements(ActivityGroup.class)
public class ShadowHostActivityGroup extends ShadowActivity {
    @RealObject
    ActivityGroup realGroup;

    @Implementation
    protected Activity getCurrentActivity() {
        return realGroup.getLocalActivityManager().getCurrentActivity();
    }
}
