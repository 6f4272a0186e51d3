/*
 * Holds a subject's id, name, poster list and favourite flag, read from the subject info reply.
 */
package com.melsadex.join.homed.lib.data.subject;

import com.melsadex.join.homed.lib.data.BaseResponse;
import com.melsadex.join.homed.lib.data.PosterList;

/**
 * The info of a subject.
 */
public class RespSubjectType extends BaseResponse {
	private static final long serialVersionUID = 1L;
	public long id;
	public String name;
	public int is_favorite;
	public PosterList poster_list;
}
