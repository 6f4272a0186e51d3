/*
 * BaseResponse extension that carries LinkedHome entries in its home_list field.
 */
package com.melsadex.join.homed.stb.user.jx.bean;

import com.melsadex.join.homed.lib.data.BaseResponse;

import java.util.List;

public class LinkedHomeList extends BaseResponse {
	private static final long serialVersionUID = 8345737925459317639L;
	public List<LinkedHome> home_list;
}
