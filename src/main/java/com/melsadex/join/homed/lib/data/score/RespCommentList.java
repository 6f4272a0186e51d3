/*
 * Page of Comment entries with an int total; extends BaseResponse so the shared response fields
 * come along.
 */
package com.melsadex.join.homed.lib.data.score;

import com.melsadex.join.homed.lib.data.BaseResponse;

import java.util.List;

/**
 * 响应评论列表
 */
public class RespCommentList extends BaseResponse {

	/**
	 * UID
	 */
	private static final long serialVersionUID = 3370486811084371648L;

	public int total;
	public List<Comment> list;
}
