/*
 * Swaps ICManager's static collector for a stub that queues every reportMsg call as "type
 * message". It then drives V3TrackHelper and reads the queue in order. The real collector is
 * restored in finally, so later tests see the original. Polls wait up to ten seconds, since
 * reports may arrive on another thread.
 */
package com.melsadex.join.homed.stb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import com.melsadex.info.ICManager;
import com.melsadex.info.collector.ICollectorManager;
import com.melsadex.join.homed.lib.data.ad.ListAd;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * A channel switch is reported to the bound collector service as a live message and a
 * heartbeat; an image ad's click is reported apart from its showing.
 */
@RunWith(RobolectricTestRunner.class)
public class V3TrackHelperTest {

    @Test
    public void channelSwitchReachesTheCollector() throws Exception {
        BlockingQueue<String> reports = new LinkedBlockingQueue<>();
        // The current collector is saved so the finally block can put it back even if an assertion
        // fails.
        ICollectorManager collector = ICManager.mCMService;
        ICManager.mCMService = new ICollectorManager.Stub() {
            @Override
            public void reportMsg(String type, String time, String msg) {
                // Type, then a space, then the message. That lets the checks below test the type
                // with startsWith and its first four characters.
                reports.add(type + " " + msg);
            }
        };
        try {
            V3TrackHelper.me.trackChannelSwitch(1);
            // A null here means nothing was reported within ten seconds, and the next line then
            // fails the test.
            String live = reports.poll(10, TimeUnit.SECONDS);
            assertTrue(live, live.startsWith("0101 "));
            // The message carries fields written as <(KEY,value)>; the live report must contain A
            // with 1 and PA with 0.
            assertTrue(live, live.contains("<(A,1)>") && live.contains("<(PA,0)>"));
            // The second report must follow the live one in the queue and have a different type.
            assertEquals("0701", reports.poll(10, TimeUnit.SECONDS).substring(0, 4));
        } finally {
            ICManager.mCMService = collector;
        }
    }

    @Test
    public void adClickIsReportedWithAnotherActionThanItsShowing() throws Exception {
        BlockingQueue<String> reports = new LinkedBlockingQueue<>();
        ICollectorManager collector = ICManager.mCMService;
        ICManager.mCMService = new ICollectorManager.Stub() {
            @Override
            public void reportMsg(String type, String time, String msg) {
                reports.add(type + " " + msg);
            }
        };
        try {
            ListAd ad = new ListAd();
            ad.adsoltid = "9001";
            ad.adid = "77";
            ad.ad_url = "http://127.0.0.1/ad.png";
            ad.clk_url = "http://127.0.0.1/ad.html";
            // The showing is reported before the click, so the first poll is expected to return
            // the showing's report.
            V3TrackHelper.me.adShowedListener.onAdShowed(null, ad);
            V3TrackHelper.me.adOnClickListener.onAdClick(ad);
            String shown = reports.poll(10, TimeUnit.SECONDS);
            String clicked = reports.poll(10, TimeUnit.SECONDS);
            assertTrue(shown, shown.startsWith("0121 ") && shown.contains("<(A,1)>"));
            assertTrue(clicked, clicked.startsWith("0121 ") && clicked.contains("<(A,"));
            // The regex keeps only the value of the A field: "...<(A,1)>..." becomes "1".
            String shownAction = shown.replaceAll(".*<\\(A,([^)]*)\\)>.*", "$1");
            String clickedAction = clicked.replaceAll(".*<\\(A,([^)]*)\\)>.*", "$1");
            // The clicked message is the failure text, and the two A values must differ.
            assertNotEquals(clicked, shownAction, clickedAction);
        } finally {
            ICManager.mCMService = collector;
        }
    }
}
