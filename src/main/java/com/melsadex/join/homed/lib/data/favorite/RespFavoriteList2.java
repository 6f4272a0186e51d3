/*
 * Reply listing favorites as Program items, with total given apart from the returned list.
 */
package com.melsadex.join.homed.lib.data.favorite;

import com.melsadex.join.homed.lib.data.BaseResponse;
import com.melsadex.join.homed.lib.data.homed.Program;

import java.util.List;

public class RespFavoriteList2 extends BaseResponse {
	private static final long serialVersionUID = 1L;
	public int total;
	public List<Program> favorite_list;
}
