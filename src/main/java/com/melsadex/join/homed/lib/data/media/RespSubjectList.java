/*
 * Holds a list of subjects, each held as a Program.
 */
package com.melsadex.join.homed.lib.data.media;

import com.melsadex.join.homed.lib.data.BaseResponse;
import com.melsadex.join.homed.lib.data.homed.Program;

import java.util.List;

public class RespSubjectList extends BaseResponse {
    public List<Program> subject_list;
}
