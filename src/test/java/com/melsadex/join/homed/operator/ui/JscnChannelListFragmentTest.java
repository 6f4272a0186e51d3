package com.melsadex.join.homed.operator.ui;

import static com.melsadex.join.topway.homed.live.LiveForHomeActivityTest.key;
import static com.melsadex.join.topway.homed.live.LiveForHomeActivityTest.settle;
import static com.melsadex.join.topway.homed.live.LiveForHomeActivityTest.texts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.KeyEvent;
import android.view.View;

import androidx.test.platform.app.InstrumentationRegistry;

import com.melsadex.join.homed.stb.EntryRouter;
import com.melsadex.join.homed.stb.HostActivity;
import com.melsadex.join.homed.stb.R;
import com.melsadex.join.homed.stb.StringConfig;
import com.melsadex.join.topway.homed.live.LiveActivity;
import com.melsadex.join.topway.homed.live.base.UIFragment;

import homedstub.HomedStubData;
import homedstub.HomedStubServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.experimental.LazyApplication;

import java.util.List;

/**
 * The channel list that the info bar's menu opens: DOWN moves through its rows, each showing number, name and
 * programme side by side, and plays the focused channel; one the user has not bought shows its prompt beside the list.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h720dp-land-television-mdpi")
@LazyApplication(LazyApplication.LazyLoad.ON)
public class JscnChannelListFragmentTest {

    @Test
    public void downMovesThroughTheRowsPastAnUnboughtChannel() throws Exception {
        // a box has no touch screen
        InstrumentationRegistry.getInstrumentation().setInTouchMode(false);
        HomedStubServer stub = HomedStubServer.startAndPointApp();
        HomedStubData.Item sports = stub.getData().channels.get(3);
        String onAir = stub.getData().eventAt(sports, System.currentTimeMillis() / 1000).name;
        RuntimeEnvironment.getApplication();
        ActivityController<HostActivity> controller = Robolectric.buildActivity(HostActivity.class, EntryRouter.getLive()).setup();
        HostActivity host = controller.get();
        settle(3000);
        LiveActivity live = (LiveActivity) host.getCurrentActivity();
        key(host, KeyEvent.KEYCODE_MENU);
        settle(300);
        key(host, KeyEvent.KEYCODE_DPAD_CENTER);
        settle(500);

        // 003 is in a package alice has not bought
        for (int i = 0; i < 3; i++) {
            key(host, KeyEvent.KEYCODE_DPAD_DOWN);
            settle(1000);
        }
        UIFragment ui = live.getUIManager().getCurrentFragment();
        assertTrue(String.valueOf(ui), ui instanceof JscnChannelListFragment);
        View row = ui.getView().findFocus();
        // the programme on air now (or, past a slot's end during the test, the next one)
        String next = stub.getData().eventAt(sports, System.currentTimeMillis() / 1000).name;
        assertTrue(texts(row).toString(), List.of(List.of("004", "体育频道", onAir), List.of("004", "体育频道", next)).contains(texts(row)));
        assertEquals("体育频道", live.getStationManager().getPlayChannel().getChannelName());
        assertTrue(texts(live.getWindow().getDecorView()).contains(StringConfig.sLiveChannelNotPurchased));
        View num = row.findViewById(R.id.chnl_num);
        View name = row.findViewById(R.id.chnl_name);
        View event = row.findViewById(R.id.event_name);
        assertTrue(num.getRight() + " " + name.getLeft() + " " + name.getRight() + " " + event.getLeft(),
                num.getRight() <= name.getLeft() && name.getRight() <= event.getLeft() && event.getRight() <= row.getWidth());
        controller.pause().stop().destroy();
    }
}
