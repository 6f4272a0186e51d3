/*
 * Event search response: EventLite hits, the channel names found in the results, and a count field
 * named totol.
 */
package com.melsadex.join.homed.lib.data.search;

import com.melsadex.join.homed.lib.data.BaseResponse;

import java.util.List;

public class RespEventList extends BaseResponse {
	/**
	 * UID
	 */
	private static final long serialVersionUID = 5372967893361567330L;

	public int totol ;
	public List<EventLite> event_list ;
	public List<String> chnl_name_list ; //搜索结果中的频道名称列表
}
