/*
 * BaseResponse extension that carries a total count and a list of this package's HistoryItem
 * subclass.
 */
package com.melsadex.join.homed.stb.user.jx.bean;

import com.melsadex.join.homed.lib.data.BaseResponse;

import java.util.List;

public class RespHistoryList extends BaseResponse {
	private static final long serialVersionUID = -864519424879549709L;
	public int total;
	public List<HistoryItem> list;
}
