/*
 * Hot keyword list response; each HotKeyword pairs a matching index and word with its hot keyword
 * text, and total gives the count.
 */
package com.melsadex.join.homed.lib.data.search;

import com.melsadex.join.homed.lib.data.BaseResponse;

import java.io.Serializable;
import java.util.List;

public class RespHotKeyword extends BaseResponse {
	/**
	 * UID
	 */
	private static final long serialVersionUID = -7107944940016864225L;
	
	/**
	 * Static nested, so an entry can be created on its own without an enclosing RespHotKeyword
	 * instance.
	 */
	static public class HotKeyword implements Serializable {
		/**
		 * UID
		 */
		private static final long serialVersionUID = 1010213294994164501L;

		public String matching_idx;
		public String matching_word;
		public String hot_keyword;
	}

	public List<HotKeyword> list ;
	public int total ;
	

}
