/*
 * Registers two launcher activities with the shadow package manager, starts a HOME HostActivity
 * and routes app_list into it through EntryRouter. It then checks the current id, the hosted
 * AppListActivity and the app count in its title. It also sets an entry-router config that sends
 * "live" to another action. A second test finishes the hosted page directly and checks that the
 * host returns to its home page. tearDown clears both BusinessConfig statics that the tests set.
 */
package com.melsadex.join.homed.stb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.widget.TextView;

import com.melsadex.join.homed.stb.app.AppListActivity;
import com.melsadex.join.homed.stbportal.MainActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

import java.util.Collections;
import java.util.HashMap;

/**
 * Pages are opened in the host by id through EntryRouter; the theme or config may name another
 * intent for an id; a hosted page that finishes goes back through the host.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = StbApp.class, qualifiers = "w1280dp-h720dp")
public class EntryRouterTest {

    @After
    public void tearDown() {
        BusinessConfig.sEntryRouterConfig = null;
        BusinessConfig.sExtOptions = null;
    }

    /**
     * Starts the host as the HOME activity and idles once, so work that setup posts has run before
     * the test looks at the host.
     */
    private ActivityController<HostActivity> startHost() {
        ActivityController<HostActivity> host = Robolectric.buildActivity(HostActivity.class,
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME)).setup();
        ShadowLooper.idleMainLooper();
        return host;
    }

    @Test
    public void anIdOpensItsPageInTheHostUnlessTheConfigNamesAnother() {
        // Each package gets an activity and a MAIN/LAUNCHER filter, which is what makes it visible
        // as a launchable app.
        for (String pkg : new String[]{"tv.games", "tv.blocked"}) {
            ComponentName c = new ComponentName(pkg, pkg + ".Main");
            shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addActivityIfNotPresent(c);
            IntentFilter f = new IntentFilter(Intent.ACTION_MAIN);
            f.addCategory(Intent.CATEGORY_LAUNCHER);
            shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addIntentFilterForActivity(c, f);
        }
        // The black list is set before the host starts, and its value is a package name.
        BusinessConfig.sExtOptions = new HashMap<>(Collections.singletonMap("app_list.black_list", "tv.blocked"));
        ActivityController<HostActivity> host = startHost();

        Intent entry = EntryRouter.getEntry("app_list");
        // getEntry targets HostActivity, not the page itself; the host then opens the page by its
        // id.
        assertEquals(HostActivity.class.getName(), entry.getComponent().getClassName());
        // newIntent hands the entry to the running host, and idling lets the host switch pages.
        host.newIntent(entry);
        ShadowLooper.idleMainLooper();
        assertEquals("app_list", HostActivity.getCurrentId());
        AppListActivity grid = (AppListActivity) host.get().getCurrentActivity();
        // this app's own launcher and tv.games; the black list leaves tv.blocked out
        assertEquals("应用（2）", ((TextView) grid.findViewById(R.id.title)).getText().toString());

        // An intent: URI that carries only an action gives an Intent whose action is
        // tv.other.LIVE.
        BusinessConfig.sEntryRouterConfig = Collections.singletonMap("live", "intent://?action=tv.other.LIVE");
        assertEquals("tv.other.LIVE", EntryRouter.getLive().getAction());
    }

    @Test
    public void aHostedPageThatFinishesGoesBackThroughTheHost() {
        ActivityController<HostActivity> host = startHost();
        host.newIntent(EntryRouter.getEntry("app_list"));
        ShadowLooper.idleMainLooper();
        AppListActivity page = (AppListActivity) host.get().getCurrentActivity();

        // The page is finished directly, not through the host, yet the host is expected to return
        // to ID_HOME with MainActivity current.
        page.finish();
        ShadowLooper.idleMainLooper();
        assertEquals(HostActivity.ID_HOME, HostActivity.getCurrentId());
        assertTrue(host.get().getCurrentActivity() instanceof MainActivity);
        assertTrue(page.isFinished());
    }
}
