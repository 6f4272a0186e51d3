/*
 * Drives the app grid under Robolectric. It registers one launcher activity, tv.games, with the
 * shadow package manager and sets a delete mode in BusinessConfig's options, both before the grid
 * opens. It then opens the grid through the home HostActivity, focuses tv.games, holds MENU and
 * confirms the dialog. Finally it waits for the uninstall and sends the removal broadcast, so the
 * title's count can be checked against the shadow's deleted packages.
 */
package com.melsadex.join.homed.stb.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.view.KeyEvent;
import android.widget.TextView;

import com.melsadex.join.homed.stb.BusinessConfig;
import com.melsadex.join.homed.stb.DexManagerTest;
import com.melsadex.join.homed.stb.EntryRouter;
import com.melsadex.join.homed.stb.HostActivity;
import com.melsadex.join.homed.stb.R;
import com.melsadex.join.homed.stb.StbApp;

import host.Console;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPackageManager;

import java.util.Collections;
import java.util.HashMap;
import java.util.concurrent.TimeUnit;

/**
 * Holding MENU on an app of the grid asks, then uninstalls it; the grid follows the removal.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = StbApp.class, qualifiers = "w1280dp-h720dp", shadows = Console.ShadowDeviceActivity.class)
public class AppListActivityTest {

    @Test
    public void aHeldMenuUninstallsTheFocusedAppAfterAsking() {
        ShadowPackageManager pm = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
        ComponentName games = new ComponentName("tv.games", "tv.games.Main");
        // An activity only shows in a launcher query once it has a MAIN/LAUNCHER filter; adding
        // the activity alone is not enough.
        pm.addActivityIfNotPresent(games);
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        pm.addIntentFilterForActivity(games, launcher);
        // app_list.delete_mode is "1" in a mutable map, set before the host starts.
        BusinessConfig.sExtOptions = new HashMap<>(Collections.singletonMap("app_list.delete_mode", "1"));
        // MAIN plus HOME starts the host as the home; setup runs it to resumed so the grid entry
        // can be delivered to it.
        ActivityController<HostActivity> host = Robolectric.buildActivity(HostActivity.class,
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME)).setup();
        host.newIntent(EntryRouter.getEntry("app_list"));
        // One second of idle lets the host switch to the entry before getCurrentActivity is read.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        AppListActivity grid = (AppListActivity) host.get().getCurrentActivity();
        TextView title = grid.findViewById(R.id.title);
        // Two apps are counted at first, tv.games among them; the removal below brings this to
        // one.
        assertEquals("应用（2）", title.getText().toString());

        // The position of tv.games is looked up in the adapter, not assumed, and
        // requestFocusByPosition must succeed for it.
        for (int i = 0; i < grid.adapter.getItems().size(); i++) {
            if ("tv.games".equals(grid.adapter.getItems().get(i).activityInfo.packageName)) {
                assertTrue(grid.wgl.requestFocusByPosition(i));
            }
        }
        // Each cell's tag is its ResolveInfo, which is how the focused view is matched back to a
        // package.
        assertEquals("tv.games", ((ResolveInfo) grid.getCurrentFocus().getTag()).activityInfo.packageName);
        // Five MENU downs in a row stand for a held key; the confirm dialog read below comes from
        // this.
        for (int i = 0; i < 5; i++) {
            grid.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU));
        }
        ShadowDialog.getLatestDialog().findViewById(R.id.yes).performClick();
        // The uninstall completes asynchronously, so each poll runs the shadow's pending uninstall
        // callbacks until tv.games is listed as deleted.
        DexManagerTest.waitFor(() -> {
            pm.doPendingUninstallCallbacks();
            return pm.getDeletedPackages().contains("tv.games");
        });
        // Exactly one package was deleted.
        assertEquals(Collections.singleton("tv.games"), pm.getDeletedPackages());

        // The removal broadcast is sent by hand; two seconds of idle let the grid react to it and
        // the dialog close.
        grid.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_REMOVED, Uri.parse("package:tv.games")));
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertEquals("应用（1）", title.getText().toString());
    }
}
