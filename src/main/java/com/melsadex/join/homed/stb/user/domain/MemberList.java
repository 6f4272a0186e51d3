/*
 * Response wrapper that adds the list of members to the fields of the common base response.
 */
package com.melsadex.join.homed.stb.user.domain;

import com.melsadex.join.homed.lib.data.BaseResponse;

import java.util.List;

public class MemberList extends BaseResponse {

    private static final long serialVersionUID = -3296573644059808337L;
    public List<Member> user_list;
}
