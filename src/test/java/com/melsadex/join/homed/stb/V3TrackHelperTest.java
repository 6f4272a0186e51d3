package com.melsadex.join.homed.stb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.melsadex.info.ICManager;
import com.melsadex.info.collector.ICollectorManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * A channel switch is reported to the bound collector service as a live message and a
 * heartbeat.
 */
@RunWith(RobolectricTestRunner.class)
public class V3TrackHelperTest {

    @Test
    public void channelSwitchReachesTheCollector() throws Exception {
        BlockingQueue<String> reports = new LinkedBlockingQueue<>();
        ICollectorManager collector = ICManager.mCMService;
        ICManager.mCMService = new ICollectorManager.Stub() {
            @Override
            public void reportMsg(String type, String time, String msg) {
                reports.add(type + " " + msg);
            }
        };
        try {
            V3TrackHelper.me.trackChannelSwitch(1);
            String live = reports.poll(10, TimeUnit.SECONDS);
            assertTrue(live, live.startsWith("0101 "));
            assertTrue(live, live.contains("<(A,1)>") && live.contains("<(PA,0)>"));
            assertEquals("0701", reports.poll(10, TimeUnit.SECONDS).substring(0, 4));
        } finally {
            ICManager.mCMService = collector;
        }
    }
}
