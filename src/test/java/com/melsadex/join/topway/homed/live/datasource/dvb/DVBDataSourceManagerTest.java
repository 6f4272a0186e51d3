/*
 * Sorts three DVB channels, created out of order, with DVBDataSourceManager.NumberComparator and
 * checks the names come out CH1, CH2, CH3. The config runs with a plain Application instead of the
 * app's own class.
 */
package com.melsadex.join.topway.homed.live.datasource.dvb;

import static org.junit.Assert.assertEquals;

import android.app.Application;

import com.melsadex.join.topway.homed.live.datasource.AbsChannel;
import com.melsadex.join.topway.homed.live.navi.DatabaseObjects;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import velririx.toolkit.db.DatabaseObjectification;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class DVBDataSourceManagerTest {

    /**
     * Builds a channel from database objects; the given number goes into the key, into the name as
     * "CH" plus the number, and into the third constructor argument.
     */
    static AbsChannel channel(int number) {
        return new DVBChannel(new DatabaseObjects.LiveChannel(new DatabaseObjectification.Channel(
                new DatabaseObjectification.ChannelKey(474000, number), "CH" + number, number, 1, 1)));
    }

    @Test
    public void circleChannelsAreSortedByTheirNumbers() {
        // Created in the order 3, 1, 2, so neither input order nor its reverse is already sorted.
        List<AbsChannel> circle = new ArrayList<>(Arrays.asList(channel(3), channel(1), channel(2)));
        Collections.sort(circle, new DVBDataSourceManager.NumberComparator());
        // Joins the names in sorted order, so one assertion checks all three positions.
        assertEquals("CH1 CH2 CH3", circle.get(0).getChannelName() + " " + circle.get(1).getChannelName() + " " + circle.get(2).getChannelName());
    }
}
