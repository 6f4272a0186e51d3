/*
 * One channel airing of a searched event: channel id and name, schedule event id, start and end
 * times, available rates and on-demand URLs.
 */
package com.melsadex.join.homed.lib.data.search;

import com.melsadex.join.homed.lib.data.BaseResponse;

import java.util.List;

public class EventChannel extends BaseResponse {
	/**
	 * UID
	 */
	private static final long serialVersionUID = 5275370816894472940L;

	public long chnl_id ; //频道ID
	public String chnl_name ; //频道名称
	public long event_id ; //节目单对应节目的节目单ID
	public long start_time ;
	public long end_time ;
	public List<String> rate_list ; //清晰度 “110,120”
	public List<String> demand_url ;
}
