/*
 * Checks that AppListSync.maybeSyncApp writes the launcher apps into the "app" entry of the first
 * user's control settings on the HomedStubServer. A second sync with no package change must write
 * nothing. After a PACKAGE_ADDED broadcast it must write again. The app logs in first, then a
 * launcher activity is registered and the app.list.sync option switched on. Each sync runs on its
 * own thread and is joined before the settings are read. The options are cleared and the server
 * stopped whatever the outcome.
 */
package com.melsadex.join.homed.stb.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;

import com.melsadex.join.homed.stb.BusinessConfig;
import com.melsadex.join.homed.stb.CoreDataManager;
import com.melsadex.join.homed.stb.DexManagerTest;
import com.melsadex.join.homed.stb.StbApp;

import homedstub.HomedStubServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.shadows.ShadowLooper;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * The box reports its launcher apps to the user's settings on the server once, and again after a
 * package is installed or removed.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = StbApp.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class AppListSyncTest {

    @Test
    public void theAppListIsReportedOnceUntilAPackageChanges() throws Exception {
        HomedStubServer stub = HomedStubServer.startAndPointApp();
        try {
            // With the lazy application this call is what creates it, and it has to exist before
            // it is pointed at the server again.
            RuntimeEnvironment.getApplication();
            // a sandbox that an earlier test started keeps the hosts it read first
            stub.pointApp();
            CoreDataManager.sMe.loadCachedData();
            // Polls until StbApp reports a login, so the syncs below have a user to write for.
            DexManagerTest.waitFor(StbApp::isLogin);
            ComponentName games = new ComponentName("tv.games", "tv.games.Main");
            shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addActivityIfNotPresent(games);
            IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
            launcher.addCategory(Intent.CATEGORY_LAUNCHER);
            shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addIntentFilterForActivity(games, launcher);
            BusinessConfig.sExtOptions = new HashMap<>(Collections.singletonMap("app.list.sync", "1"));
            Map<String, String> settings = stub.getData().users.get(0).control;

            sync();
            // The report is JSON with a "package" field per app; the assertion message is the
            // whole value.
            assertTrue(settings.get("app"), settings.get("app").contains("\"package\":\"tv.games\""));
            // With the entry removed and no package change, the second sync must leave it absent.
            settings.remove("app");
            sync();
            assertEquals(null, settings.get("app"));
            // The broadcast reaches receivers only once the main looper is idled; the sync after
            // it must report the list again.
            RuntimeEnvironment.getApplication().sendBroadcast(new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:tv.games")));
            ShadowLooper.idleMainLooper();
            sync();
            assertTrue(settings.get("app").contains("tv.games"));
        } finally {
            // sExtOptions is static, so it is reset to keep the option out of later tests in the
            // same process.
            BusinessConfig.sExtOptions = null;
            stub.stop();
        }
    }

    /** As the app does, off the main thread. */
    private static void sync() throws InterruptedException {
        // join waits for maybeSyncApp to return before the caller reads the server's settings.
        Thread t = new Thread(AppListSync::maybeSyncApp);
        t.start();
        t.join();
    }
}
