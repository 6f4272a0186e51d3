/*
 * Saves a channel through SharedPreferencesManager, stores its channel id under a separate key,
 * and reads the channel back as an AbsChannel from the player plug-in of the running StbApp. It
 * then compares the name, frequency, service id and channel id.
 */
package com.melsadex.join.homed.stb;

import static org.junit.Assert.assertEquals;

import com.melsadex.join.homed.stb.util.SharedPreferencesManager;
import com.melsadex.join.topway.homed.live.LiveTVProvider;
import com.melsadex.join.topway.homed.live.datasource.AbsChannel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * The player plug-in's last live channel is the one live TV saved, read back through the live-TV
 * provider that other apps read as well.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = StbApp.class)
public class BasePlayerAppTest {

    @Test
    public void theLastLiveChannelComesFromTheLiveTvProvider() {
        // Registering LiveTVProvider under its authority lets content-resolver queries to that
        // authority reach it inside Robolectric; without it no provider would answer.
        Robolectric.setupContentProvider(LiveTVProvider.class, LiveTVProvider.AUTHORITY);
        SharedPreferencesManager saved = SharedPreferencesManager.getInstance(RuntimeEnvironment.getApplication());
        // Of the five values, only the name, the 35600000 frequency and service id 101 are
        // asserted; 12 and 3 are passed but not checked.
        saved.saveChannelData("新闻频道", 12, 35600000L, 101, 3);
        // The id is a separate preference, yet getChannelId must return "4201", so the read path
        // has to pick up this key as well.
        saved.putValueString("channel_id", "4201");

        AbsChannel last = StbApp.sApp.mPlayerApp.getLastLiveChannel();
        assertEquals("新闻频道", last.getChannelName());
        assertEquals(35600000L, last.getFrequency());
        assertEquals(101, last.getServiceId());
        assertEquals("4201", last.getChannelId());
    }
}
