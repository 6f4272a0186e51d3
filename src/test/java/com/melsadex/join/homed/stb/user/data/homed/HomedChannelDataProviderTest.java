/*
 * Checks that the favourite button on the 频道管理 page stores the favourite on the stub server. A
 * home HostActivity is opened until the app is logged in, then CommonActivity.startActivity
 * records an intent on the application, and a second HostActivity is built from that intent. Once
 * its page shows a favourite button, the first one is clicked, and the logged-in user's favourites
 * on the stub are polled for the first channel's id. waitFor here is shared with
 * HomedPortalDataProviderTest.
 */
package com.melsadex.join.homed.stb.user.data.homed;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;

import com.melsadex.join.homed.stb.HostActivity;
import com.melsadex.join.homed.stb.ShadowHostActivityGroup;
import com.melsadex.join.homed.stb.ShadowSdkSandboxActivityAuthority;
import com.melsadex.join.homed.stb.StbApp;
import com.melsadex.join.homed.stb.user.CommonActivity;
import com.melsadex.join.ui.user.R;

import homedstub.HomedStubData;
import homedstub.HomedStubServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.experimental.LazyApplication;

import java.time.Duration;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
@Config(application = StbApp.class, qualifiers = "w1280dp-h720dp",
        shadows = {ShadowSdkSandboxActivityAuthority.class, ShadowHostActivityGroup.class})
@LazyApplication(LazyApplication.LazyLoad.ON)
public class HomedChannelDataProviderTest {

    @Test
    public void aChannelMadeFavouriteOnTheChannelPageIsSavedOnTheServer() throws Exception {
        HomedStubServer server = HomedStubServer.startAndPointApp();
        // With lazy loading on, this creates the application only after the stub is running.
        RuntimeEnvironment.getApplication();
        HostActivity home = Robolectric.buildActivity(HostActivity.class, new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME)).setup().get();
        waitFor(() -> StbApp.isLogin());
        CommonActivity.startActivity(home, 19, "频道管理");
        HostActivity host = Robolectric.buildActivity(HostActivity.class, shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()).setup().get();
        // Waits until a favourite button exists on the hosted page.
        waitFor(() -> host.getCurrentActivity().findViewById(R.id.channel_favorite_layout) != null);

        View favourite = host.getCurrentActivity().findViewById(R.id.channel_favorite_layout);
        HomedStubData.User user = null;
        // Finds the stub's record of the logged-in user; if none matches, the wait below throws on
        // null.
        for (HomedStubData.User u : server.getData().users) {
            if (u.id == StbApp.currentLogin.user_id) {
                user = u;
            }
        }
        final HomedStubData.User login = user;
        favourite.performClick();
        // The button clicked is the first one in the view tree, and the check expects it to belong
        // to the stub's first channel.
        waitFor(() -> login.favorites.contains(server.getData().channels.get(0).id));
        assertTrue(login.favorites.contains(server.getData().channels.get(0).id));
        server.stop();
    }

    static void waitFor(BooleanSupplier done) throws InterruptedException {
        for (long end = System.currentTimeMillis() + 20000; System.currentTimeMillis() < end && !done.getAsBoolean(); Thread.sleep(20)) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        }
    }
}
