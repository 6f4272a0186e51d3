/*
 * Compact search hit for an event: unique index, name, label and the EventChannel entries it airs
 * on.
 */
package com.melsadex.join.homed.lib.data.search;

import com.melsadex.join.homed.lib.data.BaseResponse;

import java.util.List;

public class EventLite extends BaseResponse {
	/**
	 * UID
	 */
	private static final long serialVersionUID = -1447592771152249474L;

	public String event_idx ; //节目唯一标识
	public String event_name ;
	public List<EventChannel> chnl_list ;
	public String label ;
}
