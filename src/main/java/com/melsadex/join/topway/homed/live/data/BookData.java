/*
 * Row model of the book_data table: each public field is tied by @_Field to its column, and
 * HomedBusinessDataSource reads and writes it through AbsContentProvider.fromCursor and toValues.
 */
package com.melsadex.join.topway.homed.live.data;

import com.melsadex.join.topway.homed.live.provider._Field;
import com.melsadex.join.topway.homed.live.provider._Table;

/**
 * A booked event in live.db (LiveTVProvider); times in ms.
 */
@_Table(table = "book_data")
public class BookData {
    public static final String TABLE = "book_data";

    @_Field(field = "channel_id")
    public String channelId;
    @_Field(field = "service_id")
    public int serviceId;
    @_Field(field = "event_id")
    public String eventId;
    @_Field(field = "event_name")
    public String eventName;
    @_Field(field = "start_time")
    public long startTime;
    @_Field(field = "end_time")
    public long endTime;
}
