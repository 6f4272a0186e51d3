/*
 * Holds a notice's template id and url, its template values keyed by name, and its posters, each
 * with its own template.
 */
package com.melsadex.join.homed.lib.data.message;

import java.util.List;
import java.util.Map;

public class MessageNoticeContent {
	public String templateid;
	public String templateurl;
	public Map<String, Object> value;
	public List<PosterInfo> poster_info;

	public static class PosterInfo {
		public String templateid;
		public String templateurl;
	}

	public String getCombinedContent() {
		return null;
	}
}
