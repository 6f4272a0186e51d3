/*
 * Registers the test instance on the Otto bus so that onResult collects RECORD_AUDIO results, then
 * asks PermissionManager for the permission and checks that StubActivityZ is the next started
 * activity. The test builds the stub page from that intent, checks its permission request and
 * feeds a denial to onRequestPermissionsResult. A second request must start no page and bring the
 * result count to two, with the second result being the denial.
 */
package com.melsadex.join.homed.stb;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;

import cn.melsadex.android.otto.OttoUtils;

import com.melsadex.join.homed.stb.stub.StubActivityZ;
import com.squareup.otto.Subscribe;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;

/**
 * A missing permission is asked for through the permission stub page, and the user's answer is
 * posted to whoever asked; a second request within the cache time gets the answer at once.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = StbApp.class, qualifiers = "w1280dp-h720dp")
public class PermissionManagerTest {
    /**
     * Filled from the bus callback; only RECORD_AUDIO results are kept, so other permission
     * results do not change the count.
     */
    final List<Integer> results = new ArrayList<>();

    @Subscribe
    public void onResult(PermissionManager.OttoPermissionResult r) {
        if (Manifest.permission.RECORD_AUDIO.equals(r.permission)) {
            results.add(r.result);
        }
    }

    @Test
    public void theUsersAnswerIsAskedOnceAndPosted() {
        Robolectric.buildActivity(HostActivity.class, new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME)).setup();
        OttoUtils.registerOnUiThread(this);
        // Idling after registration makes sure the subscriber is in place before any result is
        // posted.
        ShadowLooper.idleMainLooper();
        // Clears the activities the host started, so the next started activity is the one the
        // request opens.
        shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();

        PermissionManager.sMe.requestPermission(0, Manifest.permission.RECORD_AUDIO);
        ShadowLooper.idleMainLooper();
        Intent ask = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(StubActivityZ.class.getName(), ask.getComponent().getClassName());
        // Robolectric does not launch started intents, so the page is built by hand from the
        // captured intent.
        Activity page = Robolectric.buildActivity(StubActivityZ.class, ask).setup().get();
        String[] asked = shadowOf(page).getLastRequestedPermission().requestedPermissions;
        assertArrayEquals(new String[]{Manifest.permission.RECORD_AUDIO}, asked);

        // The user's denial is delivered straight to the page's callback, as if the system dialog
        // had answered.
        page.onRequestPermissionsResult(1, asked, new int[]{PackageManager.PERMISSION_DENIED});
        shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
        PermissionManager.sMe.requestPermission(0, Manifest.permission.RECORD_AUDIO);
        ShadowLooper.idleMainLooper();
        // The second request opens no page; within the cache time the answer is posted at once.
        assertEquals(null, shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
        // There are two results: the first from the answered request and the second from the
        // cached one, which is the denial.
        assertEquals(2, results.size());
        assertEquals(PackageManager.PERMISSION_DENIED, (int) results.get(1));
    }
}
