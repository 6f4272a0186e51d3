/*
 * BaseResponse extension that carries family members as Member records in user_list.
 */
package com.melsadex.join.homed.stb.user.jx.bean;

import com.melsadex.join.homed.lib.data.BaseResponse;

import java.util.List;

public class MemberList extends BaseResponse {

	private static final long serialVersionUID = -3296573644059808337L;
	public List<Member> user_list;
	
	

}
