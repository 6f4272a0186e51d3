/*
 * Logs playback and column events through LogHelper. It keeps each open column's start time keyed
 * by column id, so closeColumn can log how many seconds the column stayed open. sMe is the shared
 * instance, and its map is a plain HashMap.
 */
package com.melsadex.join.homed.stb.analytics;

import android.os.SystemClock;

import cn.melsadex.android.LogHelper;

import com.melsadex.join.homed.lib.data.homed.ProgramType;
import com.melsadex.join.homed.lib.data.media.Event;
import com.melsadex.join.homed.lib.data.media.Video;
import com.melsadex.join.topway.homed.live.datasource.AbsChannel;

import java.util.HashMap;
import java.util.Map;

/**
 * Usage events of the app (playback starts, column visits with their duration), written to the
 * log under the tag "Analytics".
 */
public class AnalyticsManager {
    static final String TAG = "Analytics";

    public static final AnalyticsManager sMe = new AnalyticsManager();

    /**
     * Maps a column id to its elapsedRealtime at opening. A second open of the same id overwrites
     * the time, and a close removes the entry.
     */
    final Map<Long, Long> columnOpenTimes = new HashMap<>();

    public void playVod(Video vodInfo, Event eventInfo) {
        // A video takes precedence over an event, and with both null nothing is logged.
        if (vodInfo != null) {
            LogHelper.i(TAG, "play vod id=" + vodInfo.video_id + ", name=" + vodInfo.video_name);
        } else if (eventInfo != null) {
            LogHelper.i(TAG, "play event id=" + eventInfo.event_id + ", name=" + eventInfo.event_name);
        }
    }

    public void playLiveChannel(AbsChannel channel) {
        if (channel != null) {
            LogHelper.i(TAG, "play channel id=" + channel.getChannelId() + ", name=" + channel.getChannelName());
        }
    }

    public void openColumn(ProgramType column) {
        if (column != null) {
            // elapsedRealtime is not affected by changes to the wall clock, so the computed stay
            // stays correct across clock adjustments.
            columnOpenTimes.put(column.id, SystemClock.elapsedRealtime());
            LogHelper.i(TAG, "open column id=" + column.id + ", name=" + column.name);
        }
    }

    /**
     * Logs how long the column was open, when its opening was seen.
     */
    public void closeColumn(ProgramType column) {
        if (column == null) {
            return;
        }
        Long opened = columnOpenTimes.remove(column.id);
        // Stay is in whole seconds, truncated: opened at 10000 ms and closed at 72500 ms gives 62.
        // A close with no recorded open logs -1.
        long stay = opened == null ? -1 : (SystemClock.elapsedRealtime() - opened) / 1000;
        LogHelper.i(TAG, "close column id=" + column.id + ", name=" + column.name + ", stay=" + stay + "s");
    }
}
