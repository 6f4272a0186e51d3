/*
 * Locks channel 4002 for alice on the server, then zaps to it with CHANNEL_UP. The password
 * fragment (id 34) must be added, and only "live/4001" must have played. Two PINs are then typed
 * with the digit keys, and each is confirmed by moving RIGHT to R.id.enter and pressing OK. At the
 * end the fragment must be gone and "live/4002" played, so the last PIN, "111111", is the one
 * expected to open the channel.
 */
package com.melsadex.join.topway.homed.live.ui.v2018;

import static com.melsadex.join.topway.homed.live.LiveForHomeActivityTest.key;
import static com.melsadex.join.topway.homed.live.LiveForHomeActivityTest.playedStreams;
import static com.melsadex.join.topway.homed.live.LiveForHomeActivityTest.settle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.KeyEvent;
import android.widget.TextView;

import com.melsadex.join.homed.stb.EntryRouter;
import com.melsadex.join.homed.stb.HostActivity;
import com.melsadex.join.homed.stb.R;
import com.melsadex.join.topway.homed.live.LiveActivity;

import homedstub.HomedStubServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.experimental.LazyApplication;

import java.util.Arrays;
import java.util.List;

/**
 * A channel the user locked asks for the family's parental password, typed and confirmed with the remote; a wrong one
 * keeps it dark, the right one plays it.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h720dp-land-television-mdpi")
@LazyApplication(LazyApplication.LazyLoad.ON)
public class PswInputFragmentTest {

    @Test
    public void aLockedChannelPlaysOnlyAfterTheParentalPassword() throws Exception {
        // The lock is stored for alice before the app starts, so the channel list the app loads
        // already carries it.
        HomedStubServer.startAndPointApp().getData().userByName("alice").locks.add(4002L);
        RuntimeEnvironment.getApplication();
        List<String> played = playedStreams(3600 * 1000);
        ActivityController<HostActivity> controller = Robolectric.buildActivity(HostActivity.class, EntryRouter.getLive()).setup();
        HostActivity host = controller.get();
        settle(3000);
        // CHANNEL_UP moves from the first channel, 4001, to 4002, the one locked above.
        key(host, KeyEvent.KEYCODE_CHANNEL_UP);
        settle(2000);
        LiveActivity live = (LiveActivity) host.getCurrentActivity();
        assertTrue(live.getUIManager().isFragmentAdded(34));
        assertEquals(Arrays.asList("live/4001"), played);

        // Nothing is asserted between the two tries. Only after both is the test expected to see
        // the channel opened, by the second PIN.
        for (String pin : new String[]{"000000", "111111"}) {
            // OK first puts the input in focus so the digit keys land in it.
            key(host, KeyEvent.KEYCODE_DPAD_CENTER);
            for (char c : pin.toCharArray()) {
                // Digit key codes are consecutive from KEYCODE_0, so the character '7' gives
                // KEYCODE_0 + 7, which is KEYCODE_7.
                key(host, KeyEvent.KEYCODE_0 + c - '0');
            }
            // The whole PIN must be in the input as typed, six digits, before confirming.
            assertEquals(pin, ((TextView) live.findViewById(R.id.input)).getText().toString());
            // the remote reaches the confirm button from the input
            key(host, KeyEvent.KEYCODE_DPAD_RIGHT);
            assertTrue(live.findViewById(R.id.enter).isFocused());
            key(host, KeyEvent.KEYCODE_DPAD_CENTER);
            settle(1500);
        }
        assertFalse(live.getUIManager().isFragmentAdded(34));
        assertEquals(Arrays.asList("live/4001", "live/4002"), played);
        controller.pause().stop().destroy();
    }
}
