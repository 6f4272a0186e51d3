/*
 * Wraps the top-level columns of a column-tree reply, each one a ProgramType whose subtree hangs
 * from its children.
 */
package com.melsadex.join.homed.lib.data.homed;

import com.melsadex.google.gson.annotations.JsonAdapter;
import com.melsadex.join.homed.lib.data.BaseResponse;
import com.melsadex.join.homed.lib.data.gson.adapter.RespProgramTypeListAdapter;

import java.util.List;

/**
 * The column tree; Gson reads it through RespProgramTypeListAdapter.
 */
@JsonAdapter(RespProgramTypeListAdapter.class)
public class RespProgramTypeList extends BaseResponse {
	private static final long serialVersionUID = 1L;

	public List<ProgramType> type_list;
}
