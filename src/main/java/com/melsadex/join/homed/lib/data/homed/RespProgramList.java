package com.melsadex.join.homed.lib.data.homed;

import com.melsadex.join.homed.lib.data.BaseResponse;

import java.util.List;

/**
 * A page of programs (search, list, filter results).
 */
public class RespProgramList extends BaseResponse {
	private static final long serialVersionUID = 1L;
	public int total;
	public List<Program> list;
	public String current_idx;
	public int seriesTotal;
	public ResultCount result_count;

	public static class ResultCount {
		/** Per content type: "type:count". */
		public List<String> contenttype_count;
	}
}
