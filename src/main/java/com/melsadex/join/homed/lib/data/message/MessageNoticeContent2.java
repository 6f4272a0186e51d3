package com.melsadex.join.homed.lib.data.message;

import java.util.List;

/**
 * A notice with its text (plain or rich) and posters.
 */
public class MessageNoticeContent2 {
	public EmbeddedContent content;
	public List<MessageNoticeContent.PosterInfo> poster_info;

	public static class EmbeddedContent {
		public String msg_title;
		public String msg_content;
		public String msg_rich_content;
	}
}
