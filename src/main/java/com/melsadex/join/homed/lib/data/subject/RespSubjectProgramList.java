/*
 * Holds the programs of a subject in list, together with a total count from the reply.
 */
package com.melsadex.join.homed.lib.data.subject;

import com.melsadex.join.homed.lib.data.BaseResponse;
import com.melsadex.join.homed.lib.data.homed.Program;

import java.util.List;

/**
 * The items of a subject.
 */
public class RespSubjectProgramList extends BaseResponse {
	private static final long serialVersionUID = 1L;
	public int total;
	public List<Program> list;
}
