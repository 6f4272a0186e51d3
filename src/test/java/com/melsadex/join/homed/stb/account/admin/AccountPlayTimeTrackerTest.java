/*
 * Drives AccountPlayTimeTracker's daily and single-play limits by advancing the main looper's
 * clock, so that timers scheduled on it fire. The first test also listens on the shared Otto bus
 * for the limit-reached event. After a limit is reached, onPlayStart refuses further play until
 * the limit is reset or cleared.
 */
package com.melsadex.join.homed.stb.account.admin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import cn.melsadex.android.otto.OttoUtils;

import com.squareup.otto.Subscribe;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class AccountPlayTimeTrackerTest {
    /**
     * Each event posted to the bus while the listener is registered ends up in this list.
     */
    final List<Object> events = new ArrayList<>();
    final Object listener = new Object() {
        @Subscribe
        public void onReached(AccountPlayTimeTracker.OttoAccountPlayTimeReached e) {
            events.add(e);
        }
    };

    /**
     * Idling the main looper for a given time advances its clock and runs any delayed messages
     * that fall due.
     */
    void play(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    @Test
    public void dailyLimitStopsThePlayAndRefusesTheNext() {
        OttoUtils.getBus().register(listener);
        AccountPlayTimeTracker t = new AccountPlayTimeTracker();
        t.reset(20 * 60_000L, 30 * 60_000L);
        // Passing null is accepted, and true means playing may begin.
        assertTrue(t.onPlayStart(null));
        // Nine minutes in, no limit is reached yet and no event has been posted.
        play(9 * 60_000L);
        assertFalse(t.isPlayTimeReached());
        assertTrue(events.isEmpty());

        // One more minute (ten in all) triggers exactly one event and the daily lock.
        play(60_000L);
        assertEquals(1, events.size());
        assertTrue(t.isDailyPlaytimeReached());
        assertEquals(AccountPlayTimeTracker.LOCK_DAILY, t.getLockType());
        assertFalse(t.onPlayStart(null));
        // a lifted limit lets it play again
        t.reset(0, 0);
        assertTrue(t.onPlayStart(null));
        // The bus is shared, so the listener is removed to keep it from collecting other tests'
        // events.
        OttoUtils.getBus().unregister(listener);
    }

    @Test
    public void singleLimitCountsOnlyPlayingTimeUntilCleared() {
        AccountPlayTimeTracker t = new AccountPlayTimeTracker();
        // A one-minute single limit that only counts time between onPlayStart and onPlayStop.
        t.resetSingle(0, 60_000L);
        assertTrue(t.onPlayStart(null));
        play(40_000L);
        t.onPlayStop();
        // Ten idle minutes after the stop add nothing, so the limit is still not reached.
        play(10 * 60_000L);
        assertFalse(t.isSinglePlayTimeReached());
        assertTrue(t.onPlayStart(null));
        // 40 s before the stop plus these 20 s make the 60 s limit, so the single lock is set.
        play(20_000L);
        assertEquals(AccountPlayTimeTracker.LOCK_SINGLE, t.getLockType());
        assertFalse(t.onPlayStart(null));
        // Clearing the single lock lets the next start through.
        t.clearSingle();
        assertTrue(t.onPlayStart(null));
    }
}
