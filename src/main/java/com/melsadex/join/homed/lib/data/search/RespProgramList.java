/*
 * Program search response with a Program list and two int counts, total and force_total, beside
 * BaseResponse's shared fields.
 */
package com.melsadex.join.homed.lib.data.search;

import com.melsadex.join.homed.lib.data.BaseResponse;
import com.melsadex.join.homed.lib.data.homed.Program;

import java.util.List;

public class RespProgramList extends BaseResponse {
	/**
	 * UID
	 */
	private static final long serialVersionUID = 3401256964144730233L;
	
	public int force_total ;
	public int total ;
	public List<Program> list ;
}
