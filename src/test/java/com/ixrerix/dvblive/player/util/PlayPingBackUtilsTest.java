/*
 * Sends one play pingback through PlayPingBackUtils to SdkServer and decodes the raw body as a
 * Play protobuf message. The fields set on the message body must come back in the decoded message.
 * So must the province passed to PingBackUtils.init and the timestamp argument.
 */
package com.ixrerix.dvblive.player.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.Application;

import cn.ixrerix.dvblivesdk.android.Play;

import com.ixrerix.dvblive.SdkServer;
import com.ixrerix.dvblive.base.utils.PingBackUtils;
import com.ixrerix.dvblive.player.protobuf.data.PlayDvbMessageBody;
import com.ixrerix.dvblive.player.protobuf.rule.PlayType;
import com.ixrerix.dvblive.player.protobuf.rule.VideoType;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class PlayPingBackUtilsTest {

    @Test
    public void playPingbackReachesTheServerAsAPlayMessage() throws Exception {
        SdkServer server = SdkServer.get();
        // Sets the province that the decoded message carries in its base fields.
        PingBackUtils.init("JS");
        PlayDvbMessageBody body = new PlayDvbMessageBody();
        body.setPlayType(PlayType.RESUME_AFTER_BLOCK);
        body.setVideoType(VideoType.LIVE);
        body.setBlockDuration(1500);
        body.setContentid("c1");
        // Pingbacks from earlier tests stay on the shared server, so the new one is found at this
        // index.
        int before = server.pingbacks.size();

        PlayPingBackUtils.sendPlayPingBack(RuntimeEnvironment.getApplication(), body, 1700000000000L, 0);
        SdkServer.await(() -> server.pingbacks.size() > before);

        Play play = Play.parseFrom(server.pingbacks.get(before));
        // The enum fields travel as their int values.
        assertEquals(PlayType.RESUME_AFTER_BLOCK.intValue(), play.getPt());
        assertEquals(VideoType.LIVE.intValue(), play.getVt());
        assertEquals(1500, play.getBm());
        assertEquals("c1", play.getContentid());
        assertEquals("JS", play.getBase().getProvince());
        // The millisecond time passed in comes back as a decimal string in the base fields.
        assertEquals("1700000000000", play.getBase().getTS());
        // values left unset are not sent, and read back as the message defaults
        assertFalse(play.hasPl());
        assertEquals(-99, play.getPl());
    }
}
