/*
 * Checks the choice showDongleMissingOrAuthInfo makes. With sLoginDeviceId at 0 it starts an
 * activity whose "_target_" extra is "auth_info". With it at 1 it shows a dialog that cannot be
 * cancelled, carries the plug-in-the-dongle text, and leaves the current activity in place.
 */
package com.melsadex.join.homed.operator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.widget.TextView;

import com.melsadex.join.homed.stb.BusinessConfig;
import com.melsadex.join.homed.stb.R;
import com.melsadex.join.homed.stb.StbApp;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/**
 * Without a login: under USB authorisation and with no dongle open the app is blocked by the
 * dongle-missing dialog; otherwise the authorisation page opens.
 */
@RunWith(RobolectricTestRunner.class)
public class UserUtilsTest {

    @After
    public void tearDown() {
        // sLoginDeviceId is static and outlives the test, so it is put back to 0 for the tests
        // that follow.
        BusinessConfig.sLoginDeviceId = 0;
    }

    @Test
    public void missingDongleBlocksOnlyUnderUsbAuth() {
        // A resumed activity gives the dialog a current activity to show over; the last assertion
        // checks that this activity is still current.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        VGateAppImpl app = (VGateAppImpl) StbApp.sApp.mOpApp;

        app.showDongleMissingOrAuthInfo();
        // With sLoginDeviceId still 0 no dialog is expected, and the started intent's "_target_"
        // extra names the page that opens.
        assertEquals("auth_info", shadowOf(StbApp.sApp).getNextStartedActivity().getStringExtra("_target_"));

        BusinessConfig.sLoginDeviceId = 1;
        app.showDongleMissingOrAuthInfo();
        Dialog dlg = ShadowDialog.getLatestDialog();
        assertTrue(dlg.isShowing());
        // A dialog that cannot be cancelled keeps the app blocked until the dongle is plugged in.
        assertFalse(shadowOf(dlg).isCancelable());
        assertEquals("请将端子插在电视机的USB插口上。", ((TextView) dlg.findViewById(R.id.name)).getText().toString());
        assertEquals(activity, StbApp.sApp.getCurrentActivity());
    }
}
