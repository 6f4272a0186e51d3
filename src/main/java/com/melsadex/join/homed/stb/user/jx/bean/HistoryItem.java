/*
 * Library HistoryItem subclass whose instances are equal only when id and last_used_time both
 * match.
 */
package com.melsadex.join.homed.stb.user.jx.bean;

public class HistoryItem extends com.melsadex.join.homed.lib.data.history.HistoryItem {

	private static final long serialVersionUID = 3172048183771162208L;

	@Override
	public boolean equals(Object o) {
		// The simple name means this subclass, so other types use super.equals.
		if (o instanceof HistoryItem){
			HistoryItem item = (HistoryItem) o;
			return this.id == item.id && this.last_used_time == item.last_used_time;
		}
		return super.equals(o);
	}

}
