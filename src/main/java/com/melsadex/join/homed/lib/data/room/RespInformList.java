/*
 * Response listing InformType entries in type_list with an int total beside them.
 */
package com.melsadex.join.homed.lib.data.room;

import com.melsadex.join.homed.lib.data.BaseResponse;

import java.util.List;

public class RespInformList extends BaseResponse {
	/**
	 * UID
	 */
	private static final long serialVersionUID = 1L;

	public List<InformType> type_list ;
	public int total ;
    
}
