package com.melsadex.join.homed.operator.usb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

import cn.melsadex.android.otto.OttoUtils;

import com.melsadex.join.homed.stb.EntryRouter;
import com.melsadex.join.homed.stb.HostActivity;
import com.melsadex.join.homed.stb.StbApp;
import com.melsadex.join.homed.stb.stub.StubActivityX;
import com.melsadex.join.iot.usb_dongle.DongleProtocol;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

/**
 * The dongle pages DongleManager registers by id, opened as the app opens them.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h720dp")
public class DonglePagesTest {

    static View open(String id) {
        Robolectric.buildActivity(HostActivity.class, EntryRouter.getHostedEntry(id)).setup();
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertEquals(id, HostActivity.getCurrentId());
        Activity page = StbApp.sApp.getCurrentActivity();
        return page.getWindow().getDecorView();
    }

    static <T extends View> T find(View v, Class<T> type) {
        if (type.isInstance(v)) return type.cast(v);
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            T found = find(((ViewGroup) v).getChildAt(i), type);
            if (found != null) return found;
        }
        return null;
    }

    @Test
    public void irCodeIsNotSentWithoutDongle() {
        View root = open("dongle_ir_test");
        EditText code = find(root, EditText.class);
        code.setText("00ff12ed");
        code.onEditorAction(EditorInfo.IME_ACTION_DONE);
        assertTrue(DongleUpgradeFragmentTest.texts(root).contains("Dongle未连接"));
    }

    @Test
    public void debugPageListsTheDriverLog() {
        View root = open("dongle_debug");
        assertTrue(DongleManager.sMe.protocol.debugMsg);
        OttoUtils.getBus().post(new DongleProtocol.OttoDongleDebugMsg("rc paired"));
        ShadowLooper.idleMainLooper();
        assertTrue(DongleUpgradeFragmentTest.texts(root).contains("rc paired"));
    }

    @Test
    public void deviceInfoShowsTheReportedBaseInfo() throws Exception {
        // an overlay is stacked over the current page in its own activity
        Robolectric.buildActivity(HostActivity.class, EntryRouter.getHostedEntry("device_info")).setup();
        Intent overlay = shadowOf(StbApp.sApp).getNextStartedActivity();
        assertEquals(DeviceInfoOverlay.class.getName(), overlay.getStringExtra("fragment"));
        View root = Robolectric.buildActivity(StubActivityX.class, overlay).setup().get().getWindow().getDecorView();
        for (int i = 0; i < 200 && !DongleUpgradeFragmentTest.texts(root).contains("package_name: "); i++) {
            Thread.sleep(10);
            ShadowLooper.idleMainLooper();
        }
        assertTrue(DongleUpgradeFragmentTest.texts(root).contains("package_name: " + StbApp.sApp.getPackageName()));
    }
}
