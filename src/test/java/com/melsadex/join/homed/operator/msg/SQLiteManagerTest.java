/*
 * Stores four programme events through SQLiteManager.appendEvents and reads them back with
 * getEvents by frequency, program number and time window. The expected results pin which events a
 * given window selects.
 */
package com.melsadex.join.homed.operator.msg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.melsadex.join.homed.operator.msg.DatabaseObjectification.ProgramEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class SQLiteManagerTest {
    static final long FREQ = 251000000L;

    @Test
    public void storesEventsAndAnswersByChannelAndTime() {
        SQLiteManager store = new SQLiteManager(RuntimeEnvironment.getApplication(), null);
        // All four events share one frequency; three belong to program 101 and one to program 102.
        ArrayList<ProgramEvent> events = new ArrayList<>(Arrays.asList(
                new ProgramEvent(FREQ, 101, 1, "news", 1000, 2000),
                new ProgramEvent(FREQ, 101, 2, "film", 2000, 3000),
                new ProgramEvent(FREQ, 102, 3, "sport", 2000, 3000),
                new ProgramEvent(FREQ, 101, 4, "late", 3000, 5000)));
        assertTrue(store.appendEvents(events, 1000, 5000));

        // Of program 101's events only film, 2000–3000, lies wholly inside 1500–4000. News starts
        // at 1000 and late ends at 5000, and both are left out.
        ArrayList<ProgramEvent> got = store.getEvents(FREQ, 101, 1500, 4000);
        assertEquals(1, got.size());
        assertEquals("film", got.get(0).getEventName());
        assertEquals(2, got.get(0).getEventId());
        // A window of 0 to 0 returns all three events of program 101, whatever their times.
        assertEquals(3, store.getEvents(FREQ, 101, 0, 0).size());
        // neither frequency nor program: no query
        assertNull(store.getEvents(0, 0, 1000, 2000));
    }
}
