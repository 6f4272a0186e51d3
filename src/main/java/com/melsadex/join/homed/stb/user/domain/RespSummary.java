/*
 * Response wrapper for a viewing summary, nested as summary_info, then watch_info, which splits
 * into video_info with count and rank figures and preference_info with per-program details.
 */
package com.melsadex.join.homed.stb.user.domain;

import com.melsadex.join.homed.lib.data.BaseResponse;

import java.util.List;

public class RespSummary extends BaseResponse {

    private static final long serialVersionUID = 8160357655681285169L;
    public SummaryInfo summary_info;

    /**
     * These are inner classes, not static ones, so each instance holds a reference to an enclosing
     * RespSummary.
     */
    public class SummaryInfo {
        public WatchInfo watch_info;
    }

    public class WatchInfo {
        public VideoInfo video_info;
        public Preferenceinfo preference_info;
    }

    public class VideoInfo {
        public int num;
        public int rank;
        public int rank_percent;
    }

    public class Preferenceinfo {
        public List<ProgramInfo> program_infos;
    }

    public class ProgramInfo {
        public int duration;
        public String subtype;
        public String director;
        public String actor;
        public String contenttype;
    }

}
