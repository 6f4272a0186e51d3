/*
 * Starts HostActivity on the live entry with the "_boot_to_live_" extra against HomedStubServer,
 * with BusinessConfig.sEnableShowModeSettingDialog turned on. After the app settles, the test
 * takes the latest dialog and clicks the first view showing the confirm label. It then checks the
 * persist.sys.homed.launch_to property as read through SysUtils. The settle helper from
 * LiveForHomeActivityTest runs the main looper and real time together.
 */
package com.melsadex.join.topway.homed.live;

import static com.melsadex.join.topway.homed.live.LiveForHomeActivityTest.settle;
import static org.junit.Assert.assertEquals;

import android.app.Dialog;
import android.view.View;

import cn.melsadex.android.reflect.SysUtils;

import com.melsadex.join.homed.stb.BusinessConfig;
import com.melsadex.join.homed.stb.EntryRouter;
import com.melsadex.join.homed.stb.HostActivity;

import homedstub.HomedStubServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;

/**
 * A box that booted to live asks whether to keep that mode; confirming stores it on the server and on the box.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h720dp-land-television-mdpi")
@LazyApplication(LazyApplication.LazyLoad.ON)
public class LiveActivityTest {

    @Test
    public void bootToLiveOffersTheModeAndConfirmingStoresIt() throws Exception {
        // The stub is started before the application exists; with lazy loading on, the next line
        // is what creates it.
        HomedStubServer.startAndPointApp();
        RuntimeEnvironment.getApplication();
        // The flag is static, so it is set before the activity is built.
        BusinessConfig.sEnableShowModeSettingDialog = true;
        ActivityController<HostActivity> controller = Robolectric.buildActivity(HostActivity.class,
                EntryRouter.getLive().putExtra("_boot_to_live_", true)).setup();
        settle(3000);
        Dialog dialog = ShadowDialog.getLatestDialog();
        ArrayList<View> confirm = new ArrayList<>();
        // Collects views showing the exact label; get(0) throws if the dialog has none.
        dialog.getWindow().getDecorView().findViewsWithText(confirm, "确认设置", View.FIND_VIEWS_WITH_TEXT);
        confirm.get(0).performClick();
        settle(1000);
        // Passing null as the default means a missing property fails the check rather than
        // matching.
        assertEquals("0", SysUtils.getAppOrSysProp("persist.sys.homed.launch_to", null));
        // The activity is torn down so its players and timers do not run into the next test.
        controller.pause().stop().destroy();
    }
}
