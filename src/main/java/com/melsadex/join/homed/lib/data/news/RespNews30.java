package com.melsadex.join.homed.lib.data.news;

import com.melsadex.join.homed.lib.data.BaseResponse;

import java.util.List;

/**
 * A news item: its parts (content) as text or images.
 */
public class RespNews30 extends BaseResponse {
	private static final long serialVersionUID = 1L;
	public Info30 info;

	public static class Info30 {
		public String title;
		public List<ContentItem> content;
	}

	public static class ContentItem {
		/** "text" or an image. */
		public String type;
		public String text;
	}
}
