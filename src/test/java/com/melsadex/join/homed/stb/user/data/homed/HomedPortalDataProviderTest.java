/*
 * Checks that switching portals through HomedPortalDataProvider stores the new portal and one of
 * that portal's own styles on the stub server. After the home HostActivity is logged in, a
 * provider is made by hand and given the home activity. It also gets a style list holding only
 * style 9, as if kept from an earlier portal, and is asked to switch to portal 2. The test then
 * polls alice's record on the stub until its portal is 2.
 */
package com.melsadex.join.homed.stb.user.data.homed;

import static com.melsadex.join.homed.stb.user.data.homed.HomedChannelDataProviderTest.waitFor;
import static org.junit.Assert.assertEquals;

import android.content.Intent;

import com.melsadex.join.homed.lib.data.application.portal.RespPortalList;
import com.melsadex.join.homed.lib.data.application.portal.RespPortalStyleList;
import com.melsadex.join.homed.stb.HostActivity;
import com.melsadex.join.homed.stb.ShadowHostActivityGroup;
import com.melsadex.join.homed.stb.ShadowSdkSandboxActivityAuthority;
import com.melsadex.join.homed.stb.StbApp;

import homedstub.HomedStubData;
import homedstub.HomedStubServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.experimental.LazyApplication;

import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
@Config(application = StbApp.class, qualifiers = "w1280dp-h720dp",
        shadows = {ShadowSdkSandboxActivityAuthority.class, ShadowHostActivityGroup.class})
@LazyApplication(LazyApplication.LazyLoad.ON)
public class HomedPortalDataProviderTest {

    @Test
    public void aSwitchToAnotherPortalPostsAStyleOfThatPortal() throws Exception {
        HomedStubServer server = HomedStubServer.startAndPointApp();
        RuntimeEnvironment.getApplication();
        HostActivity home = Robolectric.buildActivity(HostActivity.class, new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME)).setup().get();
        waitFor(() -> StbApp.isLogin());
        HomedPortalDataProvider provider = new HomedPortalDataProvider();
        // Set by hand because no page creates the provider here.
        provider.mActivity = home;
        // the styles kept from the portal chosen before
        RespPortalStyleList.PortalStyle earlier = new RespPortalStyleList.PortalStyle();
        earlier.style_id = 9;
        provider.mStyleList = Collections.singletonList(earlier);
        RespPortalList.Portal portal = new RespPortalList.Portal();
        portal.portal_id = 2;
        provider.switch_portal(portal);

        HomedStubData.User alice = server.getData().userByName("alice");
        waitFor(() -> alice.portalId == 2);
        assertEquals(2, alice.portalId);
        // Style 1 rather than the kept 9 shows that the provider did not post the style left from
        // the earlier portal.
        assertEquals(1, alice.styleId);
        server.stop();
    }
}
