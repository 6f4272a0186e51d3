package com.melsadex.join.homed.operator.usb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.melsadex.join.homed.stb.HostActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

/**
 * The firmware page ("dongle_upgrade") flashes nothing while no dongle is open.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h720dp")
public class DongleUpgradeFragmentTest {

    @Test
    public void upgradePageRefusesWithoutDongle() {
        Robolectric.buildActivity(HostActivity.class,
                DongleUpgradeFragment.getUpgradeIntent(1, "fat0", "2", "/data/local/tmp/fat0.img", null)).setup();
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);

        assertEquals("dongle_upgrade", HostActivity.getCurrentId());
        Dialog dlg = ShadowDialog.getLatestDialog();
        assertTrue(dlg.isShowing());
        assertTrue(texts(dlg.getWindow().getDecorView()).contains("dongle 未连接"));
    }

    static String texts(View v) {
        StringBuilder sb = new StringBuilder(v instanceof TextView ? ((TextView) v).getText() + "|" : "");
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            sb.append(texts(((ViewGroup) v).getChildAt(i)));
        }
        return sb.toString();
    }
}
