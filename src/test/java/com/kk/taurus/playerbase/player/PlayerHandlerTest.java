/*
 * Checks that sendRelease returns after a play request was queued on a handler thread, when
 * neither request has a player.
 */
package com.kk.taurus.playerbase.player;

import static org.junit.Assert.assertFalse;

import android.os.HandlerThread;

import com.kk.taurus.playerbase.entity.DataSource;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PlayerHandlerTest {

    @Test
    public void releaseOfARequestWithoutPlayerAfterAPlayReturns() throws Exception {
        HandlerThread looper = new HandlerThread("player");
        looper.start();
        PlayerHandler handler = new PlayerHandler(looper.getLooper());
        handler.sendPlay(new PlayerHandler.PlayRequest(null, new DataSource()), 1);
        // Release runs on its own thread and is joined with a 10-second limit, so a wait that
        // never ends fails the assert instead of hanging the test.
        Thread caller = new Thread(() -> handler.sendRelease(new PlayerHandler.PlayRequest(null, new DataSource())));
        caller.start();
        caller.join(10000);

        assertFalse("sendRelease still waits", caller.isAlive());
        // Stops the handler thread's looper.
        looper.quit();
    }
}
