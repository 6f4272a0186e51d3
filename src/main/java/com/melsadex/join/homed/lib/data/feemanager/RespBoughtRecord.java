/*
 * Reply listing what the user bought, each Record naming the program and target with its expiry.
 */
package com.melsadex.join.homed.lib.data.feemanager;

import com.melsadex.join.homed.lib.data.BaseResponse;
import com.melsadex.join.homed.lib.data.PosterList;

import java.util.List;

/**
 * What the user bought.
 */
public class RespBoughtRecord extends BaseResponse {
	private static final long serialVersionUID = 1L;
	public List<Record> list;

	public static class Record {
		public String program_name;
		public String target_name;
		public String desc;
		/** Epoch seconds. */
		public long expired_time;
		/**
		 * Poster images of the bought item, in the same PosterList form the tag items use.
		 */
		public PosterList poster_list;
	}
}
