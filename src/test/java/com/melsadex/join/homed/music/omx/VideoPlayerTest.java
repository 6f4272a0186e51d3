/*
 * Registers a fake raw audio track for a file path with ShadowMediaExtractor and a pass-through
 * decoder with ShadowMediaCodec, then runs VideoPlayer on that path. A listener counts the PCM
 * bytes written to any AudioTrack, and the test checks that some arrived before it stops the
 * player.
 */
package com.melsadex.join.homed.music.omx;

import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.media.MediaFormat;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaExtractor;
import org.robolectric.shadows.util.DataSource;

import java.util.concurrent.atomic.AtomicInteger;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class VideoPlayerTest {

    @Test
    public void theAudioTrackOfAFileIsDecodedToTheSpeaker() throws Exception {
        ShadowMediaExtractor.addTrack(DataSource.toDataSource("/sdcard/clip.mp4"),
                MediaFormat.createAudioFormat("audio/raw", 44100, 2), new byte[8192]);
        // a decoder that hands its input on as PCM
        ShadowMediaCodec.addDecoder("audio/raw", new ShadowMediaCodec.CodecConfig(1024, 1024, (in, out) -> out.put(in)));
        AtomicInteger heard = new AtomicInteger();
        ShadowAudioTrack.addAudioDataListener((track, pcm, format) -> heard.addAndGet(pcm.length));
        VideoPlayer player = new VideoPlayer(null);
        player.setDataSource("/sdcard/clip.mp4");

        // run is called directly on the test thread, not through a new Thread.
        player.run();
        // Polls up to 50 times at 100 ms, about five seconds, and stops as soon as any byte has
        // been heard.
        for (int i = 0; i < 50 && heard.get() == 0; i++) {
            Thread.sleep(100);
        }
        player.stop();

        assertTrue(heard.get() > 0);
    }
}
