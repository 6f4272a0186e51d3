package com.melsadex.join.homed.lib.data;

import java.util.List;

/**
 * Marks on the time line of a video (times in seconds), e.g. type 11 for a highlight.
 */
public class MarkInfo {
	public List<Mark> mark_list;

	public static class Mark {
		public int type;
		public long start_time;
		public long end_time;
		public String desc;

		public String getMarkDesc() {
			return desc;
		}
	}

	/**
	 * The first mark of the type starting within tolerance seconds of time, or null.
	 */
	public Mark findFirstBy(int type, long time, long tolerance) {
		if (mark_list != null) {
			for (Mark mark : mark_list) {
				if (mark.type == type && Math.abs(mark.start_time - time) <= tolerance) {
					return mark;
				}
			}
		}
		return null;
	}
}
