package com.melsadex.join.homed.lib.data.message;

import com.melsadex.join.homed.lib.data.BaseResponse;

import java.util.List;

/**
 * The notices sent to the user.
 */
public class RespNoticesList extends BaseResponse {
	private static final long serialVersionUID = 1L;
	public List<MessageNotice> list;

	public static class MessageNotice {
		public String messageid;
		public int typeid;
		public String title;
		/** JSON of a MessageNoticeContent. */
		public String content;
		/** Epoch seconds. */
		public long time;
	}
}
