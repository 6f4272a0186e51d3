/*
 * Adapts one EIT program event to AbsEPGEvent for a channel. The ids are copied as strings at
 * construction, while the name and times are read from the wrapped event on each call.
 */
package com.melsadex.join.homed.operator.channel;

import com.melsadex.join.homed.operator.msg.DatabaseObjectification;
import com.melsadex.join.topway.homed.live.datasource.AbsChannel;
import com.melsadex.join.topway.homed.live.datasource.AbsEPGEvent;

public class ExtEitEvent extends AbsEPGEvent {

	public ExtEitEvent(AbsChannel ch, DatabaseObjectification.ProgramEvent e) {
		channelId = ch.getChannelId();
		eventId = "" + e.getEventId();

		event = e;
	}

	private final String channelId;
	private final String eventId;
	
	/**
	 * Transient, so Java serialization keeps only the two ids.
	 */
	private transient DatabaseObjectification.ProgramEvent event;
	
	@Override
	public String getChannelId() {
		return channelId;
	}

	@Override
	public String getEventId() {
		return eventId;
	}

	@Override
	public String getName() {
		return event.getEventName();
	}

	@Override
	public long getStartTime() {
		return event.getStartTime();
	}

	@Override
	public long getEndTime() {
		return event.getEndTime();
	}
	
	
}
