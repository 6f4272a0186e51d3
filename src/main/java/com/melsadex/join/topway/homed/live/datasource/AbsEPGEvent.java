/*
 * Abstract programme-guide event whose start and end times come from subclasses; duration, live
 * status and booking state are derived from them. Identity uses the event id when non-empty,
 * otherwise the jump URL.
 */
package com.melsadex.join.topway.homed.live.datasource;

import android.text.TextUtils;

import com.melsadex.join.homed.stb.util.TimeHelper;

public abstract class AbsEPGEvent extends BaseObject {
	private static final long serialVersionUID = 5890446954126968439L;

	public abstract String getEventId();

    public abstract String getChannelId();

    public abstract long getStartTime();

    public abstract long getEndTime();

    public long getSeriesId() {
        return 0;
    }

    public abstract String getName();

    public long getDuration() {
        // Same unit as the start and end times; e.g. start 1000 and end 4600 give 3600.
        return getEndTime() - getStartTime();
    }

    public String getServiceId() {
        return "";
    }

    public int btvType = 0;

    public boolean isBooked(BussinessDataSource bds) {
        // Booking is keyed by channel id and start time, so two events on one channel with the
        // same start share one booking state.
        return bds.isEventBooked(getChannelId(), getStartTime());
    }

    @Override
    public boolean equals(Object o) {
        if (o instanceof AbsEPGEvent) {
            AbsEPGEvent ac = (AbsEPGEvent) o;
            if (!TextUtils.isEmpty(getEventId())) {
                return getEventId().equals(ac.getEventId());
            } else {
                return getJumpUrl().equals(ac.getJumpUrl());
            }
        }
        return super.equals(o);
    }

    public String getJumpUrl() {
        return null;
    }

    public int getEventStatus() {
        // Returns -1 once ended, 1 before start, 0 while running; an event ending exactly now
        // still counts as running.
        long now = TimeHelper.currentTime();
        if (getEndTime() < now)
            return -1;
        if (getStartTime() > now)
            return 1;
        return 0;
    }

    public void setChannelId(String ch_id) {

    }

    @Override
    public int hashCode() {
        if (!TextUtils.isEmpty(getEventId())) {
            return getEventId().hashCode();
        } else {
            return getJumpUrl().hashCode();
        }
    }
}
