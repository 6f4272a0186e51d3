/*
 * Registers the test on the otto bus, sends the plug-in's broadcast with a net-change JSON, and
 * posts a CA ArtMessage on the bus. The two subscriber methods collect events in the order they
 * arrive, so indices 0 and 1 follow the order of the two inputs. Each step idles the main looper
 * before the events are read.
 */
package com.melsadex.join.homed.operator;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import cn.melsadex.android.otto.OttoUtils;

import com.melsadex.join.homed.stb.StbApp;
import com.melsadex.join.homed.stb.dvb.CaProxyManager;
import com.squareup.otto.Subscribe;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The ART bridge as the operator app starts it: a broadcast of the plug-in and a message on the bus
 * become the app's events.
 */
@RunWith(RobolectricTestRunner.class)
public class ArtMessageChannelTest {
    /**
     * Holds the events in the order the bus delivered them.
     */
    final List<Object> events = new ArrayList<>();

    @Subscribe
    public void onNet(ArtMessageChannel.OttoUsbNetState e) {
        events.add(e);
    }

    @Subscribe
    public void onCa(CaProxyManager.MsgTsWatchStart e) {
        events.add(e);
    }

    @Test
    public void netChangeBroadcastAndCaErrorBecomeEvents() {
        // Idling the main looper first lets work queued at app start run before the test
        // registers.
        shadowOf(Looper.getMainLooper()).idle();
        // Otto finds the @Subscribe methods by their parameter types.
        OttoUtils.getBus().register(this);
        StbApp.sApp.sendBroadcast(new Intent(ArtMessageChannel.ACTION_RECEIVE)
                .putExtra(ArtMessageChannel.EXTRA_NAME, ArtMessageChannel.MSG_PLAYCUBE)
                .putExtra(ArtMessageChannel.EXTRA_MSG, "{\"action\":\"notifyNetChange\",\"state\":\"online\"}"));
        shadowOf(Looper.getMainLooper()).idle();
        // The "online" state is expected to arrive in the event as the integer 1.
        assertEquals(1, ((ArtMessageChannel.OttoUsbNetState) events.get(0)).state);
        // The raw state string is also kept in the static netState.
        assertEquals("online", ArtMessageChannel.netState);

        OttoUtils.getBus().post(new ArtMessage(ArtMessageChannel.MSG_CA,
                "{\"action\":\"DescrError\",\"tick\":7,\"msg\":\"no rights\",\"freq\":251000,\"pn\":101}"));
        shadowOf(Looper.getMainLooper()).idle();
        CaProxyManager.MsgTsWatchStart ca = (CaProxyManager.MsgTsWatchStart) events.get(1);
        assertEquals(7, ca.tick);
        assertEquals(Collections.singletonList("no rights"), ca.notice);
        // Unregistering keeps this test object off the shared bus.
        OttoUtils.getBus().unregister(this);
    }
}
