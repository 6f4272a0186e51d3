package com.melsadex.join.homed.stb;

import android.app.sdksandbox.sandboxactivity.SdkSandboxActivityAuthority;
import android.content.Context;
import android.content.Intent;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * HostActivity starts its pages through LocalActivityManager, that is ActivityThread.startActivityNow; on
 * SDK 34+ that asks the package manager whether the intent is an SDK-sandbox activity, which Robolectric's
 * package manager does not answer. No page of this app is one.
 */
@Implements(value = SdkSandboxActivityAuthority.class, isInAndroidSdk = false, minSdk = 34)
public class ShadowSdkSandboxActivityAuthority {
    @Implementation
    protected static boolean isSdkSandboxActivityIntent(Context context, Intent intent) {
        return false;
    }
}
