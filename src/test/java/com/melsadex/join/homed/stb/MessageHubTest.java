/*
 * Starts the stub Homed server, points the lazily created app at it, loads cached core data, turns
 * on notices, opens a hosted app_list page and waits for login. After onAppForeground it waits for
 * a dialog, checks its title and confirms it, then does the same for the second notice. It checks
 * shouldHoldingMessages while the last notice is open and after it closes. Finally it waits until
 * the stub server has recorded two read notices for its first user.
 */
package com.melsadex.join.homed.stb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.widget.TextView;

import homedstub.HomedStubServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

/**
 * Back in the foreground, the home shows today's unread server notices one after another, marks
 * each read, and holds other alerts until the last one is closed.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = StbApp.class, qualifiers = "w1280dp-h720dp")
@LazyApplication(LazyApplication.LazyLoad.ON)
public class MessageHubTest {

    @Test
    public void unreadNoticesAreShownInTurnAndMarkedRead() throws Exception {
        HomedStubServer stub = HomedStubServer.startAndPointApp();
        try {
            RuntimeEnvironment.getApplication();
            // a sandbox that an earlier test started keeps the hosts it read first
            stub.pointApp();
            CoreDataManager.sMe.loadCachedData();
            BusinessConfig.sPortalEnableNotice = true;
            Robolectric.buildActivity(HostActivity.class, EntryRouter.getHostedEntry("app_list")).setup();
            DexManagerTest.waitFor(StbApp::isLogin);

            MessageHub.onAppForeground();
            // Three seconds of looper time let the foreground work start; the dialog may still
            // arrive later, hence the waitFor that follows.
            ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
            DexManagerTest.waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
            Dialog first = ShadowDialog.getLatestDialog();
            assertEquals("新片上线", ((TextView) first.findViewById(R.id.title)).getText().toString());
            // Confirming the first notice is what brings up the second; the titles come from the
            // stub server's data.
            first.findViewById(R.id.yes).performClick();
            ShadowLooper.idleMainLooper();
            Dialog second = ShadowDialog.getLatestDialog();
            assertEquals("系统升级通知", ((TextView) second.findViewById(R.id.title)).getText().toString());
            // While the second and last notice is open, other alerts are expected to be held.
            assertTrue(MessageHub.shouldHoldingMessages());

            second.findViewById(R.id.yes).performClick();
            ShadowLooper.idleMainLooper();
            // Closing the last notice ends the hold.
            assertFalse(MessageHub.shouldHoldingMessages());
            // The read marks reach the server asynchronously, so the count is polled before it is
            // asserted.
            DexManagerTest.waitFor(() -> stub.getData().users.get(0).readNotices.size() == 2);
            assertEquals(2, stub.getData().users.get(0).readNotices.size());
        } finally {
            stub.stop();
        }
    }
}
