package com.melsadex.join.homed.lib.data.top;

import com.melsadex.join.homed.lib.data.BaseResponse;
import com.melsadex.join.homed.lib.data.homed.Program;

import java.util.ArrayList;
import java.util.List;

/**
 * The top (ranking) lists; each list holds its programs.
 */
public class RespTopList extends BaseResponse {
	private static final long serialVersionUID = 1L;
	public List<Program> top_list;

	/**
	 * The programs of all lists in order; a list without programs counts as one program.
	 */
	public List<Program> getMergedList() {
		List<Program> result = new ArrayList<>();
		if (top_list != null) {
			for (Program p : top_list) {
				if (p.program_list != null) {
					result.addAll(p.program_list);
				} else {
					result.add(p);
				}
			}
		}
		return result;
	}
}
