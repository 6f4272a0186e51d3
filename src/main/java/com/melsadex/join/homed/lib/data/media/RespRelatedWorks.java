/*
 * Holds a page of related works with a total. Each entry is a Program that adds only a series
 * name.
 */
package com.melsadex.join.homed.lib.data.media;

import com.melsadex.join.homed.lib.data.BaseResponse;
import com.melsadex.join.homed.lib.data.homed.Program;

import java.util.List;

public class RespRelatedWorks extends BaseResponse {
    private static final long serialVersionUID = -2313244476209488974L;

    public List<RelatedWorks> relatedWorks;
    public int total;

    /**
     * Extending Program keeps every Program field and adds series_name, so an entry can be used
     * wherever a Program is expected.
     */
    public static class RelatedWorks extends Program {
        private static final long serialVersionUID = 837019552630128019L;
        public String series_name;
    }
}
