/*
 * Nested response model. summary_info holds watch_info, which splits into video_info (count and
 * rank figures) and preference_info (per-program content details).
 */
package com.melsadex.join.homed.stb.user.jx.bean;

import com.melsadex.join.homed.lib.data.BaseResponse;

import java.util.List;

public class RespSummary extends BaseResponse{
	
	private static final long serialVersionUID = 8160357655681285169L;

	public SummaryInfo summary_info;
	 
	/**
	 * These are non-static inner classes, so creating one needs an enclosing RespSummary instance.
	 */
	public class SummaryInfo {
		public WatchInfo watch_info;
		
	}
	
	public class WatchInfo{
		public VideoInfo video_info;
		public Preferenceinfo preference_info;
	}

	
	
	public class VideoInfo{
		public int num;
		public int rank;
		public int rank_percent;
	}
	
    public class Preferenceinfo {
        public List<ProgramInfo> program_infos;
    }
	
	public class ProgramInfo{
	   public String contenttype;
	   public String subtype;
	   public int duration;
	   public String director;
	   public String actor;
	}

}
